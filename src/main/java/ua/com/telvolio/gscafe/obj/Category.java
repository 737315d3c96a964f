/*
 * Represents a menu category and serves the category tree from a cache shared across the process.
 * The first static lookup loads the whole category table into a map by id and a map from parent id
 * to child ids; getCategories, getCategory and getPath answer from these maps. update rewrites the
 * table from an API result, then drops both caches so the next lookup reloads. Sibling categories
 * are ordered by sortOrder and then by name, through compareTo.
 */
package ua.com.telvolio.gscafe.obj;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.DB;
import ua.com.telvolio.gscafe.R;

public class Category extends ObjGSCafe implements Comparable<Category>{

    private long categoryId = 0;
    private long parentId = 0;
    private int sortOrder = 0;
    private String name = "";
    private String image = "";
    private String color = "";

    public static final String TABLE_CATEGORY = "table_category";

    public final static String COL_ID = "_id";
    public final static String COL_PARENT_ID = "parent_id";
    public final static String COL_SORT = "sort_order";
    public final static String COL_NAME = "name";
    public final static String COL_IMAGE = "image";
    public final static String COL_COLOR = "color";
    public final static String COL_STATUS = "status";
    public final static String COL_DEL = "isdel";

    public static final String JSON_ID = "category_id";

    /**
     * Shared by all callers; it is null until initCategories runs and again after update clears
     * it.
     */
    private static TreeMap<Long, Category> categories = null;
    /**
     * Child ids per parent id, in the order the rows were read; getPath stops at id 0, so children
     * of 0 sit at the top level.
     */
    private static TreeMap<Long, long[]> byParent = null;

    public Category(Context context,  DB db) {
        super(context, db);
    }

    public Category(Context context, DB db, Cursor cursor) {
        super(context, db);
        this.categoryId = cursor.getLong(cursor.getColumnIndex(COL_ID));
        this.parentId = cursor.getLong(cursor.getColumnIndex(COL_PARENT_ID));
        this.sortOrder = cursor.getInt(cursor.getColumnIndex(COL_SORT));
        this.name = cursor.getString(cursor.getColumnIndex(COL_NAME));
        this.image = cursor.getString(cursor.getColumnIndex(COL_IMAGE));
        this.color = cursor.getString(cursor.getColumnIndex(COL_COLOR));
    }

    public long getCategoryId() {
        return categoryId;
    }

