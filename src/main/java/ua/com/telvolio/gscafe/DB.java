/*
 * Wraps one writable SQLite database that the constructor opens and keeps in a field, and the
 * other instance methods pass calls straight through to it. The schema is never declared here. It
 * is built by replaying, for each version step, the SQL that each model class returns from
 * getUpdateQuery. The execSQL wrappers print and swallow errors, while the query, insert, update
 * and delete wrappers let them propagate. The two static helpers render a cursor's rows as an HTML
 * table, either as one string or as log lines.
 */
package ua.com.telvolio.gscafe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.List;

import ua.com.telvolio.gscafe.obj.Barcode;
import ua.com.telvolio.gscafe.obj.Category;
import ua.com.telvolio.gscafe.obj.Customer;
import ua.com.telvolio.gscafe.obj.Discount;
import ua.com.telvolio.gscafe.obj.FiscalData;
import ua.com.telvolio.gscafe.obj.OrderInfo;
import ua.com.telvolio.gscafe.obj.Payment;
import ua.com.telvolio.gscafe.obj.PaymentMethod;
import ua.com.telvolio.gscafe.obj.PaymentReason;
import ua.com.telvolio.gscafe.obj.Place;
import ua.com.telvolio.gscafe.obj.Price;
import ua.com.telvolio.gscafe.obj.Product;
import ua.com.telvolio.gscafe.obj.ProductFeature;
import ua.com.telvolio.gscafe.obj.ProductOption;
import ua.com.telvolio.gscafe.obj.ProductVariant;
import ua.com.telvolio.gscafe.obj.Seller;
import ua.com.telvolio.gscafe.obj.Shift;
import ua.com.telvolio.gscafe.obj.SyncData;
import ua.com.telvolio.gscafe.obj.Zone;
import ua.com.telvolio.gscafe.obj.prro.CheckboxKassa;

public class DB extends SQLiteOpenHelper {
	
	/**
	 * Opened once in the constructor. If getWritableDatabase throws, it stays null.
	 */
	private SQLiteDatabase db;
	/**
	 * Read only by endTransaction. Both begin methods set it to true, and nothing here sets it
	 * back to false.
	 */
	private boolean transactionStatus = false;
	private static final String DATABASE_NAME = "gscafe";
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade. That runs every model class's
	 * queries for each step above the stored version, so each class must answer getUpdateQuery for
	 * the new number, even if only with an empty list.
	 */
	private static final Integer DATABASE_VERSION = 71;
	private Context mContext;

    public DB(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mContext = context;
        try {
            // The first call to getWritableDatabase triggers onCreate or onUpgrade. Any exception
            // from them is printed and swallowed here.
            db = this.getWritableDatabase();
        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Public getter for context
     */
    public Context getContext(){
    	return mContext;
    }

    /**
     * Method performs on first app run, creates all tables and initials fields in their
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // A fresh install replays every step from 1 to 71, so new and upgraded databases are built
        // by the same migration queries.
        updateDatabase(db, 0, DATABASE_VERSION);
    }

    /**
     * Method performs on first app run after updating
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        updateDatabase(db, oldVersion, newVersion);
    }

    /**
     * For each version i from oldVersion+1 through newVersion, runs every class's queries for step
     * i in the fixed order below before moving to i+1. For example, 69 to 71 runs all of step 70,
     * then all of step 71. Nothing here catches errors, so a failing query aborts the transaction
     * that SQLiteOpenHelper wraps around onCreate and onUpgrade, and the stored version is not
     * raised.
     */
    private void updateDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {
        for(int i = oldVersion+1; i <= newVersion; i++) {
            List<String> queries = Seller.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = Zone.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = Place.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = OrderInfo.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = Category.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = Product.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = SyncData.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = Shift.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = PaymentMethod.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = PaymentReason.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = Payment.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = Price.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = ProductVariant.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = ProductOption.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = Customer.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = Discount.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = ProductFeature.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = Barcode.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            queries = FiscalData.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));

            // A new model class with its own tables must be added as another block here, or its
            // queries never run.
            queries = CheckboxKassa.getUpdateQuery(i);
            for (int q = 0; q < queries.size(); q++) db.execSQL(queries.get(q));
        }
    }

