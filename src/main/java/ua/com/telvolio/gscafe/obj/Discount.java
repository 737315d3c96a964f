/*
 * Stores discount rules in three local tables: the rule documents, their product or category
 * lines, and their customer or group lines. It also keeps a static in-memory cache of percentages
 * for the current customer, weekday and time. init selects the rules in effect now, fills maps of
 * percentages per product and per category plus a catch-all percentage, and schedules a Timer to
 * rebuild the cache at the next time of day when a matching rule begins or ends. refresh repeats
 * init with the last customer and group it was given. getDiscount reads only the cache, so it
 * returns 0 until init has run. update replaces the three tables from a server result with
 * mark-and-sweep and then clears the cache.
 */
package ua.com.telvolio.gscafe.obj;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.DB;

/**
 * Instance methods use the inherited db field, while the static init reads its database through
 * ActivityMain.getDB().
 */
public class Discount extends ObjGSCafe {


    public static final String TABLE_DISCOUNT = "table_discount";
    public static final String TABLE_PRODUCT = "table_discount_product";
    /**
     * Names the discount-to-customer link table, which is a different table from
     * Customer.TABLE_CUSTOMER.
     */
    public static final String TABLE_CUSTOMER = "table_discount_customer";

    public static final String COL_DOCUMENT_ID = "document_id";
    public static final String COL_DATE_ADDED = "date_added";
    public static final String COL_DATE_BEGIN = "date_begin";
    public static final String COL_DATE_FINISH = "date_finish";
    public static final String COL_TIME_BEGIN = "time_begin";
    public static final String COL_TIME_FINISH = "time_finish";
    /**
     * Holds 0 for Monday through 6 for Sunday; -1 matches every day in init's queries.
     */
    public static final String COL_DOW = "dow";
    /**
     * In the product table, 0 marks a product id and 1 a category id. In the customer table, 0
     * marks a customer id and 1 a customer group id.
     */
    public static final String COL_TYPE = "type";
    public static final String COL_PRODUCT_ID = "product_id";
    public static final String COL_LEVEL = "level";
    public static final String COL_PERCENT = "percent";
    public static final String COL_CUSTOMER_ID = "customer_id";
    public static final String COL_DEL = "isdel";

    private static final String LOG_TAG = "dLog-Discount";

    public Discount( Context ctx, DB aDB ){
        super( ctx, aDB );
    }

    /**
     * Maps a product id to its percent. The first row init sees for an id wins.
     */
    private static HashMap<Long, Double> products = new HashMap<>();
    private static HashMap<Long, Double> categories = new HashMap<>();
    /**
     * Catch-all percent taken from rows with a negative product id; 0 means there is none.
     */
    private static double all = 0.0d;

    /**
     * A time of day in "HH:mm:ss" form, because init appends it to a date and parses the result
     * with "yyyy-MM-dd HH:mm:ss".
     */
    private static String reInitAfter = "23:59:59";

    private static Timer timer = null;

    /**
     * Remembered so that refresh, including the timer's call, rebuilds the cache for the same
     * customer and group.
     */
    private static long lastCustomerId = 0;
    private static long lastGroupId = 0;

    /**
     * Also cancels any pending timer, so at most one rebuild stays scheduled. It does not reset
     * lastCustomerId or lastGroupId.
     */
    public static void clear(){
        products.clear();
        categories.clear();

        all = 0.0d;

        reInitAfter = "23:59:59";

        if( timer != null){
            timer.cancel();
            timer = null;
        }
    }

    public static void refresh(){
        init( lastCustomerId, lastGroupId );
    }

