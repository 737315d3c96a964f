/*
 * Models a cash payment (a cash-in or cash-out) stored in table_payment. An instance loads its row
 * by _id, collects edits through setters that raise a change flag, and savePayment writes the row
 * and queues its JSON form through SyncData in one transaction. getPrintBytes turns the payment
 * into printer byte lines. The static update replaces the whole table with the server's list,
 * updateIds writes back server-assigned ids and numbers, and both notify the shared data-change
 * listener.
 */
package ua.com.telvolio.gscafe.obj;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.DB;
import ua.com.telvolio.gscafe.Printer;
import ua.com.telvolio.gscafe.R;

public class Payment extends ObjGSCafe {
    public static final String TABLE_PAYMENT            = "table_payment";

    public static final String COL_ID                  = "_id";
    public static final String COL_PAYMENT_ID           = "payment_id";
    public static final String COL_DATE_ADDED           = "date_doc";
    public static final String COL_SHIFT_ID             = "shift_id";
    public static final String COL_PAYMENT_REASON_ID    = "payment_reason_id";
    public static final String COL_IE_ID                = "income_expense_id";
    public static final String COL_DEBET                = "debet";
    public static final String COL_CREDIT               = "credit";
    public static final String COL_COMMENT              = "comment";
    public static final String COL_NUMBER               = "doc_number";
    public static final String COL_SELLER_ID            = "seller_id";
    public static final String COL_CUSTOMER_ID          = "customer_id";
    public static final String COL_UUID                 = "uuid";
    public static final String COL_DEL                  = "isdel";

    /**
     * Local row id; zero or less means no row exists yet, so savePayment inserts instead of
     * updating.
     */
    private long _id;
    private long paymentId;
    private long shiftId;
    private long dateAdded;
    private long paymentReasonId;
    private String paymentReason;
    private long ieItemId;
    private double debet;
    private double credit;
    private String comment;
    private long sellerId;
    private long customerId;

    private String docNumber;
    /**
     * Raised by every setter and cleared by savePayment; if it is false, savePayment writes
     * nothing.
     */
    private boolean hasChanges = false;

    /**
     * Cached customer name; the empty string means "not looked up yet", and setCustomerId clears
     * it.
     */
    private String mCustomerName = "";
    private String mUUID;

    public Payment( Context context, DB db ) {
        super( context, db );

        load( 0 );
    }

    public Payment( Context context, DB db, long id ) {
        super( context, db );

        load( id );
    }

    /**
     * Resets every field to a new-payment default first, so an id of 0, or an id with no matching
     * undeleted row, leaves those defaults in place while _id still keeps the passed value.
     */
    public void load( long id ) {
        _id = id;
        // New payments default to the current shift and the current time.
        shiftId = ActivityMain.currentShiftId;
        customerId = 0;
        sellerId = 0;
        ieItemId = 0;
        paymentReasonId = 0;
        paymentId = 0;
        credit = 0.0;
        debet = 0.0;
        docNumber = "";
        paymentReason = "";
        comment = "";
        dateAdded = new Date().getTime();

        if ( id > 0 ) {
            // LEFT JOIN keeps a payment whose reason id matches no reason row; its reason name
            // then comes back as null. Rows flagged as deleted are skipped.
            Cursor cursor = db.rawQuery( "SELECT p.*, pr.name" +
                    " FROM " + TABLE_PAYMENT + " p" +
                    "  LEFT JOIN table_payment_reason pr" +
                    "    ON pr._id = p." + COL_PAYMENT_REASON_ID +
                    " WHERE p." + COL_ID + " = ? AND IFNULL( p." + COL_DEL + ", 0 ) = 0",
                new String[] { "" + id } );

            if ( cursor != null ) {
                if ( cursor.getCount() > 0 ) {
                    cursor.moveToFirst();

                    _id = cursor.getLong( cursor.getColumnIndex( COL_ID ) );
                    shiftId = cursor.getLong( cursor.getColumnIndex( COL_SHIFT_ID ) );
                    mUUID = cursor.getString( cursor.getColumnIndex( COL_UUID ) );
                    paymentId = cursor.getLong( cursor.getColumnIndex( COL_PAYMENT_ID ) );
                    paymentReasonId = cursor.getLong( cursor.getColumnIndex( COL_PAYMENT_REASON_ID ) );
                    ieItemId = cursor.getLong( cursor.getColumnIndex( COL_IE_ID ) );
                    sellerId = cursor.getLong( cursor.getColumnIndex( COL_SELLER_ID ) );
                    customerId = cursor.getLong( cursor.getColumnIndex( COL_CUSTOMER_ID ) );
                    dateAdded = cursor.getLong( cursor.getColumnIndex( COL_DATE_ADDED ) );
                    debet = cursor.getDouble( cursor.getColumnIndex( COL_DEBET ) );
                    credit = cursor.getDouble( cursor.getColumnIndex( COL_CREDIT ) );
                    comment = cursor.getString( cursor.getColumnIndex( COL_COMMENT ) );
                    // Reads the joined reason name, the only column not from table_payment.
                    paymentReason = cursor.getString( cursor.getColumnIndex( "name" ) );
                    docNumber = cursor.getString( cursor.getColumnIndex( COL_NUMBER ) ).trim();
                }

                cursor.close();
            }
        }
    }