    public void execSQL(String sql) {
    	// Errors are printed and dropped, so the caller gets no sign that the statement failed.
    	try {
    		db.execSQL(sql);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    public void execSQL(String sql, String[] args){
    	try {
    		db.execSQL(sql, args);
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    public Cursor rawQuery(String sql) {
    	// Passes null selection args. The caller owns the returned cursor and must close it.
    	return db.rawQuery(sql, null);
    }

    public Cursor rawQuery(String sql, String[] args) {
        return db.rawQuery(sql, args);
    }

    public Cursor query(boolean distinct, String table, String[] columns,
                String selection, String[] selectionArgs, String groupBy, String having,
                String orderBy, String limit) {
    	return db.query(distinct, table, columns, selection, selectionArgs,
    		groupBy, having, orderBy, limit);
    }

    public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy) {
		return db.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy);
	}

	public Cursor query(String table, String[] columns, String selection,
			String[] selectionArgs, String groupBy, String having,
			String orderBy, String limit) {
		return db.query(table, columns, selection, selectionArgs, groupBy,
				having, orderBy, limit);
	}

    public Long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public Long insertWithOnConflict(String table, String nullColumnHack, ContentValues values) {
        // With CONFLICT_REPLACE, a row that clashes on a unique or primary key is deleted and the
        // new one inserted. The result is the new row id, or -1 on error.
        return db.insertWithOnConflict(table, nullColumnHack, values, SQLiteDatabase.CONFLICT_REPLACE);
    }    

    public int update(String table, ContentValues values, String whereClause,
			String[] whereArgs) {
    	return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
    	return db.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction(){
    	// The flag is set before the transaction starts, so it is true even if beginTransaction
    	// throws.
    	transactionStatus = true;
    	db.beginTransaction();
    }

    public void beginTransactionNonExclusive(){
    	transactionStatus = true;
    	// Starts the transaction in IMMEDIATE mode, so other connections can still read until it
    	// commits.
    	db.beginTransactionNonExclusive();
    }

    public void endTransaction(){
    	// SQLite commits here only if setTransactionSuccessful was called after the begin;
    	// otherwise it rolls back. The guard skips the call if no begin method has run on this
    	// instance.
    	if(transactionStatus) db.endTransaction();
    }

    public SQLiteStatement compileStatement(String sql){
    	return db.compileStatement(sql);
    }

    public void setTransactionSuccessful(){
    	// Must come after all writes and before endTransaction. Writes made after this call are
    	// still committed.
    	db.setTransactionSuccessful();
    }

    /**
     * Walks the cursor with moveToNext from its current position. A fresh cursor (position -1)
     * dumps every row, but one already moved dumps only the rest. The cursor is left open and at
     * its end. A NULL cell concatenates as the text "null".
     */
    public static String dumpCursorToString(Cursor cursor){
    	String result = "<table><thead><tr>";
    	for (int i = 0; i < cursor.getColumnCount(); i++)
    		result += "<th>"+cursor.getColumnName(i)+"</th>";
    	result += "</tr></thead><tbody>\n";
    	// Each row adds a tr line with one td per column. For example, two columns and one row
    	// give a header line, one row line and the closing tags.
    	while(cursor.moveToNext()){
    		result += "<tr>";
    		for (int i = 0; i < cursor.getColumnCount(); i++)
        		result += "<td>"+cursor.getString(i)+"</td>";
    		result += "</tr>\n";
    	}
    	result += "</tbody></table>";
    	return result;
    }

    /**
     * Logs under the given tag the header, each row and the closing tags as separate Log.d calls,
     * so no single log line holds the whole table.
     */
    public static void dumpCursorToString(Cursor cursor, String tag){
        String result = "<table><thead><tr>";
        for (int i = 0; i < cursor.getColumnCount(); i++)
            result += "<th>"+cursor.getColumnName(i)+"</th>";
        result += "</tr></thead><tbody>";
        Log.d(tag, result);
        while(cursor.moveToNext()){
            // Reassigned rather than appended, so each log line holds only the current row.
            result = "<tr>";
            for (int i = 0; i < cursor.getColumnCount(); i++)
                result += "<td>"+cursor.getString(i)+"</td>";
            result += "</tr>";
            Log.d(tag, result);
        }
        result = "</tbody></table>";
        Log.d(tag, result);
    }
}
