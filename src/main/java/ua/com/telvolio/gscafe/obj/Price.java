/*
 * Keeps a local SQLite table of price lists in step with the server and reads single rows from it.
 * A Price instance holds one row, which its constructors fill through load. The default price id
 * is cached in a shared static field. That field is filled lazily from the table and reset to -1
 * after each server update. getUpdateQuery supplies the create statement for schema version 17.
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

public class Price extends ObjGSCafe{
    // variables
    private final String LOG_TAG = "dLog-Price";
    private long priceId;
    private String name;
    private boolean isDefault;
    // data base structure
    public final static String TABLE_PRICES = "table_price_list";
    public final static String COL_ID = "_id";
    public final static String COL_NAME = "price_name";
    public final static String COL_DEFAULT = "price_default";
    public final static String COL_DEL = "isdel";

    public final static String JSON_ID = "price_id";

    // optimization variable
    public static long defaultPriceId = -1;

    public Price(Context context, DB db) {
        super(context, db);

        // Loads the row with id 0; if no such row exists, the fields keep the reset values set in
        // load.
        load(0L);
    }
    public Price(Context context, DB db, long priceId) {
        super(context, db);

        load(priceId);
    }

    public void load(long priceId) {
        // Fields are reset first, so a null or empty query never leaves values from an earlier
        // load.
        this.priceId = 0L;
        name = "";
        isDefault = false;

        String requestSQL = "SELECT * FROM " + Price.TABLE_PRICES + " WHERE " + COL_ID + " = ?";
        String[] argsSQL = new String[] { priceId + "" };
        Cursor c = db.rawQuery(requestSQL, argsSQL);
        if (c == null) return;
        if(c.getCount() == 0) {
            c.close();
            return;
        }
        c.moveToFirst();
        this.priceId = priceId;
        this.name = c.getString(c.getColumnIndex(COL_NAME));
        // The flag is true only when the column holds exactly 1; any other number reads as false.
        this.isDefault = c.getInt(c.getColumnIndex(COL_DEFAULT)) == 1;
        c.close();
    }

    public static long getDefaultPriceId(DB dB) {
        // A value of -1 means not yet computed; once found, the id is reused until update resets
        // it.
        if(defaultPriceId < 0) {
            // Sorting the default flag descending and taking one row picks a flagged row when one
            // exists; otherwise it takes whichever row SQLite returns first.
            String requestSQL = "SELECT * FROM " + Price.TABLE_PRICES + " ORDER BY " + Price.COL_DEFAULT + " DESC LIMIT 1";
            Cursor c = dB.rawQuery(requestSQL);
            // An empty table leaves the cache at -1, so the next call queries again.
            if (c == null) return defaultPriceId;
            if(c.getCount() == 0) {
                c.close();
                return defaultPriceId;
            }
            c.moveToFirst();
            defaultPriceId = c.getLong(c.getColumnIndex(COL_ID));
            c.close();
        }
        return defaultPriceId;
    }
    //api
    @Override
    public void update(Api.Result result) {
        if(!result.getStatus()) {
            return;
        }

        String sql;
        db.beginTransactionNonExclusive();

        // Every row is first marked deleted. The insert below rewrites each row in the response
        // with isdel 0, so the final delete removes only rows the server no longer sends. For
        // example, with local ids 1, 2, 3 and a response of 1 and 3, row 2 is deleted.
        sql = "UPDATE `" + Price.TABLE_PRICES + "` SET `" + Price.COL_DEL + "` = 1";
        db.execSQL(sql);
        sql = "INSERT OR REPLACE INTO " + Price.TABLE_PRICES + " "
                + "( "
                + "`" + Price.COL_ID + "`, "
                + "`" + Price.COL_NAME + "`, "
                + "`" + Price.COL_DEFAULT + "`, "
                // isdel
                + "`" + Price.COL_DEL + "` "
                + " ) VALUES ( ?, ?, ?, 0 )";
        SQLiteStatement statement = db.compileStatement(sql);
        //loop json array
        JSONArray data = result.getValue("prices", new JSONArray());
        JSONObject item;
        for (int i = 0; i < data.length(); i++) {
            try {
                item = data.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                // A skipped entry rewrites nothing, so a stored row with that id is deleted.
                continue;
            }
            statement.bindString(1, Common.getValueFromJSON(item, Price.JSON_ID, 0) + "");
            statement.bindString(2, Common.getValueFromJSON(item, Price.COL_NAME, ""));
            statement.bindString(3, Common.getValueFromJSON(item, Price.COL_DEFAULT, 0) + "");
            statement.execute();
            statement.clearBindings();
        }
        sql = "DELETE FROM `" + Price.TABLE_PRICES + "` WHERE `" + Price.COL_DEL + "` = 1";
        db.execSQL(sql);
        db.setTransactionSuccessful();
        db.endTransaction();
        // Clears the cache so the next getDefaultPriceId reads the new data.
        defaultPriceId = -1;
    }

    public static ArrayList<String> getUpdateQuery(int version){
        ArrayList<String> strSql = new ArrayList<>();
        switch (version) {
            // Only version 17 adds a statement; any other version returns an empty list.
            case 17:
                String querySql = "CREATE TABLE `" + Price.TABLE_PRICES + "` ("
                        + "`" + Price.COL_ID + "` INTEGER PRIMARY KEY,"
                        + "`" + Price.COL_NAME + "` TEXT,"
                        + "`" + Price.COL_DEFAULT + "` INTEGER,"
                        + "`" + Price.COL_DEL + "` INTEGER"
                        + ")";
                strSql.add(querySql);
                break;
        }
        return strSql;
    }
}
