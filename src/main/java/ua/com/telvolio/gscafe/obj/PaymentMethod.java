/*
 * Keeps a local SQLite copy of payment methods and reads single rows or the active list back from
 * it. update replaces the table's contents from an Api.Result payload: it flags every row deleted,
 * upserts each entry of the payment_methods array with the flag cleared, then removes the rows
 * still flagged, all inside one transaction. Instances are filled by id through load, which
 * getPaymentMethods calls once per matching row, so reads see whatever update last committed.
 * getUpdateQuery supplies the schema statements that create the table and add its later columns.
 */
package ua.com.telvolio.gscafe.obj;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.DB;

/**
 * Each instance holds the values of one row; an instance whose id stays 0 counts as not loaded.
 */
public class PaymentMethod extends ObjGSCafe {

    /**
     * Named fiscal method codes; getFiscalPaymentMethodId returns the stored integer as it is,
     * without checking it against these.
     */
    public final static long FPM_NONE = 0;
    public final static long FPM_CASH = 1;
    public final static long FPM_CARD = 2;
    public final static long FPM_CHECK = 3;

    /**
     * Key of the id in each server item, written into column _id; every other JSON key read in
     * update reuses its column name.
     */
    public final static String JSON_ID = "payment_method_id";
    public final static String COL_ID = "_id";
    public final static String COL_IE_ID = "income_expense_id";
    public final static String COL_SORT_ORDER = "sort_order";
    public final static String COL_NEED_COMMENT = "needcomment";
    public final static String COL_ADMIN_REQUIRED = "admin_required";
    public final static String COL_NAME = "name";
    public final static String COL_DEL = "isdel";
    public final static String COL_STATUS = "status";
    public final static String COL_FISCAL_METHOD = "fiscal_method";
    public final static String COL_HIDE_IN_FINISH = "hide_in_finish";

    public final static String TABLE_PAYMENT_METHOD = "table_payment_method";

    /**
     * Filled only by load; _id stays 0 when no live row was found, which isLoaded relies on.
     */
    private long _id, sortOrder, ieItemId;
    /**
     * Kept as the raw stored integers; the boolean getters treat any value above 0 as true, so a
     * stored 2 reads like 1.
     */
    private int needComment, adminRequired, fiscalMethod;
    /**
     * Both start false and are set from the row only when load finds one; any stored value above 0
     * reads as true.
     */
    private boolean status = false;
    private boolean hideInFinish = false;
    private String name;

    /**
     * load(0) skips the query, so this builds an instance for which isLoaded returns false.
     */
    public PaymentMethod(Context context, DB db) {
        super(context, db);
        load(0);
    }

    public PaymentMethod(Context context, DB db, long _id) {
        super(context, db);
        load(_id);
    }

    /**
     * Clears the fields before reading, so an id of 0 or less, or an id with no live row, leaves
     * the name empty and the numbers, the id too, at 0.
     */
    public void load(long _id) {
        this._id = 0;
        sortOrder = 0;
        ieItemId = 0;
        needComment = adminRequired = fiscalMethod = 0;
        name = "";
        if(_id > 0) {
            // Matches only rows whose isdel is exactly 0, and update writes 0 into every row it
            // keeps; the id goes in as a bound argument.
            Cursor cursor = db.query(TABLE_PAYMENT_METHOD, null, COL_ID + " = ? AND " + COL_DEL + " = 0", new String[]{ _id + "" }, null, null, null);
            if(cursor != null) {
                if(cursor.getCount() > 0) {
                    // _id is the primary key, so at most one row matches and only the first is
                    // read.
                    cursor.moveToFirst();
                    this._id = cursor.getLong(cursor.getColumnIndex(COL_ID));
                    sortOrder = cursor.getLong(cursor.getColumnIndex(COL_SORT_ORDER));
                    ieItemId = cursor.getLong(cursor.getColumnIndex(COL_IE_ID));
                    needComment = cursor.getInt(cursor.getColumnIndex(COL_NEED_COMMENT));
                    adminRequired = cursor.getInt(cursor.getColumnIndex(COL_ADMIN_REQUIRED));
                    name = cursor.getString(cursor.getColumnIndex(COL_NAME));
                    // Any stored status above 0 counts as active.
                    status = cursor.getInt(cursor.getColumnIndex(COL_STATUS)) > 0;
                    fiscalMethod = cursor.getInt(cursor.getColumnIndex(COL_FISCAL_METHOD));
                    hideInFinish = cursor.getInt(cursor.getColumnIndex(COL_HIDE_IN_FINISH)) > 0;
                }
                // The cursor is closed whether or not a row was found.
                cursor.close();
            }
        }
    }

