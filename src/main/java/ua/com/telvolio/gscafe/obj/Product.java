/*
 * Loads products from a local SQLite catalogue into objects, caches them in memory, and replaces
 * the product tables from a server sync result. All list lookups go through the private
 * getProducts. It builds one join for a price list, an optional category and optional search text,
 * then remembers the ordered ids in idsByQuery under a key made from all its arguments. Each
 * object goes into products under "productId_priceId", and getProduct checks that same map before
 * querying a single row. update rewrites the product, product-to-category and product-price tables
 * in one transaction and then clears both maps, so the next reads query the new data.
 * getUpdateQuery supplies the schema statements for each database version.
 */
package ua.com.telvolio.gscafe.obj;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Color;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.DB;
import ua.com.telvolio.gscafe.R;

/**
 * Instances sort by sortOrder first and then by name (see compareTo); every array returned by
 * getProducts is put in that order.
 */
public class Product extends ObjGSCafe implements Comparable<Product> {
	public static final String TABLE_PRODUCT_TO_CATEGORY = "table_product_to_category";
	public static final String COL_P2C_PRODUCT_ID = "product_id";
	public static final String COL_P2C_CATEGORY_ID = "category_id";
	public static final String TABLE_PRODUCT = "table_product";
	public static final String COL_ID = "_id";
	public static final String COL_PARENT_ID = "parent_id";
	public static final String COL_NAME = "name";
	public static final String COL_FISCAL_NAME = "fiscal_name";
	public static final String COL_IMAGE = "image";
	public static final String COL_PRICE = "price";
	public static final String COL_SKU = "sku";
	public static final String COL_EAN = "ean";
	public static final String COL_MODEL = "model";
	public static final String COL_MANUFACTURER_ID = "manufacturer_id";
	public static final String COL_TAX_RATE_ID = "tax_rate_id";
	public static final String COL_WEIGHT = "weight";
	public static final String COL_LENGTH = "length";
	public static final String COL_WIDTH = "width";
	public static final String COL_HEIGHT = "height";
	public static final String COL_MINIMUM = "minimum";
	public static final String COL_STATUS = "status";
	public static final String COL_VISIBLE = "visible";
	public static final String COL_DEL = "isdel";
	public static final String COL_COLOR = "color";
	public static final String COL_PRICE_TEXT = "price_text";
	public static final String COL_TYPE = "product_type";
	public static final String COL_KITCHEN = "kitchen";
	public static final String COL_BAR = "bar";
	/**
	 * Values stored in the product_type column and loaded into the type field.
	 */
	public static final int TYPE_PRODUCT = 0;
	public static final int TYPE_CALCULATION = 1;
	public static final int TYPE_SERVICE = 2;
	public static final int TYPE_SET = 3;
	public static final String COL_EXCISE_STAMP_REQUIRE = "excise_stamp_require";

	/**
	 * Key that carries the product id in server JSON, both for product rows and for category
	 * links; the local primary key column is COL_ID.
	 */
	public static final String JSON_ID = "product_id";
	public static final String TABLE_PRODUCT_PRICE = "table_product_price";
	public static final String COL_PP_PRODUCT_ID = "product_id";
	public static final String COL_PP_PRICE_ID = "price_id";
	public static final String COL_PP_PRICE = "price";
	public static final String COL_PP_PRODUCT_FEATURE_ID = "product_feature_id";
	public static final String COL_SORT_ORDER = "sort_order";
	public static final String TABLE_PRODUCT_SEARCH = "table_product_searc";
	public static final String COL_PS_PRODUCT_ID = "product_id";
	public static final String COL_PS_TEXT = "search_text";

	/**
	 * Shared by all instances: maps a query key to the product ids that query returned, in query
	 * order. It is cleared only by update.
	 */
	private static TreeMap<String, long[]> idsByQuery = new TreeMap<>();
	/**
	 * Keyed "productId_priceId" because the loaded price depends on the price list; for example,
	 * product 12 under list 3 is "12_3".
	 */
	private static TreeMap<String, Product> products = new TreeMap<>();

