/*
 * Represents one customer record kept in a local SQLite table and synchronized from server
 * results. An instance is filled either from a table row found by id or from a JSON object, and
 * save writes its fields back as a row with the delete flag cleared. Static helpers search the
 * table by card number or by a text condition and return a single Customer, a count, or an open
 * cursor of ids. update rebuilds the whole table from a server result by marking every row
 * deleted, upserting each received customer with the flag cleared, and then deleting the rows
 * still marked. getUpdateQuery supplies the schema statements for each database version step.
 */
package ua.com.telvolio.gscafe.obj;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.DB;

/**
 * The db field used by the instance methods is not declared here; it is inherited from ObjGSCafe.
 */
public class Customer extends ObjGSCafe {

    public static final String TABLE_CUSTOMER = "table_customer";

    /**
     * Server JSON carries the id under this key, while the table stores it in COL_ID. Both
     * load(JSONObject) and update read the id through this key.
     */
    public static final String JSON_ID = "customer_id";
    public static final String COL_ID = "_id";
    public static final String COL_JUR_FIZ = "jur_fiz";
    public static final String COL_NAME = "name";
    public static final String COL_ORG_NAME = "organization_name";
    public static final String COL_TELEPHONE = "telephone";
    public static final String COL_EMAIL = "email";
    public static final String COL_LASTNAME = "lastname";
    public static final String COL_FIRSTNAME = "firstname";
    /**
     * Soft-delete flag used by update's mark-and-sweep. save always writes 0 for it.
     */
    public static final String COL_DEL = "isdel";
    public static final String COL_INN = "inn";
    public static final String COL_VAT = "vat";
    public static final String COL_PRICE_ID = "price_id";
    public static final String COL_CARD = "card_number";
    public static final String COL_CUSTOMER_GROUP_ID = "customer_group_id";

    /**
     * Zero means nothing is loaded. isLoaded and save both test for a value above zero.
     */
    private long customerId = 0;
    private long priceId = 0;
    private long customerGroupId = 0;
    private int jurFiz = 0;
    private String name = "";
    private String inn = "";
    private String telephone = "";
    private String orgName = "";
    private String firstName = "";
    private String lastName = "";
    private String vat = "";
    private String email = "";
    private String cardNumber = "";
    /**
     * Becomes true once load(JSONObject) has read every field up to jur_fiz without an exception.
     * The id is read after that, so a missing id leaves this true while customerId stays 0.
     */
    private boolean fromServer = false;

    /**
     * load(0) resets every field. The object stays unloaded even if a row with _id 0 exists,
     * because isLoaded requires an id above zero.
     */
    public Customer( Context ctx, DB aDB ){
        super( ctx, aDB );

        load( 0 );
    }

    public Customer( Context ctx, DB aDB, long aCustomerId ){
        super( ctx, aDB );

        load( aCustomerId );
    }

    public Customer( Context ctx, DB aDB, JSONObject aObj ){
        super( ctx, aDB );

        load( aObj );
    }

    /**
     * Every field is cleared first, so a missing row leaves an empty, unloaded object rather than
     * data from an earlier load. The id is bound as text, and the INTEGER primary key's numeric
     * affinity lets "42" match row 42.
     */
    public void load( long aCustomer ){
        customerId = 0;
        priceId = 0;
        jurFiz = 0;
        customerGroupId = 0;
        cardNumber = "";
        email = "";
        vat = "";
        lastName = "";
        firstName = "";
        orgName = "";
        inn = "";
        name = "";
        telephone = "";

        Cursor c = db.rawQuery( "SELECT * FROM " + TABLE_CUSTOMER + " WHERE " + COL_ID + " = ?", new String[]{ "" + aCustomer } );

        if( c == null ){
            return;
        }
        if( c.getCount() == 0 ){
            c.close();
            return;
        }


        c.moveToFirst();

        // customerId is set only after a row has been found, so isLoaded reports whether the
        // lookup succeeded.
        customerId = aCustomer;
        Log.d("dLog-cad", c.getString( c.getColumnIndex( COL_CARD ) ) );

        name = c.getString( c.getColumnIndex( COL_NAME ) );
        inn = c.getString( c.getColumnIndex( COL_INN ) );
        telephone = c.getString( c.getColumnIndex( COL_TELEPHONE ) );
        orgName = c.getString( c.getColumnIndex( COL_ORG_NAME ) );
        firstName = c.getString( c.getColumnIndex( COL_FIRSTNAME ) );
        lastName = c.getString( c.getColumnIndex( COL_LASTNAME ) );
        cardNumber = c.getString( c.getColumnIndex( COL_CARD ) );
        vat = c.getString( c.getColumnIndex( COL_VAT ) );
        email = c.getString( c.getColumnIndex( COL_EMAIL ) );
        priceId = c.getLong( c.getColumnIndex( COL_PRICE_ID ) );
        customerGroupId = c.getLong( c.getColumnIndex( COL_CUSTOMER_GROUP_ID ) );
        jurFiz = c.getInt( c.getColumnIndex( COL_JUR_FIZ ) );

        // The cursor is closed on every path that opened it, including the empty-result return
        // above.
        c.close();
    }

