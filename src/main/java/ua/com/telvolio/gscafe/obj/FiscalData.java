/*
 * Keeps a one-column SQLite table whose only job is to hand out increasing integer ids: getNextId
 * inserts an empty row and returns its row id, and clearTable drops and recreates the table so the
 * numbering starts again. getUpdateQuery supplies the table's creation step for the schema upgrade
 * from version 59. update from the server is a no-op, so the table is purely local.
 */
package ua.com.telvolio.gscafe.obj;

import android.content.ContentValues;
import android.content.Context;

import java.util.ArrayList;

import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.DB;

public class FiscalData extends ObjGSCafe {
    public static final String TABLE_FISCAL_PRODUCT     = "table_fiscal_product";

    public static final String COL_ID                  = "_id";

    public FiscalData(Context context, DB db) {
        super(context, db);
    }

    /**
     * Only an oldVersion of 59 yields a statement; any other version returns an empty list, never
     * null.
     */
    public static ArrayList<String> getUpdateQuery( int oldVersion ) {
        ArrayList<String> query = new ArrayList<>();

        switch (oldVersion) {
            case 59:
                query.add( "CREATE TABLE `" + TABLE_FISCAL_PRODUCT + "` (" +
                                "`" + COL_ID + "` INTEGER PRIMARY KEY" +
                                ")" );
                break;
        }

        return query;
    }

    /**
     * ContentValues is empty, so COL_ID is passed as the null-column hack so SQLite accepts an
     * insert with no values; the returned row id (for example 1, then 2, 3 …) is the next number,
     * cast to int.
     */
    public static int getNextId( DB db ) {
        ContentValues cv = new ContentValues();
        return (int)db.insert( TABLE_FISCAL_PRODUCT, COL_ID, cv ).longValue();
    }

    @Override
    public void update( Api.Result result ) {

    }

    /**
     * Dropping and recreating, instead of deleting rows, also resets the row-id counter, so the
     * next getNextId starts low again.
     */
    public static void clearTable(DB db) {
        ArrayList<String> query = new ArrayList<>();
        query.add( "DROP TABLE IF EXISTS `" + TABLE_FISCAL_PRODUCT + "`" );

        query.add( "CREATE TABLE `" + TABLE_FISCAL_PRODUCT + "` (" +
            "`" + COL_ID + "` INTEGER PRIMARY KEY" +
        ")" );

        for (int i = 0; i < query.size(); i++) {
            db.execSQL( query.get( i ) );
        }
    }
}