    /**
     * Does nothing unless a setter has run since the last save. The row write and the SyncData
     * entry share one transaction, so either both are stored or neither is.
     */
    public void savePayment() {
        if ( hasChanges ) {
            // Cleared before writing; the catch block raises it again, so a failed save can simply
            // be retried by calling savePayment later.
            setNotChanged();
            // A rolled-back insert leaves no row, so the payment keeps the _id it had.
            long savedId = _id;

            try {
                db.beginTransactionNonExclusive();

                // A payment without a seller takes the seller_id setting, falling back to 0.
                if ( sellerId <= 0 ) {
                    sellerId = ActivityMain.getSetting().getLong( "seller_id", 0 );
                }

                ContentValues cv = new ContentValues();
                cv.put( COL_DATE_ADDED, dateAdded );
                cv.put( COL_SHIFT_ID, shiftId );
                cv.put( COL_PAYMENT_REASON_ID, paymentReasonId );
                cv.put( COL_IE_ID, ieItemId );
                cv.put( COL_SELLER_ID, sellerId );
                cv.put( COL_CUSTOMER_ID, customerId );
                cv.put( COL_DEBET, debet );
                cv.put( COL_CREDIT, credit );
                cv.put( COL_COMMENT, comment );

                // Existing rows keep their UUID and payment id and are updated in place; the UUID
                // is put into cv only after the update has already run.
                if ( _id > 0 ) {
                    db.update( TABLE_PAYMENT, cv, COL_ID + " = " + _id, new String[0] );

                    cv.put( COL_UUID, mUUID );
                } else {
                    // A fresh UUID and the current paymentId are written only when the row is
                    // first inserted.
                    mUUID = Common.randomUUID();
                    cv.put( COL_UUID, mUUID );
                    cv.put( COL_PAYMENT_ID, paymentId );

                    // The insert's row id becomes _id, so asJSON below already carries the new
                    // local id.
                    _id = db.insert( TABLE_PAYMENT, null, cv );
                }

                // Queued inside the same transaction, so the sync record reflects exactly the
                // values just written.
                SyncData.insert( db, asJSON() );

                db.setTransactionSuccessful();
            } catch ( Exception e ) {
                hasChanges = true;
                _id = savedId;
            } finally {
                db.endTransaction();
            }
        }
    }

