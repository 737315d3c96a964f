/*
 * Stores the "fiscal" object of a server result as key/value rows in a local settings table and
 * serves the token, license and error values from it. update rebuilds the table's contents in one
 * transaction, then clears the static caches so the next getter call reads the new rows. The
 * caches are static, so all instances share them. getUpdateQuery returns the table's creation
 * statement when called with version 71.
 */
package ua.com.telvolio.gscafe.obj.prro;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.DB;
import ua.com.telvolio.gscafe.obj.ObjGSCafe;

public class CheckboxKassa extends ObjGSCafe {
    public static final String TABLE_CHECKBOX_SETTING = "checkbox_setting";
    public static final String COL_KEY = "key";
    public static final String COL_VALUE = "value";
    public static final String COL_DEL = "isdel";

    private static String mToken = "";
    private static String mLicense = "";
    private static String mError = "";


    public CheckboxKassa(Context context, DB db) {
        super(context, db);
    }

    @Override
    public void update (Api.Result result) {
        if (!result.getStatus()) return;
        if (result.hasKey("fiscal") == false) return;

        // Old rows are first flagged isdel=1, new keys are written with isdel=0, and flagged rows
        // are deleted last, so keys absent from the new object disappear. Example: old {token,
        // error} and new {token} leaves only token.
        db.beginTransactionNonExclusive();
        db.execSQL("UPDATE `"+TABLE_CHECKBOX_SETTING+"` SET `"+COL_DEL+"` = 1");
        SQLiteStatement stmt = db.compileStatement("INSERT OR REPLACE INTO "+TABLE_CHECKBOX_SETTING+" ("
                +" `"+COL_KEY+"`, `"+COL_VALUE+"`, `"+COL_DEL+"`  "
                +") VALUES ( ?, ?, 0 )");
        JSONObject fiscal = result.getValue("fiscal", new JSONObject());
        Iterator keys = fiscal.keys();
        while ( keys.hasNext() ) {
            String key = (String) keys.next();
            String value = "";
            try {
                value = fiscal.getString(key);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            stmt.bindString(1, key);
            stmt.bindString(2, value);
            stmt.execute();
            stmt.clearBindings();
        }
        mLicense = "";
        mToken = "";
        mError = "";
        db.execSQL("DELETE FROM `"+TABLE_CHECKBOX_SETTING+"` WHERE `"+COL_DEL+"` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    public String getToken () {
        // An empty string means not loaded, so an empty or missing setting is queried again on
        // every call.
        if (mToken.equals("")) mToken = getSetting("token");
        return mToken;
    }

    public String getLicense () {
        if (mLicense.equals("")) mLicense = getSetting("license");
        return mLicense;
    }

    public String getError () {
        if (mError.equals("")) mError = getSetting("error");
        return mError;
    }

    private String getSetting (String key) {
        String token = "";
        String where = "`"+COL_KEY+"` = ?";
        String[] whereArgs = new String[]{ key };
        Cursor c = db.query(TABLE_CHECKBOX_SETTING, null, where, whereArgs, null, null, null);
        // A null cursor or no matching row yields an empty string; otherwise the first matching
        // row is used.
        if (c == null) return token;
        if (c.moveToFirst()) {
            token = c.getString(c.getColumnIndex(COL_VALUE));
        }
        c.close();
        return token;
    }

    static public ArrayList<String> getUpdateQuery(int version) {
        ArrayList<String> query = new ArrayList<String>();
        // Any other version yields an empty list.
        if (version == 71) {
            query.add("CREATE TABLE `"+TABLE_CHECKBOX_SETTING+"` (`"+COL_KEY+"` TEXT, `"+COL_VALUE+"` TEXT, `"+COL_DEL+"` INTEGER)");
        }
        return query;
    }

}
