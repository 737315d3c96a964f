/*
 * Maps rows of table_zone to Zone objects, each with its places. init loads one zone by id and
 * fetches its places through Place.getPlaces. getZones builds a Zone for every row with status 1
 * in sort_order order. update replaces the table's contents from the server's "zones" list in one
 * transaction, and getUpdateQuery creates the table at database version 2.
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

public class Zone extends ObjGSCafe {

    public static final String TABLE_ZONE = "table_zone";

    public static final String COL_ID = "_id";
    public static final String COL_CAFE_ID = "cafe_id";
    public static final String COL_NAME = "name";
    public static final String COL_SORT = "sort_order";
    public static final String COL_STATUS = "status";
    public static final String COL_DEL = "isdel";

    private long zoneId;
    private long cafeId;
    private String name;
    private int sortOrder;
    private boolean status;

    /**
     * Key under which the server sends a zone's id; update writes it into the _id column.
     */
    public static final String JSON_ID = "place_id";

    /**
     * Null until a zone row has loaded; after that it holds whatever Place.getPlaces returns.
     */
    private Place[] places;

    public Zone(Context context, DB db) {
        super(context, db);
        init(0);
    }

    /**
     * Gives an unloaded zone (id 0) that carries only a name; nothing is read or written.
     */
    public Zone(Context context, DB db, String name) {
        super(context, db);
        init(0);
        this.name = name;
    }

    public Zone(Context context, DB db, long zoneId) {
        super(context, db);
        init(zoneId);
    }

    /**
     * zoneId stays 0 unless the row is found, so isLoaded is true only for an existing row; no
     * isdel filter is applied here.
     */
    public void init(long zoneId) {
        this.zoneId = 0;
        this.cafeId = 0;
        this.sortOrder = 0;
        this.name = "";
        this.status = false;
        this.places = null;
        if (zoneId > 0) {
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ZONE + " WHERE " + COL_ID + " = " + zoneId);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    this.zoneId = cursor.getLong(cursor.getColumnIndex(COL_ID));
                    this.cafeId = cursor.getLong(cursor.getColumnIndex(COL_CAFE_ID));
                    this.sortOrder = cursor.getInt(cursor.getColumnIndex(COL_SORT));
                    this.name = cursor.getString(cursor.getColumnIndex(COL_NAME));
                    // Only a status of exactly 1 counts as active.
                    this.status = (cursor.getInt(cursor.getColumnIndex(COL_STATUS)) == 1);
                    this.places = Place.getPlaces(context, db, zoneId);
                }
                cursor.close();
            }
        }
    }

    public boolean isLoaded() {
        return zoneId > 0;
    }

    public long getZoneId() {
        return zoneId;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Returns null, not an empty array, when there are no active zones or the cursor is null. Each
     * element runs its own zone query and places query; three active rows give three zones ordered
     * by sort_order.
     */
    public static Zone[] getZones(Context context, DB db) {
        String query = "SELECT " + COL_ID + " FROM " + TABLE_ZONE + " WHERE " + COL_STATUS + " = 1 ORDER BY " + COL_SORT + " ASC";
        Cursor cursor = db.rawQuery(query);
        Zone[] items = null;
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                items = new Zone[cursor.getCount()];
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    items[i] = new Zone(context, db, cursor.getLong(0));
                }
            }
            cursor.close();
        }
        return items;
    }

    public Place[] getPlaces() {
        return places;
    }


    /**
     * Same full replace as for sellers: mark all rows deleted, upsert each server zone with isdel
     * 0, then delete rows still marked. An empty "zones" list deletes every row, and a failed
     * status changes nothing.
     */
    @Override
    public void update(Api.Result result) {
        if (!result.getStatus()) {
            return;
        }

        db.beginTransactionNonExclusive();
        String queryOld = "UPDATE `" + TABLE_ZONE + "` SET `" + COL_DEL + "` = 1";
        db.execSQL(queryOld);
        String query = "INSERT OR REPLACE INTO " + TABLE_ZONE + " ( `" + COL_ID + "`, `" + COL_CAFE_ID + "`, `" + COL_NAME + "`, `" + COL_SORT + "`, `" + COL_STATUS + "`, `" + COL_DEL + "`  ) VALUES ( ?, ?, ?, ?, ?, 0 )";
        SQLiteStatement stat = db.compileStatement(query);
        JSONArray zones = result.getValue("zones", new JSONArray());
        for (int i = 0; i < zones.length(); i++) {
            JSONObject zone;
            try {
                zone = zones.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            // Numbers are bound as text; a missing field becomes 0 or "".
            stat.bindString(1, String.format("%s", Common.getValueFromJSON(zone, JSON_ID, 0)));
            stat.bindString(2, String.format("%s", Common.getValueFromJSON(zone, COL_CAFE_ID, 0)));
            stat.bindString(3, Common.getValueFromJSON(zone, COL_NAME, ""));
            stat.bindString(4, String.format("%s", Common.getValueFromJSON(zone, COL_SORT, 0)));
            stat.bindString(5, String.format("%s", Common.getValueFromJSON(zone, COL_STATUS, 0)));
            stat.execute();
            stat.clearBindings();
        }
        String queryDel = "DELETE FROM `" + TABLE_ZONE + "` WHERE `" + COL_DEL + "` = 1";
        db.execSQL(queryDel);
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Only version 2 yields a statement; any other version gives an empty list.
     */
    public static ArrayList<String> getUpdateQuery(int dbVersion) {
        ArrayList<String> queryList = new ArrayList<>();
        switch (dbVersion) {
            case 2:{
                String query = "CREATE TABLE `" + TABLE_ZONE + "` (" +
                        "`" + COL_ID + "` INTEGER PRIMARY KEY," +
                        "`" + COL_CAFE_ID + "` INTEGER DEFAULT 0," +
                        "`" + COL_NAME + "` TEXT," +
                        "`" + COL_SORT + "` INTEGER DEFAULT 0," +
                        "`" + COL_STATUS + "` INTEGER," +
                        "`" + COL_DEL + "` INTEGER" +
                        ")";
                queryList.add(query);
                break;
            }
        }
        return queryList;
    }

}
