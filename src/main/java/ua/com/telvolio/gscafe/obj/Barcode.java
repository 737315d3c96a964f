/*
 * Holds one link from a barcode to a product, with an optional product feature, and keeps the
 * barcode table in step with the server. update replaces the table's contents from the
 * "product_barcodes" array of an API result inside one transaction. searchByEAN looks up a single
 * row by its barcode text. getUpdateQuery supplies the schema statements for given database
 * versions.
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

public class Barcode extends ObjGSCafe {

    private long productId;
    private long productFeatureId;
    private String barcode;

    public static final String TABLE_BARCODE = "table_barcode";

    public final static String COL_PRODUCT_ID = "product_id";
    public final static String COL_PRODUCT_FEATURE_ID = "product_feature_id";
    public final static String COL_BARCODE = "barcode";
    public final static String COL_DEL = "isdel";

    private Barcode(Context context, DB db, long product_id, long product_feature_id, String barcode) {
        super(context, db);
        this.productId = product_id;
        this.productFeatureId = product_feature_id;
        this.barcode = barcode;
    }

    public Barcode(Context context, DB db) {
        this(context, db, 0 , 0, "");
    }

    /**
     * A product id above 0 means a row was found; the public constructor leaves it at 0.
     */
    public boolean isLoad() {
        return (productId > 0);
    }

    /**
     * A feature id of 0 means the barcode names the product itself, not one of its features.
     */
    public boolean hasFeature() {
        return (productFeatureId > 0);
    }

    public long getProductId() {
        return productId;
    }

    public long getProductFeatureId() {
        return productFeatureId;
    }

    public String getBarcode() {
        return barcode;
    }

    @Override
    public void update(Api.Result result) {

        if (!result.getStatus()) return;

        db.beginTransactionNonExclusive();
        // Every row is flagged first. Rows written below get isdel 0, so the final DELETE removes
        // only rows that are absent from this response.
        db.execSQL("UPDATE `" + TABLE_BARCODE + "` SET `" + COL_DEL + "` = 1");

        SQLiteStatement statement = db.compileStatement("INSERT OR REPLACE INTO " + TABLE_BARCODE +" (" +
                " `" + COL_PRODUCT_ID + "`" +
                ", `" + COL_PRODUCT_FEATURE_ID + "`" +
                ", `" + COL_BARCODE + "`" +
                ", `" + COL_DEL + "`" +
                " ) VALUES ( ?, ?, ?, 0 )");

        JSONObject item;
        JSONArray arrItems = result.getValue("product_barcodes", new JSONArray());

        // An entry that is not a JSON object is logged and skipped, not allowed to abort the
        // transaction.
        for (int i = 0; i < arrItems.length(); i++) {
            try {
                item = arrItems.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            // Numbers are bound as text, and INTEGER column affinity stores numeric text as
            // integers. Missing keys fall back to 0 or an empty string.
            statement.bindString(1, "" + Common.getValueFromJSON(item, "product_id", 0));
            statement.bindString(2, "" + Common.getValueFromJSON(item, "product_feature_id", 0));
            statement.bindString(3, Common.getValueFromJSON(item, "barcode", ""));
            statement.execute();
            statement.clearBindings();
        }
        statement.close();

        db.execSQL("DELETE FROM `" + TABLE_BARCODE + "` WHERE `" + COL_DEL + "` = 1");
        // Without this call, endTransaction rolls everything back, including the flagging and the
        // deletion.
        db.setTransactionSuccessful();
        db.endTransaction();
    }


    /**
     * Returns null for an empty barcode, when more than one row shares the barcode, and when no
     * row matches; otherwise it returns the single matching link.
     */
    public static Barcode searchByEAN(DB db, String barcode) {

        Cursor c = null;
        if (barcode.length() > 0) {
            c = db.rawQuery("SELECT * FROM " + TABLE_BARCODE + " WHERE " + COL_BARCODE + " = ?", new String[] {barcode});
        }

        if (c == null) return null;
        if (c.getCount() > 1) {
            c.close();
            return null;
        }

        Barcode pBarcode = null;

        if (c.moveToFirst()) {
            // Built without a Context, from the one matching row.
            pBarcode = new Barcode(null, db
                    , c.getLong(c.getColumnIndex(COL_PRODUCT_ID))
                    ,c.getLong(c.getColumnIndex(COL_PRODUCT_FEATURE_ID))
                    ,c.getString(c.getColumnIndex(COL_BARCODE))
            );
        }

        c.close();

        return pBarcode;
    }

    /**
     * Returns the statements that bring the table to schema version ver; every other version gets
     * an empty list.
     */
    public static ArrayList<String> getUpdateQuery(int ver) {
        ArrayList<String> list = new ArrayList<>();

        switch (ver) {
            case 55 :
                list.add("CREATE TABLE `" + TABLE_BARCODE + "` (" +
                        "`" + COL_PRODUCT_ID + "` INTEGER, " +
                        "`" + COL_PRODUCT_FEATURE_ID + "` INTEGER, " +
                        "`" + COL_BARCODE + "` TEXT, " +
                        "`" + COL_DEL + "` INTEGER" +
                        ")");
                list.add("CREATE INDEX barc_barcode ON " + TABLE_BARCODE + " (" + COL_BARCODE + ")");
                break;
            case 64 :
                // Adds a composite index next to the barcode-only index created at version 55.
                list.add("CREATE INDEX barc_product_id__barcode ON " + TABLE_BARCODE + " (" + COL_PRODUCT_ID + ", " + COL_BARCODE + ")");
                break;
        }

        return list;
    }
}
