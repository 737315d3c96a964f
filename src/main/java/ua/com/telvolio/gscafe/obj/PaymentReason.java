/*
 * Keeps a local SQLite copy of payment reasons and reads single rows or filtered lists back from
 * it. update rebuilds the table from the payment_reasons array of an Api.Result: inside one
 * transaction it flags every row deleted, upserts each item with the flag cleared, then deletes
 * the rows still flagged. Both getPaymentReasons variants select live ids ordered by name and
 * build one instance per id through load, which runs its own query for each. getUpdateQuery holds
 * the single schema step that creates the table.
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

public class PaymentReason extends ObjGSCafe {

    /**
     * Key of the id in each server item, written into column _id; the other keys read in update
     * reuse their column names.
     */
    public final static String JSON_ID = "payment_reason_id";
    public final static String COL_ID = "_id";
    public final static String COL_IE_ID = "income_expense_id";
    public final static String COL_SORT_ORDER = "sort_order";
    public final static String COL_NEED_COMMENT = "needcomment";
    public final static String COL_FOR_DEBET = "fordebet";
    public final static String COL_FOR_CREDIT = "forcredit";
    public final static String COL_NAME = "name";
    public final static String COL_DEL = "isdel";

    public final static String TABLE_PAYMENT_REASON = "table_payment_reason";

    private long _id, sortOrder, ieItemId;
    /**
     * Raw stored integers that the getters return unchanged; the list filters treat 1 as set and 0
     * or NULL as unset.
     */
    private int needComment, forDebet, forCredit;
    private String name;

    /**
     * load(0) skips the query and leaves every field at its cleared value.
     */
    public PaymentReason(Context context, DB db) {
        super(context, db);
        load(0);
    }

    public PaymentReason(Context context, DB db, long _id) {
        super(context, db);
        load(_id);
    }

    /**
     * Unlike the other fields, _id is set to the requested id before the query. So an id with no
     * live row still reports that id from get_id, while name stays empty and the numbers stay 0.
     * Only rows whose isdel is exactly 0 match.
     */
    public void load(long _id) {
        this._id = _id;
        sortOrder = 0;
        ieItemId = 0;
        needComment = forDebet = forCredit = 0;
        name = "";
        if(_id > 0) {
            Cursor cursor = db.query(TABLE_PAYMENT_REASON, null, COL_ID + " = ? AND " + COL_DEL + " = 0", new String[]{ _id + "" }, null, null, null);
            if(cursor != null) {
                if(cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    // Replaces the requested id with the stored one; for a match on the primary
                    // key the two are equal.
                    this._id = cursor.getLong(cursor.getColumnIndex(COL_ID));
                    sortOrder = cursor.getLong(cursor.getColumnIndex(COL_SORT_ORDER));
                    ieItemId = cursor.getLong(cursor.getColumnIndex(COL_IE_ID));
                    needComment = cursor.getInt(cursor.getColumnIndex(COL_NEED_COMMENT));
                    forDebet = cursor.getInt(cursor.getColumnIndex(COL_FOR_DEBET));
                    forCredit = cursor.getInt(cursor.getColumnIndex(COL_FOR_CREDIT));
                    name = cursor.getString(cursor.getColumnIndex(COL_NAME));
                }
                // The cursor is closed on both paths, whether a row was found or not.
                cursor.close();
            }
        }
    }

    public long get_id() {
        return _id;
    }

    public long getSortOrder() {
        return sortOrder;
    }

    public long getIeItemId() {
        return ieItemId;
    }

    public int getNeedComment() {
        return needComment;
    }

    public int getForCredit() {
        return forCredit;
    }

    public int getForDebet() {
        return forDebet;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns every live reason ordered by name, or null when there are none; IFNULL lets a NULL
     * isdel count as live. This list has no status or id filter.
     */
    public static PaymentReason[] getPaymentReasons(Context context, DB db) {
        PaymentReason[] result = null;
        Cursor cursor = db.rawQuery("SELECT " + COL_ID + " FROM " + TABLE_PAYMENT_REASON + " WHERE IFNULL(" + COL_DEL + ", 0) = 0 ORDER BY " + COL_NAME + " ASC");
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                result = new PaymentReason[cursor.getCount()];
                for(int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    result[i] = new PaymentReason(context, db, cursor.getLong(0));
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Picks the reasons for one side. With credit true it returns rows whose forcredit is 1 plus
     * rows with both flags unset, and with credit false it does the same on fordebet. So fordebet
     * 1 with forcredit 0 appears only in the debit list, while rows with both flags unset or both
     * set to 1 appear in both. Returns null when nothing matches.
     */
    public static PaymentReason[] getPaymentReasons(Context context, DB db, boolean credit) {
        PaymentReason[] result = null;
        Cursor cursor = db.rawQuery(
                (credit ?
                        "SELECT " + COL_ID + " FROM " + TABLE_PAYMENT_REASON + " WHERE IFNULL(" + COL_DEL + ", 0) = 0 " + " AND (IFNULL(" + COL_FOR_CREDIT + ", 0) = 1 OR (IFNULL(" + COL_FOR_CREDIT + ", 0) = 0 AND IFNULL(" + COL_FOR_DEBET + ", 0) = 0 ))"
                        :
                        "SELECT " + COL_ID + " FROM " + TABLE_PAYMENT_REASON + " WHERE IFNULL(" + COL_DEL + ", 0) = 0 " + " AND (IFNULL(" + COL_FOR_DEBET + ", 0) = 1 OR (IFNULL(" + COL_FOR_DEBET + ", 0) = 0 AND IFNULL(" + COL_FOR_CREDIT + ", 0) = 0 ))")
                + " ORDER BY " + COL_NAME + " ASC");
        if(cursor != null) {
            if(cursor.getCount() > 0) {
                result = new PaymentReason[cursor.getCount()];
                for(int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    result[i] = new PaymentReason(context, db, cursor.getLong(0));
                }
            }
            cursor.close();
        }
        return result;
    }

    /**
     * Skips everything unless the result reports success. Otherwise the table ends up holding
     * exactly the items of the payment_reasons array.
     */
    @Override
    public void update(Api.Result result) {
        if (result.getStatus()) {
            db.beginTransactionNonExclusive();
            // Flags all rows first; each upsert below clears its row's flag, so rows absent from
            // the payload stay flagged.
            db.execSQL("UPDATE `" + TABLE_PAYMENT_REASON + "` SET `" + COL_DEL + "` = 1");
            // INSERT OR REPLACE keys on _id: an existing id is overwritten, and if the payload
            // repeats an id the last item's values remain. isdel is written as the literal 0.
            SQLiteStatement stmt = db.compileStatement(
                    "INSERT OR REPLACE INTO " + TABLE_PAYMENT_REASON + " ( " +
                            "`" + COL_ID + "`, "
                            + "`" + COL_NEED_COMMENT + "`, "
                            + "`" + COL_SORT_ORDER + "`, "
                            + "`" + COL_IE_ID + "`, "
                            + "`" + COL_NAME + "`, "
                            + "`" + COL_FOR_DEBET + "`, "
                            + "`" + COL_FOR_CREDIT + "`, "
                            + "`" + COL_DEL + "`  "
                            + ") VALUES ( ?, ?, ?, ?, ?, ?, ?, 0 )");
            JSONArray items = result.getValue("payment_reasons", new JSONArray());
            for(int i = 0; i < items.length(); i++) {
                JSONObject item;
                try {
                    // An element that is not a JSON object is skipped, and any row that only it
                    // would have refreshed is removed by the sweep below.
                    item = items.getJSONObject(i);
                } catch(JSONException e) {
                    e.printStackTrace();
                    continue;
                }
                // Values are bound as text and stored as integers through the INTEGER column
                // affinity. The id is read with 0 passed as the default.
                stmt.bindString(1, Common.getValueFromJSON(item, JSON_ID, 0) + "");
                stmt.bindString(2, Common.getValueFromJSON(item, COL_NEED_COMMENT, 0) + "");
                stmt.bindString(3, Common.getValueFromJSON(item, COL_SORT_ORDER, 0) + "");
                stmt.bindString(4, Common.getValueFromJSON(item, COL_IE_ID, 0) + "");
                stmt.bindString(5, Common.getValueFromJSON(item, COL_NAME, ""));
                stmt.bindString(6, Common.getValueFromJSON(item, COL_FOR_DEBET, 0) + "");
                stmt.bindString(7, Common.getValueFromJSON(item, COL_FOR_CREDIT, 0) + "");
                stmt.execute();
                stmt.clearBindings();
            }
            // Releases the compiled statement once all items are written, before the sweep.
            stmt.close();
            // Deletes the rows still flagged from the first step, that is, the rows no item
            // refreshed.
            db.execSQL("DELETE FROM `" + TABLE_PAYMENT_REASON + "` WHERE `" + COL_DEL + "` = 1");
            // Marking success before endTransaction makes the flag reset, the upserts and the
            // delete commit together.
            db.setTransactionSuccessful();
            db.endTransaction();
        }
    }

    /**
     * Only version 14 yields a statement, the CREATE TABLE; any other version returns an empty
     * list. fordebet and forcredit default to 0, which both list filters treat as unset.
     */
    public static ArrayList<String> getUpdateQuery(int version) {
        ArrayList<String> result = new ArrayList<String>();
        switch(version) {
            case 14: {
                result.add("CREATE TABLE `" + TABLE_PAYMENT_REASON + "` (" +
                        "`" + COL_ID + "` INTEGER PRIMARY KEY," +
                        "`" + COL_NEED_COMMENT + "` INTEGER DEFAULT 0," +
                        "`" + COL_SORT_ORDER + "` INTEGER DEFAULT 0," +
                        "`" + COL_FOR_DEBET + "` INTEGER DEFAULT 0," +
                        "`" + COL_FOR_CREDIT + "` INTEGER DEFAULT 0," +
                        "`" + COL_IE_ID + "` INTEGER DEFAULT 0," +
                        "`" + COL_NAME + "` TEXT," +
                        "`" + COL_DEL + "` INTEGER)");
                break;
            }
        }
        return result;
    }

}