    /**
     * Builds {"payment": {...}} from the fields. The date is sent in seconds, while it is kept in
     * milliseconds locally; for example 5,000,999 ms becomes 5000.
     */
    public JSONObject asJSON() {
        JSONObject payment = new JSONObject();

        Common.putLongToJSON ( payment, COL_ID, _id );
        Common.putLongToJSON ( payment, COL_PAYMENT_ID, paymentId );
        Common.putLongToJSON ( payment, COL_SHIFT_ID, shiftId );
        Common.putValueToJSON( payment, COL_UUID, mUUID );
        Common.putLongToJSON ( payment, COL_PAYMENT_REASON_ID, paymentReasonId );
        Common.putLongToJSON ( payment, COL_IE_ID, ieItemId );
        Common.putLongToJSON ( payment, COL_SELLER_ID, sellerId );
        Common.putLongToJSON ( payment, COL_CUSTOMER_ID, customerId );
        Common.putLongToJSON ( payment, COL_DATE_ADDED, dateAdded / 1000 );
        Common.putValueToJSON( payment, COL_DEBET, debet );
        Common.putValueToJSON( payment, COL_CREDIT, credit );
        Common.putValueToJSON( payment, COL_COMMENT, comment );

        JSONObject main = new JSONObject();
        Common.putValueToJSON( main, "payment", payment );

        return main;
    }

    /**
     * Only the header block is produced; each list element becomes one entry in the returned
     * array, in print order.
     */
    public byte[][] getPrintBytes() {
        ArrayList<byte[]> buff = new ArrayList<>();
        int maxPrintChars = Printer.getMaxPrintChars();

        addHeader( buff, maxPrintChars );

        byte[][] out = new byte[buff.size()][];

        buff.toArray( out );

        return out;
    }

    /**
     * Every text line is encoded with the printer's charset; the alignment commands SET_CENTER and
     * SET_LEFT are added as separate entries before the lines they affect.
     */
    private void addHeader( ArrayList<byte[]> buff, int maxPrintChars ) {
        String line;

        // Defaults to the credit amount; a debet payment replaces it with the debet amount and the
        // cash-in title.
        String value = Common.numFormat( credit, 2 );

        buff.add( Printer.SET_CENTER );

        if ( isDebet() ) {
            value = Common.numFormat( debet, 2 );
            line = "Служебный внос\n";
        } else {
            line = "Служебная выдача\n";
        }

        buff.add( line.getBytes( Charset.forName( Printer.getPrinterCharset() ) ) );
        buff.add( Printer.SET_LEFT );

        String currentDate = getFormatedDate();
        line = "Дата: ";
        // Pads the label with spaces so the value ends at the right edge. With maxPrintChars 32, a
        // 6-character label and a 16-character date get 10 spaces, making 32 characters. When
        // label and value are already 32 or longer, no space is added.
        while ( ( line + currentDate ).length() < maxPrintChars ) {
            line += " ";
        }
        buff.add( ( line + currentDate + "\n" ).getBytes( Charset.forName( Printer.getPrinterCharset() ) ) );

        // The customer line is printed only when a name was found; getCustomerName may load a
        // Customer here.
        if ( !getCustomerName().isEmpty() ) {
            line = "Контрагент: ";
            while ( ( line + getCustomerName() ).length() < maxPrintChars ) {
                line += " ";
            }

            buff.add( ( line + getCustomerName() + "\n" ).getBytes( Charset.forName( Printer.getPrinterCharset() ) ) );
        }

        line = "Сумма ";
        while ( ( line + value ).length() < maxPrintChars ) {
            line += " ";
        }
        buff.add( ( line + value + "\n" ).getBytes( Charset.forName( Printer.getPrinterCharset() ) ) );

        // The purpose line is not padded, so a long comment is left to the printer to wrap.
        buff.add( ( "Назначение: " + comment + "\n" ).getBytes( Charset.forName( Printer.getPrinterCharset() ) ) );
    }

    public void setNotChanged() {
        hasChanges = false;
    }

    public long getPaymentId() {
        return _id;
    }

    public long getSellerId() {
        return sellerId;
    }

    public long getCustomerId() {
        return customerId;
    }