    /**
     * Fields are read in order with throwing getters, so a missing or mistyped key stops reading
     * at that key and the exception is only printed. For example, an object without "vat" keeps
     * name through card_number but leaves vat, email and the later fields unread, and customerId
     * stays 0.
     */
    public void load( JSONObject aObj ){
        customerId = 0;
        priceId = 0;
        jurFiz = 0;
        cardNumber = "";
        email = "";
        vat = "";
        lastName = "";
        firstName = "";
        orgName = "";
        inn = "";
        name = "";

        // A null object returns with the object unloaded.
        if( aObj == null ){
            return;
        }

        try{

            name = aObj.getString( COL_NAME );
            inn = aObj.getString( COL_INN );
            telephone = aObj.getString( COL_TELEPHONE );
            orgName = aObj.getString( COL_ORG_NAME );
            firstName = aObj.getString( COL_FIRSTNAME );
            lastName = aObj.getString( COL_LASTNAME );
            cardNumber = aObj.getString( COL_CARD );
            vat = aObj.getString( COL_VAT );
            email = aObj.getString( COL_EMAIL );
            priceId = aObj.getLong( COL_PRICE_ID );
            customerGroupId = aObj.getLong( COL_CUSTOMER_GROUP_ID );
            jurFiz = aObj.getInt( COL_JUR_FIZ );
            fromServer = true;

            // The id is read last, so isLoaded becomes true only when every earlier key parsed.
            customerId = aObj.getLong( JSON_ID );

        }catch( JSONException e ){
            e.printStackTrace();
        }
    }

    /**
     * Runs only for a positive id. On any exception the error is printed, setTransactionSuccessful
     * is skipped, and the finally block ends the transaction without marking it successful.
     */
    public void save(){
        if( customerId > 0 ){
            try{
                db.beginTransactionNonExclusive();

                ContentValues aBind2Insert = new ContentValues();
                aBind2Insert.put( COL_ID, customerId );
                aBind2Insert.put( COL_JUR_FIZ, jurFiz );
                aBind2Insert.put( COL_NAME, name );
                aBind2Insert.put( COL_ORG_NAME, orgName );
                aBind2Insert.put( COL_FIRSTNAME, firstName );
                aBind2Insert.put( COL_LASTNAME, lastName );
                aBind2Insert.put( COL_CARD, cardNumber );
                aBind2Insert.put( COL_INN, inn );
                aBind2Insert.put( COL_VAT, vat );
                aBind2Insert.put( COL_EMAIL, email );
                aBind2Insert.put( COL_TELEPHONE, telephone );
                aBind2Insert.put( COL_PRICE_ID, priceId );
                aBind2Insert.put( COL_CUSTOMER_GROUP_ID, customerGroupId );
                // A locally saved customer that the server does not send back is removed by the
                // next update, because update flags every row before it sweeps.
                aBind2Insert.put( COL_DEL, 0 );

                db.insertWithOnConflict( TABLE_CUSTOMER, null, aBind2Insert );

                db.setTransactionSuccessful();
            }catch( Exception e ){
                e.printStackTrace();
            }finally{
                db.endTransaction();
            }
        }
    }

    /**
     * True only after a successful row lookup or a complete JSON parse with a positive id.
     */
    public boolean isLoaded(){
        return( customerId > 0 );
    }

    public long getCustomerId(){
        return customerId;
    }

    public long getCustomerGroupId(){
        return customerGroupId;
    }

    public long getPriceId(){
        return priceId;
    }

    public String getName(){
        return name;
    }

    /**
     * An empty card skips the query and returns null. The query fetches only the id, and the id
     * constructor then loads the full row with a second query. If several rows share the card, the
     * first row the cursor returns wins.
     */
    public static Customer getCustomerByCard( DB aDB, String aCard ){
        int len = aCard.length();

        Cursor c = null;

        if( len > 0 ){

            c = aDB.rawQuery(
                    "SELECT " + COL_ID +  " FROM " + TABLE_CUSTOMER + " WHERE " + COL_CARD + " = ?"
                    , new String[]{ aCard }
            );
        }

        if( c == null ){
            return null;
        }

        Customer customerRet = null;

        if( c.moveToFirst() ){
            customerRet = new Customer( aDB.getContext(), aDB, c.getLong( 0 ) );
        }

        c.close();

        return customerRet;
    }