	/**
	 * productPriceId is the price list the object was loaded for; the queries echo it back through
	 * their first "? AS price_id" parameter.
	 */
	private long productId = 0, productPriceId = 0, parentId = 0;
	private int sortOrder = 0, type = 0;
	private int taxRateId = 0;
	private String name = "", fiscalName = "", image = "", color = "";
	private String priceText = "", ean = "";
	private String article = "";
	private boolean weight = false, isKitchen = false, isBar = false;
	private boolean exciseStampRequire = false;
	private double price = 0;

	public Product(Context context, DB db) {
		super(context, db);
	}

	/**
	 * Reads the cursor's current row, which must carry the product table columns plus the price_id
	 * and price aliases produced by the queries in this class.
	 */
	public Product(Context context, DB db, Cursor prod) {
		super(context, db);
		productId = prod.getLong(prod.getColumnIndex("_id"));
		productPriceId = prod.getLong(prod.getColumnIndex(COL_PP_PRICE_ID));
		parentId = prod.getLong(prod.getColumnIndex(COL_PARENT_ID));
		sortOrder = prod.getInt(prod.getColumnIndex(COL_SORT_ORDER));
		type = prod.getInt(prod.getColumnIndex(COL_TYPE));
		taxRateId = prod.getInt(prod.getColumnIndex(COL_TAX_RATE_ID));
		name = prod.getString(prod.getColumnIndex(COL_NAME));
		fiscalName = prod.getString(prod.getColumnIndex(COL_FISCAL_NAME));
		// The column was added as TEXT and update stores "0" or "1"; getInt parses that text, and
		// any nonzero value means true.
		exciseStampRequire = prod.getInt(prod.getColumnIndex(COL_EXCISE_STAMP_REQUIRE)) != 0;
		image = prod.getString(prod.getColumnIndex(COL_IMAGE));
		color = prod.getString(prod.getColumnIndex(COL_COLOR));
		ean = prod.getString(prod.getColumnIndex(COL_EAN));
		article = prod.getString(prod.getColumnIndex(COL_SKU));
		// price is read from the column named price, which the queries produce as MIN of the price
		// rows for the chosen list; update always writes 0.0 to the product table's own price
		// column.
		price = prod.getDouble(prod.getColumnIndex(COL_PRICE));
		// Only the exact text "1" marks a weighed product; update stores the JSON value followed
		// by + "", so an integer 1 becomes "1".
		weight = "1".equals(prod.getString(prod.getColumnIndex(COL_WEIGHT)));
		isKitchen = prod.getInt(prod.getColumnIndex(COL_KITCHEN)) > 0;
		isBar = prod.getInt(prod.getColumnIndex(COL_BAR)) > 0;
		// The display text is rebuilt from the loaded price with two decimals; the stored
		// price_text column is not read here.
		priceText = Common.numFormat(price, 2);
	}

	public long getProductId() {
		return productId;
	}

	public boolean isExciseStampRequired() {
		return exciseStampRequire;
	}

	public long getParentId() {
		return parentId;
	}

	public int getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getFiscalName() {
		// A blank fiscal name falls back to the display name; for example, "  " returns name.
		return (fiscalName == null || fiscalName.trim().equals("")) ? name : fiscalName;
	}

	public int getTaxRate() {
		return taxRateId;
	}

	public String getArticle() {
		return (article == null) ? "" : article;
	}

	public String getImage() {
		return image;
	}

	public boolean isWeight() {
		return weight;
	}

	public boolean isKitchen() {
		return isKitchen;
	}

	public boolean isBar() {
		return isBar;
	}

	/**
	 * The stored colour has no leading '#'. For example, "FF0000" parses as "#FF0000", while an
	 * empty or malformed value makes parseColor throw and the resource colour is used instead.
	 */
	public int getColor() {
		int ret;
		try {
			ret = Color.parseColor("#" + color);
		} catch (Exception e) {
			ret = context.getResources().getColor(R.color.colorInfo);
		}
		return ret;
	}

	public double getPrice() {
		return price;
	}