    public long getParentId() {
        return parentId;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public String getName() {
        return name;
    }

    /**
     * Walks parent links from the given category up to id 0, then reverses the list, so the result
     * runs from the top level down to the category itself. For example, id 12 with parent 3, whose
     * parent is 0, gives [3, 12]. An unknown id yields a blank category with id 0, so an empty
     * array comes back.
     */
    public static Category[] getPath(DB db, long categoryId) {
        initCategories(db);
        Category c = getCategory(db, categoryId);

        ArrayList<Category> list = new ArrayList<>();

        while (c.getCategoryId() > 0) {
            list.add(c);
            c = getCategory(db, c.getParentId());
        }

        Collections.reverse(list);

        return list.toArray(new Category[0]);
    }

    /**
     * The stored colour is hex without "#": "FF8800" becomes "#FF8800". Empty or malformed text
     * makes parseColor throw, and the default colour resource is used.
     */
    public int getColor() {

        try {
            return Color.parseColor("#" + color);
        } catch (Exception e) {
        }

        return ContextCompat.getColor(context, R.color.colorDefault);
    }

    public String getImage() {
        return image;
    }

    public boolean hasImage() {
        return (image.length() > 0);
    }

    /**
     * Builds both caches once; later calls return at once while categories is non-null. If the
     * query yields no cursor, both stay null.
     */
    private static void initCategories(DB db) {
        if (categories == null) {
            Cursor c = db.rawQuery("SELECT * FROM " + TABLE_CATEGORY);
            if (c == null) return;

            categories = new TreeMap<>();
            byParent = new TreeMap<>();

            while (c.moveToNext()) {
                Category category = new Category(db.getContext(), db, c);
                categories.put(category.getCategoryId(), category);
                long parent = category.getParentId();
                if (byParent.containsKey(parent)) {
                    long[] ids = byParent.get(parent);
                    // The array grows by one copy per child. For example, parent 0 with children 5
                    // and then 7 goes from {5} to {5, 7}.
                    ids = Arrays.copyOf(ids, ids.length + 1);
                    ids[ids.length - 1] = category.getCategoryId();
                    byParent.put(parent, ids);
                } else {
                    byParent.put(parent, new long[] {category.getCategoryId()});
                }
            }
            c.close();
        }
    }


    /**
     * An unknown parent gives an empty array. If any child id has no cached entry, the whole
     * result is empty rather than partly filled.
     */
    public static Category[] getCategories(DB db, long parent) {
        initCategories(db);

        long[] ids = new long[0];
        if (byParent.containsKey(parent)) {
            ids = byParent.get(parent);
        }

        Category[] cats = new Category[ids.length];
        int i = 0;
        for (long id: ids) {
            if (categories.containsKey(id)) {
                cats[i] = categories.get(id);
            } else {
                return new Category[0];
            }
            i++;
        }

        // Sorts with compareTo, so lower sortOrder comes first and ties are ordered by name.
        Arrays.sort(cats);
        return cats;
    }

    /**
     * A missing id gives a blank Category with id 0, never null; getPath relies on this to stop.
     */
    public static Category getCategory(DB db, long id) {
        initCategories(db);

        Category cat = new Category(db.getContext(), db);
        if (categories.containsKey(id)) {
            cat = categories.get(id);
        }

        return cat;
    }

    @Override
    public void update(Api.Result result) {

        if (!result.getStatus()) return;

        db.beginTransactionNonExclusive();
        // Flags every row. INSERT OR REPLACE on the primary key rewrites each returned category
        // with isdel 0, so the later DELETE removes only categories missing from this response.
        db.execSQL("UPDATE `" + TABLE_CATEGORY + "` SET `" + COL_DEL + "` = 1");

        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO " + TABLE_CATEGORY +" (" +
                " `" + COL_ID + "`" +
                ", `" + COL_PARENT_ID + "`" +
                ", `" + COL_NAME + "`" +
                ", `" + COL_IMAGE + "`" +
                ", `" + COL_COLOR + "`" +
                ", `" + COL_SORT + "`" +
                ", `" + COL_STATUS + "`" +
                ", `" + COL_DEL + "`" +
                " ) VALUES ( ?, ?, ?, ?, ?, ?, ?, 0 )");

        JSONObject item;
        JSONArray arrItems = result.getValue("categories", new JSONArray());

        for (int i = 0; i < arrItems.length(); i++) {
            try {
                item = arrItems.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            // Numeric fields are bound as text and stored through the columns' INTEGER affinity;
            // missing keys fall back to 0 or an empty string.
            statement.bindString(1, "" + Common.getValueFromJSON(item, "category_id", 0));
            statement.bindString(2, "" + Common.getValueFromJSON(item, "parent_id", 0));
            statement.bindString(3, Common.getValueFromJSON(item, "name", ""));
            statement.bindString(4, Common.getValueFromJSON(item, "image", ""));
            statement.bindString(5, Common.getValueFromJSON(item, "color", ""));
            statement.bindString(6, "" + Common.getValueFromJSON(item, "sort_order", 0));
            statement.bindString(7, "" + Common.getValueFromJSON(item, "status", 0));
            statement.execute();
            statement.clearBindings();
        }

        db.execSQL("DELETE FROM `" + TABLE_CATEGORY + "` WHERE `" + COL_DEL + "` = 1");

        db.setTransactionSuccessful();
        db.endTransaction();

        // The caches are cleared only after the transaction ends, so the next lookup reads the
        // committed rows.
        categories = null;
        byParent = null;
    }

    /**
     * Returns the create statement for version 4 only; every other version gets an empty list.
     */
    public static ArrayList<String> getUpdateQuery(int ver) {
        ArrayList<String> list = new ArrayList<>();

        switch (ver) {
            case 4 :
                list.add("CREATE TABLE `" + TABLE_CATEGORY + "` (" +
                        "`" + COL_ID + "` INTEGER PRIMARY KEY," +
                        "`" + COL_PARENT_ID + "` INTEGER DEFAULT 0," +
                        "`" + COL_NAME + "` TEXT," +
                        "`" + COL_COLOR + "` TEXT," +
                        "`" + COL_IMAGE + "` TEXT," +
                        "`" + COL_SORT + "` INTEGER DEFAULT 0," +
                        "`" + COL_STATUS + "` INTEGER," +
                        "`" + COL_DEL + "` INTEGER" +
                        ")");
                break;
        }

        return list;
    }

    @Override
    public int compareTo(@NonNull Category o) {
        // For example, sortOrder 2 against 5 gives -3, which puts this category first. Equal
        // orders fall back to comparing names.
        int sortOrderDiff = this.sortOrder - o.sortOrder;
        return (sortOrderDiff == 0) ? this.name.compareTo(o.name) : sortOrderDiff;
    }
}