    /**
     * A non-empty condition matches name and telephone anywhere, inn and email by prefix, and
     * card_number exactly. For example, "067" matches telephone "+38067…" and inn "0671…", but not
     * inn "12067". An empty condition counts all rows. The WHERE clause must stay identical to
     * getCustomerIds so that counts and id lists agree.
     */
    public static int getCustomerCount( DB aDB, String aCond ){
        int len = aCond.length();

        Cursor c = null;

        if( len > 0 ){

            c = aDB.rawQuery(
                    "SELECT COUNT(" + COL_ID +  ") AS total FROM " + TABLE_CUSTOMER + " WHERE ( " + COL_NAME + " LIKE ? OR " + COL_INN + " LIKE ? OR " + COL_EMAIL + " LIKE ? OR " + COL_TELEPHONE + " LIKE ? OR " + COL_CARD + " = ? )"
                    , new String[]{ "%" + aCond + "%", aCond + "%", aCond + "%", "%" + aCond + "%", aCond }
            );
        }else{
            c = aDB.rawQuery(
                    "SELECT COUNT(" + COL_ID +  ") AS total FROM " + TABLE_CUSTOMER + " "
            );
        }

        if( c == null ){
            return 0;
        }

        // A null cursor returns 0 above; a cursor with no row also leaves the total at 0.
        int total = 0;
        if( c.moveToFirst() ){
            total = c.getInt( 0 );
        }

        c.close();

        return total;
    }

    /**
     * Uses the same filter as getCustomerCount. There is no ORDER BY, so rows come back in
     * whatever order SQLite produces.
     */
    public static Cursor getCustomerIds( DB aDB, String aCond ){
        int len = aCond.length();

        Cursor c;

        if( len > 0 ){

            c = aDB.rawQuery(
                    "SELECT " + COL_ID +  " FROM " + TABLE_CUSTOMER + " WHERE ( " + COL_NAME + " LIKE ? OR " + COL_INN + " LIKE ? OR " + COL_EMAIL + " LIKE ? OR " + COL_TELEPHONE + " LIKE ? OR " + COL_CARD + " = ? )"
                    , new String[]{ "%" + aCond + "%", aCond + "%", aCond + "%", "%" + aCond + "%", aCond }
            );
        }else{
            c = aDB.rawQuery(
                    "SELECT " + COL_ID +  " FROM " + TABLE_CUSTOMER + " "
                    , new String[]{}
            );
        }

        if( c == null ){
            return null;
        }

        // the caller owns and closes the cursor
        return c;
    }

