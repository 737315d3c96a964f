/*
 * Queues JSON payloads in table_sync_data and sends them to the server from a background thread.
 * insert adds a payload row; the constructor calls start, which launches run on a new Thread.
 * Every 5 seconds run claims the oldest unlocked row by stamping a fresh token and lock time,
 * reads the rows carrying that token, and posts them to the "upd" action. The callback deletes the
 * row ids the server returns, passes order and payment id updates to OrderInfo and Payment, shows
 * warnings, and clears isSent so the next row can be claimed. status, stop and isSent are plain
 * fields shared between that thread, the callback and callers of start and stop.
 */
package ua.com.telvolio.gscafe.obj;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.DB;

public class SyncData extends ObjGSCafe implements Runnable {

    public static final String TABLE_DATA = "table_sync_data";
    public static final String COL_ID = "_id";
    public static final String COL_DATE_LOCKED = "date_locked";
    public static final String COL_TOKEN = "locked_token";
    public static final String COL_DATA = "col_data";

    /**
     * Added to the current time in milliseconds when a row is claimed; the row can be claimed
     * again once date_locked is below now. Example: claimed at now = 1000 gives 1001, so the row
     * is free on a pass whose now is above 1001.
     */
    public final int LOCK_TIME = 1;
    /**
     * True while a run loop is active, so start does not launch a second thread.
     */
    private boolean status = false;
    private boolean stop = false;
    /**
     * True from sending until the callback ends; while it is set, each pass only sleeps.
     */
    private boolean isSent = false;

    public SyncData(Context context, DB db) {
        super(context, db);
        start();
    }

    public void stop() {
        stop = true;
    }

    /**
     * Does nothing after stop has been called until the running loop exits and resets the flags.
     */
    public void start() {
        if (!status && !stop) {
            status = true;
            new Thread(this).start();
        }
    }

    /**
     * Left empty: results reach this class only through the callback in run.
     */
    @Override
    public void update(Api.Result result) {
    }

    public static ArrayList<String> getUpdateQuery(int dbVersion) {
        ArrayList<String> queryList = new ArrayList<>();
        switch (dbVersion) {
            case 11:{
                String query = "CREATE TABLE `" + TABLE_DATA + "` (" +
                        "`" + COL_ID + "` INTEGER PRIMARY KEY," +
                        "`" + COL_DATE_LOCKED + "` INTEGER DEFAULT 0," +
                        "`" + COL_TOKEN + "` TEXT DEFAULT ''," +
                        "`" + COL_DATA + "` TEXT DEFAULT ''" +
                        ")";
                queryList.add(query);
                break;
            }
        }
        return queryList;
    }

    /**
     * Only the payload is written; date_locked takes its default of 0, so the row can be claimed
     * on the next pass.
     */
    public static long insert(DB db, JSONObject jsonObject) {
        ContentValues cv = new ContentValues();
        cv.put(COL_DATA, jsonObject.toString());
        return db.insert(TABLE_DATA, null, cv);
    }

    @Override
    public void run() {
        while (!stop && status) {
            try {
                // An interrupt is only printed; the pass goes on.
                TimeUnit.SECONDS.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (isSent) {
                continue;
            }
            // A fresh token each pass means the read below sees only the row claimed now.
            final String tokenUUID = Common.randomUUID();
            final long now = new Date().getTime();
            // The subquery picks the lowest _id whose lock time has passed, and LIMIT 1 claims at
            // most one row per pass.
            final String query = "UPDATE " + TABLE_DATA + " " +
                    "SET " +
                    COL_TOKEN + " = '" + tokenUUID + "', " +
                    COL_DATE_LOCKED + " = '" + (now + LOCK_TIME) + "' " +
                    "WHERE " +
                    COL_ID + " IN " +
                    "(" +
                    "SELECT " + COL_ID + " " +
                    "FROM " + TABLE_DATA + " " +
                    "WHERE " + COL_DATE_LOCKED + " < '" + now + "' " +
                    "ORDER BY " + COL_ID + " ASC " +
                    "LIMIT 1" +
                    ")";
            db.beginTransaction();
            try {
                db.execSQL(query);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
            Cursor cursor = db.rawQuery("SELECT * FROM `" + TABLE_DATA + "` WHERE `" + COL_TOKEN + "` = '" + tokenUUID + "' ORDER BY " + COL_ID + " ASC");
            JSONArray jsonArray = null;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    try {
                        // A row whose data does not parse is skipped but stays in the table,
                        // locked until its time passes.
                        JSONObject jsonObject = new JSONObject(cursor.getString(cursor.getColumnIndex(COL_DATA)));
                        // Attaches the row id so the server can return it in "_ids" for deletion.
                        jsonObject.put(COL_ID, cursor.getLong(cursor.getColumnIndex(COL_ID)));
                        if (jsonArray == null) {
                            jsonArray = new JSONArray();
                        }
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                cursor.close();
            }
            // jsonArray stays null when no row was claimed or none parsed; then nothing is sent
            // and isSent stays false.
            if (jsonArray != null) {
                isSent = true;
                Api api = new Api(context);
                Api.PostData post = api.makePostData();
                post.putValue("data", jsonArray);
                post.putValue("uuid", tokenUUID);
                api.sendData("upd", post, new Api.OnSendDataFinish() {
                    @Override
                    public void onSendDataFinish(Api.PostData post, Api.Result result, boolean resultStatus) {
                        try {
                            // Only ids listed in "_ids" are deleted, each in its own transaction;
                            // rows the server does not list can be claimed again after their lock
                            // time.
                            JSONArray arrIds = result.getValue("_ids", new JSONArray());
                            for (int i = 0; i < arrIds.length(); i++) {
                                String query = "DELETE FROM " + TABLE_DATA + " WHERE " + COL_ID + " = '" + arrIds.getLong(i) + "'";
                                db.beginTransaction();
                                try {
                                    db.execSQL(query);
                                    db.setTransactionSuccessful();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                } finally {
                                    db.endTransaction();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Orders and payments in "data" go to OrderInfo.updateIds and
                        // Payment.updateIds; entries that are not objects are skipped.
                        JSONObject dataObject = result.getValue("data", new JSONObject());
                        JSONArray jsonOrders = Common.getValueFromJSON(dataObject, "orders", new JSONArray());
                        for (int i = 0; i < jsonOrders.length(); i++) {
                            try {
                                JSONObject jsonOrder = jsonOrders.getJSONObject(i);
                                OrderInfo.updateIds(db, jsonOrder);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        JSONArray jsonPayments = Common.getValueFromJSON(dataObject, "payments", new JSONArray());
                        for (int i = 0; i < jsonPayments.length(); i++) {
                            try {
                                JSONObject jsonPayment = jsonPayments.getJSONObject(i);
                                Payment.updateIds(db, jsonPayment);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                continue;
                            }
                        }
                        // Warnings
                        JSONArray jsonWarnings = result.getValue("warning", new JSONArray());
                        for (int i = 0; i < jsonWarnings.length(); i++) {
                            try {
                                ActivityMain.showError(jsonWarnings.getString(i));
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                        // isSent is cleared only here, so the loop waits for this callback before
                        // claiming another row.
                        isSent = false;
                    }
                });
            }
        }
        // Resetting both flags lets a later start launch a new thread.
        stop = false;
        status = false;
    }

}
