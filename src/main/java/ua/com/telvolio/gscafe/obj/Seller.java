/*
 * Maps rows of the seller table to Seller objects and keeps that table in step with the server. A
 * Seller is filled by load, which reads one row with isdel = 0 by id, while the static helpers
 * list sellers or find one whose stored terminal password matches a double md5 hash of the typed
 * password. auth sends the same hash to the server's "auth" action, and update rebuilds the whole
 * table from a server result inside one transaction. getUpdateQuery supplies the schema steps for
 * database versions 1, 12 and 46.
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
import ua.com.telvolio.gscafe.dialog.AuthRole;

public class Seller extends ObjGSCafe {

    public static final String TABLE_SELLER = "table_seller";

    public static final String COL_ID = "_id";
    public static final String COL_USERNAME = "username";
    public static final String COL_FIRSTNAME = "firstname";
    public static final String COL_LASTNAME = "lastname";
    public static final String COL_TERMINAL_ID = "terminal_id";
    public static final String COL_STATUS = "status";
    public static final String COL_DEL = "isdel";
    public static final String COL_TERMINAL_PASSWORD = "terminal_password";
    public static final String COL_TERMINAL_ROLE = "terminal_role";

    /**
     * Stored terminal role, where 0 means unset; getTerminalRole swaps 0 or less for the manager
     * role.
     */
    private int role;
    private String userName;
    private String firstName;
    private String lastName;
    private long terminal_id;
    private boolean status;
    private long _id;

    /**
     * Key under which the server sends a seller's id; update writes it into the _id column.
     */
    public static final String JSON_ID = "seller_id";

    public Seller(Context context, DB db) {
        super(context, db);
        load(0);
    }

    public Seller(Context context, DB db, long sellerId) {
        super(context, db);
        load(sellerId);
    }

    /**
     * Every field is reset first, so nothing from an earlier load survives; _id takes the argument
     * at once and is overwritten only when a row is found, and for an id of 0 or less no query
     * runs.
     */
    public void load(long sellerId) {
        _id = sellerId;
        terminal_id = 0;
        status = false;
        userName = "";
        firstName = "";
        lastName = "";
        role = 0;
        if (sellerId > 0) {
            // This lookup accepts only isdel = 0, which is stricter than the isdel <> 1 filter of
            // getSellers.
            String whereClause = COL_ID + " = ? AND " + COL_DEL + " = 0";
            String[] whereArgs = new String[]{String.format("%s", sellerId)};
            Cursor cursor = db.query(TABLE_SELLER, null, whereClause, whereArgs, null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    _id = cursor.getLong(cursor.getColumnIndex(COL_ID));
                    terminal_id = cursor.getLong(cursor.getColumnIndex(COL_TERMINAL_ID));
                    // Any positive status value counts as active.
                    status = cursor.getInt(cursor.getColumnIndex(COL_STATUS)) > 0;
                    role = cursor.getInt(cursor.getColumnIndex(COL_TERMINAL_ROLE));
                    userName = cursor.getString(cursor.getColumnIndex(COL_USERNAME));
                    firstName = cursor.getString(cursor.getColumnIndex(COL_FIRSTNAME));
                    lastName = cursor.getString(cursor.getColumnIndex(COL_LASTNAME));
                }
                cursor.close();
            }
        }
    }

    public boolean isLoaded() {
        return _id > 0;
    }

    public boolean isActive() {
        return status;
    }

    public long getSellerId() {
        return _id;
    }

    public long getTerminalId() {
        return terminal_id;
    }

    public int getTerminalRole() {
        // An unloaded seller has role 0, not the manager fallback below.
        if (!isLoaded()) {
            return 0;
        }
        // An unset role falls back to 7
        return role <= 0 ? AuthRole.ROLE_MANAGER : role;
    }

    public String getUserName() {
        return userName;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    /**
     * Returns an open cursor over sellers whose isdel is not 1, sorted by username; the caller
     * must close it.
     */
    public static Cursor getSellers(DB db) {
        String where = COL_DEL + " <> 1";
        return db.query(TABLE_SELLER, null, where, null, null, null, COL_USERNAME + " ASC");
    }

    /**
     * order goes in as the raw ORDER BY text; null leaves the row order to the database.
     */
    public static Cursor getSellers(DB db, String order) {
        String where = COL_DEL + " <> 1";
        return db.query(TABLE_SELLER, null, where, null, null, null, order);
    }

    /**
     * Builds one Seller per listed id, so each element runs its own load query; the cursor is
     * closed here.
     */
    public static ArrayList<Seller> getSellersArray(Context context, DB db) {
        ArrayList<Seller> result = new ArrayList<>();
        Cursor cursor = getSellers(db);
        if (cursor != null) {
            // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop
            // body never runs and the list is empty.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Seller seller = new Seller(context, db, cursor.getLong(cursor.getColumnIndex(COL_ID)));
                if (seller.isLoaded()) {
                    result.add(seller);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

    public static ArrayList<Seller> getSellersArray(Context context, DB db, String order) {
        ArrayList<Seller> result = new ArrayList<>();
        Cursor cursor = getSellers(db, order);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                Seller seller = new Seller(context, db, cursor.getLong(cursor.getColumnIndex(COL_ID)));
                if (seller.isLoaded()) {
                    result.add(seller);
                }
                cursor.moveToNext();
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Matches the stored terminal_password against Common.md5 applied twice to the input; with
     * several matches the first by username wins, and a null cursor or no match gives null.
     */
    public static Seller authRole(Context context, DB db, String password) {
        Cursor cursor = db.query(
                TABLE_SELLER,
                new String[]{COL_ID},
                COL_DEL + " <> 1 AND " + COL_TERMINAL_PASSWORD + " = ?",
                new String[]{Common.md5(Common.md5(password))},
                null,
                null,
                COL_USERNAME + " ASC");
        if (cursor == null) {
            return null;
        }
        Seller retVal = null;
        if (cursor.moveToFirst()) {
            Seller seller = new Seller(context, db, cursor.getLong(0));
            if (seller.isLoaded()) {
                retVal = seller;
            }
        }
        cursor.close();
        return retVal;
    }

    /**
     * Nothing is checked locally: the double hash goes under "p" to the "auth" action, and the
     * outcome reaches only the callback.
     */
    public void auth(final String password, Api.OnSendDataFinish onSendDataFinish) {
        Api api = new Api(context);
        Api.PostData post = api.makePostData();
        post.putValue("p", Common.md5(Common.md5(password)));
        api.sendData("auth", post, onSendDataFinish);
    }

    /**
     * Full replace: all rows are marked deleted, each server seller is upserted with isdel 0, then
     * rows still marked are removed. Example: local ids 1, 2, 3 and server ids 2, 4 leave 2
     * (rewritten) and 4. A failed status changes nothing, but an empty "sellers" list deletes
     * every row.
     */
    @Override
    public void update(Api.Result result) {
        if (!result.getStatus()) {
            return;
        }

        db.beginTransactionNonExclusive();
        String queryOld = "UPDATE `" + TABLE_SELLER + "` SET `" + COL_DEL + "` = 1";
        db.execSQL(queryOld);
        // INSERT OR REPLACE is keyed on the _id primary key and rewrites the whole row, and the
        // literal 0 clears the delete mark.
        String query = "INSERT OR REPLACE INTO " + TABLE_SELLER + " ( `" + COL_ID + "`, `" + COL_USERNAME + "`, `" + COL_FIRSTNAME + "`, `" + COL_LASTNAME + "`, `" + COL_TERMINAL_ID + "`, `" + COL_TERMINAL_ROLE + "`, `" + COL_STATUS + "`, `" + COL_TERMINAL_PASSWORD + "`, `" + COL_DEL + "`  ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, 0 )";
        SQLiteStatement stat = db.compileStatement(query);
        JSONArray sellers = result.getValue("sellers", new JSONArray());
        for (int i = 0; i < sellers.length(); i++) {
            JSONObject seller;
            try {
                seller = sellers.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                // A malformed entry is skipped, so a local row with that id stays marked and is
                // deleted below.
                continue;
            }
            // Numbers are bound as text through String.format; a missing field becomes 0 or "".
            stat.bindString(1, String.format("%s", Common.getValueFromJSON(seller, JSON_ID, 0)));
            stat.bindString(2, Common.getValueFromJSON(seller, COL_USERNAME, ""));
            stat.bindString(3, Common.getValueFromJSON(seller, COL_FIRSTNAME, ""));
            stat.bindString(4, Common.getValueFromJSON(seller, COL_LASTNAME, ""));
            stat.bindString(5, String.format("%s", Common.getValueFromJSON(seller, COL_TERMINAL_ID, 0)));
            stat.bindString(6, String.format("%s", Common.getValueFromJSON(seller, COL_TERMINAL_ROLE, 0)));
            stat.bindString(7, String.format("%s", Common.getValueFromJSON(seller, COL_STATUS, 0)));
            stat.bindString(8, Common.getValueFromJSON(seller, COL_TERMINAL_PASSWORD, ""));
            stat.execute();
            // Resets the parameters before the compiled statement is reused for the next entry.
            stat.clearBindings();
        }
        String queryDel = "DELETE FROM `" + TABLE_SELLER + "` WHERE `" + COL_DEL + "` = 1";
        db.execSQL(queryDel);
        // The commit comes only after the purge, so the mark, upserts and delete take effect
        // together.
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns the statements for one version step only; any other version gives an empty list.
     */
    public static ArrayList<String> getUpdateQuery(int dbVersion) {
        ArrayList<String> queryList = new ArrayList<>();
        switch (dbVersion) {
            case 1:{
                String query = "CREATE TABLE `" + TABLE_SELLER + "` (" +
                        "`" + COL_ID + "` INTEGER PRIMARY KEY," +
                        "`" + COL_USERNAME + "` TEXT," +
                        "`" + COL_FIRSTNAME + "` TEXT," +
                        "`" + COL_LASTNAME + "` TEXT," +
                        "`" + COL_TERMINAL_ID + "` INTEGER," +
                        "`" + COL_STATUS + "` INTEGER," +
                        "`" + COL_DEL + "` INTEGER" +
                        ")";
                queryList.add(query);
                break;
            }
            case 12:{
                // Existing rows get role 0, which getTerminalRole reports as the manager role.
                queryList.add("ALTER TABLE `" + TABLE_SELLER + "` ADD COLUMN " + COL_TERMINAL_ROLE + " INTEGER DEFAULT 0");
                break;
            }
            case 46:{
                queryList.add("ALTER TABLE `" + TABLE_SELLER + "` ADD COLUMN " + COL_TERMINAL_PASSWORD + " TEXT DEFAULT ''");
                break;
            }
        }
        return queryList;
    }

    /**
     * With both names empty this returns a single space.
     */
    public String getFullName() {
        return firstName + " " + lastName;
    }

}