    /**
     * Loads the customer once and caches the name; if the loaded name is empty, the lookup repeats
     * on every call.
     */
    public String getCustomerName() {
        if ( !mCustomerName.isEmpty() ) {
            return mCustomerName;
        }

        Customer customer = new Customer( context, db, getCustomerId() );
        mCustomerName = customer.getName();

        return mCustomerName;
    }
    public void setSellerId( long sellerId ) {
        this.sellerId = sellerId;
        hasChanges = true;
    }
    public void setCustomerId( long customerId ) {
        this.customerId = customerId;
        // Clears the cached name so the next getCustomerName loads the new customer.
        mCustomerName = "";
        hasChanges = true;
    }
    public long getPaymentReasonId() {
        return paymentReasonId;
    }
    public void setPaymentReasonId( long paymentReasonId ) {
        this.paymentReasonId = paymentReasonId;
        hasChanges = true;
    }

    public long getIeItemId() {
        return ieItemId;
    }
    public String getFormatedDate() {
        Date date = new Date();
        date.setTime( dateAdded );

        return Common.formatDate( date, context.getString( R.string.format_date_Y_m_d_H_i ) );
    }
    public void setIeItemId( long ieItemId ) {
        this.ieItemId = ieItemId;
        hasChanges = true;
    }

    public double getDebet() {
        return debet;
    }

    /**
     * A debet of at least 0.01 in absolute value clears credit, so only one side holds an amount.
     * Example: credit 50, setDebet(20) gives credit 0; setDebet(0.005) leaves credit 50 as it is.
     */
    public void setDebet( double debet ) {
        if ( Math.abs( debet ) >= 0.01 ) {
            credit = 0.0;
        }

        this.debet = debet;
        hasChanges = true;
    }

    public double getCredit() {
        return credit;
    }

    /**
     * Mirror of setDebet: a credit of 0.01 or more in absolute value clears debet.
     */
    public void setCredit( double credit ) {
        if ( Math.abs( credit ) >= 0.01 ) {
            debet = 0.0;
        }

        this.credit = credit;
        hasChanges = true;
    }

    public String getComment() {
        return comment;
    }

    public String getDocNumber() {
        return docNumber;
    }

    public void setComment( String comment ) {
        this.comment = comment;
        hasChanges = true;
    }

    public String getPaymentReason() {
        return paymentReason;
    }

    public boolean isLoaded() {
        return ( _id > 0 );
    }

    /**
     * Values under 0.01 in absolute value count as zero, so small rounding remainders do not make
     * a payment a credit.
     */
    public boolean isCredit() {
        return ( Math.abs( credit ) >= 0.01 );
    }

    /**
     * A payment with both sides at zero counts as debet, so it prints as a cash-in.
     */
    public boolean isDebet() {
        return !isCredit();
    }

    /**
     * Lists the undeleted payments of the current shift, newest first, loading each one through
     * its own query. Returns null, not an empty array, when there are none.
     */
    public static Payment[] getPayments( Context context, DB db ) {
        Payment[] payments = null;

        Cursor cursor = db.rawQuery( "SELECT _id FROM " + TABLE_PAYMENT +
            " WHERE " + COL_SHIFT_ID + " = ? AND IFNULL( " + COL_DEL + ", 0 ) = 0" +
            " ORDER BY " + COL_DATE_ADDED + " DESC",
            new String[] { "" + ActivityMain.currentShiftId } );

        if ( cursor != null ) {
            if ( cursor.getCount() > 0 ) {
                payments = new Payment[cursor.getCount()];

                for ( int i = 0; i < cursor.getCount(); i++ ) {
                    cursor.moveToPosition( i );
                    payments[i] = new Payment( context, db, cursor.getLong( 0 ) );
                }
            }

            cursor.close();
        }

        return payments;
    }