    public static void init( long aCustomerId, long aGroupId ){
        clear();

        Date date = new Date();

        lastCustomerId = aCustomerId;
        lastGroupId = aGroupId;

        String now = Common.getTime( date );

        Calendar calendar = Calendar.getInstance();
        calendar.setTime( date );

        int dow = 0;
        // Calendar numbers Sunday 1 through Saturday 7; this switch remaps the value so Monday is
        // 0. For example, Wednesday becomes 2.
        switch( calendar.get( Calendar.DAY_OF_WEEK ) ){
            //dow : 0 - Monday...6 - Sunday
            case Calendar.MONDAY:
                dow = 0;
                break;
            case Calendar.TUESDAY:
                dow = 1;
                break;
            case Calendar.WEDNESDAY:
                dow = 2;
                break;
            case Calendar.THURSDAY:
                dow = 3;
                break;
            case Calendar.FRIDAY:
                dow = 4;
                break;
            case Calendar.SATURDAY:
                dow = 5;
                break;
            case Calendar.SUNDAY:
                dow = 6;
                break;
        }

        DB db = ActivityMain.getDB();
        // Customer rows match by customer id with type 0, by group id with type 1, or anyone with
        // customer_id -1. Dates and times are compared as text, which orders correctly only for
        // zero-padded strings of the same format, e.g. "09:05:00" < "10:00:00". A rule holds from
        // its begin time up to, not including, its finish time, when the timer rebuilds the cache.
        Cursor cDisc = db.rawQuery(
                "SELECT d.*, p.*, p.`" + COL_TYPE + "` AS p_type FROM `" + TABLE_DISCOUNT + "` d "
                        + "INNER JOIN `" + TABLE_CUSTOMER + "` c ON c.`" + COL_DOCUMENT_ID + "` = d.`" + COL_DOCUMENT_ID + "` "
                        + "INNER JOIN `" + TABLE_PRODUCT + "` p ON p.`" + COL_DOCUMENT_ID + "` = d.`" + COL_DOCUMENT_ID + "` "
                        + "WHERE ( ( d.`" + COL_DOW + "` = ? ) OR ( d.`" + COL_DOW + "` = -1 ) ) "
                        + "AND ( "
                        + "(c.`" + COL_CUSTOMER_ID + "` = ? AND c.`" + COL_TYPE + "` = 0 ) "
                        + "OR "
                        + "(c.`" + COL_CUSTOMER_ID + "` = ? AND c.`" + COL_TYPE + "` = 1 ) "
                        + "OR "
                        + "(c.`" + COL_CUSTOMER_ID + "` = -1 ) "
                        + ") "
                        + "AND d.`" + COL_DATE_BEGIN + "` <= ? AND d.`" + COL_DATE_FINISH + "` >= ? "
                        + "AND d.`" + COL_TIME_BEGIN + "` <= ? AND d.`" + COL_TIME_FINISH + "` > ? "
                        + "ORDER BY d.`" + COL_DOW + "` DESC, d.`" + COL_TIME_BEGIN + "` DESC, c.`" + COL_LEVEL + "` DESC, p.`" + COL_LEVEL + "` DESC, d.`" + COL_DATE_ADDED + "` DESC"
                , new String[]{
                        dow + ""
                        , aCustomerId + ""
                        , aGroupId + ""
                        , Common.getDate( date )
                        , Common.getDate( date )
                        , now
                        , now
                });

        // A null cursor returns before any timer is scheduled, so the cache stays empty until init
        // is called again.
        if( cDisc == null ){
            return;
        }

        // Rows arrive ordered so that a specific weekday beats dow -1, a later start beats an
        // earlier one, a higher customer level and then a higher product level wins, and a newer
        // document wins last. The loop keeps the first percent per key. For example, if product 7
        // has 10% under a Monday-only rule and 5% under an every-day rule, it gets 10% on Monday.
        while( cDisc.moveToNext() ){

            double valPercent = cDisc.getDouble( cDisc.getColumnIndex( COL_PERCENT ) );

            // Non-positive percentages are ignored, so a higher-priority 0% row does not hide a
            // lower-priority 5% row.
            if( valPercent <= 0 ){
                continue;
            }

            int typeProduct = cDisc.getInt( cDisc.getColumnIndex( "p_type" ) );

            long idProduct = cDisc.getLong( cDisc.getColumnIndex( COL_PRODUCT_ID ) );

            // a negative product id means the discount applies to everything
            if( idProduct < 0 ){
                // Only the first positive catch-all row is kept, following the same first-row-wins
                // order.
                if( all == 0 ){
                    all = valPercent;
                }
                continue;
            }

            // Product line types other than 0 and 1 are ignored.
            switch( typeProduct ){
                case 0:

                    if( products.containsKey( idProduct ) ){
                        continue;
                    }

                    products.put( idProduct, valPercent );

                    break;
                case 1:

                    if( categories.containsKey( idProduct ) ){
                        continue;
                    }

                    categories.put( idProduct, valPercent );
                    break;
                default:
                    break;
            }
        }

        // The next query finds the earliest upcoming boundary for the same weekday and customer
        // filter. For each rule it takes the begin time if that is still ahead, otherwise the
        // finish time, capped by the finish. For example, at 12:00 the rules 14:00–18:00 and
        // 09:00–13:00 give 14:00 and 13:00, so the rebuild happens at 13:00.
        cDisc.close();


        //reInitAfter
        cDisc = db.rawQuery(
                "SELECT MIN("
                        + "MIN( "
                        + "CASE WHEN d.`" + COL_TIME_BEGIN + "` > ? THEN d.`" + COL_TIME_BEGIN + "` ELSE d.`" + COL_TIME_FINISH + "` END "
                        + ", d.`" + COL_TIME_FINISH + "` ) ) AS `" + COL_TIME_BEGIN + "` "
                        + "FROM `" + TABLE_DISCOUNT + "` d "
                        + "INNER JOIN `" + TABLE_CUSTOMER + "` c ON c.`" + COL_DOCUMENT_ID + "` = d.`" + COL_DOCUMENT_ID + "` "
                        + "WHERE ( ( d.`" + COL_DOW + "` = " + dow + " ) OR ( d.`" + COL_DOW + "` = -1 ) ) "
                        + "AND ( "
                        + "(c.`" + COL_CUSTOMER_ID + "` = ? AND c.`" + COL_TYPE + "` = 0 ) "
                        + "OR "
                        + "(c.`" + COL_CUSTOMER_ID + "` = ? AND c.`" + COL_TYPE + "` = 1 ) "
                        + "OR "
                        + "(c.`" + COL_CUSTOMER_ID + "` = -1 ) "
                        + ") "
                        + "AND ( ( d.`" + COL_TIME_BEGIN + "` > ? ) OR ( d.`" + COL_TIME_FINISH + "` > ? ) ) "
                , new String[]{
                now, aCustomerId + "", aGroupId + "", now, now
        });

        if( cDisc == null ){
            return;
        }

        // MIN is an aggregate and yields one row; when no rule matches, its value is null, which
        // the default below handles.
        if( cDisc.moveToFirst() ){
            reInitAfter = cDisc.getString( cDisc.getColumnIndex( COL_TIME_BEGIN ) );

            Log.d( LOG_TAG, "reInitAfter = " + reInitAfter );
        }

        cDisc.close();

        // The task runs on the Timer's own thread. It calls refresh, which clears the cache and
        // schedules the next rebuild, so the cache rolls forward at each boundary.
        TimerTask task = new TimerTask(){

            @Override
            public void run(){
                Log.d( LOG_TAG, "TIMER!!!!!" );
                refresh();
            }
        };

        // With no upcoming boundary, the rebuild happens at the end of the day.
        reInitAfter = ( reInitAfter == null ? "23:59:59" : reInitAfter );

        try{

            // The parse expects the date part in yyyy-MM-dd form. Timer.schedule runs a task at
            // once if its date has already passed.
            String s = Common.getDate() + " " + reInitAfter;

            SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd HH:mm:ss" );
            Date scheduleDate = format.parse( s );

            // Each init creates a new Timer; the clear call at the start of init cancels the
            // previous one.
            timer = new Timer();
            timer.schedule( task, scheduleDate );
        }catch( Exception e ){
            e.printStackTrace();
        }
    }