	public String getPriceText() {
		return priceText;
	}

	/**
	 * True for any non-empty image path.
	 */
	public boolean hasImage() {
		return image.length() > 0;
	}

	/**
	 * Returns cached objects when the same argument combination was queried before. Otherwise it
	 * runs one SQL query, fills both static maps, and then builds the array from the maps. The
	 * bound values in where must follow placeholder order: price id for the alias, price id for
	 * the price join, category id if any, then the four search values.
	 */
	private static Product[] getProducts(DB db, long categoryId, long priceId, String search, String sort, int limit) {
		Product[] arProduct = new Product[0];
		long[] ret;
		// Every argument is part of the key; for example, category 5, price 2, search "tea", no
		// sort, no limit gives "5_2_tea__0".
		String key = categoryId + "_" + priceId + "_" + search + "_" + sort + "_" + limit;
		if (!idsByQuery.containsKey(key)) {
			ret = new long[0];
			ArrayList<String> where = new ArrayList<>();
			where.add(priceId + "");
			where.add(priceId + "");
			String strQuery = "";
			// categoryId -1 means any category, so no category filter is added.
			if (categoryId != -1) {
				where.add(categoryId + "");
				strQuery = "SELECT p.*, p2c.*, ? AS " + COL_PP_PRICE_ID + ", MIN(pp." + COL_PP_PRICE + ") AS " + COL_PRICE + " FROM " + TABLE_PRODUCT + " p " +
						"LEFT JOIN " + TABLE_PRODUCT_TO_CATEGORY + " p2c " +
						"   ON p2c." + COL_P2C_PRODUCT_ID + " = p." + COL_ID + " " +
						"LEFT JOIN " + TABLE_PRODUCT_PRICE + " pp " +
						"   ON pp." + COL_PP_PRODUCT_ID + " = p." + COL_ID + " " +
						"   AND pp." + COL_PP_PRICE_ID + " = ? " +
						"LEFT JOIN table_barcode pb " +
						"   ON pb.product_id = p." + COL_ID + " " +
						"WHERE p." + COL_VISIBLE + " = 1 AND p2c." + COL_P2C_CATEGORY_ID + " = ? ";
			} else {
				strQuery = "SELECT p.*, p2c.*, ? AS " + COL_PP_PRICE_ID + ", MIN(pp." + COL_PP_PRICE + ") AS " + COL_PRICE + " FROM " + TABLE_PRODUCT + " p " +
						"LEFT JOIN " + TABLE_PRODUCT_TO_CATEGORY + " p2c " +
						"   ON p2c." + COL_P2C_PRODUCT_ID + " = p." + COL_ID + " " +
						"LEFT JOIN " + TABLE_PRODUCT_PRICE + " pp " +
						"   ON pp." + COL_PP_PRODUCT_ID + " = p." + COL_ID + " " +
						"   AND pp." + COL_PP_PRICE_ID + " = ? " +
						"LEFT JOIN table_barcode pb " +
						"   ON pb.product_id = p." + COL_ID + " " +
						"WHERE p." + COL_VISIBLE + " = 1";
			}
			// The name must contain the text, while SKU, barcode and variant article must equal it
			// exactly. For example, "tea" finds "Green tea" by name but only SKU "tea", not
			// "tea1".
			if (search.length() > 0) {
				// match by name, sku, barcode or variant article
				strQuery += " AND p." + "`" + COL_ID + "`" + " IN ("
						+ "SELECT p1." + "`" + COL_ID + "`" + " AS product_id FROM " + "`" + TABLE_PRODUCT + "`" + " p1 WHERE p1." + "`" + COL_NAME + "`" + " LIKE ? "
						+ "UNION "
						+ "SELECT p2." + "`" + COL_ID + "`" + " AS product_id FROM " + "`" + TABLE_PRODUCT + "`" + " p2 WHERE p2." + "`" + COL_SKU + "`" + " = ? "
						+ "UNION "
						+ "SELECT pb1.`product_id` AS product_id FROM `table_barcode` pb1 WHERE pb1.`barcode` = ? "
						+ "UNION "
						+ "SELECT pf1.`product_id` AS product_id FROM `table_product_feature` pf1 WHERE pf1.`article` = ? "
						+ ") ";
				where.add("%" + search + "%");
				where.add(search);
				where.add(search);
				where.add(search);
			}
			// The joins can yield several rows per product (one per category link, price row or
			// barcode); grouping by id collapses them, so MIN gives a single price per product.
			strQuery += " GROUP BY p." + COL_ID;
			// Sort and limit are appended as SQL text rather than bound. The public callers pass
			// either nothing or a fixed name ordering with 500.
			if (sort.length() > 0) {
				strQuery += " ORDER BY " + sort;
			}
			if (limit > 0) {
				strQuery += " LIMIT " + limit;
			}
			Cursor rs = db.rawQuery(strQuery, where.toArray(new String[0]));
			if (rs != null) {
				ret = new long[rs.getCount()];
				int i = 0;
				while (rs.moveToNext()) {
					Product product = new Product(db.getContext(), db, rs);
					// The first object cached for an id and price list is kept; later queries
					// reuse it instead of the newly read row.
					if (!products.containsKey(product.getProductId() + "_" + priceId)) {
						products.put(product.getProductId() + "_" + priceId, product);
					}
					ret[i++] = product.getProductId();
				}
				rs.close();
			}
			// The id list is cached even when it is empty or the cursor was null, so the same
			// query is not run again until update clears the maps.
			idsByQuery.put(key, ret);
		}
		if (idsByQuery.containsKey(key)) {
			long[] ids = idsByQuery.get(key);
			arProduct = new Product[ids.length];
			int i = 0;
			for (long id : ids) {
				// If any id lacks a cached object, the whole result is an empty array rather than
				// a partial list.
				if (!products.containsKey(id + "_" + priceId)) {
					return new Product[0];
				}
				arProduct[i++] = products.get(id + "_" + priceId);
			}
		}
		// The array is re-sorted by compareTo, so SQL ORDER BY only decides which rows LIMIT
		// keeps. For example, getAllProducts takes the first 500 names, then orders them by
		// sortOrder.
		Arrays.sort(arProduct);
		return arProduct;
	}

