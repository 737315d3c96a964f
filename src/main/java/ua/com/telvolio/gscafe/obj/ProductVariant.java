/*
 * Keeps a local SQLite table of product variants, each with a name, an amount, a price change and
 * a price prefix, and loads them one by one. update rebuilds the table from a server response in
 * one transaction: it flags all rows, upserts those sent, and deletes the rest. getProductVariants
 * lists the non-deleted variants of a product and builds each one through the id constructor,
 * whose load runs its own query for that row.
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

@SuppressWarnings("unused")
public class ProductVariant extends ObjGSCafe {
	public static final String TABLE_PRODUCT_VARIANT = "table_product_variant";
	public static final String COL_ID = "_id";
	public static final String COL_DEL = "isdel";
	public static final String COL_PRODUCT_ID = "product_id";
	public static final String COL_NAME = "name";
	public static final String COL_VALUE = "value";
	public static final String COL_PRICE = "price";
	public static final String COL_PRICE_PREFIX = "price_prefix";

	/**
	 * Server key for the variant id, which is stored in _id.
	 */
	public static final String JSON_ID = "product_variant_id";

    private long variantId;
    private long productId;
    private double variantPrice;
    private double variantValue;
    private int variantPricePrefix;
	private String variantName;

	/**
	 * Конструктор
	 *
	 * @param ctx
	 *            Контекст
	 * @param db
	 *            База (SQLiteDatabase)
	 */
	public ProductVariant(Context ctx, DB db) {
		super(ctx, db);
		// Id 0 skips the query and leaves the empty defaults.
		load(0);
	}

	public ProductVariant(Context ctx, DB db, long variantId) {
		super(ctx, db);
		load(variantId);
	}

	/**
	 * variantId is set before the query because the lookup reads this.variantId. When no row
	 * matches, the requested id stays on the object with every other field at its default, so a
	 * non-zero id does not prove the row exists, unlike in ProductOption.load.
	 */
	public void load(long variantId) {
		this.variantId = variantId;
		this.productId = 0;
		this.variantPrice = 0;
		this.variantValue = 0;
		this.variantPricePrefix = 0;
		this.variantName = "";

		if (variantId <= 0) return;
        // A null column list selects all columns. isdel is not checked here, unlike in
        // getProductVariants.
        Cursor c = db.query(TABLE_PRODUCT_VARIANT, null,
                COL_ID + " = ?", new String[]{("" + this.variantId)}, null, null, null);
        if (c == null) return;
		if (c.getCount() > 0) {
			c.moveToFirst();
            this.variantId = c.getLong(c.getColumnIndex(COL_ID));
			this.productId = c.getLong(c.getColumnIndex(COL_PRODUCT_ID));
			this.variantValue = c.getDouble(c.getColumnIndex(COL_VALUE));
			this.variantPrice = c.getDouble(c.getColumnIndex(COL_PRICE));
			this.variantPricePrefix = c.getInt(c.getColumnIndex(COL_PRICE_PREFIX));
			this.variantName = c.getString(c.getColumnIndex(COL_NAME));
		}
		c.close();
	}

    public static ProductVariant[] getProductVariants(Context ctx, DB db, long productId) {
        // Rows are read here only for their ids; each id is then reloaded by the constructor, so n
        // variants cost n + 1 queries. An empty result gives an empty array, and null comes back
        // only when there is no cursor.
        Cursor c = db.rawQuery("SELECT * "
                + "FROM "+ TABLE_PRODUCT_VARIANT +" "
                + "WHERE " + COL_PRODUCT_ID + " = ? "
				+ " AND " + COL_DEL + " = 0 "
                + "ORDER BY " + COL_NAME + " ASC",  new String[]{productId + ""});
        if (c == null) return null;
        ProductVariant[] productVariants = new ProductVariant[c.getCount()];
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			productVariants[i] = new ProductVariant(ctx, db,
					c.getLong(c.getColumnIndex(COL_ID)));
		}
        c.close();
        return productVariants;
	}
	/**
	 * Возвращает id размера продукта
	 *
	 * @return long id размера продукта
	 */
	public long getVariantId() {
		return this.variantId;
	}

	/**
	 * Возвращает id продукта
	 *
	 * @return long id продукта
	 */
	public long getProductId() {
		return this.productId;
	}

	/**
	 * Возвращает название размера
	 *
	 * @return String название размера
	 */
	public String getVariantName() {
		return this.variantName;
	}

	/**
	 * Возвращает объем
	 *
	 * @return double объем
	 */
	public double getVariantValue() {
		return this.variantValue;
	}

	/**
	 * Возвращает значение цены, на которую изменяется цена продукта
	 *
	 * @return double что добавить или вычесть от цены
	 */
	public double getVariantPrice() {
		return this.variantPrice;
	}

	/**
	 * Возвращает значение для знака цены, на которую изменяется цена продукта
	 *
	 * @return int знак изменения цены
	 */
	public int getVariantPricePrefix() {
		return this.variantPricePrefix;
	}

	/**
	 * Обновление размеров продуктов
	 *
	 * @param result
	 *            json результат закачки с сервера
	 */
	@Override
	public void update(Api.Result result) {
		if (!result.getStatus())
			return;
		db.beginTransactionNonExclusive();
		// Flagging all rows first means variants the server omits are removed by the final DELETE;
		// an empty product_variants array empties the table.
		db.execSQL("UPDATE `" + TABLE_PRODUCT_VARIANT + "` SET `" + COL_DEL
				+ "` = 1");
		SQLiteStatement stm = db
				.compileStatement("INSERT OR REPLACE INTO " + TABLE_PRODUCT_VARIANT + " ( " + "`" + COL_ID
						+ "`, `" + COL_PRODUCT_ID + "`" + ", `" + COL_NAME
						+ "`" + ", `" + COL_VALUE + "`" + ", `" + COL_PRICE
						+ "`" + ", `" + COL_PRICE_PREFIX + "`" + ", `" + COL_DEL + "` " + " ) VALUES ( " + "?"
						+ ", ?, ?, ?, ?, ?, 0 " + " )");
		JSONArray jArr = result.getValue("product_variants", new JSONArray());
		for (int i = 0; i < jArr.length(); i++) {
			JSONObject variant = null;
			try {
				variant = jArr.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			// When the id resolves to the default 0, such entries overwrite one another on row 0.
			stm.bindString(1, "" + Common.getValueFromJSON(variant, JSON_ID, 0));
			stm.bindString(2, "" + Common.getValueFromJSON(variant, COL_PRODUCT_ID, 0));
			stm.bindString(3, Common.getValueFromJSON(variant, "name", ""));
			stm.bindString(4, "" + Common.getValueFromJSON(variant, "value", 0.0));
			stm.bindString(5, "" + Common.getValueFromJSON(variant, "price", 0.0));
			// price_prefix is stored as the raw integer the server sent; getVariantPricePrefix
			// returns it unchanged.
			stm.bindString(6, "" + Common.getValueFromJSON(variant, "price_prefix", 0));
			stm.execute();
			stm.clearBindings();
		}
		db.execSQL("DELETE FROM `" + TABLE_PRODUCT_VARIANT + "` WHERE `"
				+ COL_DEL + "` = 1");
		// The transaction is marked successful only after the loop and the sweep, so all three
		// steps commit together.
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Only version 22 yields statements. It creates the table with every column that load and
	 * update use, and any other version returns an empty list.
	 */
	public static ArrayList<String> getUpdateQuery(int version) {
		ArrayList<String> res = new ArrayList<String>();
		switch (version) {
			case 22:
				res.add("CREATE TABLE `" + TABLE_PRODUCT_VARIANT + "` ("
						+ "`" + COL_ID + "` INTEGER PRIMARY KEY,"
						+ "`" + COL_PRODUCT_ID + "` INTEGER DEFAULT 0,"
						+ "`" + COL_NAME + "` TEXT,"
						+ "`" + COL_VALUE + "` REAL DEFAULT 0.0,"
						+ "`" + COL_PRICE + "` REAL DEFAULT 0.0,"
						+ "`" + COL_PRICE_PREFIX + "` INTEGER DEFAULT 0,"
						+ "`" + COL_DEL + "` INTEGER DEFAULT 0"
						+ ")");
				break;
		}
		return res;
	}
}
