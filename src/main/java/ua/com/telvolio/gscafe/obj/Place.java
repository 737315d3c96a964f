/*
 * Keeps a local SQLite copy of seats laid out within zones, with their size, position and colours,
 * and reads them back for display. update replaces the table from the seats array of an
 * Api.Result: in one transaction it flags all rows deleted, upserts each item with the flag
 * cleared and deletes the rows left flagged. getPlaces lists the active seats of one zone and
 * builds one instance per id through init. init scales stored sizes and positions down by 100 and
 * keeps colours as hex text, which is parsed only when requested.
 */
package ua.com.telvolio.gscafe.obj;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.DB;

public class Place extends ObjGSCafe {

    /**
     * Server key of the seat id, written into column _id; the zone id arrives under place_id and
     * is stored in a column of that same name.
     */
    public final static String JSON_ID = "place_seat_id";
    public final static String COL_ID = "_id";
    public final static String COL_ZONE_ID = "place_id";
    public final static String COL_NAME = "name";
    public final static String COL_BG = "background";
    public final static String COL_COLOR = "color";
    public final static String COL_WIDTH = "width";
    public final static String COL_HEIGHT = "height";
    public final static String COL_LEFT = "left";
    public final static String COL_TOP = "top";
    public final static String COL_STATUS = "status";
    public final static String COL_DEL = "isdel";

    public final static String TABLE_PLACE = "table_place";

    /**
     * placeId holds the row's _id and stays 0 when init finds no row, which isLoaded tests.
     */
    private long placeId, zoneId;
    /**
     * Stored values divided by 100, so a stored width of 250 is held as 2.5.
     */
    private float width, height, top, left;
    /**
     * Colour strings are kept without a leading #, which the colour getters add.
     */
    private String name, bg, color;
    private boolean status;

    public Place(Context context, DB db) {
        super(context, db);
        // init(0) skips the query and leaves an unloaded instance with empty strings and zero
        // sizes.
        init(0);
    }

    public Place(Context context, DB db, long placeId) {
        super(context, db);
        init(placeId);
    }