	/**
	 * Returns the statements for one version step only; a version with no case yields an empty
	 * list.
	 */
	public static ArrayList<String> getUpdateQuery(int version) {
		ArrayList<String> sql = new ArrayList<>();
		switch (version) {
			case 5:
				sql.add("CREATE TABLE `" + TABLE_PRODUCT + "` ("
						+ "`" + COL_ID + "`" + " INTEGER PRIMARY KEY,"
						+ "`" + COL_NAME + "`" + " TEXT,"
						+ "`" + COL_MODEL + "`" + " TEXT,"
						+ "`" + COL_IMAGE + "`" + " TEXT,"
						+ "`" + COL_MANUFACTURER_ID + "`" + " INTEGER DEFAULT 0,"
						+ "`" + COL_TAX_RATE_ID + "`" + " INTEGER DEFAULT 0,"
						+ "`" + COL_WEIGHT + "`" + " TEXT,"
						+ "`" + COL_LENGTH + "`" + " TEXT,"
						+ "`" + COL_WIDTH + "`" + " TEXT,"
						+ "`" + COL_HEIGHT + "`" + " TEXT,"
						+ "`" + COL_PRICE + "`" + " REAL DEFAULT 0.0,"
						+ "`" + COL_MINIMUM + "`" + " REAL DEFAULT 0.0,"
						+ "`" + COL_SORT_ORDER + "`" + " INTEGER DEFAULT 0,"
						+ "`" + COL_STATUS + "`" + " INTEGER,"
						+ "`" + COL_DEL + "`" + " INTEGER"
						+ ")");
				sql.add("CREATE TABLE `" + TABLE_PRODUCT_TO_CATEGORY + "` ("
						+ "`" + COL_P2C_PRODUCT_ID + "`" + " INTEGER DEFAULT 0,"
						+ "`" + COL_P2C_CATEGORY_ID + "`" + " INTEGER DEFAULT 0,"
						+ "`" + COL_DEL + "`" + " INTEGER"
						+ ")");
				sql.add("CREATE INDEX p2c_category_id ON " + TABLE_PRODUCT_TO_CATEGORY + " (" + COL_P2C_CATEGORY_ID + ")");
				break;
			case 6:
				sql.add("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN " + COL_COLOR + " TEXT");
				break;
			case 7:
				sql.add("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN " + COL_PRICE_TEXT + " TEXT");
				break;
			case 16:
				sql.add("CREATE TABLE `" + TABLE_PRODUCT_PRICE + "` ("
						+ "`" + COL_PP_PRODUCT_ID + "`" + " INTEGER DEFAULT 0,"
						+ "`" + COL_PP_PRICE_ID + "`" + " INTEGER DEFAULT 0,"
						+ "`" + COL_PP_PRICE + "`" + " REAL DEFAULT 0.0,"
						+ "`" + COL_DEL + "`" + " INTEGER"
						+ ")");
				sql.add("CREATE INDEX pp_product_id ON " + TABLE_PRODUCT_PRICE + " (" + COL_PP_PRODUCT_ID + ")");
				break;
			case 19:
				sql.add("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN " + COL_VISIBLE + " INTEGER DEFAULT 0");
				break;
			case 21:
				sql.add("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN " + COL_TYPE + " INTEGER DEFAULT 0");
				break;
			case 31:
				sql.add("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN " + COL_KITCHEN + " INTEGER DEFAULT 0");
				break;
			case 32:
				sql.add("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN " + COL_BAR + " INTEGER DEFAULT 0");
				break;
			case 35:
				sql.add("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN " + COL_EAN + " TEXT");
				sql.add("CREATE INDEX p_ean ON " + TABLE_PRODUCT + " (" + COL_EAN + ")");
				break;
			case 37:
				sql.add("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN " + COL_PARENT_ID + " INTEGER DEFAULT 0");
				break;
			case 53:
				sql.add("ALTER TABLE " + TABLE_PRODUCT_PRICE + " ADD COLUMN " + COL_PP_PRODUCT_FEATURE_ID + " INTEGER DEFAULT 0");
				break;
			case 62:
				sql.add("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN " + COL_SKU + " TEXT");
				sql.add("CREATE INDEX p_sku ON " + TABLE_PRODUCT + " (" + COL_SKU + ")");
				break;
			case 63:
				sql.add("CREATE INDEX p_name ON " + TABLE_PRODUCT + " (" + COL_NAME + ")");
				break;
			case 67:
				sql.add("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN " + COL_FISCAL_NAME + " TEXT");
				break;
            case 68:
                // Added as TEXT; the constructor still reads it with getInt.
                sql.add("ALTER TABLE " + TABLE_PRODUCT + " ADD COLUMN " + COL_EXCISE_STAMP_REQUIRE + " TEXT");
                break;
		}
		return sql;
	}

