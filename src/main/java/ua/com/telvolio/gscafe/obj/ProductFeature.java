/*
 * Keeps a local SQLite copy of product features and reads them back with a price taken from a
 * chosen price list. Server data enters through update, which rebuilds the whole table inside one
 * transaction. Reads go through the static getProductFeatures and getProductFeature, which
 * left-join table_product_price and hand each cursor row to the private load. The price is never
 * stored in this table: an instance has one only when it was built from that join, so a feature
 * created without a cursor has a zero price and a null name and article.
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

/**
 * Класс Опция продукта<br> - String price - Цена продукта - String article -
 * Артикул продукта - String name - Название продукта
 */
@SuppressWarnings("unused")
public class ProductFeature extends ObjGSCafe {
	public static final String TABLE_PRODUCT_FEATURE = "table_product_feature";
	public static final String COL_ID = "_id";
	public static final String COL_DEL = "isdel";
	public static final String COL_PRODUCT_ID = "product_id";
	public static final String COL_NAME = "name";
	public static final String COL_ARTICLE = "article";

	/**
	 * Key of the id in each server JSON object; it differs from COL_ID, so update maps this key
	 * onto the _id column.
	 */
	public static final String JSON_ID = "product_feature_id";

	private long featureId;
	private long productId;
	/**
	 * Filled only from the joined pp.price column, never from this class's own table.
	 */
	private double price;
	private String featureName;
	private String featureArticle;

	/**
	 * Конструктор
	 * 
	 * @param ctx
	 *            Контекст
	 * @param db
	 *            База (SQLiteDatabase)
	 */
	public ProductFeature(Context ctx, DB db) {
		super(ctx, db);
		// A null cursor leaves every field at its Java default: ids 0, price 0, and a null name
		// and article.
		load(null);
	}

	public ProductFeature(Context ctx, DB db, Cursor c) {
		super(ctx, db);
		load(c);
	}

	private void load(Cursor c) {
		// A cursor still before its first row, at position -1, is ignored, so the object keeps its
		// defaults instead of reading from no row.
		if (c != null && c.getPosition() >= 0) {
			this.featureId = c.getLong(c.getColumnIndex(COL_ID));
			this.productId = c.getLong(c.getColumnIndex(COL_PRODUCT_ID));
			// Read by its literal name because the column comes from the price table in the join,
			// so any cursor passed here must come from a query that selects pp.price, as both
			// lookups below do.
			this.price = c.getDouble(c.getColumnIndex("price"));
			this.featureArticle = c.getString(c.getColumnIndex(COL_ARTICLE));
			this.featureName = c.getString(c.getColumnIndex(COL_NAME));
		}
	}

	/**
	 * Получения списка размеров продукта
	 *
	 * @param ctx
	 *            Контекст
	 * @param db
	 *            База (SQLiteDatabase)
	 * @param productId
	 *            продукта
	 * @return массив ProductFeature[] размеров продуктов
	 * */

	public static ProductFeature[] getProductFeatures(Context ctx, DB db, long productId) {
		// Uses the price list that Price.getDefaultPriceId reports for the same database.
		return getProductFeatures(ctx, db, productId, Price.getDefaultPriceId(db));
	}

