/*
 * Stores product options and their selectable values in two SQLite tables and rebuilds them as
 * object trees for a given product. update replaces both tables from one server response inside a
 * single transaction, applying the same flag, upsert and sweep steps to options and to values.
 * Reading starts at getProductOptions, which lists the option ids for a product and constructs one
 * ProductOption per id. Each constructor runs load, which reads the option row and then its
 * values, and each value also receives its Product. The product price passed in is held on the
 * option and shared by all its values, which use it in getPriceDelta.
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
public class ProductOption extends ObjGSCafe {
	/**
	 * These are the values of the option_type column. Types 0 and 1 allow one choice and types 2
	 * and 3 allow several, as isMultiSelect tests. The names also say whether a choice is
	 * required, which nothing in this class checks.
	 */
	public static final int OPTION_TYPE_SINGLE_REQUIRED = 0;
	public static final int OPTION_TYPE_SINGLE_NOT_REQUIRED = 1;
	public static final int OPTION_TYPE_MULTI_REQUIRED = 2;
	public static final int OPTION_TYPE_MULTI_NOT_REQUIRED = 3;
	public static final String TABLE_PRODUCT_OPTION = "table_product_option";
	public static final String TABLE_PRODUCT_OPTION_VALUE = "table_product_option_value";

	public static final String COL_ID = "_id";
	public static final String COL_DEL = "isdel";
	public static final String COL_SORT_ORDER = "sort_order";
	public static final String COL_PRODUCT_ID = "product_id";
	public static final String COL_OPTION_TYPE = "option_type";
	public static final String COL_NAME = "name";

	public static final String COL_OV_PRODUCT_OPTION_ID = "product_option_id";
	/**
	 * Same column name as COL_PRODUCT_ID, but in the value table it holds the product offered as
	 * the value, which load passes to Product.getProduct.
	 */
	public static final String COL_OV_VALUE_PRODUCT_ID = "product_id";
	public static final String COL_OV_VALUE_PRODUCT_FEATURE_ID = "product_feature_id";
	public static final String COL_OV_VALUE_PRODUCT_KOEF = "koef";
	public static final String COL_OV_SORT_ORDER = "sort_order";
	public static final String COL_OV_NAME = "name";
	public static final String COL_OV_PRICE = "price";
	public static final String COL_OV_PRICE_PREFIX = "price_prefix";

	/**
	 * Same string as COL_OV_PRODUCT_OPTION_ID, so the option's own id and a value's parent link
	 * use one JSON key.
	 */
	public static final String JSON_ID = "product_option_id";
	public static final String JSON_POV_ID = "product_option_value_id";

	private long productOptionId;
	private long productId;
	private int sortOrder;
	private String optionName;
	private int optionType;
	private ProductOptionValue[] productOptionValues;
	/**
	 * Not stored in the database; it is supplied by the caller and read by every value's
	 * getPriceDelta.
	 */
	private double productPrice = 0;


	public ProductOption(Context ctx, DB db) {
		super(ctx, db);
		// Id 0 stops load right after the reset, giving an empty option with no values.
		load(0, 0);
	}

	public ProductOption(Context ctx, DB db, long productOptionId, double productPrice) {
		super(ctx, db);
		load(productOptionId, productPrice);
	}

	/**
	 * Every field is reset first, so a reused instance never keeps data from an earlier load.
	 * productPrice is always taken from the argument, but productOptionId is set only after its
	 * row is found, so an unknown id leaves it at 0.
	 */
	public void load(long productOptionId, double productPrice) {
		this.productOptionId = 0;
		this.productPrice = productPrice;
		this.productId = 0;

		this.sortOrder = 0;
		this.optionType = 0;
		this.optionName = "";
		this.productOptionValues = null;
		if (productOptionId <= 0) return;

		Cursor c = db.rawQuery("SELECT * FROM " + TABLE_PRODUCT_OPTION + " "
				+ "WHERE " + COL_ID + " = ?",  new String[]{productOptionId + ""});
		if (c == null) return;
		if (c.getCount() == 0) {
			c.close();
			return;
		}

		c.moveToFirst();

		this.productOptionId = productOptionId;
		this.productId = c.getLong(c.getColumnIndex(COL_PRODUCT_ID));
		this.sortOrder = c.getInt(c.getColumnIndex(COL_SORT_ORDER));
		this.optionType = c.getInt(c.getColumnIndex(COL_OPTION_TYPE));
		this.optionName = c.getString(c.getColumnIndex(COL_NAME));
		c.close();


		// Values are read without checking isdel and are ordered by sort_order.
		c = db.rawQuery("SELECT pov.* "
						+ "FROM " + TABLE_PRODUCT_OPTION_VALUE + " pov "
						+ "WHERE pov." + COL_OV_PRODUCT_OPTION_ID + " = ? "
						+ "ORDER BY pov." + COL_OV_SORT_ORDER,
				new String[]{this.productOptionId + ""});
		if (c == null) return;
		// No values leaves productOptionValues null rather than an empty array, so callers of
		// getProductOptionValues must handle null.
		if (c.getCount() == 0) {
			c.close();
			return;
		}

		this.productOptionValues = new ProductOptionValue[c.getCount()];
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			// Each value loads its product with a separate lookup, so an option with n values runs
			// n extra queries. The arguments follow the constructor order: product id, sort order,
			// name, price, prefix, feature id, koef, product.
			productOptionValues[i] = new ProductOptionValue(
					c.getLong(c.getColumnIndex(COL_OV_VALUE_PRODUCT_ID)),
					c.getInt(c.getColumnIndex(COL_OV_SORT_ORDER)),
					c.getString(c.getColumnIndex(COL_OV_NAME)),
					c.getDouble(c.getColumnIndex(COL_OV_PRICE)),
					c.getInt(c.getColumnIndex(COL_OV_PRICE_PREFIX)),
					c.getLong(c.getColumnIndex(COL_OV_VALUE_PRODUCT_FEATURE_ID)),
					c.getDouble(c.getColumnIndex(COL_OV_VALUE_PRODUCT_KOEF)),
					Product.getProduct(db, c.getLong(c.getColumnIndex(COL_OV_VALUE_PRODUCT_ID)))
			);
		}
		c.close();

	}

	/**
	 * Types 2 and 3 are multi-select; 0, 1 and any other stored number count as a single choice.
	 */
	public boolean isMultiSelect() {
		return optionType == OPTION_TYPE_MULTI_REQUIRED || optionType == OPTION_TYPE_MULTI_NOT_REQUIRED;
	}

	public long getProductOptionId() {
		return productOptionId;
	}

	public String getOptionName() {
		return optionName;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public long getProductId() {
		return productId;
	}

	public ProductOptionValue[] getProductOptionValues() {
		return productOptionValues;
	}

	public double getProductPrice() {
		return productPrice;
	}

	/**
	 * Returns null, not an empty array, when the product has no option rows, and does not filter
	 * isdel. Options are sorted by sort_order, with the name breaking ties. Each id is then loaded
	 * by the constructor, so one call runs two queries per option plus one per value product.
	 */
	public static ProductOption[] getProductOptions(Context ctx, DB db, long productId, double productPrice) {
		Cursor c = db.rawQuery("SELECT " + COL_ID + " "
						+ "FROM " + TABLE_PRODUCT_OPTION + " "
						+ "WHERE " + COL_PRODUCT_ID + " = ? "
						+ "ORDER BY " + COL_SORT_ORDER +" ASC" +
						", " + COL_NAME + " ASC",
				new String[]{productId + ""});
		if (c == null) return null;
		if (c.getCount() == 0) {
			c.close();
			return null;
		}
		ProductOption[] productOptions = new ProductOption[c.getCount()];
		for (int i = 0; i < c.getCount(); i++) {
			c.moveToPosition(i);
			// Column 0 is _id, the only column selected.
			productOptions[i] = new ProductOption(ctx, db,  c.getLong(0), productPrice);
		}
		c.close();
		return productOptions;
	}


	/**
	 * Обновление опций продуктов
	 *
	 * @param result
	 *            json результат закачки с сервера
	 */
	@Override
	public void update(Api.Result result) {
		// A failed result leaves both tables as they were.
		if (!result.getStatus())
			return;
		db.beginTransactionNonExclusive();
		// Both tables are flagged before any insert, so options and values missing from the
		// response are swept at the end; an empty product_options array clears both tables.
		db.execSQL("UPDATE `" + TABLE_PRODUCT_OPTION + "` SET `" + COL_DEL
				+ "` = 1");
		db.execSQL("UPDATE `" + TABLE_PRODUCT_OPTION_VALUE + "` SET `" + COL_DEL
				+ "` = 1");
		SQLiteStatement stm = db
				.compileStatement("INSERT OR REPLACE INTO " + TABLE_PRODUCT_OPTION + " "
						+ "( "
						+ "`" + COL_ID + "`, "
						+ "`" + COL_PRODUCT_ID + "`, "
						+ "`" + COL_SORT_ORDER + "`, "
						+ "`" + COL_NAME + "`, "
						+ "`" + COL_OPTION_TYPE + "`, "
						+ "`" + COL_DEL + "` "
						+ ") "
						+ "VALUES ( "
						+ "?, ?, ?, ?, ?, 0 )");

		// Values are upserted by their own product_option_value_id. Their parent link is read from
		// each value object, not taken from the enclosing option.
		SQLiteStatement stmValue = db
				.compileStatement("INSERT OR REPLACE INTO "
						+ TABLE_PRODUCT_OPTION_VALUE + " ( "
						+ "`" + COL_ID + "`, "
						+ "`" + COL_OV_PRODUCT_OPTION_ID + "`, "
						+ "`" + COL_OV_VALUE_PRODUCT_ID + "`, "
						+ "`" + COL_OV_VALUE_PRODUCT_FEATURE_ID + "`, "
						+ "`" + COL_OV_VALUE_PRODUCT_KOEF + "`, "
						+ "`" + COL_OV_SORT_ORDER + "`, "
						+ "`" + COL_OV_NAME + "`, "
						+ "`" + COL_OV_PRICE + "`, "
						+ "`" + COL_OV_PRICE_PREFIX + "`, "
						+ "`" + COL_DEL + "` "
						+ " ) "
						+ "VALUES ( "
						+ "?, ?, ?, ?, ?, ?, ?, ?, ?, 0 "
						+ ")");


		JSONArray jArr = result.getValue("product_options", new JSONArray());
		for (int i = 0; i < jArr.length(); i++) {
			JSONObject option = null;
			try {
				option = jArr.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			stm.bindString(1, "" + Common.getValueFromJSON(option, JSON_ID, 0));
			stm.bindString(2, "" + Common.getValueFromJSON(option, COL_PRODUCT_ID, 0));
			stm.bindString(3, "" + Common.getValueFromJSON(option, COL_SORT_ORDER, 0));
			stm.bindString(4, Common.getValueFromJSON(option, COL_NAME, ""));
			stm.bindString(5, "" + Common.getValueFromJSON(option, COL_OPTION_TYPE, 0));
			stm.execute();
			stm.clearBindings();

			// получаем значения для опции
			JSONArray jValuesArr = Common.getValueFromJSON(option, "values", new JSONArray());
			// A missing values key yields an empty array, so the option is stored with no values.
			for (int j = 0; j < jValuesArr.length(); j++) {
				JSONObject jsonObject;
				try {
					jsonObject = jValuesArr.getJSONObject(j);
				} catch (JSONException e) {
					e.printStackTrace();
					continue;
				}
				stmValue.bindString(1, "" + Common.getValueFromJSON(jsonObject, JSON_POV_ID, 0));
				stmValue.bindString(2, "" + Common.getValueFromJSON(jsonObject, COL_OV_PRODUCT_OPTION_ID, 0));
				stmValue.bindString(3, "" + Common.getValueFromJSON(jsonObject, COL_OV_VALUE_PRODUCT_ID, 0));
				stmValue.bindString(4, "" + Common.getValueFromJSON(jsonObject, COL_OV_VALUE_PRODUCT_FEATURE_ID, 0));
				// A missing koef is stored as 0.0. The column default of 1 from version 52 is not
				// used here, because every insert binds an explicit value.
				stmValue.bindString(5, "" + Common.getValueFromJSON(jsonObject, COL_OV_VALUE_PRODUCT_KOEF, 0.0));
				stmValue.bindString(6, "" + Common.getValueFromJSON(jsonObject, COL_OV_SORT_ORDER, 0));
				stmValue.bindString(7, Common.getValueFromJSON(jsonObject, COL_OV_NAME, ""));
				stmValue.bindString(8, "" + Common.getValueFromJSON(jsonObject, COL_OV_PRICE, 0.0));
				// price_prefix is kept as the raw number; getPriceDelta passes it to
				// OrderInfo.calcDeltaPrice unchanged.
				stmValue.bindString(9, "" + Common.getValueFromJSON(jsonObject, COL_OV_PRICE_PREFIX, 0));
				stmValue.execute();
				stmValue.clearBindings();
			}

		}
		// The sweep runs after all inserts; rows re-sent by the server carry isdel 0 and stay.
		db.execSQL("DELETE FROM `" + TABLE_PRODUCT_OPTION + "` WHERE `"
				+ COL_DEL + "` = 1");
		db.execSQL("DELETE FROM `" + TABLE_PRODUCT_OPTION_VALUE + "` WHERE `"
				+ COL_DEL + "` = 1");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	/**
	 * Migration steps are keyed by schema version: 26 creates both tables and the parent-link
	 * index, and 52 adds option_type and the feature and koef value columns. Any other version
	 * returns an empty list. The version 52 steps alter tables that only version 26 creates.
	 */
	public static ArrayList<String> getUpdateQuery(int version) {
		ArrayList<String> res = new ArrayList<String>();
		switch (version) {
			case 26:
				res.add("CREATE TABLE `" + TABLE_PRODUCT_OPTION + "` ("
						+ "`" + COL_ID + "` INTEGER PRIMARY KEY,"
						+ "`" + COL_PRODUCT_ID + "` INTEGER DEFAULT 0,"
						+ "`" + COL_SORT_ORDER + "` INTEGER DEFAULT 0,"
						+ "`" + COL_NAME + "` TEXT,"
						+ "`" + COL_DEL + "` INTEGER DEFAULT 0"
						+ ")");
				res.add("CREATE TABLE `" + TABLE_PRODUCT_OPTION_VALUE + "` ("
						+ "`" + COL_ID + "` INTEGER PRIMARY KEY,"
						+ "`" + COL_OV_PRODUCT_OPTION_ID + "` INTEGER DEFAULT 0,"
						+ "`" + COL_OV_VALUE_PRODUCT_ID + "` INTEGER DEFAULT 0,"
						+ "`" + COL_OV_SORT_ORDER + "` INTEGER DEFAULT 0,"
						+ "`" + COL_OV_NAME + "` TEXT,"
						+ "`" + COL_OV_PRICE + "` REAL DEFAULT 0.0,"
						+ "`" + COL_OV_PRICE_PREFIX + "` INTEGER DEFAULT 0,"
						+ "`" + COL_DEL + "` INTEGER DEFAULT 0"
						+ ")");
				res.add("CREATE INDEX opv_product_option_id ON " + TABLE_PRODUCT_OPTION_VALUE
						+ " (" + COL_OV_PRODUCT_OPTION_ID + ")");
				break;
			case 52:
				res.add("ALTER TABLE `" + TABLE_PRODUCT_OPTION
						+ "` ADD COLUMN " + COL_OPTION_TYPE + " INTEGER DEFAULT 0 ");
				res.add("ALTER TABLE `" + TABLE_PRODUCT_OPTION_VALUE
						+ "` ADD COLUMN " + COL_OV_VALUE_PRODUCT_FEATURE_ID + " INTEGER DEFAULT 0 ");
				res.add("ALTER TABLE `" + TABLE_PRODUCT_OPTION_VALUE
						+ "` ADD COLUMN " + COL_OV_VALUE_PRODUCT_KOEF + " REAL DEFAULT 1 ");
				break;
		}
		return res;
	}

	public int getOptionType() {
		return optionType;
	}

	/**
	 * A non-static inner class: each value reads its enclosing option's productPrice, so values
	 * are created through an option instance, as load does.
	 */
	public class ProductOptionValue {
		private long valueProductId;
		private long valueProductFeatureId;
		private double valueKoef;
		private int sortOrder;
		private String name;
		private double price;
		private int pricePrefix;
		private Product product;

		public ProductOptionValue(long valueProductId
				, int sortOrder
				, String name
				, double price
				, int pricePrefix
				, long valueProductFeatureId
				, double valueKoef
				, Product product) {
			this.valueProductId = valueProductId;
			this.valueProductFeatureId = valueProductFeatureId;
			this.valueKoef = valueKoef;
			this.sortOrder = sortOrder;
			this.name = name;
			this.price = price;
			this.pricePrefix = pricePrefix;
			this.product = product;
		}


		public long getValueProductId() {
			return valueProductId;
		}

		public long getValueProductFeatureId() {
			return valueProductFeatureId;
		}

		public double getValueKoef() {
			return valueKoef;
		}

		public int getSortOrder() {
			return sortOrder;
		}

		public String getName() {
			return name;
		}

		public double getPrice() {
			return price;
		}

		public int getPricePrefix() {
			return pricePrefix;
		}

		/**
		 * The delta comes from OrderInfo.calcDeltaPrice, given the enclosing option's product
		 * price, this value's price and its prefix; the value itself stores no base price.
		 */
		public double getPriceDelta() {
			return OrderInfo.calcDeltaPrice(productPrice, this.price, this.pricePrefix);
		}

		public Product getProduct() {
			return product;
		}

		/**
		 * Joins six fields with underscores and leaves the name out, so two values that differ
		 * only by name share a key. Example: product 12, feature 0, koef 1.0, sort 3, price 5.5
		 * and prefix 0 give "12_0_1.0_3_5.5_0"; doubles print with a decimal point.
		 */
		public String getKey() {
			return valueProductId + "_"
					+ valueProductFeatureId + "_"
					+ valueKoef  + "_"
					+ sortOrder  + "_"
					+ price + "_"
					+ pricePrefix;
		}
	}
}