    /**
     * Precedence is product, then category, then catch-all. Example: with all 5, category 3 at 10
     * and product 42 at 15, product 42 in category 3 gets 15, another product in category 3 gets
     * 10, and any other product gets 5. With nothing cached the result is 0.
     */
    public static double getDiscount( long aProductId, long aCategoryId ){
        double valDiscount = all;
        if( ( categories != null ) && categories.containsKey( aCategoryId ) ){
            valDiscount = categories.get( aCategoryId );
        }

        if( ( products != null ) && products.containsKey( aProductId ) ){
            valDiscount = products.get( aProductId );
        }

        return valDiscount;
    }

    /**
     * The tables, as getUpdateQuery creates them, have no unique key, so INSERT OR REPLACE simply
     * adds rows. A row the server sends again is written as a new row with isdel 0, and its old
     * copy, still flagged 1, is removed by the sweep.
     */
    @Override
    public void update( Api.Result aResult ){
        if( ! aResult.getStatus() ){
            return;
        }
        db.beginTransactionNonExclusive();

        //prepare for update data
        db.execSQL( "UPDATE `" + TABLE_DISCOUNT + "` SET `" + COL_DEL + "` = 1" );
        db.execSQL( "UPDATE `" + TABLE_PRODUCT + "` SET `" + COL_DEL + "` = 1" );
        db.execSQL( "UPDATE `" + TABLE_CUSTOMER + "` SET `" + COL_DEL + "` = 1" );

        //bind_1 : document_id
        //bind_2 : date_added
        //bind_3 : date_begin
        //bind_4 : date_finish
        //bind_5 : time_begin
        //bind_6 : time_finish
        //bind_7 : dow
        //bind_8 : type
        //DEL "`isdel` = 0"
        SQLiteStatement insertDisc = db.compileStatement(
                "INSERT OR REPLACE INTO " + TABLE_DISCOUNT + " ( `" + COL_DOCUMENT_ID + "`, `" + COL_DATE_ADDED + "`, `" + COL_DATE_BEGIN + "`, `" + COL_DATE_FINISH + "`, "
                        + "`" + COL_TIME_BEGIN + "`, `" + COL_TIME_FINISH + "`, `" + COL_DOW + "`, `" + COL_TYPE + "`, `" + COL_DEL + "` "
                        + " ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, 0 )"
        );

        // The result nests a "discounts" object that holds the arrays "discounts", "products" and
        // "customers".
        JSONObject data = aResult.getValue( "discounts", new JSONObject() );
        JSONObject item;

        JSONArray discounts = Common.getValueFromJSON( data, "discounts", new JSONArray() );

        for( int k = 0; k < discounts.length(); k++ ){
            try{
                item = discounts.getJSONObject( k );
            }catch( JSONException e ){
                e.printStackTrace();
                continue;
            }

            //bind_1 : document_id
            //bind_2 : date_added
            //bind_3 : date_begin
            //bind_4 : date_finish
            //bind_5 : time_begin
            //bind_6 : time_finish
            //bind_7 : dow
            //bind_8 : type

            insertDisc.bindString( 1, "" + Common.getValueFromJSON( item, COL_DOCUMENT_ID, 0 ) );
            insertDisc.bindString( 2, Common.getValueFromJSON( item, COL_DATE_ADDED, "" ) );
            insertDisc.bindString( 3, Common.getValueFromJSON( item, COL_DATE_BEGIN, "" ) );
            insertDisc.bindString( 4, Common.getValueFromJSON( item, COL_DATE_FINISH, "" ) );
            insertDisc.bindString( 5, Common.getValueFromJSON( item, COL_TIME_BEGIN, "" ) );
            insertDisc.bindString( 6, Common.getValueFromJSON( item, COL_TIME_FINISH, "" ) );
            // A missing dow is stored as 0, which means Monday only, not every day.
            insertDisc.bindString( 7, "" + Common.getValueFromJSON( item, COL_DOW, 0 ) );
            insertDisc.bindString( 8, "" + Common.getValueFromJSON( item, COL_TYPE, 0 ) );

            insertDisc.execute();
            insertDisc.clearBindings();
        }

        //bind_1 : document_id
        //bind_2 : type
        //bind_3 : product_id
        //bind_4 : level
        //bind_5 : percent
        //DEL "`isdel` = 0"
        insertDisc = db.compileStatement(
                "INSERT OR REPLACE INTO " + TABLE_PRODUCT + " ( `" + COL_DOCUMENT_ID + "`, `" + COL_TYPE + "`, `" + COL_PRODUCT_ID + "`, "
                        + "`" + COL_LEVEL + "`, `" + COL_PERCENT + "`, `" + COL_DEL + "` "
                        + " ) VALUES ( ?, ?, ?, ?, ?, 0 )"
        );

        JSONArray products = Common.getValueFromJSON( data, "products", new JSONArray() );

        for( int k = 0; k < products.length(); k++ ){
            try{
                item = products.getJSONObject( k );
            }catch( JSONException e ){
                e.printStackTrace();
                continue;
            }

            //bind_1 : document_id
            //bind_2 : type
            //bind_3 : product_id
            //bind_4 : level
            //bind_5 : percent

            insertDisc.bindString( 1, "" + Common.getValueFromJSON( item, COL_DOCUMENT_ID, 0 ) );
            insertDisc.bindString( 2, "" + Common.getValueFromJSON( item, COL_TYPE, 0 ) );
            insertDisc.bindString( 3, "" + Common.getValueFromJSON( item, COL_PRODUCT_ID, 0 ) );
            insertDisc.bindString( 4, "" + Common.getValueFromJSON( item, COL_LEVEL, 0 ) );
            // A missing percent is stored as 0, and init skips such rows.
            insertDisc.bindString( 5, "" + Common.getValueFromJSON( item, COL_PERCENT, 0d ) );

            insertDisc.execute();
            insertDisc.clearBindings();
        }

        //bind_1 : document_id
        //bind_2 : type
        //bind_3 : customer_id
        //bind_4 : level
        //DEL "`isdel` = 0"
        insertDisc = db.compileStatement(
                "INSERT OR REPLACE INTO " + TABLE_CUSTOMER + " ( `" + COL_DOCUMENT_ID + "`, `" + COL_TYPE + "`, `" + COL_CUSTOMER_ID + "`, "
                        + "`" + COL_LEVEL + "`, `" + COL_DEL + "` "
                        + " ) VALUES ( ?, ?, ?, ?, 0 )"
        );

        JSONArray customers = Common.getValueFromJSON( data, "customers", new JSONArray() );

        for( int k = 0; k < customers.length(); k++ ){
            try{
                item = customers.getJSONObject( k );
            }catch( JSONException e ){
                e.printStackTrace();
                continue;
            }

            //bind_1 : document_id
            //bind_2 : type
            //bind_3 : customer_id
            //bind_4 : level

            insertDisc.bindString( 1, "" + Common.getValueFromJSON( item, COL_DOCUMENT_ID, 0 ) );
            insertDisc.bindString( 2, "" + Common.getValueFromJSON( item, COL_TYPE, 0 ) );
            // A stored customer_id of -1 makes the document apply to every customer in init.
            insertDisc.bindString( 3, "" + Common.getValueFromJSON( item, COL_CUSTOMER_ID, 0 ) );
            insertDisc.bindString( 4, "" + Common.getValueFromJSON( item, COL_LEVEL, 0 ) );

            insertDisc.execute();
            insertDisc.clearBindings();
        }

        //delete absent in update
        db.execSQL( "DELETE FROM `" + TABLE_DISCOUNT + "` WHERE `" + COL_DEL + "` = 1" );
        db.execSQL( "DELETE FROM `" + TABLE_PRODUCT + "` WHERE `" + COL_DEL + "` = 1" );
        db.execSQL( "DELETE FROM `" + TABLE_CUSTOMER + "` WHERE `" + COL_DEL + "` = 1" );

        db.setTransactionSuccessful();
        db.endTransaction();

        // Empties the cache and cancels the timer, so getDiscount returns 0 until init or refresh
        // runs again.
        clear();
    }