	/**
	 * Searches all categories, ordered by name in SQL and capped at 500 rows. search must not be
	 * null, since it is trimmed.
	 */
	public static Product[] getAllProducts(DB db, long priceId, String search) {
		return getProducts(db, -1, priceId, search.trim(), "p." + COL_NAME + " ASC", 500);
	}

	/**
	 * Restricted to one category, with no SQL ordering or limit; the result order comes from
	 * compareTo.
	 */
	public static Product[] getProducts(DB db, long categoryId, long priceId, String search) {
		return getProducts(db, categoryId, priceId, search.trim(), "", 0);
	}

	public static Product[] getProducts(DB db, long categoryId, long priceId) {
		return getProducts(db, categoryId, priceId, "", "", 0);
	}

	public ProductVariant[] getProductVariants() {
		return ProductVariant.getProductVariants(context, db, getProductId());
	}

	/**
	 * For example, sortOrder 2 against 5 gives -3. Equal orders fall back to String.compareTo on
	 * names, which is case sensitive.
	 */
	public int compareTo(Product product) {
		int i = sortOrder - product.sortOrder;
		return (i == 0) ? name.compareTo(product.name) : i;
	}

	public long getProductPriceId() {
		return productPriceId;
	}

	/**
	 * Uses the default price list from Price.getDefaultPriceId.
	 */
	public static Product getProduct(DB db, long productId) {
		return getProduct(db, productId, Price.getDefaultPriceId(db));
	}