    public boolean hideInFinish() {
        return hideInFinish;
    }

    /**
     * True only after load found a live row, because a failed lookup leaves _id at 0.
     */
    public boolean isLoaded() {
        return _id > 0;
    }

    public long getPaymentMethodId() {
        return _id;
    }

    public int getFiscalPaymentMethodId() {
        return fiscalMethod;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public long getIeItemId() {
        return ieItemId;
    }

    public boolean isNeedComment() {
        return needComment > 0;
    }

    public boolean isAdminRequired() {
        return adminRequired > 0;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the active payment methods in ascending sort_order, or null rather than an empty
     * array when none match, so callers must check for null. Each element is built through the id
     * constructor, which runs its own query per row.
     */
    public static PaymentMethod[] getPaymentMethods(Context context, DB db) {
        PaymentMethod[] result = null;
        // Leaves out ids 0 and 1, rows with status 0 and rows flagged deleted, and IFNULL makes a
        // NULL isdel count as live. For example, live ids 1, 2 and 5 with sort orders 3, 2 and 1
        // give 5 then 2.
        Cursor cursor = db.rawQuery("SELECT " + COL_ID + " FROM " + TABLE_PAYMENT_METHOD + " WHERE IFNULL(" + COL_DEL + ", 0) = 0 " + " AND " + COL_ID + " > 1 " + " AND " + COL_STATUS + " > 0 " + " ORDER BY " + COL_SORT_ORDER + " ASC");
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                result = new PaymentMethod[cursor.getCount()];
                for(int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    result[i] = new PaymentMethod(context, db, cursor.getLong(0));
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Does nothing unless the result reports success. Otherwise the table ends up holding only the
     * items of the payment_methods array, so a method absent from that array is removed locally.
     */
    @Override
    public void update(Api.Result result) {
        if(result.getStatus()) {
            db.beginTransactionNonExclusive();
            // Flags every row first. Each item upserted below clears its own flag, so only rows
            // absent from the payload stay flagged for the delete at the end.
            db.execSQL("UPDATE `" + TABLE_PAYMENT_METHOD + "` SET `" + COL_DEL + "` = 1");
            // INSERT OR REPLACE keys on the _id primary key. An existing id is overwritten in
            // every listed column, and if the payload repeats an id the last item's values remain;
            // isdel is written as the literal 0 rather than bound.
            SQLiteStatement stmt = db.compileStatement(
                    "INSERT OR REPLACE INTO " + TABLE_PAYMENT_METHOD + " ( " +
                            "`" + COL_ID + "`, "
                            + "`" + COL_NEED_COMMENT + "`, "
                            + "`" + COL_SORT_ORDER + "`, "
                            + "`" + COL_IE_ID + "`, "
                            + "`" + COL_NAME + "`, "
                            + "`" + COL_STATUS + "`, "
                            + "`" + COL_ADMIN_REQUIRED + "`, "
                            + "`" + COL_FISCAL_METHOD + "`, "
                            + "`" + COL_HIDE_IN_FINISH + "`, "
                            + "`" + COL_DEL + "`  "
                            + ") VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, 0 )");
            // The loop reads whatever array comes back. If the empty default array is returned,
            // nothing is upserted and the sweep below deletes every row.
            JSONArray items = result.getValue("payment_methods", new JSONArray());
            for(int i = 0; i < items.length(); i++) {
                JSONObject item;
                try {
                    // An element that is not a JSON object is skipped, so a row that only this
                    // element would have refreshed stays flagged and is deleted by the sweep.
                    item = items.getJSONObject(i);
                } catch(JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                // Values are bound as text, and SQLite's INTEGER column affinity stores numeric
                // text such as "3" as the integer 3. The id is read with 0 passed as the default,
                // and an id of 0 is never returned by load or getPaymentMethods.
                stmt.bindString(1, Common.getValueFromJSON(item, JSON_ID, 0) + "");
                stmt.bindString(2, Common.getValueFromJSON(item, COL_NEED_COMMENT, 0) + "");
                stmt.bindString(3, Common.getValueFromJSON(item, COL_SORT_ORDER, 0) + "");
                stmt.bindString(4, Common.getValueFromJSON(item, COL_IE_ID, 0) + "");
                stmt.bindString(5, Common.getValueFromJSON(item, COL_NAME, ""));
                stmt.bindString(6, Common.getValueFromJSON(item, COL_STATUS, 0) + "");
                stmt.bindString(7, Common.getValueFromJSON(item, COL_ADMIN_REQUIRED, 0) + "");
                stmt.bindString(8, Common.getValueFromJSON(item, COL_FISCAL_METHOD, 0) + "");
                stmt.bindString(9, Common.getValueFromJSON(item, COL_HIDE_IN_FINISH, 0) + "");
                stmt.execute();
                // Clears the bindings so the next item starts with none set.
                stmt.clearBindings();
            }
            // Deletes the rows still flagged, that is, every row whose id no item in this payload
            // carried.
            db.execSQL("DELETE FROM `" + TABLE_PAYMENT_METHOD + "` WHERE `" + COL_DEL + "` = 1");
            // Marking success before endTransaction makes the flag reset, the upserts and the
            // delete commit together.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Returns the schema statements for one database version, or an empty list for versions that
     * do not change this table. Version 14 creates the table, and versions 27, 48, 58 and 66 each
     * add one column.
     */
    public static ArrayList<String> getUpdateQuery(int version) {
        ArrayList<String> result = new ArrayList<String>();
        switch(version) {
            case 14: {
                result.add("CREATE TABLE `" + TABLE_PAYMENT_METHOD + "` (" +
                        "`" + COL_ID + "` INTEGER PRIMARY KEY," +
                        "`" + COL_NEED_COMMENT + "` INTEGER DEFAULT 0," +
                        "`" + COL_SORT_ORDER + "` INTEGER DEFAULT 0," +
                        "`" + COL_IE_ID + "` INTEGER DEFAULT 0," +
                        "`" + COL_NAME + "` TEXT," +
                        "`" + COL_DEL + "` INTEGER)");
                break;
            }
            case 27: {
                // DEFAULT 1 makes rows that existed before this column count as active, so
                // getPaymentMethods still lists them.
                result.add("ALTER TABLE `" + TABLE_PAYMENT_METHOD + "` " +
                        " ADD COLUMN `" + COL_STATUS + "` INTEGER DEFAULT 1");
                break;
            }
            case 48: {
                // Rows that existed before this column read as not requiring an admin, because the
                // default is 0.
                result.add("ALTER TABLE `" + TABLE_PAYMENT_METHOD + "` " +
                        " ADD COLUMN `" + COL_ADMIN_REQUIRED + "` INTEGER DEFAULT 0");
                break;
            }
            case 58: {
                result.add("ALTER TABLE `" + TABLE_PAYMENT_METHOD + "` " +
                        " ADD COLUMN `" + COL_FISCAL_METHOD + "` INTEGER DEFAULT 0");
                break;
            }
            case 66: {
                result.add("ALTER TABLE `" + TABLE_PAYMENT_METHOD + "` " +
                        " ADD COLUMN `" + COL_HIDE_IN_FINISH + "` INTEGER DEFAULT 0");
                break;
            }
        }
        return result;
    }

}