    /**
     * Resets every field, then reads the row by id when the id is positive. The query does not
     * test isdel, so a row is read whatever its flag; status becomes true only for a stored 1, not
     * for other positive values.
     */
    public void init(long placeId) {
        zoneId = this.placeId = 0;
        color = bg = name = "";
        top = left = width = height = 0;
        status = false;
        if(placeId > 0) {
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_PLACE + " WHERE " + COL_ID + " = " + placeId);
            if(cursor != null) {
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    this.placeId = cursor.getLong(cursor.getColumnIndex(COL_ID));
                    this.zoneId = cursor.getLong(cursor.getColumnIndex(COL_ZONE_ID));
                    // Dividing by 100 turns the stored numbers into smaller values: for example, a
                    // stored left of 1250 becomes 12.5 and a height of 50 becomes 0.5.
                    this.width = cursor.getFloat(cursor.getColumnIndex(COL_WIDTH)) / 100;
                    this.height = cursor.getFloat(cursor.getColumnIndex(COL_HEIGHT)) / 100;
                    this.left = cursor.getFloat(cursor.getColumnIndex(COL_LEFT)) / 100;
                    this.top = cursor.getFloat(cursor.getColumnIndex(COL_TOP)) / 100;
                    this.name = cursor.getString(cursor.getColumnIndex(COL_NAME));
                    this.bg = cursor.getString(cursor.getColumnIndex(COL_BG));
                    this.color = cursor.getString(cursor.getColumnIndex(COL_COLOR));
                    this.status = cursor.getInt(cursor.getColumnIndex(COL_STATUS)) == 1;
                }
                cursor.close();
            }
        }
    }

    public boolean isLoaded() {
        return placeId > 0;
    }

    public long getPlaceId() {
        return placeId;
    }

    public long getZoneId() {
        return zoneId;
    }

    public String getName() {
        return name;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public float getLeft() {
        return left;
    }

    public float getTop() {
        return top;
    }

    /**
     * Adds # and parses the result with Color.parseColor, so a bg of "FF0000" gives opaque red. An
     * empty or malformed string makes parseColor throw, and 0 is returned, which as an ARGB int is
     * fully transparent.
     */
    public int getBGColor() {
        try {
            return Color.parseColor('#' + bg);
        } catch(Exception e) {
            return 0;
        }
    }

    /**
     * Same parsing as getBGColor but for the color field, again returning 0 on any parse failure.
     */
    public int getColor() {
        try {
            return Color.parseColor('#' + color);
        } catch(Exception e) {
            return 0;
        }
    }

    /**
     * Returns the seats of one zone whose status is exactly 1, or null when none match. No ORDER
     * BY is given, so the order is whatever SQLite yields. The zone id goes in as a bound
     * argument; isdel is not tested, and update deletes its flagged rows before committing.
     */
    public static Place[] getPlaces(Context context, DB db, long zoneId) {
        Place[] result = null;
        Cursor cursor = db.rawQuery(
                "SELECT " + COL_ID + " FROM " + TABLE_PLACE
                        + " WHERE " + COL_ZONE_ID + " = ? AND " + COL_STATUS + " = 1",
                new String[]{ zoneId+"" });
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                result = new Place[cursor.getCount()];
                for(int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    result[i] = new Place(context, db, cursor.getLong(0));
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Does nothing unless the result reports success. Otherwise the table ends up holding exactly
     * the items of the seats array.
     */
    @Override
    public void update(Api.Result result) {
        if(result.getStatus()) {
            db.beginTransactionNonExclusive();
            // Flags all rows first; each upsert clears its row's flag, so seats absent from the
            // payload stay flagged for the delete.
            db.execSQL("UPDATE `" + TABLE_PLACE + "` SET `" + COL_DEL + "` = 1");
            // INSERT OR REPLACE keys on _id, so a seat already present is overwritten, and if the
            // payload repeats an id the last item wins.
            SQLiteStatement stmt = db.compileStatement(
                "INSERT OR REPLACE INTO " + TABLE_PLACE + " ( "
                        + "`" + COL_ID + "`, "
                        + "`" + COL_ZONE_ID + "`, "
                        + "`" + COL_NAME + "`, "
                        + "`" + COL_BG + "`, "
                        + "`" + COL_COLOR + "`, "
                        + "`" + COL_WIDTH + "`, "
                        + "`" + COL_HEIGHT + "`, "
                        + "`" + COL_LEFT + "`, "
                        + "`" + COL_TOP + "`, "
                        + "`" + COL_STATUS + "`, "
                        + "`" + COL_DEL + "`  "
                        + ") VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0 )");
            JSONArray items = result.getValue("seats", new JSONArray());
            for(int i = 0; i < items.length(); i++) {
                JSONObject item;
                try {
                    // An element that is not a JSON object is skipped, and any seat only it would
                    // have refreshed is removed by the sweep.
                    item = items.getJSONObject(i);
                } catch(JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                // Each value is bound as text. Sizes and positions are read with a double default
                // of 0.0 and stored through REAL affinity, so "250.0" becomes 250.0, which init
                // later turns into 2.5.
                stmt.bindString(1, Common.getValueFromJSON(item, JSON_ID, 0) + "");
                stmt.bindString(2, Common.getValueFromJSON(item, COL_ZONE_ID, 0) + "");
                stmt.bindString(3, Common.getValueFromJSON(item, COL_NAME, ""));
                stmt.bindString(4, Common.getValueFromJSON(item, COL_BG, ""));
                stmt.bindString(5, Common.getValueFromJSON(item, COL_COLOR, ""));
                stmt.bindString(6, Common.getValueFromJSON(item, COL_WIDTH, 0.0D) + "");
                stmt.bindString(7, Common.getValueFromJSON(item, COL_HEIGHT, 0.0D) + "");
                stmt.bindString(8, Common.getValueFromJSON(item, COL_LEFT, 0.0D) + "");
                stmt.bindString(9, Common.getValueFromJSON(item, COL_TOP, 0.0D) + "");
                // status is stored as given; getPlaces and init treat only 1 as active.
                stmt.bindString(10, Common.getValueFromJSON(item, COL_STATUS, 0) + "");
                stmt.execute();
                stmt.clearBindings();
            }
            // Deletes the rows still flagged, that is, the seats no item in this payload carried.
            db.execSQL("DELETE FROM `" + TABLE_PLACE + "` WHERE `" + COL_DEL + "` = 1");
            // Marking success before endTransaction makes the flag reset, the upserts and the
            // delete commit together.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Only version 3 yields a statement, creating the table; other versions give an empty list.
     * Size and position columns default to 0.0, while status and isdel have no default.
     */
    public static ArrayList<String> getUpdateQuery(int version) {
        ArrayList<String> result = new ArrayList<String>();
        switch(version) {
            case 3: {
                result.add("CREATE TABLE `" + TABLE_PLACE + "` (" +
                        "`" + COL_ID + "` INTEGER PRIMARY KEY," +
                        "`" + COL_ZONE_ID + "` INTEGER DEFAULT 0," +
                        "`" + COL_NAME + "` TEXT," +
                        "`" + COL_BG + "` TEXT," +
                        "`" + COL_COLOR + "` TEXT," +
                        "`" + COL_WIDTH + "` REAL DEFAULT 0.0," +
                        "`" + COL_HEIGHT + "` REAL DEFAULT 0.0," +
                        "`" + COL_LEFT + "` REAL DEFAULT 0.0," +
                        "`" + COL_TOP + "` REAL DEFAULT 0.0," +
                        "`" + COL_STATUS + "` INTEGER," +
                        "`" + COL_DEL + "` INTEGER)");
                break;
            }
        }
        return result;
    }

}