	/**
	 * Returns the cached object when one exists for this id and list. On a miss, the row read from
	 * the database is not added to the cache. The query has no visible filter, and the method
	 * returns null when no row matches.
	 */
	public static Product getProduct(DB db, long productId, long priceId) {
		Product ret = null;
		if (products.containsKey(productId + "_" + priceId)) {
			ret = products.get(productId + "_" + priceId);
		} else {
			Cursor rs = db.rawQuery("SELECT p.*, ? AS " + COL_PP_PRICE_ID + ", MIN(pp." + COL_PP_PRICE + ") AS " + COL_PRICE + " FROM " + TABLE_PRODUCT + " p "
							+ "LEFT JOIN " + TABLE_PRODUCT_PRICE + " pp "
							+ "   ON pp." + COL_PP_PRODUCT_ID + " = p." + COL_ID + " "
							+ "   AND pp." + COL_PP_PRICE_ID + " = ? "
							+ "WHERE p." + COL_ID + " = ? "
							+ "GROUP BY p." + COL_ID,
					new String[]{priceId + "", priceId + "", productId + ""});
			if (rs != null && rs.moveToNext()) {
				ret = new Product(db.getContext(), db, rs);
			}
			if (rs != null) rs.close();
		}
		return ret;
	}

	/**
	 * Replaces the whole search table with one row per product, holding only its name.
	 */
	public void updateSearchIndex() {
		db.execSQL("DELETE FROM `table_product_searc`");
		db.execSQL("INSERT INTO `table_product_searc` (`product_id`, `search_text`)"
				+ " SELECT `p`.`_id` AS `product_id`, `p`.`name` AS `search_text` FROM `table_product` `p`");
	}