    /**
     * Only version 38 has statements; it creates all three tables at once, without primary keys.
     * Every other version returns an empty list.
     */
    public static ArrayList<String> getUpdateQuery( int version ){
        ArrayList<String> ar = new ArrayList<>();

        switch( version ){
            case 38:
                ar.add( "CREATE TABLE `" + Discount.TABLE_DISCOUNT + "` (`" + Discount.COL_DOCUMENT_ID + "` INTEGER, `" + Discount.COL_DATE_ADDED + "` TEXT, `" + Discount.COL_DATE_BEGIN + "` TEXT, `" + Discount.COL_DATE_FINISH + "` TEXT, `" + Discount.COL_TIME_BEGIN + "` TEXT, `" + Discount.COL_TIME_FINISH + "` TEXT, `" + Discount.COL_DOW + "` INTEGER, `" + Discount.COL_TYPE + "` INTEGER, `" + Discount.COL_DEL + "` INTEGER)" );
                ar.add( "CREATE TABLE `" + Discount.TABLE_PRODUCT + "` (`" + Discount.COL_DOCUMENT_ID + "` INTEGER, `" + Discount.COL_TYPE + "` INTEGER, `" + Discount.COL_PRODUCT_ID + "` INTEGER, `" + Discount.COL_LEVEL + "` INTEGER, `" + Discount.COL_PERCENT + "` REAL, `" + Discount.COL_DEL + "` INTEGER)" );
                ar.add( "CREATE TABLE `" + Discount.TABLE_CUSTOMER + "` (`" + Discount.COL_DOCUMENT_ID + "` INTEGER, `" + Discount.COL_TYPE + "` INTEGER, `" + Discount.COL_CUSTOMER_ID + "` INTEGER, `" + Discount.COL_LEVEL + "` INTEGER, `" + Discount.COL_DEL + "` INTEGER)" );
                break;
        }

        return ar;
    }
}