    /**
     * A failed status leaves the table untouched. Example: the table holds ids 1, 2 and 3 and the
     * server sends 2 and 4; after the update the table holds 2 and 4. A missing or empty
     * "customers" array deletes every row.
     */
    @Override
    public void update( Api.Result aResult ){

        if( ! aResult.getStatus() ){
            return;
        }

        db.beginTransactionNonExclusive();
        // Every row is flagged first. Only rows the loop rewrites get the flag back to 0.
        db.execSQL( "UPDATE `" + TABLE_CUSTOMER + "` SET `" + Customer.COL_DEL + "` = 1" );

        //bind_1 : _id
        //bind_2 : jur_fiz
        //bind_3 : name
        //bind_4 : organization_name
        //bind_5 : firstname
        //bind_6 : lastname
        //bind_7 : inn
        //bind_8 : vat
        //bind_9 : email
        //bind_10 : telephone
        //bind_11 : price_id
        //bind_12 : card_number
        //bind_13 : customer_group_id
        //DEL"`isdel` = 0"
        SQLiteStatement insert = db.compileStatement(
                "INSERT OR REPLACE INTO " + TABLE_CUSTOMER + " ( `" + COL_ID + "`, `" + Customer.COL_JUR_FIZ + "`,`" + Customer.COL_NAME + "`, `" + Customer.COL_ORG_NAME + "`,`" + Customer.COL_FIRSTNAME + "`,`" + Customer.COL_LASTNAME + "`,`" + Customer.COL_INN + "`,`" + Customer.COL_VAT + "`,`" + Customer.COL_EMAIL + "`,`" + Customer.COL_TELEPHONE + "`,`" + Customer.COL_PRICE_ID + "`,`" + Customer.COL_CARD + "`,`" + Customer.COL_CUSTOMER_GROUP_ID + "`,`" + Customer.COL_DEL + "` " +
                        " ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0 )"
        );

        // Each item's numbers are bound as text. The INTEGER column affinity stores "5" as integer
        // 5, so INSERT OR REPLACE still collides with the existing _id 5 and replaces that row.
        JSONArray customers = aResult.getValue( "customers", new JSONArray() );

        JSONObject item;

        for( int k = 0; k < customers.length(); k++ ){
            try{
                item = customers.getJSONObject( k );
            }catch( JSONException e ){
                e.printStackTrace();
                // An element that is not an object is skipped and adds no row.
                continue;
            }

            //bind_1 : _id
            //bind_2 : jur_fiz
            //bind_3 : name
            //bind_4 : organization_name
            //bind_5 : firstname
            //bind_6 : lastname
            //bind_7 : inn
            //bind_8 : vat
            //bind_9 : email
            //bind_10 : telephone
            //bind_11 : price_id
            //bind_12 : card_number
            //bind_13 : customer_group_id

            insert.bindString( 1, "" + Common.getValueFromJSON( item, JSON_ID, 0 ) );
            insert.bindString( 2, "" + Common.getValueFromJSON( item, COL_JUR_FIZ, 0 ) );
            insert.bindString( 3, Common.getValueFromJSON( item, COL_NAME, "" ) );
            insert.bindString( 4, Common.getValueFromJSON( item, COL_ORG_NAME, "" ) );
            insert.bindString( 5, Common.getValueFromJSON( item, COL_FIRSTNAME, "" ) );
            insert.bindString( 6, Common.getValueFromJSON( item, COL_LASTNAME, "" ) );
            insert.bindString( 7, Common.getValueFromJSON( item, COL_INN, "" ) );
            insert.bindString( 8, Common.getValueFromJSON( item, COL_VAT, "" ) );
            insert.bindString( 9, Common.getValueFromJSON( item, COL_EMAIL, "" ) );
            insert.bindString( 10, Common.getValueFromJSON( item, COL_TELEPHONE, "" ) );
            insert.bindString( 11, "" + Common.getValueFromJSON( item, COL_PRICE_ID, 0 ) );
            insert.bindString( 12, Common.getValueFromJSON( item, COL_CARD, "" ) );
            insert.bindString( 13, "" + Common.getValueFromJSON( item, COL_CUSTOMER_GROUP_ID, 0 ) );

            // The compiled statement is reused for every item; its bindings are reset after each
            // execution.
            insert.execute();
            insert.clearBindings();
        }

        // Deletes every row the server did not send. This runs inside the same transaction as the
        // flagging and the inserts.
        db.execSQL( "DELETE FROM `" + TABLE_CUSTOMER + "` WHERE `" + Customer.COL_DEL + "` = 1" );
        db.setTransactionSuccessful();
        db.endTransaction();
    }

    /**
     * Returns the statements for a single version step; any version without a case returns an
     * empty list. Version 33 creates the table without card_number or customer_group_id, so save
     * and update need steps 34 and 36 applied before their column lists exist.
     */
    public static ArrayList<String> getUpdateQuery( int version ){
        ArrayList<String> ar = new ArrayList<>();

        switch( version ){
            case 33:
                ar.add( "CREATE TABLE `" + Customer.TABLE_CUSTOMER + "` (`" + Customer.COL_ID + "` INTEGER PRIMARY KEY,`" + Customer.COL_JUR_FIZ + "` INTEGER DEFAULT 0,`" + Customer.COL_NAME + "` TEXT,`" + Customer.COL_ORG_NAME + "` TEXT,`" + Customer.COL_FIRSTNAME + "` TEXT,`" + Customer.COL_LASTNAME + "` TEXT,`" + Customer.COL_INN + "` TEXT,`" + Customer.COL_VAT + "` TEXT,`" + Customer.COL_EMAIL + "` TEXT,`" + Customer.COL_TELEPHONE + "` TEXT,`" + Customer.COL_PRICE_ID + "` INTEGER DEFAULT 0,`" + Customer.COL_DEL + "` INTEGER DEFAULT 0)" );
                break;
            case 34:
                ar.add( "ALTER TABLE `" + Customer.TABLE_CUSTOMER + "` ADD COLUMN `" + Customer.COL_CARD + "` TEXT DEFAULT ''" );
                break;
            case 35:
                // Supports the equality lookup on card_number in getCustomerByCard and the exact
                // card clause in the search queries.
                ar.add( "CREATE INDEX `cust_card_number` ON `" + Customer.TABLE_CUSTOMER + "` (`" + Customer.COL_CARD + "`)" );
                break;
            case 36:
                ar.add( "ALTER TABLE `" + Customer.TABLE_CUSTOMER + "` ADD COLUMN `" + Customer.COL_CUSTOMER_GROUP_ID + "` INTEGER DEFAULT 0" );
                break;
        }

        return ar;
    }

    public String getTelephone(){
        return telephone;
    }

    public String getInn(){
        return inn;
    }

    public boolean fromServer(){
        return fromServer;
    }

    public String getCardNumber(){
        return cardNumber;
    }

    /**
     * Changes only the in-memory value; it reaches the table through save.
     */
    public void setCardNumber( String aNumber ){
        cardNumber = aNumber;
    }
}