	@Override
	public void update(Api.Result result) {
		// A failed result leaves all tables and caches untouched.
		if (!result.getStatus()) {
			return;
		}
		// The three tables are replaced inside one transaction, so readers outside it do not see a
		// half-written catalogue.
		db.beginTransactionNonExclusive();

		// Every row is marked deleted first. INSERT OR REPLACE on the same _id resets isdel to 0
		// for products present in the payload, and rows still marked are removed after the loop. A
		// missing "products" array therefore empties the table.
		db.execSQL("UPDATE `" + Product.TABLE_PRODUCT + "` SET `" + Product.COL_DEL + "` = 1");
		SQLiteStatement smtProduct = db.compileStatement("INSERT OR REPLACE INTO " + Product.TABLE_PRODUCT + " ("
				+ " `" + Product.COL_ID + "`,"
				+ " `" + Product.COL_NAME + "`,"
				+ " `" + Product.COL_MODEL + "`,"
				+ " `" + Product.COL_IMAGE + "`,"
				+ " `" + Product.COL_MANUFACTURER_ID + "`,"
				+ " `" + Product.COL_TAX_RATE_ID + "`,"
				+ " `" + Product.COL_WEIGHT + "`,"
				+ " `" + Product.COL_LENGTH + "`,"
				+ " `" + Product.COL_WIDTH + "`,"
				+ " `" + Product.COL_HEIGHT + "`,"
				+ " `" + Product.COL_PRICE + "`,"
				+ " `" + Product.COL_MINIMUM + "`,"
				+ " `" + Product.COL_SORT_ORDER + "`,"
				+ " `" + Product.COL_STATUS + "`,"
				+ " `" + Product.COL_COLOR + "`,"
				+ " `" + Product.COL_PRICE_TEXT + "`,"
				+ " `" + Product.COL_VISIBLE + "`,"
				+ " `" + Product.COL_TYPE + "`,"
				+ " `" + Product.COL_KITCHEN + "`,"
				+ " `" + Product.COL_BAR + "`,"
				+ " `" + Product.COL_EAN + "`,"
				+ " `" + Product.COL_PARENT_ID + "`,"
				+ " `" + Product.COL_SKU + "`,"
				+ " `" + Product.COL_FISCAL_NAME + "`,"
				+ " `" + Product.COL_EXCISE_STAMP_REQUIRE + "`,"
				+ " `" + Product.COL_DEL + "`"
				+ "  ) VALUES ( ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0 )");
		JSONArray arrProduct = result.getValue("products", new JSONArray());
		for (int i = 0; i < arrProduct.length(); i++) {
			JSONObject itemJSON;
			try {
				itemJSON = arrProduct.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			// All values are bound as text; SQLite column affinity stores numeric text in INTEGER
			// and REAL columns as numbers.
			smtProduct.bindString(1, Common.getValueFromJSON(itemJSON, Product.JSON_ID, 0) + "");
			smtProduct.bindString(2, Common.getValueFromJSON(itemJSON, Product.COL_NAME, ""));
			smtProduct.bindString(3, Common.getValueFromJSON(itemJSON, Product.COL_MODEL, ""));
			smtProduct.bindString(4, Common.getValueFromJSON(itemJSON, Product.COL_IMAGE, ""));
			smtProduct.bindString(5, Common.getValueFromJSON(itemJSON, Product.COL_MANUFACTURER_ID, "0"));
			smtProduct.bindString(6, Common.getValueFromJSON(itemJSON, Product.COL_TAX_RATE_ID, 0) + "");
			smtProduct.bindString(7, Common.getValueFromJSON(itemJSON, Product.COL_WEIGHT, 0) + "");
			smtProduct.bindString(8, Common.getValueFromJSON(itemJSON, Product.COL_LENGTH, ""));
			smtProduct.bindString(9, Common.getValueFromJSON(itemJSON, Product.COL_WIDTH, ""));
			smtProduct.bindString(10, Common.getValueFromJSON(itemJSON, Product.COL_HEIGHT, ""));
			// The product's own price column is always zero; prices per list come from
			// product_prices.
			smtProduct.bindString(11, "0.0");
			smtProduct.bindString(12, Common.getValueFromJSON(itemJSON, Product.COL_MINIMUM, 0.0) + "");
			smtProduct.bindString(13, Common.getValueFromJSON(itemJSON, Product.COL_SORT_ORDER, 0) + "");
			smtProduct.bindString(14, Common.getValueFromJSON(itemJSON, Product.COL_STATUS, 0) + "");
			smtProduct.bindString(15, Common.getValueFromJSON(itemJSON, Product.COL_COLOR, ""));
			smtProduct.bindString(16, Common.getValueFromJSON(itemJSON, Product.COL_PRICE_TEXT, ""));
			smtProduct.bindString(17, Common.getValueFromJSON(itemJSON, Product.COL_VISIBLE, 0) + "");
			smtProduct.bindString(18, Common.getValueFromJSON(itemJSON, Product.COL_TYPE, 0) + "");
			smtProduct.bindString(19, Common.getValueFromJSON(itemJSON, Product.COL_KITCHEN, 0) + "");
			smtProduct.bindString(20, Common.getValueFromJSON(itemJSON, Product.COL_BAR, 0) + "");
			smtProduct.bindString(21, Common.getValueFromJSON(itemJSON, Product.COL_EAN, ""));
			smtProduct.bindString(22, Common.getValueFromJSON(itemJSON, Product.COL_PARENT_ID, 0) + "");
			smtProduct.bindString(23, Common.getValueFromJSON(itemJSON, Product.COL_SKU, ""));
			smtProduct.bindString(24, Common.getValueFromJSON(itemJSON, Product.COL_FISCAL_NAME, ""));
			smtProduct.bindString(25, Common.getValueFromJSON(itemJSON, Product.COL_EXCISE_STAMP_REQUIRE, 0) + "");
			smtProduct.execute();
			// Resets the bindings before the next JSON item is bound.
			smtProduct.clearBindings();
		}
		db.execSQL("DELETE FROM `" + Product.TABLE_PRODUCT + "` WHERE `" + Product.COL_DEL + "` = 1");

		// This table has no primary key, so plain INSERT adds new rows. Deleting the marked old
		// rows makes the result a full replacement, and duplicate links in the payload stay
		// duplicated.
		db.execSQL("UPDATE `" + Product.TABLE_PRODUCT_TO_CATEGORY + "` SET `" + Product.COL_DEL + "` = 1");
		SQLiteStatement smtProduct2Category = db.compileStatement("INSERT INTO " + Product.TABLE_PRODUCT_TO_CATEGORY + " ("
				+ " `" + Product.COL_P2C_CATEGORY_ID + "`,"
				+ " `" + Product.COL_P2C_PRODUCT_ID + "`,"
				+ " `" + Product.COL_DEL + "`"
				+ "  ) VALUES ( ?, ?, 0 )");
		JSONArray arrProductCategory = result.getValue("product_categories", new JSONArray());
		for (int i = 0; i < arrProductCategory.length(); i++) {
			JSONObject itemJSON;
			try {
				itemJSON = arrProductCategory.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			smtProduct2Category.bindString(1, Common.getValueFromJSON(itemJSON, Product.COL_P2C_CATEGORY_ID, "0"));
			smtProduct2Category.bindString(2, Common.getValueFromJSON(itemJSON, Product.JSON_ID, "0"));
			smtProduct2Category.execute();
			smtProduct2Category.clearBindings();
		}
		db.execSQL("DELETE FROM `" + Product.TABLE_PRODUCT_TO_CATEGORY + "` WHERE `" + Product.COL_DEL + "` = 1");

		// Price rows also carry product_feature_id, so one product can have several rows in one
		// list; the read queries take MIN over them.
		db.execSQL("UPDATE `" + Product.TABLE_PRODUCT_PRICE + "` SET `" + Product.COL_DEL + "` = 1");
		SQLiteStatement smtProductPrice = db.compileStatement("INSERT INTO " + Product.TABLE_PRODUCT_PRICE + " ("
				+ " `" + Product.COL_PP_PRODUCT_ID + "`,"
				+ " `" + Product.COL_PP_PRODUCT_FEATURE_ID + "`,"
				+ " `" + Product.COL_PP_PRICE_ID + "`,"
				+ " `" + Product.COL_PP_PRICE + "`,"
				+ " `" + Product.COL_DEL + "`"
				+ "  ) VALUES ( ?, ?, ?, ?, 0 )");
		JSONArray arrProductPrice = result.getValue("product_prices", new JSONArray());
		for (int i = 0; i < arrProductPrice.length(); i++) {
			JSONObject itemJSON;
			try {
				itemJSON = arrProductPrice.getJSONObject(i);
			} catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
			smtProductPrice.bindString(1, Common.getValueFromJSON(itemJSON, Product.COL_PP_PRODUCT_ID, 0) + "");
			smtProductPrice.bindString(2, Common.getValueFromJSON(itemJSON, Product.COL_PP_PRODUCT_FEATURE_ID, 0) + "");
			smtProductPrice.bindString(3, Common.getValueFromJSON(itemJSON, Product.COL_PP_PRICE_ID, 0) + "");
			smtProductPrice.bindString(4, Common.getValueFromJSON(itemJSON, Product.COL_PP_PRICE, 0.0) + "");
			smtProductPrice.execute();
			smtProductPrice.clearBindings();
		}
		db.execSQL("DELETE FROM `" + Product.TABLE_PRODUCT_PRICE + "` WHERE `" + Product.COL_DEL + "` = 1");

		// Marking the transaction successful makes endTransaction commit the changes.
		db.setTransactionSuccessful();
		db.endTransaction();

		// The caches are cleared after the commit so later lookups query the new data; Product
		// objects already returned keep their old values.
		products.clear();
		idsByQuery.clear();
	}
}