	public static ProductFeature[] getProductFeatures(Context ctx, DB db, long productId, long priceId) {
		// The LEFT JOIN keeps features that have no row for this price list; such rows come back
		// with a NULL price column. Rows flagged deleted are skipped, and results are sorted by
		// name.
		String sql = "SELECT pf.*" +
				", pp.price_id" +
				", pp.price " +
				"FROM " + TABLE_PRODUCT_FEATURE + " pf " +
				"LEFT JOIN table_product_price pp " +
				"   ON pf." + COL_PRODUCT_ID + " = pp.product_id " +
				"   AND pf." + COL_ID + " = pp.product_feature_id " +
				"   AND pp.price_id = ? " +
				"WHERE pf." + COL_PRODUCT_ID + " = ? " +
				" AND pf." + COL_DEL + " = 0 " +
				"ORDER BY pf." + COL_NAME + " ASC";
		// Arguments follow the order of the placeholders: the price list id fills the join
		// condition and the product id fills the WHERE clause. For product 7 and price list 2 the
		// array is {"2", "7"}.
		Cursor c = db.rawQuery(sql, new String[]{priceId + "", productId + ""});
		if (c == null) return null;
		// When no feature matches, the result is an empty array, not null; null comes back only
		// when the query returns no cursor.
		ProductFeature[] productFeatures = new ProductFeature[c.getCount()];
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			productFeatures[i] = new ProductFeature(ctx, db, c);
		}
		c.close();
		return productFeatures;
	}

	/**
	 * Finds one non-deleted feature by its own id; the product id is then read from the row.
	 * Returns null when the id is unknown or flagged deleted.
	 */
	public static ProductFeature getProductFeature(Context ctx, DB db, long featureId, long priceId) {
		String sql = "SELECT pf.*" +
				", pp.price_id" +
				", pp.price " +
				"FROM " + TABLE_PRODUCT_FEATURE + " pf " +
				"LEFT JOIN table_product_price pp " +
				"   ON pf." + COL_PRODUCT_ID + " = pp.product_id " +
				"   AND pf." + COL_ID + " = pp.product_feature_id " +
				"   AND pp.price_id = ? " +
				"WHERE pf." + COL_ID + " = ? " +
				" AND pf." + COL_DEL + " = 0 " +
				"ORDER BY pf." + COL_NAME + " ASC";
		Cursor c = db.rawQuery(sql, new String[]{priceId + "", featureId + ""});
		if (c == null) return null;
		ProductFeature productFeature = null;
		// Only the first row is read; any further rows are ignored.
		if (c.moveToNext()) {
			productFeature = new ProductFeature(ctx, db, c);
		}
		c.close();
		return productFeature;
	}


	/**
	 * Возвращает id выбранной опции
	 * 
	 * @return long id выбранной опции
	 */
	public long getFeatureId() {
		return featureId;
	}

	/**
	 * Возвращает id продукта в опции
	 * 
	 * @return long id продукта в опции
	 */
	public long getProductId() {
		return productId;
	}

	/**
	 * Возвращает цену опции продукта
	 * 
	 * @return double цену опции продукта
	 */
	public double getPrice() {
		return price;
	}

    public String getFeatureName() {
        return featureName;
    }

	/**
	 * Возвращает артикул опции продукта
	 * 
	 * @return String артикул опции продукта
	 */
	public String getFeatureArticle() {
		// Maps null to an empty string, which is what an object built without a cursor holds.
		return featureArticle == null ? "" : featureArticle;
	}

	/**
	 * Обновление размеров продуктов
	 * 
	 * @param result
	 *            json результат закачки с сервера
	 */
	@Override
	public void update(Api.Result result) {
		// A failed server result leaves the table untouched.
		if (!result.getStatus())
			return;
		db.beginTransactionNonExclusive();
		// Flag, upsert, sweep: every row is first flagged deleted, each feature in the response is
		// written back with isdel 0, and the closing DELETE removes whatever the server no longer
		// sent. An empty or missing product_features array therefore empties the table.
		db.execSQL("UPDATE `" + TABLE_PRODUCT_FEATURE + "` SET `" + COL_DEL
				+ "` = 1");
		// INSERT OR REPLACE on the _id primary key overwrites an existing feature in place. The
		// values are bound as strings, and SQLite converts them according to the column types.
		SQLiteStatement stm = db
				.compileStatement("INSERT OR REPLACE INTO " + TABLE_PRODUCT_FEATURE + " ( " + "`" + COL_ID
						+ "`, `" + COL_PRODUCT_ID + "`" + ", `" + COL_NAME
						+ "`" + ", `" + COL_ARTICLE + "`" + ", `" + COL_DEL + "` " + " ) VALUES ( " + "?"
						+ ", ?, ?, ?, 0 " + " )");
		JSONArray jArr = result.getValue("product_features", new JSONArray());
		for (int i = 0; i < jArr.length(); i++) {
			JSONObject feature = null;
			try {
				feature = jArr.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				// An entry that is not an object is skipped, so nothing re-inserts it and any row
				// with its id is removed by the sweep.
				continue;
			}
			// When the id resolves to the default 0, every such entry writes row 0 and only the
			// last one remains.
			stm.bindString(1, "" + Common.getValueFromJSON(feature, JSON_ID, 0));
			stm.bindString(2, "" + Common.getValueFromJSON(feature, COL_PRODUCT_ID, 0));
			stm.bindString(3, Common.getValueFromJSON(feature, "name", ""));
			stm.bindString(4, "" + Common.getValueFromJSON(feature, "article", ""));
			stm.execute();
			// Clearing the bindings stops values from this entry from carrying over to the next
			// execute.
			stm.clearBindings();
		}
		db.execSQL("DELETE FROM `" + TABLE_PRODUCT_FEATURE + "` WHERE `"
				+ COL_DEL + "` = 1");
		// The transaction is marked successful only after the loop and the sweep have finished, so
		// endTransaction commits the flag, insert and delete steps together.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Returns the statements for the given version only; any other version gets an empty list. This
	 * table never holds a price column.
	 */
	public static ArrayList<String> getUpdateQuery(int version) {
		ArrayList<String> res = new ArrayList<>();
		switch (version) {
			case 53:
				res.add("CREATE TABLE `" + TABLE_PRODUCT_FEATURE + "` ("
						+ "`" + COL_ID + "` INTEGER PRIMARY KEY,"
						+ "`" + COL_PRODUCT_ID + "` INTEGER DEFAULT 0,"
						+ "`" + COL_NAME + "` TEXT,"
						+ "`" + COL_ARTICLE + "` TEXT,"
						+ "`" + COL_DEL + "` INTEGER DEFAULT 0"
						+ ")");
				// The index on product_id serves the WHERE clause of getProductFeatures.
				res.add("CREATE INDEX f_product_id ON " + TABLE_PRODUCT_FEATURE
						+ " (" + COL_PRODUCT_ID + ")");
				res.add("CREATE INDEX f_article ON " + TABLE_PRODUCT_FEATURE
						+ " (" + COL_ARTICLE + ")");
				break;
		}
		return res;
	}

}