    /**
     * Treats the server list as the full truth: every local row is flagged deleted, each server
     * record is upserted with the flag cleared, and the rows still flagged are then removed. A
     * failed status changes nothing and does not notify the listener.
     */
    @Override
    public void update( Api.Result result ) {
        if ( !result.getStatus() ) {
            return;
        }

        db.beginTransactionNonExclusive();
        SQLiteStatement statement = null;
        try {
            // Flags every row first; only rows re-sent by the server lose the flag again.
            db.execSQL( "UPDATE `" + Payment.TABLE_PAYMENT + "` SET `" + Payment.COL_DEL + "` = 1" );

            // INSERT OR REPLACE keyed on _id overwrites any existing row with the same id, and
            // isdel is fixed at 0 for every row written.
            statement = db.compileStatement( "INSERT OR REPLACE INTO " + Payment.TABLE_PAYMENT +
                " ( `" + Payment.COL_ID + "`, " +
                " `" + Payment.COL_PAYMENT_ID + "`, " +
                " `" + Payment.COL_SHIFT_ID + "`, " +
                " `" + Payment.COL_PAYMENT_REASON_ID + "`, " +
                " `" + Payment.COL_IE_ID + "`, " +
                " `" + Payment.COL_DEBET + "`, " +
                " `" + Payment.COL_CREDIT + "`, " +
                " `" + Payment.COL_COMMENT + "`, " +
                " `" + Payment.COL_DATE_ADDED + "`, " +
                " `" + Payment.COL_NUMBER + "`, " +
                " `" + Payment.COL_SELLER_ID + "`, " +
                " `" + Payment.COL_CUSTOMER_ID + "`, " +
                " `" + Payment.COL_UUID + "`, " +
                " `" + Payment.COL_DEL + "` " +
                " ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0 )" );

            // A missing "payments" key yields an empty array, which deletes every local payment.
            JSONArray payments = result.getValue( "payments", new JSONArray() );
            JSONObject payment;

            for ( int i = 0; i < payments.length(); i++ ) {
                try {
                    payment = payments.getJSONObject( i );
                } catch ( JSONException e ) {
                    e.printStackTrace();
                    // A malformed element is skipped, so its local row, if any, stays flagged and
                    // is deleted below.
                    continue;
                }

                // Every value is bound as text; SQLite's INTEGER and REAL column affinity turns
                // numeric text back into numbers.
                statement.bindString( 1, "" + Common.getValueFromJSON( payment, Payment.COL_ID, 0 ) );
                statement.bindString( 2, "" + Common.getValueFromJSON( payment, Payment.COL_PAYMENT_ID, 0 ) );
                statement.bindString( 3, "" + Common.getValueFromJSON( payment, Payment.COL_SHIFT_ID, 0 ) );
                statement.bindString( 4, "" + Common.getValueFromJSON( payment, Payment.COL_PAYMENT_REASON_ID, 0 ) );
                statement.bindString( 5, "" + Common.getValueFromJSON( payment, Payment.COL_IE_ID, 0 ) );
                statement.bindString( 6, "" + Common.getValueFromJSON( payment, Payment.COL_DEBET, 0.0 ) );
                statement.bindString( 7, "" + Common.getValueFromJSON( payment, Payment.COL_CREDIT, 0.0 ) );
                statement.bindString( 8, Common.getValueFromJSON( payment, Payment.COL_COMMENT, "" ) );
                // The server sends the date in seconds; multiplying by 1000 restores the
                // milliseconds used locally, for example 5000 becomes 5,000,000.
                statement.bindString( 9, "" + ( Common.getLongFromJSON( payment, Payment.COL_DATE_ADDED, 0 ) * 1000 ) );
                statement.bindString( 10, Common.getValueFromJSON( payment, Payment.COL_NUMBER, "" ) );
                statement.bindString( 11, "" + Common.getValueFromJSON( payment, Payment.COL_SELLER_ID, 0 ) );
                statement.bindString( 12, "" + Common.getValueFromJSON( payment, Payment.COL_CUSTOMER_ID, 0 ) );
                statement.bindString( 13, "" + Common.getValueFromJSON( payment, Payment.COL_UUID, "" ) );

                statement.execute();
                statement.clearBindings();
            }

            // Removes every row the server did not send.
            db.execSQL( "DELETE FROM `" + Payment.TABLE_PAYMENT + "` WHERE `" + Payment.COL_DEL + "` = 1" );

            db.setTransactionSuccessful();
        } finally {
            if ( statement != null ) {
                statement.close();
            }
            db.endTransaction();
        }

        // Reached only after the transaction ends without an exception, since a statement failure
        // propagates out of the try block.
        callOnDataChangeListener( "update" );
    }

    /**
     * Writes the server-assigned payment_id and document number onto the local row with the
     * matching _id. Any failure is swallowed and the transaction ends unapplied, yet the listener
     * is still notified.
     */
    public static void updateIds( DB db, JSONObject current  ) {
        try {
            db.beginTransactionNonExclusive();

            long _id = Common.getLongFromJSON( current, Payment.COL_ID, 0 );
            long payment_id = Common.getLongFromJSON( current, Payment.COL_PAYMENT_ID, 0 );
            String number = Common.getValueFromJSON( current, Payment.COL_NUMBER, "" );

            db.execSQL( "UPDATE " + Payment.TABLE_PAYMENT +
                " SET " + Payment.COL_PAYMENT_ID + " = ?, " + Payment.COL_NUMBER + " = ? " +
                " WHERE " + Payment.COL_ID + " = ?",
                new String[]{ "" + payment_id, number, "" + _id } );

            db.setTransactionSuccessful();

        } catch ( Exception e ) {

        } finally {
            db.endTransaction();
        }

        callOnDataChangeListener( "updateIds" );
    }

    /**
     * Each case returns only the step from that exact old version; because every case ends in
     * break, versions are not chained here. Other versions return an empty list.
     */
    public static ArrayList<String> getUpdateQuery( int oldVersion ) {
        ArrayList<String> query = new ArrayList<>();

        switch ( oldVersion ) {
            case 15:
                query.add( "CREATE TABLE `" + TABLE_PAYMENT + "` (" +
                    "`" + COL_ID + "` INTEGER PRIMARY KEY," +
                    "`" + COL_DATE_ADDED + "` INTEGER DEFAULT 0," +
                    "`" + COL_PAYMENT_ID + "` INTEGER DEFAULT 0," +
                    "`" + COL_SHIFT_ID + "` INTEGER DEFAULT 0," +
                    "`" + COL_PAYMENT_REASON_ID + "` INTEGER DEFAULT 0," +
                    "`" + COL_IE_ID + "` INTEGER DEFAULT 0," +
                    "`" + COL_DEBET + "` REAL DEFAULT 0.0," +
                    "`" + COL_CREDIT + "` REAL DEFAULT 0.0," +
                    "`" + COL_COMMENT + "` TEXT," +
                    "`" + COL_DEL + "` INTEGER DEFAULT 0" +
                    ")" );
                break;
            case 18:
                // Existing rows get an empty document number, so trim in load has a string to work
                // on.
                query.add( "ALTER TABLE " + TABLE_PAYMENT + " ADD COLUMN `" + COL_NUMBER + "` TEXT DEFAULT ''" );
                break;
            case 47:
                query.add( "ALTER TABLE " + TABLE_PAYMENT + " ADD COLUMN `" + COL_SELLER_ID + "` INTEGER DEFAULT 0" );
                break;
            case 60:
                query.add( "ALTER TABLE " + TABLE_PAYMENT + " ADD COLUMN `" + COL_CUSTOMER_ID + "` INTEGER DEFAULT 0" );
                break;
            case 71:
                query.add( "ALTER TABLE " + TABLE_PAYMENT + " ADD COLUMN `" + COL_UUID + "` TEXT DEFAULT ''" );
                break;
        }

        return query;
    }
}
