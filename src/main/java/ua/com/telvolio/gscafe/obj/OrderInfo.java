/*
 * Holds one café order in memory and moves it between the local SQLite tables, a JSON form and
 * printer byte streams. Constructors or getOrder load the header row and its product rows. The UI
 * then adds lines through dialogs for features, options, weight and excise stamps, and each change
 * runs refreshTotal and then setChanged, which sets hasChanges, notifies the listener and
 * snapshots asJSON. saveOrder writes the header, deletes and re-inserts product and option rows in
 * one transaction and queues the JSON through SyncData, while update replaces the tables from a
 * server result. Kitchen, bar and receipt tickets are built as lists of byte arrays, and the inner
 * OrderProduct instances read and advance their enclosing order's lastSortOrder.
 */
package ua.com.telvolio.gscafe.obj;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Api;
import ua.com.telvolio.gscafe.Common;
import ua.com.telvolio.gscafe.DB;
import ua.com.telvolio.gscafe.Logging;
import ua.com.telvolio.gscafe.Printer;
import ua.com.telvolio.gscafe.PrinterBar;
import ua.com.telvolio.gscafe.PrinterKitchen;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.Setting;
import ua.com.telvolio.gscafe.dialog.AuthRole;
import ua.com.telvolio.gscafe.dialog.Calc;
import ua.com.telvolio.gscafe.dialog.DialogExciseStamps;
import ua.com.telvolio.gscafe.dialog.OnExciseStampsConfirmListener;
import ua.com.telvolio.gscafe.dialog.SelectPaymentMethod;
import ua.com.telvolio.gscafe.dialog.SelectProductFeature;
import ua.com.telvolio.gscafe.dialog.SelectProductOptions;
import ua.com.telvolio.gscafe.fragment.FragmentOrder;

public class OrderInfo extends ObjGSCafe {
    /**
     * Payment-method id compared in closeOrder and addFooter. Only this id can open the change
     * calculator and print the paid and change rows, and then only when the show-change-calculator
     * setting is on.
     */
    private static int PAYMENT_METHOD_MONEY = 2;
    /**
     * Values stored in the status column. When an order made from a STATUS_ZAKAZ record is saved,
     * saveOrder sets that source row to STATUS_ZAKAZ_CLOSED.
     */
    public static final int STATUS_DELETED = -1;
    public static final int STATUS_OPENED = 0;
    public static final int STATUS_CLOSED = 1;
    public static final int STATUS_ZAKAZ = 2;
    public static final int STATUS_ZAKAZ_CLOSED = 3;

    /**
     * One bit per status, for the mask argument of getOrders(Context, DB, int). Combine them with
     * |; for example STATUS_OPENED_BIN | STATUS_CLOSED_BIN = 6 selects open and closed orders.
     */
    public static final int STATUS_DELETED_BIN = 1;
    public static final int STATUS_OPENED_BIN = 2;
    public static final int STATUS_CLOSED_BIN = 4;
    public static final int STATUS_ZAKAZ_BIN = 8;
    public static final int STATUS_ZAKAZ_CLOSED_BIN = 16;

    /**
     * Stored in fiscal_status. setFiscalSuccess and setFiscalFailure switch between these values
     * and mark the order changed only on a real transition.
     */
    public static final int FISCAL_STATUS_NONE = 0;
    public static final int FISCAL_STATUS_SUCCESS = 1;
    public static final int FISCAL_STATUS_FAILURE = -1;

    /**
     * These names serve as SQL column names and also as keys in the JSON written by asJSON and
     * read by restoreJSON and update, so renaming one changes the sync format as well as the
     * schema.
     */
    public static final String TABLE_ORDER                       = "table_order";
    public static final String COL_ID                            = "_id";
    public static final String COL_DEL                           = "isdel";
    public static final String COL_O_ORDER_ID                    = "order_id";
    public static final String COL_O_UUID                        = "uuid";
    public static final String COL_O_SHIFT_ID                    = "shift_id";
    public static final String COL_O_TERMINAL_ID                 = "terminal_id";
    public static final String COL_O_DATE_ADDED                  = "date_added";
    public static final String COL_O_DATE_EDIT                   = "date_edit";
    public static final String COL_O_PLACE_ID                    = "place_seat_id";
    public static final String COL_O_SELLER_ID                   = "seller_id";
    public static final String COL_O_CUSTOMER_ID                 = "customer_id";
    public static final String COL_O_ZAKAZ_ID                    = "zakaz_id";
    public static final String COL_O_ZAKAZ_DATE                  = "zakaz_date";
    public static final String COL_O_ZAKAZ_NUMBER                = "zakaz_number";
    public static final String COL_O_ZAKAZ_PAYMENT_METHOD_ID     = "zakaz_payment_method_id";
    public static final String COL_O_PAYMENT_DATE                = "date_payment";
    public static final String COL_O_ZONE_ID                     = "place_id";
    public static final String COL_O_TOTAL                       = "total";
    public static final String COL_O_TOTAL_PAY                   = "total_pay";
    public static final String COL_O_STATUS                      = "status";
    public static final String COL_O_FISCAL_STATUS               = "fiscal_status";
    public static final String COL_O_NUMBER                      = "doc_number";
    public static final String COL_O_PAYMENT_METHOD              = "payment_method_id";
    public static final String COL_O_IE_ITEM                     = "income_expense_id";
    public static final String COL_O_GUEST                       = "guest_count";
    public static final String COL_O_DISCOUNT_TYPE               = "discount_type";
    public static final String COL_O_DISCOUNT_VALUE              = "discount_value";
    public static final String COL_O_DISCOUNT_AMOUNT             = "discount_amount";
    public static final String COL_O_IS_RETURN                   = "is_return";

    /**
     * In this table order_id holds the local _id of the order row: saveOrder passes _id to
     * saveProduct, and update binds a subselect that yields that _id.
     */
    public static final String TABLE_ORDER_PRODUCT               = "table_order_product";
    public static final String COL_OP_ORDER_PRODUCT_ID           = "order_product_id";
    public static final String COL_OP_ORDER_ID                   = "order_id";
    public static final String COL_OP_PRODUCT_ID                 = "product_id";
    public static final String COL_OP_SORT_ORDER                 = "sort_order";
    public static final String COL_OP_QUANTITY                   = "quantity";
    public static final String COL_OP_PRICE                      = "price";
    public static final String COL_OP_FEATURE_ID                 = "product_feature_id";
    public static final String COL_OP_FEATURE_NAME               = "product_feature_name";
    public static final String COL_OP_QUANTITY_KITCHEN           = "quantity_k";
    public static final String COL_OP_IS_KITCHEN                 = "kitchen";
    public static final String COL_OP_QUANTITY_BAR               = "quantity_b";
    public static final String COL_OP_IS_BAR                     = "bar";
    public static final String COL_OP_PRICE_NO_DISCOUNT          = "price_no_discount";
    public static final String COL_OP_DISCOUNT                   = "discount";
    public static final String COL_OP_COMMENT                    = "comment";
    public static final String COL_OP_EXCISE_STAMPS              = "excise_stamps";
    public static final String COL_OP_EXCISE_STAMP_REQUIRE       = "excise_stamp_require";

    /**
     * order_product_id here points to the _id of a table_order_product row, not to that table's
     * order_product_id column; saveProduct writes the inserted row id into it.
     */
    public static final String TABLE_ORDER_PRODUCT_OPTION        = "table_order_product_option";
    public static final String COL_OPO_ORDER_PRODUCT_ID          = "order_product_id";
    public static final String COL_OPO_PRODUCT_OPTION_ID         = "product_option_id";
    public static final String COL_OPO_PRODUCT_ID                = "product_id";
    public static final String COL_OPO_SORT_ORDER                = "sort_order";
    public static final String COL_OPO_NAME                      = "name";
    public static final String COL_OPO_VALUE_ID                  = "value_id";
    public static final String COL_OPO_VALUE_FEATURE_ID          = "value_feature_id";
    public static final String COL_OPO_VALUE_NAME                = "value_name";
    public static final String COL_OPO_VALUE_PRICE               = "price";
    public static final String COL_OPO_VALUE_PRICE_PREFIX        = "price_prefix";
    public static final String COL_OPO_VARIANT_VALUE             = "variant_value";

    public static final String EXTRA_TABLE_HTML               = "EXTRA_TABLE_HTML";

    // настройка номера заказа
    public static String orderNumberTemplate = "ORDER-{id}";

    //last sort order
    private int lastSortOrder = 0;

    /**
     * One of the STATUS_ constants. isOpened() on this value gates every product edit, so lines of
     * a closed or deleted order cannot change.
     */
    private int status = STATUS_OPENED;
    private int fiscalStatus = FISCAL_STATUS_NONE;
    /**
     * Local rowid of the order. It is 0 until the first successful insert, which is what isNew
     * tests, and convertToOrder sets it back to 0.
     */
    private long _id = 0;
    /**
     * Server-side id. It stays 0 locally until update or updateIds writes it, and once it is above
     * 0, setIsReturn refuses to change the return flag.
     */
    private long orderId = 0;
    /**
     * Generated on the first insert in saveOrder and written unchanged on later updates.
     */
    private String mUUID = "";
    private long shiftId = 0;
    private long sellerId = 0;
    private long customerId = 0;
    /**
     * order_id of the zakaz record this order was converted from. When it is above 0, saveOrder
     * marks that source row STATUS_ZAKAZ_CLOSED.
     */
    private long zakazId = 0;
    private long zakazPaymentMethodId = 0;
    private String zakazDate = "";
    private String zakazNumber = "";
    private String paymentDate = "";
    private long terminalId = 0;
    private long zoneId = 0;
    private long placeId = 0;
    private String dateAdded = "";
    private String dateEdit = "";
    /**
     * total is the amount after the order discount and subTotal the signed sum of lines before it;
     * refreshTotal recomputes both. paySum is the cash entered in the change calculator, which
     * addFooter may raise to the total.
     */
    private double total = 0;
    private double subTotal = 0;
    private double paySum = 0;

    /**
     * Set by setChanged and cleared by a successful saveOrder. getBundle uses it to choose between
     * passing the full JSON and passing only ids.
     */
    private boolean hasChanges = false;
    /**
     * Only carried through getBundle and the Bundle constructor; convertToOrder sets it.
     */
    private boolean createNew = false;
    /**
     * Read-and-clear flag behind customerChanged(), raised by setCustomer.
     */
    private boolean customerChanged = false;

    private String orderNumber = "";

    private int guests = 1;

    /**
     * 0 means no discount, 1 a percentage of subTotal and 2 a fixed amount capped at subTotal, as
     * applied by refreshDiscount.
     */
    private int discountType = 0;
    private double discountValue = 0;
    private double discountAmount = 0;

    private long paymentMethodId = 0;
    private long ieItemId = 0;

    /**
     * 1 marks a return. Totals become negative, and discounts, set products, kitchen tickets and
     * bar tickets are all switched off.
     */
    private int isReturn = 0;

    //массив вид ключ - продукт
    private HashMap<String, OrderProduct> orderProducts;

    /**
     * Called from setChanged and setNotChanged on every change of the saved state.
     */
    private OnOrderInfoChangeListener onOrderInfoChangeListener = null;

    /**
     * closeOrder reports through these: onSuccess after status and payment are set, onEmptyOrder
     * when no line has quantity, and onCancel when the payment dialog is cancelled.
     */
    public interface OnOrderCloseListener {
        void onSuccess(OrderInfo orderInfo);
        void onEmptyOrder(OrderInfo orderInfo);
        void onCancel(OrderInfo orderInfo);
    }

    /**
     * Latest asJSON snapshot, refreshed by setChanged, or the JSON taken from a Bundle that
     * restoreJSON then reads.
     */
    private JSONObject json = null;

    /**
     * Loads the header row with this _id, then its product rows in sort_order. If no row matches,
     * the object keeps its defaults and _id stays 0; restoreJSON detects that case by comparing
     * get_Id() with the id it asked for.
     */
    private void initOrderBy_Id(long id){
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ORDER + " WHERE " + COL_ID + " = ?", new String[]{id + ""});
        if(cursor == null) {
            return;
        }
        if(cursor.getCount() <= 0){
            cursor.close();
            return;
        }
        // initCursorOrder reads only the current row, so the cursor must be positioned on the
        // first row here.
        cursor.moveToFirst();
        initCursorOrder(cursor);
        cursor.close();

        // Product rows are matched on the local _id, so lines can be found here only after the
        // order has been saved at least once.
        cursor = db.rawQuery("SELECT op.* FROM " + TABLE_ORDER_PRODUCT +
                " op WHERE op." + COL_OP_ORDER_ID + " = ? ORDER BY op." + COL_OP_SORT_ORDER + " ASC", new String[]{id + ""});
        if(cursor == null) {
            return;
        }
        if(cursor.getCount() <= 0){
            cursor.close();
            return;
        }
        initCursorOrderProducts(cursor);
        cursor.close();
    }

    /**
     * Copies every header column from the cursor's current row, which the caller must position.
     * Products are not touched, so orders built by cursorToOrderList have empty product maps.
     */
    private void initCursorOrder(Cursor cursor){
        this._id = cursor.getLong(cursor.getColumnIndex(COL_ID));
        this.status = cursor.getInt(cursor.getColumnIndex(COL_O_STATUS));
        this.fiscalStatus = cursor.getInt(cursor.getColumnIndex(COL_O_FISCAL_STATUS));
        this.orderId = cursor.getLong(cursor.getColumnIndex(COL_O_ORDER_ID));
        this.shiftId = cursor.getLong(cursor.getColumnIndex(COL_O_SHIFT_ID));
        this.mUUID = cursor.getString(cursor.getColumnIndex(COL_O_UUID));
        this.sellerId = cursor.getLong(cursor.getColumnIndex(COL_O_SELLER_ID));
        this.customerId = cursor.getLong(cursor.getColumnIndex(COL_O_CUSTOMER_ID));
        this.zakazId = cursor.getLong(cursor.getColumnIndex(COL_O_ZAKAZ_ID));
        this.zakazDate = cursor.getString(cursor.getColumnIndex(COL_O_ZAKAZ_DATE));
        this.zakazNumber = cursor.getString(cursor.getColumnIndex(COL_O_ZAKAZ_NUMBER));
        this.zakazPaymentMethodId = cursor.getLong(cursor.getColumnIndex(COL_O_ZAKAZ_PAYMENT_METHOD_ID));
        this.paymentDate = cursor.getString(cursor.getColumnIndex(COL_O_PAYMENT_DATE));
        this.terminalId = cursor.getLong(cursor.getColumnIndex(COL_O_TERMINAL_ID));
        this.zoneId = cursor.getLong(cursor.getColumnIndex(COL_O_ZONE_ID));
        this.placeId = cursor.getLong(cursor.getColumnIndex(COL_O_PLACE_ID));
        this.dateAdded = cursor.getString(cursor.getColumnIndex(COL_O_DATE_ADDED));
        this.dateEdit = cursor.getString(cursor.getColumnIndex(COL_O_DATE_EDIT));
        this.total = cursor.getDouble(cursor.getColumnIndex(COL_O_TOTAL));
        this.paySum = cursor.getDouble(cursor.getColumnIndex(COL_O_TOTAL_PAY));
        this.orderNumber  = cursor.getString(cursor.getColumnIndex(COL_O_NUMBER));
        this.guests = cursor.getInt(cursor.getColumnIndex(COL_O_GUEST));
        this.paymentMethodId = cursor.getLong(cursor.getColumnIndex(COL_O_PAYMENT_METHOD));
        this.ieItemId = cursor.getLong(cursor.getColumnIndex(COL_O_IE_ITEM));
        this.discountType = cursor.getInt(cursor.getColumnIndex(COL_O_DISCOUNT_TYPE));
        this.discountValue = cursor.getDouble(cursor.getColumnIndex(COL_O_DISCOUNT_VALUE));
        this.discountAmount = cursor.getDouble(cursor.getColumnIndex(COL_O_DISCOUNT_AMOUNT));
        this.isReturn = cursor.getInt(cursor.getColumnIndex(COL_O_IS_RETURN));
    }

    /**
     * Turns a record in status STATUS_ZAKAZ into a new open order; any other status returns
     * without change. The zakaz's order_id, number, date and payment method move into the zakaz
     * fields. _id and the product rows' ids are reset to 0, so the next save inserts new rows and
     * closes the source record through zakazId. Number, dates and payment are cleared so the new
     * order gets its own. The order moves into the current shift.
     */
    public void convertToOrder() {
        if (status != STATUS_ZAKAZ) return;

        status = STATUS_OPENED;
        fiscalStatus = FISCAL_STATUS_NONE;
        createNew = true;
        hasChanges = true;
        zakazId = orderId;
        orderId = 0;
        zakazPaymentMethodId = paymentMethodId;
        paymentMethodId = 0;
        _id = 0;
        zakazNumber = orderNumber;
        orderNumber = "";
        shiftId = ActivityMain.currentShiftId;
        ieItemId = 0;
        zakazDate = dateAdded;
        paymentDate = "";
        dateAdded = "";
        paymentMethodId = 0;
        for (OrderProduct orderProduct : getOrderProducts()) {
            orderProduct._id = 0;
        }
    }

    /**
     * Builds an OrderProduct for each row and loads its options by the row's _id. moveToNext works
     * because the fresh cursor sits before the first row. Sort orders are renumbered 0..n-1 in
     * query order; for example, stored 3, 7, 9 become 0, 1, 2. Rows go into the map by getKey, so
     * two rows with an equal key leave only the later one.
     */
    private void initCursorOrderProducts(Cursor cursor){
        int sortOrder = 0;
        while(cursor.moveToNext()) {
            OrderProduct orderProduct = new OrderProduct(
                        cursor.getLong(cursor.getColumnIndex(COL_OP_PRODUCT_ID)),
                        cursor.getDouble(cursor.getColumnIndex(COL_OP_PRICE_NO_DISCOUNT)),
                        cursor.getDouble(cursor.getColumnIndex(COL_OP_DISCOUNT)),
                        cursor.getInt(cursor.getColumnIndex(COL_OP_IS_KITCHEN)) > 0,
                        cursor.getInt(cursor.getColumnIndex(COL_OP_IS_BAR)) > 0,
                        cursor.getInt(cursor.getColumnIndex(COL_OP_EXCISE_STAMP_REQUIRE)) != 0,
                        cursor.getString(cursor.getColumnIndex(COL_OP_EXCISE_STAMPS)));
            // The constructor takes only price, discount and flags, so quantities, ids and text
            // are filled in after it.
            orderProduct.quantity = cursor.getDouble(cursor.getColumnIndex(COL_OP_QUANTITY));
            orderProduct.quantityK = cursor.getDouble(cursor.getColumnIndex(COL_OP_QUANTITY_KITCHEN));
            orderProduct.quantityB = cursor.getDouble(cursor.getColumnIndex(COL_OP_QUANTITY_BAR));
            orderProduct.isKitchen = cursor.getInt(cursor.getColumnIndex(COL_OP_IS_KITCHEN)) > 0;
            orderProduct.isBar = cursor.getInt(cursor.getColumnIndex(COL_OP_IS_BAR)) > 0;
            orderProduct.sortOrder = sortOrder++;
            orderProduct._id = cursor.getLong(cursor.getColumnIndex(COL_ID));
            orderProduct.orderProductId = cursor.getLong(cursor.getColumnIndex(COL_OP_ORDER_PRODUCT_ID));
            orderProduct.productFeatureId = cursor.getLong(cursor.getColumnIndex(COL_OP_FEATURE_ID));
            orderProduct.productFeatureName = cursor.getString(cursor.getColumnIndex(COL_OP_FEATURE_NAME));
            orderProduct.comment = cursor.getString(cursor.getColumnIndex(COL_OP_COMMENT));
            orderProduct.exciseStamps = cursor.getString(cursor.getColumnIndex(COL_OP_EXCISE_STAMPS));
            orderProduct.exciseStampRequire = cursor.getInt(cursor.getColumnIndex(COL_OP_EXCISE_STAMP_REQUIRE)) != 0;
            orderProduct.orderProductOptions =
                    OrderProductOption.getOrderProductOptions(db, orderProduct._id);
            orderProducts.put(orderProduct.getKey(), orderProduct);
        }
        // Each constructor call above also advanced lastSortOrder, so it is reset to the row
        // count; after three rows the next added line gets sort order 3.
        this.lastSortOrder = sortOrder;
    }

    /**
     * Only a different id marks the order changed and raises the customerChanged flag; setting the
     * same id again does nothing.
     */
    public void setCustomer(long customerId) {
        if (this.customerId != customerId){
            this.customerId = customerId;
            this.customerChanged = true;
            setChanged();
        }
    }

    /**
     * Returns the flag and clears it, so only the first call after a change sees true.
     */
    public boolean customerChanged() {
        if (this.customerChanged) {
            this.customerChanged = false;
            return true;
        }
        return false;
    }

    /**
     * Signed text of value minus init. A difference smaller than 0.01 gives an empty string;
     * otherwise the result is a sign plus the size formatted by Common.numFormat to 2 places.
     * Example: init 10 and value 12.5 give "+" followed by 2.5 at 2 places, while init 5 and value
     * 4.995 give "".
     */
    public static String makeDeltaText(double init, double value){
        String delta = "";
        double dDelta = value - init;

        if (Math.abs(dDelta) < 0.01) {
            return "";
        }

        delta += dDelta > 0 ? "+" : "-";

        if (Math.abs(dDelta) > 0.001) {
            delta += Common.numFormat(Math.abs(dDelta), 2) + "";
        }

        return delta;
    }

    /**
     * Same as the two-argument form, with the value itself taken as the difference; for example -3
     * gives "-" followed by 3 at 2 places.
     */
    public static String makeDeltaText(double value){
        String delta = "";
        double dDelta = value;

        if (Math.abs(dDelta) < 0.01) {
            return "";
        }

        delta += dDelta > 0 ? "+" : "-";

        if (Math.abs(dDelta) > 0.001) {
            delta += Common.numFormat(Math.abs(dDelta), 2) + "";
        }

        return delta;
    }

    /**
     * Loads the customer on every call; no group id is kept in the order.
     */
    public long getCustomerGroupId() {
        Customer customer = new Customer(context, db, customerId);
        return customer.getCustomerGroupId();
    }

    /**
     * Empty new order bound to the currently open shift.
     */
    public OrderInfo(Context context, DB db){
        super(context, db);
        orderProducts = new HashMap<>();
        shiftId = ActivityMain.currentShiftId;
    }

    /**
     * Header-only order built from a positioned cursor; products are not loaded.
     */
    public OrderInfo(Context context, DB db, Cursor cursor) {
        super(context, db);
        orderProducts = new HashMap<>();
        initCursorOrder(cursor);
    }

    /**
     * Rebuilds an order from what getBundle wrote: either a local _id with zone, place and
     * terminal ids, or a "json" snapshot of unsaved edits. Each key is read in its own try, so a
     * bad value skips only that field. Terminal and seller ids still 0 are filled from the seller
     * saved in settings, shiftId is then forced to the open shift, and an _id above 0 reloads the
     * order from the database.
     */
    public OrderInfo(Context context, DB db, Bundle extras) {
        super(context, db);

        long order_id = 0;

        orderProducts = new HashMap<>();

        if (extras != null) {
            try {
                order_id = extras.getLong(COL_ID);
            } catch (Exception e) {}
            try {
                zoneId = extras.getLong("zoneId");
            } catch (Exception e) {}
            try {
                placeId = extras.getLong("placeId");
            } catch (Exception e) {}
            try {
                terminalId = extras.getLong("terminalId");
            } catch (Exception e) {}
            try {
                sellerId = extras.getLong("sellerId");
            } catch (Exception e) {}
            try {
                customerId = extras.getLong("customerId");
            } catch (Exception e) {}

            try {
                createNew = extras.getBoolean("createNew");
            } catch (Exception e) {}

            try {
                isReturn = extras.getInt("isReturn");
            } catch (Exception e) {}

            try {
                String strJson = extras.getString("json");
                // restoreJSON applies the snapshot only when its shift is the open one and, for a
                // saved order, the stored row still exists with the same shift; otherwise the
                // fields read above stay as they are.
                json = new JSONObject(strJson);
                restoreJSON();
            } catch (Exception e) {
            }
        }

        if(terminalId == 0 || sellerId == 0) {
            Setting setting = new Setting(context);
            Seller    seller    = new Seller(context, db, setting.getLong("seller_id", 0));
            if (terminalId == 0) terminalId = seller.getTerminalId();
            if (sellerId == 0) sellerId = seller.getSellerId();
        }

        // Set after any JSON restore. restoreJSON has already refused snapshots from another
        // shift, so this does not move restored edits to a different shift.
        shiftId = ActivityMain.currentShiftId;

        // getBundle writes COL_ID only when there are no unsaved changes, so for its bundles this
        // reload and the JSON path above are not both used.
        if (order_id > 0) {
            initOrderBy_Id(order_id);
        } else {
            if (sellerId <= 0L) {
                Setting setting = ActivityMain.getSetting();
                sellerId = setting.getLong("seller_id", 0);
            }
        }
    }

    /**
     * True until saveOrder inserts the row; because convertToOrder resets _id to 0, a converted
     * order counts as new again.
     */
    public boolean isNew() {
        return (_id == 0);
    }

    public boolean isReturn() {
        return isReturn > 0;
    }

    /**
     * Refused once the server has assigned an orderId; the return value tells whether the flag was
     * set. It neither recomputes totals nor marks the order changed.
     */
    public boolean setIsReturn(boolean isReturn) {
        if (orderId > 0) {
            return false;
        }
        this.isReturn = isReturn ? 1 : 0;
        return true;
    }

    /**
     * True when at least one line with quantity has a product tax rate from 1 to 8 and a
     * discounted price of at least one hundredth. The price is truncated to whole hundredths
     * first, so 0.009 becomes 0 and does not count.
     */
    public boolean hasFiscal() {
        for (OrderProduct orderProduct : getOrderProductsWithQuantity()) {
            Product product = Product.getProduct(ActivityMain.getDB(), orderProduct.getProductId());
            int taxRate = product.getTaxRate();
            if (taxRate >= 1 && taxRate <= 8 && (int) (orderProduct.getPrice() * 100) > 0){
                return true;
            }
        }
        return false;
    }

    /**
     * Always returns a new object, even when no row exists; compare get_Id() with the requested id
     * to tell the two cases apart.
     */
    public static OrderInfo getOrder(Context context, DB db, long order_id) {
        OrderInfo orderInfo = new OrderInfo(context, db);
        orderInfo.initOrderBy_Id(order_id);
        return orderInfo;
    }

    /**
     * Makes one header-only OrderInfo per cursor row and closes the cursor; a null cursor gives an
     * empty array.
     */
    private static OrderInfo[] cursorToOrderList(Context context, DB db, Cursor cursor) {
        if (cursor != null) {
            OrderInfo[] orders = new OrderInfo[cursor.getCount()];
            for (int i = 0; i < cursor.getCount(); i++){
                cursor.moveToPosition(i);
                orders[i] = new OrderInfo(context, db, cursor);
            }
            cursor.close();
            return orders;
        }
        return new OrderInfo[0];
    }

    /**
     * Counts only lines with a quantity of at least 0.001, so lines set to 0 by removeOrderProduct
     * do not count.
     */
    public boolean hasProducts(){
        return this.getOrderProductsWithQuantity().length > 0;
    }

    /**
     * Marks the order changed only on a real transition; writing the new status is left to a later
     * saveOrder.
     */
    public void setFiscalSuccess(){
        if (fiscalStatus == FISCAL_STATUS_SUCCESS) {
            return;
        }
        fiscalStatus = FISCAL_STATUS_SUCCESS;
        setChanged();
    }

    public void setFiscalFailure(){
        if (fiscalStatus == FISCAL_STATUS_FAILURE) {
            return;
        }
        fiscalStatus = FISCAL_STATUS_FAILURE;
        setChanged();
    }

    public int getFiscalStatus() {
        return fiscalStatus;
    }

    /**
     * Writes the order with its product and option rows in one transaction, then queues the JSON
     * through SyncData. Without changes nothing is written, and an order never saved with no line
     * with quantity just drops its changes. An insert creates a new UUID and writes orderId; an
     * update matches the row by _id. Product rows are deleted and re-inserted on every save, and
     * OrderProduct.saveProduct reuses their _id values.
     */
    public void saveOrder(){
        if (!hasChanges){
            return;
        }
        if (!hasProducts() && _id <= 0){
            hasChanges = false;
            return;
        }

        Logging.add("SaveOrder ID = " + _id, db.getContext());

        if (!hasChanges){
            return;
        }
        // setNotChanged runs before the write, so the listener already sees the saved state; the
        // catch block sets hasChanges back to true if the write fails.
        setNotChanged();
        // The first save stamps the creation time, and later saves keep it.
        if (dateAdded.trim().length() == 0) {
            dateAdded = Common.getDateTime();
        }
        // A failed write rolls back the insert too, so the order keeps the _id it had.
        long savedId = _id;
        try {
            db.beginTransactionNonExclusive();
            // Converting a zakaz record closes the source row, found by the server order_id that
            // convertToOrder copied into zakazId.
            if(zakazId > 0){
                db.execSQL("UPDATE " + TABLE_ORDER + " SET " + COL_O_STATUS + " = " + STATUS_ZAKAZ_CLOSED + " WHERE " + COL_O_ORDER_ID + " = " + zakazId);
            }
            // getNewNumber keeps a non-blank number, so a number is generated only on the save
            // where it is still empty, and it is stored before the values below are built.
            this.orderNumber = this.getNewNumber();

            dateEdit = Common.getDateTime();
            ContentValues values = new ContentValues();
            values.put(COL_O_SHIFT_ID, shiftId);
            values.put(COL_O_TERMINAL_ID, terminalId);
            values.put(COL_O_DATE_ADDED, dateAdded);
            values.put(COL_O_DATE_EDIT, dateEdit);
            values.put(COL_O_SELLER_ID, sellerId);
            values.put(COL_O_CUSTOMER_ID, customerId);
            values.put(COL_O_ZAKAZ_ID, zakazId);
            values.put(COL_O_ZAKAZ_DATE, zakazDate);
            values.put(COL_O_ZAKAZ_NUMBER, zakazNumber);
            values.put(COL_O_ZAKAZ_PAYMENT_METHOD_ID, zakazPaymentMethodId);
            values.put(COL_O_PAYMENT_DATE, paymentDate);
            values.put(COL_O_ZONE_ID, zoneId);
            values.put(COL_O_PLACE_ID, placeId);
            // getTotal returns the cached total, so refreshTotal must have run after the last line
            // change for the stored total to match the lines.
            values.put(COL_O_TOTAL, getTotal());
            values.put(COL_O_TOTAL_PAY, paySum);
            values.put(COL_O_NUMBER, orderNumber);
            values.put(COL_O_STATUS, status);
            values.put(COL_O_FISCAL_STATUS, fiscalStatus);
            values.put(COL_O_GUEST, guests);
            values.put(COL_O_PAYMENT_METHOD, paymentMethodId);
            values.put(COL_O_IE_ITEM, ieItemId);
            values.put(COL_O_DISCOUNT_TYPE, discountType);
            values.put(COL_O_DISCOUNT_VALUE, discountValue);
            values.put(COL_O_DISCOUNT_AMOUNT, discountAmount);
            values.put(COL_O_IS_RETURN, isReturn);

            // order_id is written only on insert; updates leave in place the server id set by
            // update or updateIds.
            if (_id > 0){

                values.put(COL_O_UUID, mUUID);

                db.update(TABLE_ORDER, values, COL_ID + " = " + _id, new String[0]);
            } else {
                mUUID = Common.randomUUID();
                values.put(COL_O_ORDER_ID, orderId);
                values.put(COL_O_UUID, mUUID);
                _id = db.insert(TABLE_ORDER, null, values);
            }
            // Options go first because they are found through the product rows that the next
            // statement deletes.
            db.execSQL("DELETE FROM " + TABLE_ORDER_PRODUCT_OPTION + " WHERE " + COL_OPO_ORDER_PRODUCT_ID +
                    " IN (SELECT " + COL_ID + " FROM " + TABLE_ORDER_PRODUCT + " WHERE " + COL_OP_ORDER_ID + " = " + _id + ")");
            db.execSQL("DELETE FROM " + TABLE_ORDER_PRODUCT + " WHERE " + COL_OP_ORDER_ID + " = " + _id);
            // Every line is written, including lines whose quantity is 0.
            for (OrderProduct orderProduct : getOrderProducts()){
                orderProduct.saveProduct(_id, db);
            }
            // Queued before setTransactionSuccessful, so an exception here also rolls back the
            // order write and keeps hasChanges set.
            SyncData.insert(db, asJSON());
            db.setTransactionSuccessful();
            hasChanges = false;

            Logging.add("SaveOrder Success ID = " + _id, db.getContext());
            Logging.add("Order Number = " + orderNumber, db.getContext());
            Logging.add("Order JSON = " + asJSON().toString(), db.getContext());

        } catch (Exception e){
            hasChanges = true;
            _id = savedId;
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Marks every line with unsent kitchen quantity as sent by copying quantity into quantityK,
     * stores that for saved rows, then queues the order JSON. The kitchen ticket from
     * getKitchenPrintBytes is built from the same difference, so it has to be taken before this
     * call.
     */
    public void saveKitchen(){
        OrderProduct[] orderProducts = getOrderProductsForKitchen();
        for (OrderProduct orderProduct : orderProducts){
            orderProduct.saveKitchen();
        }

        SyncData.insert(db, asJSON());
    }

    /**
     * Bar counterpart of saveKitchen: copies quantity into quantityB for lines pending at the bar,
     * so take getBarPrintBytes before calling it.
     */
    public void saveBar(){
        OrderProduct[] orderProducts = getOrderProductsForBar();
        for (OrderProduct orderProduct : orderProducts){
            orderProduct.saveBar();
        }

        SyncData.insert(db, asJSON());
    }

    /**
     * Runs the close flow: the payment-method dialog, then a role check for the chosen method,
     * then the change calculator for cash when the setting is on. Each success path sets the
     * payment method and the status, STATUS_ZAKAZ when the dialog's zakaz choice is on and
     * STATUS_CLOSED otherwise, and marks the order changed; saving is left to the listener. An
     * order without a line with quantity skips the dialogs and gets onEmptyOrder.
     */
    public void closeOrder(final OnOrderCloseListener onOrderClose){
        if (onOrderClose == null) {
            throw new NullPointerException("OnOrderClose can not be null");
        }
        if (hasProducts()) {
            SelectPaymentMethod dialogPM = new SelectPaymentMethod(context,
                    context.getString(R.string.text_select_payment_method));
            dialogPM.setOnPaymentMethodSelectListener(new SelectPaymentMethod.OnPaymentMethodSelect() {
                @Override
                public void onPaymentMethodSelect(final PaymentMethod paymentMethod, boolean zakaz, String date) {
                    // A null method closes the order without payment, clearing the method and
                    // ieItemId; for a zakaz the chosen date goes into paymentDate.
                    if (paymentMethod == null) {
                        setPaymentMethodId(0, 0);
                        status = zakaz ? STATUS_ZAKAZ : STATUS_CLOSED;
                        if (zakaz) {
                            paymentDate = date;
                        }
                        setChanged();
                        onOrderClose.onSuccess(OrderInfo.this);
                    } else {
                        //проверка на авторизацию
                        Seller seller = new Seller(context, db, ActivityMain.getSetting().getLong("seller_id", 0));
                        // The role is checked against the seller saved in settings; methods
                        // flagged admin-required need AuthRole.ROLE_MANAGER, the others role 1.
                        AuthRole auth = new AuthRole(context, context.getString(R.string.text_access_payment_method) +
                                " " + paymentMethod.getName() + "\"", seller,
                                new AuthRole.OnAuthListener() {
                            @Override
                            public void onSuccess(Seller seller) {
                                Setting setting = new Setting(context);
                                // The calculator opens only for the cash method id with the
                                // setting on; it then sets payment, status and date itself once an
                                // amount is accepted.
                                if (paymentMethod.getPaymentMethodId() == PAYMENT_METHOD_MONEY &&
                                        setting.getValue(R.string.setting_general_show_change_calculator, false)){
                                    showCloseOrderCalculator(paymentMethod, zakaz, date, onOrderClose);
                                } else {
                                    setPaymentMethodId(paymentMethod.getPaymentMethodId(),
                                            paymentMethod.getIeItemId());
                                    status = zakaz ? STATUS_ZAKAZ : STATUS_CLOSED;
                                    if (zakaz) {
                                        paymentDate = date;
                                    }
                                    setChanged();
                                    onOrderClose.onSuccess(OrderInfo.this);
                                }
                            }
                        });
                        auth.setMinRole(paymentMethod.isAdminRequired() ? AuthRole.ROLE_MANAGER : 1);
                        auth.show();
                    }
                }
            });
            dialogPM.setOnPaymentMethodSelectCancelListener(new SelectPaymentMethod.OnPaymentMethodSelectCancel() {
                @Override
                public void onPaymentMethodSelectCancel(DialogInterface dialog) {
                    onOrderClose.onCancel(OrderInfo.this);
                }
            });
            // The zakaz block is offered only for an open order not made from a zakaz record; an
            // order made from one whose payment method was already set is shown as paid instead.
            if (ActivityMain.useZakaz && status == STATUS_OPENED && zakazId == 0) {
                dialogPM.showZakazBlock(false, "");
            } else if(ActivityMain.useZakaz && status == STATUS_OPENED && zakazPaymentMethodId > 0) {
                dialogPM.setZakazAlreadyPayed();
            }
            dialogPM.show();
        } else {
            onOrderClose.onEmptyOrder(OrderInfo.this);
        }
    }

    /**
     * Asks for the cash handed over, with getTotal as the amount due. An amount above 0 but below
     * the total is refused with a message and the listener returns false; 0 or at least the total
     * is accepted. Example with total 87.50: 50 is refused, while 100 stores paySum 100.
     * Acceptance sets payment, status and paymentDate the same way closeOrder does.
     */
    private void showCloseOrderCalculator(final PaymentMethod paymentMethod,
                                          final boolean zakaz,
                                          final String date,
                                          final OnOrderCloseListener onOrderClose) {
        Calc.OnOkClickListener onOkClickListener = new Calc.OnOkClickListener() {
            @Override
            public boolean onOkClick(double value, String plusMinus) {
                if (value > 0 && value < getTotal()){
                    Toast notEnoughMoney =  Toast.makeText(context,
                            R.string.error_pay_sum_more_or_equal_order_total, Toast.LENGTH_LONG);
                    notEnoughMoney.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
                    notEnoughMoney.show();
                    return false;
                }
                paySum = value;
                setPaymentMethodId(paymentMethod.getPaymentMethodId(),
                        paymentMethod.getIeItemId());
                status = zakaz ? STATUS_ZAKAZ : STATUS_CLOSED;
                if (zakaz) {
                    paymentDate = date;
                }
                setChanged();
                onOrderClose.onSuccess(OrderInfo.this);
                return true;

            }
        };
        Calc calc = new Calc(context);
        calc.setChangeMode(getTotal(), context.getString(R.string.hint_pay_summ));
        calc.setOkButton(onOkClickListener);
        calc.show();
    }

    /**
     * One more than the number of numbered, not-deleted orders in the open shift; a null cursor
     * gives 1. Example: four numbered orders exist, so the next index is 5.
     */
    private int getNextOrderIndex() {
        int nextIndex = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(" + COL_ID + ") AS total " +
                        "FROM " + TABLE_ORDER + " " +
                        "WHERE " + COL_O_SHIFT_ID + " = ? AND " +
                        "TRIM(IFNULL(" + COL_O_NUMBER + ", '')) <> '' AND " +
                        "IFNULL(" + COL_DEL + ", 0) <> 1 ",
                new String[]{"" + ActivityMain.currentShiftId});
        if(cursor == null) {
            return 1;
        }
        if(cursor.moveToFirst()){
            nextIndex = cursor.getInt(0);
        }
        cursor.close();
        return nextIndex + 1;
    }

    /**
     * Tells getNewNumber whether the open shift already has a not-deleted order with this trimmed
     * number.
     */
    private boolean hasOrderByNumber(String number) {
        int orderCount = 0;
        Cursor cursor = db.rawQuery("SELECT COUNT(" + COL_ID + ") AS total " +
                        "FROM " + TABLE_ORDER + " " +
                        "WHERE " + COL_O_SHIFT_ID + " = ? AND " +
                        "TRIM(IFNULL(" + COL_O_NUMBER + ", '')) = ? AND " +
                        "IFNULL(" + COL_DEL + ", 0) <> 1 ",
                new String[]{"" + ActivityMain.currentShiftId, number});
        if(cursor == null) {
            return false;
        }
        if(cursor.moveToFirst()){
            orderCount = cursor.getInt(0);
        }
        cursor.close();
        return orderCount > 0;
    }

    /**
     * Fills slot i when the template part starts with key and contains a closing brace. The digits
     * after the key set the width, clamped to 1..size, with missing or bad digits meaning size;
     * the value is zero-padded and cut to that many last digits. Examples: part "id}" with index 7
     * gives "000007", "tid3}" with terminal 12 gives "012", and index 1234567 under "id" gives
     * "234567". formatsDest receives the placeholder with braces for getNewNumber to replace.
     */
    private void parseFormat(String key, int size, long value, String format, String[] formatsDest, String[] valuesDest, int i) {
        if(format.contains("}") && format.startsWith(key)) {
            int formatSize = 0;
            String formatSizeStr = format.substring(key.length(), format.indexOf("}"));
            try {
                formatSize = Integer.parseInt(formatSizeStr);
            } catch (Exception e){
                e.printStackTrace();
            }
            if(formatSize <= 0 || formatSize > size) {
                formatSize = size;
            }

            // Six leading zeros cover every width, since no key allows more than 6.
            String valueStr = "000000" + value;

            formatsDest[i] = "{" + format.substring(0, format.indexOf("}") + 1);
            valuesDest[i] = valueStr.substring(valueStr.length() - formatSize, valueStr.length());
        }
    }

    public String getFormatedDate() {
        Date orderDate = Common.strMySQLToDate(dateAdded, new Date());
        return Common.formatDate(orderDate, context.getString(R.string.format_date_Y_m_d_H_i));
    }

    /**
     * Receipts and tickets print this edit time, which saveOrder refreshes on every save, rather
     * than the creation time.
     */
    public String getFormatedDateEdit() {
        Date orderDate = Common.strMySQLToDate(dateEdit, new Date());
        return Common.formatDate(orderDate, context.getString(R.string.format_date_Y_m_d_H_i));
    }

    /**
     * Keeps a non-blank number. Otherwise it fills orderNumberTemplate with the terminal id, the
     * year, month and day of dateAdded and the next shift index, and raises the index until the
     * number is unused in the shift. Example: template "ORDER-{id}" with four numbered orders
     * gives "ORDER-000005", or "ORDER-000006" if that is taken. Parts are split on "{", so text
     * before the first brace is kept unchanged.
     */
    private String getNewNumber() {
        String newOrderNumber = orderNumber.trim();

        if (newOrderNumber.length() != 0) {
            return newOrderNumber;
        }

        int orderIndex =getNextOrderIndex();

        // Date parts come from dateAdded, which saveOrder sets before calling this; an empty
        // dateAdded is passed to Common.strMySQLToDate together with the current time.
        Date orderDate = Common.strMySQLToDate(dateAdded, new Date());
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(orderDate);

        while (true){
            newOrderNumber = orderNumberTemplate;

            String[] parts = newOrderNumber.split("\\{");
            String values[] = new String[parts.length];
            String format[] = new String[parts.length];

            for (int i = 0; i < parts.length; i++) {
                //terminal id
                parseFormat("tid", 4, ActivityMain.currentTerminalId, parts[i], format, values, i);
                //год
                parseFormat("y", 4, calendar.get(Calendar.YEAR), parts[i], format, values, i);
                //месяц
                parseFormat("m", 2, calendar.get(Calendar.MONTH) + 1, parts[i], format, values, i);
                //день
                parseFormat("d", 2, calendar.get(Calendar.DAY_OF_MONTH), parts[i], format, values, i);
                //id
                parseFormat("id", 6, orderIndex, parts[i], format, values, i);
            }

            // String.replace swaps every occurrence, so a placeholder repeated in the template
            // gets the same value each time.
            for (int i = 0; i < format.length; i++){
                if(format[i] != null) {
                    newOrderNumber = newOrderNumber.replace(format[i], values[i]);
                }
            }

            if (!hasOrderByNumber(newOrderNumber)) {
                return newOrderNumber;
            }

            orderIndex++;
        }
    }

    public boolean isClosed() {
        return status == STATUS_CLOSED;
    }

    public boolean isDelete() {
        return status == STATUS_DELETED;
    }

    /**
     * Counts a STATUS_ZAKAZ order as closed too, unlike isClosed.
     */
    public boolean isClosedAlt() {
        return status == STATUS_CLOSED || status == STATUS_ZAKAZ;
    }

    public boolean isOpened() {
        return status == STATUS_OPENED;
    }

    public int getGuests() {
        return guests;
    }

    public long getSellerId() {
        return sellerId;
    }

    public long getPaymentMethodId() {
        return paymentMethodId;
    }

    public long getIeItemId() {
        return ieItemId;
    }

    /**
     * Toggles between deleted and open and saves at once; a deleted order comes back as open, not
     * as the status it had before deletion.
     */
    public void annulment() {
        if(status == STATUS_DELETED){
            status = STATUS_OPENED;
        } else {
            status = STATUS_DELETED;
        }
        setChanged();
        saveOrder();
    }

    public void setGuests(int guests) {
        if (this.guests != guests){
            this.guests = guests;
            setChanged();
        }
    }

    public void setSellerId(long sellerId) {
        if (this.sellerId != sellerId){
            this.sellerId = sellerId;
            setChanged();
        }
    }

    /**
     * Only a different method id marks the order changed; ieItemId is stored either way.
     */
    public void setPaymentMethodId(long paymentMethodId, long ieItemId) {
        if (this.paymentMethodId != paymentMethodId){
            setChanged();
        }
        this.paymentMethodId = paymentMethodId;
        this.ieItemId = ieItemId;
    }

    /**
     * Writes the server order_id into the local row named by the JSON _id, inside a transaction.
     * Any exception ends the transaction without success, so the update is not kept. Each entry of
     * "products" is passed to updateProductId, and an entry that throws is skipped.
     */
    public static void updateIds(DB db, JSONObject jsonOrder) {
        try {
            db.beginTransactionNonExclusive();
            long orderId = Common.getLongFromJSON(jsonOrder, COL_ID, 0);
            db.execSQL("UPDATE " + TABLE_ORDER + " SET " + COL_O_ORDER_ID + " = '" +
                    Common.getLongFromJSON(jsonOrder, COL_O_ORDER_ID, 0) +
                    "' WHERE " + COL_ID + " = '" + orderId + "'");

            JSONArray jsonProducts = Common.getValueFromJSON(jsonOrder, "products", new JSONArray());

            for (int i = 0; i < jsonProducts.length(); i++) {
                try {
                    updateProductId(db, jsonProducts.getJSONObject(i));
                } catch (Exception e) {
                    continue;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e){

        } finally {
            db.endTransaction();
        }
    }

    public static void updateProductId(DB db, JSONObject jsonProduct) {
    }

    /**
     * With unsaved changes the whole order goes as JSON so the Bundle constructor can restore the
     * edits; otherwise only the ids and flags that are set go, and the receiver reloads the order
     * from the database.
     */
    public Bundle getBundle() {
        Bundle bundle = new Bundle();
        if (hasChanges()){
            bundle.putString("json", asJSON().toString());
        } else {
            if (_id > 0) bundle.putLong(COL_ID, _id);

            if (zoneId > 0) bundle.putLong("zoneId", zoneId);
            if (placeId > 0) bundle.putLong("placeId", placeId);
            if (terminalId > 0) bundle.putLong("terminalId", terminalId);
            if (createNew) bundle.putBoolean("createNew", createNew);
            if (isReturn()) bundle.putInt("isReturn", 1);
        }
        return bundle;
    }

    public void refreshTotal(){
        double total = 0;
        for (OrderProduct orderProduct : getOrderProductsWithQuantity()){
            if (isReturn()) {
                total -= orderProduct.getTotal();
            } else {
                total += orderProduct.getTotal();
            }
        }

        subTotal = total;

        refreshDiscount(total);

        this.total = total - this.discountAmount;
    }

    /**
     * Every edit path calls this. It also rebuilds the full JSON snapshot, so each call costs time
     * in proportion to the number of lines and options.
     */
    public void setChanged(){
        hasChanges = true;
        if (onOrderInfoChangeListener != null){
            onOrderInfoChangeListener.onChange(this);
        }

        json = asJSON();
    }

    /**
     * Notifies the listener as well, so a view can show the saved state.
     */
    public void setNotChanged(){
        hasChanges = false;
        if (onOrderInfoChangeListener != null){
            onOrderInfoChangeListener.onChange(this);
        }
    }

    public void setOnOrderInfoChangeListener(OnOrderInfoChangeListener onOrderInfoChangeListener) {
        this.onOrderInfoChangeListener = onOrderInfoChangeListener;
    }

    public boolean hasChanges() {
        return hasChanges;
    }

    public double getTotal() {
        return total;
    }

    public int getDiscountType() {
        return discountType;
    }

    /**
     * Returns 0 for a return whatever is stored, matching refreshDiscount.
     */
    public double getDiscountAmount() {
        if (isReturn()) {
            return 0;
        }
        return discountAmount;
    }

    public double getDiscountValue() {
        return discountValue;
    }

    /**
     * Recomputes totals but does not call setChanged, so a caller must mark the order changed for
     * saveOrder to write the new discount.
     */
    public void setDiscount(int discountType, double discountValue) {
        this.discountType = discountType;
        this.discountValue = discountValue;
        refreshTotal();
    }

    /**
     * Type 1 is a percentage rounded to hundredths: subTotal 33.33 at 15 gives about 499.95,
     * rounded to 500, divided by 100 gives 5.0. Type 2 is a fixed sum capped at subTotal: 150
     * against 100 gives 100. Any other type, and every return, gives 0.
     */
    public void refreshDiscount(double subTotal) {
        if (isReturn()) {
            discountAmount = 0;
            return;
        }
        // 1 - скидка в процентах, 2 - скидка суммой
        if (discountType == 1) {
            discountAmount = Math.round(subTotal * this.discountValue) / 100.0;
        } else if (discountType == 2) {
            discountAmount = Math.min(discountValue, subTotal);
        } else {
            discountAmount = 0;
        }
    }

    public double getPaySum() {
        return paySum;
    }

    public long getPlaceId() {
        return placeId;
    }

    /**
     * Does not mark the order changed; a caller that needs the new zone and place saved has to
     * call setChanged.
     */
    public void setZonePlace(long zoneId, long placeId) {
        this.zoneId = zoneId;
        this.placeId = placeId;
    }

    public long getCustomerId() {
        return customerId;
    }

    public long getZakazId() {
            return zakazId;
        }

    public long getZakazPaymentMethodId() {
        return zakazPaymentMethodId;
    }

    public void setPaymentDate(String paymentDate) {
        this.paymentDate = paymentDate;
    }

    public long get_Id() {
        return _id;
    }

    public String getUUID() {
        return mUUID;
    }

    public long getOrderId() {
        return orderId;
    }

    /**
     * Empty until the server has assigned an id.
     */
    public String getOrderIdText(){
        return this.orderId > 0 ? orderId + "" : "";
    }

    public String getOrderNumber() {
        return orderNumber;
    }

    /**
     * Joins with "; " the zone and place names when their rows are found, the guest count, the
     * customer name when a customer loads, the source zakaz number and date, and for STATUS_ZAKAZ
     * or STATUS_ZAKAZ_CLOSED orders the date kept in paymentDate.
     */
    public String getDescription() {
        Customer customer = new Customer(context, db, customerId);
        Zone zone = new Zone(context, db, zoneId);
        Place place = new Place(context, db, placeId);
        String zoneStr = context.getString(R.string.text_zone) + zone.getName();
        String placeStr = context.getString(R.string.text_place) + place.getName();
        String guestsStr = context.getString(R.string.text_guests) + guests;
        String description = "";

        if ( zone.getZoneId() > 0) {
            description += zoneStr + "; ";
        }
        if (place.getPlaceId() > 0) {
            description += placeStr + "; ";
        }
        description += guestsStr;

        if (customer.isLoaded()) {
            if (description.length() > 0) {
                description += "; ";
            }
            description += context.getString(R.string.text_order_customer2) + customer.getName();
        }

        if (zakazId > 0) {
            if (description.length() > 0) {
                description += "; ";
            }
            description += context.getString(R.string.text_zakaz_n) + zakazNumber +
                    context.getString(R.string.text_zakaz_from) +
                    getFormatZakazDate();
        }

        if(status == STATUS_ZAKAZ || status == STATUS_ZAKAZ_CLOSED){
            if (description.length() > 0) {
                description += "; ";
            }
            description += context.getString(R.string.text_zakaz_na) + getFormatZakazToDate();
        }
        return description;
    }

    /**
     * Parses the leading yyyy-MM-dd of zakazDate, which convertToOrder copies from the source
     * record's dateAdded, and formats it in the default locale's medium style. A blank or
     * unparsable value gives an empty string.
     */
    public String getFormatZakazDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sdf.parse(zakazDate);
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Same for paymentDate, the date chosen when the order was closed as a zakaz.
     */
    public String getFormatZakazToDate() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = sdf.parse(paymentDate);
            return DateFormat.getDateInstance(DateFormat.MEDIUM).format(date);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * Sets the field without marking the order changed.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public String getFormatedTotal(){
        return Common.numFormat(this.getTotal(), 2);
    }

    public String getFormatedDiscountAmount(){
        return Common.numFormat(this.getDiscountAmount(), 2);
    }

    /**
     * Adds the discount back to total; for a return getDiscountAmount is 0, so this equals the
     * total.
     */
    public String getFormatedSubTotal(){
        return Common.numFormat(this.getTotal() + this.getDiscountAmount(), 2);
    }

    /**
     * All orders with exactly this status value across every shift, passed synchronously to the
     * callback.
     */
    public static void getOrders(Context context, DB db, int status, OnGetOrders onGetOrders) {
        String query = "SELECT * FROM " + TABLE_ORDER + " WHERE " +
                COL_O_STATUS + " = ? ";
        Cursor cursor = db.rawQuery(query, new String[]{(status) + ""});
        onGetOrders.onGetOrders(cursorToOrderList(context, db, cursor));
    }

    /**
     * Takes a mask of STATUS_*_BIN bits. Rows come from the open shift, plus every STATUS_ZAKAZ
     * and STATUS_ZAKAZ_CLOSED row when ActivityMain.useZakaz is set, newest dateAdded first.
     * Example: mask 6 appends " AND ( status = 0 OR status = 1 )". Mask 0 adds no status test, and
     * the two zakaz bits count only with useZakaz.
     */
    public static OrderInfo[] getOrders(Context context, DB db, int status) {
        String query = "SELECT * FROM " + TABLE_ORDER + " WHERE " +
                "(" + COL_O_SHIFT_ID + " = ? " + (ActivityMain.useZakaz ? " OR " +
                COL_O_STATUS + " = " + STATUS_ZAKAZ + " OR " +
                COL_O_STATUS + " = " + STATUS_ZAKAZ_CLOSED + " " : "" ) +  ") ";
        String where = "";
        // The first set bit opens the group with " AND (" and later bits add " OR "; the closing
        // parenthesis is added only if some bit was set.
        if ((status & STATUS_DELETED_BIN) == STATUS_DELETED_BIN) {
            where = (where.length() == 0 ? where + " AND (" : where + " OR ") + COL_O_STATUS + " = " + STATUS_DELETED + " ";
        }
        if ((status & STATUS_OPENED_BIN) == STATUS_OPENED_BIN) {
            where = (where.length() == 0 ? where + " AND (" : where + " OR ") + COL_O_STATUS + " = " + STATUS_OPENED + " ";
        }
        if ((status & STATUS_CLOSED_BIN) == STATUS_CLOSED_BIN) {
            where = (where.length() == 0 ? where + " AND (" : where + " OR ") + COL_O_STATUS + " = " + STATUS_CLOSED + " ";
        }
        if (ActivityMain.useZakaz && (status & STATUS_ZAKAZ_BIN) == STATUS_ZAKAZ_BIN) {
            where = (where.length() == 0 ? where + " AND (" : where + " OR ") + COL_O_STATUS + " = " + STATUS_ZAKAZ + " ";
        }
        if (ActivityMain.useZakaz && (status & STATUS_ZAKAZ_CLOSED_BIN) == STATUS_ZAKAZ_CLOSED_BIN) {
            where = (where.length() == 0 ? where + " AND (" : where + " OR ") + COL_O_STATUS + " = " + STATUS_ZAKAZ_CLOSED + " ";
        }
        if (where.length() != 0) {
            where += " ) ";
        }
        query += where;
        query += " ORDER BY " + COL_O_DATE_ADDED + " DESC ";
        Cursor cursor = db.rawQuery(query, new String[]{(ActivityMain.currentShiftId) + ""});
        Log.d("dLog", query);
        return cursorToOrderList(context, db, cursor);
    }

    /**
     * Orders of one zone with one status, newest first, across all shifts.
     */
    public static void getZoneOrders(Context context, DB db, long zoneId, int orderStatus, OnGetOrders onGetOrders) {
        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ORDER + " WHERE " +
                COL_O_STATUS + " = ? AND " +
                COL_O_ZONE_ID + " = ? ORDER BY " + COL_O_DATE_ADDED + " DESC", new String[]{(orderStatus) + "", zoneId + ""});
        onGetOrders.onGetOrders(cursorToOrderList(context, db, cursor));
    }

    /**
     * Orders of one zone with any of the given statuses; an empty array drops the status test
     * entirely.
     */
    public static void getZoneOrders(Context context, DB db, long zoneId, int[] orderStatus, OnGetOrders onGetOrders) {
        String where = "";
        for (int status : orderStatus) {
            if (where.length() > 0) {
                where += " OR ";
            }
            where += " " + COL_O_STATUS + " = " + status + " ";
        }

        Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ORDER + " WHERE " +
                (where.length() > 0 ? " (" + where + ") AND " : where) +
                "  " + COL_O_ZONE_ID + " = ? ORDER BY " + COL_O_DATE_ADDED + " DESC",
                new String[]{zoneId + ""});
        onGetOrders.onGetOrders(cursorToOrderList(context, db, cursor));
    }

    public interface OnGetOrders {
        void onGetOrders(OrderInfo[] orders);
    }

    /**
     * Nests the header fields and a "products" array under an "order" key, the layout restoreJSON
     * reads back. Every line goes in, including lines with quantity 0, each with its options.
     */
    public JSONObject asJSON(){

        JSONObject order = new JSONObject();
        Common.putLongToJSON(order, COL_ID, _id);
        Common.putLongToJSON(order, COL_O_ORDER_ID, orderId);
        Common.putValueToJSON(order, COL_O_UUID, mUUID);
        Common.putLongToJSON(order, COL_O_SHIFT_ID, shiftId);
        Common.putLongToJSON(order, COL_O_TERMINAL_ID, terminalId);
        Common.putValueToJSON(order, COL_O_DATE_ADDED, dateAdded);
        Common.putValueToJSON(order, COL_O_DATE_EDIT, dateEdit);
        Common.putLongToJSON(order, COL_O_SELLER_ID, sellerId);
        Common.putLongToJSON(order, COL_O_CUSTOMER_ID, customerId);
        Common.putLongToJSON(order, COL_O_ZAKAZ_ID, zakazId);
        Common.putValueToJSON(order, COL_O_ZAKAZ_DATE, zakazDate);
        Common.putValueToJSON(order, COL_O_ZAKAZ_NUMBER, zakazNumber);
        Common.putLongToJSON(order, COL_O_ZAKAZ_PAYMENT_METHOD_ID, zakazPaymentMethodId);
        Common.putValueToJSON(order, COL_O_PAYMENT_DATE, paymentDate);
        Common.putLongToJSON(order, COL_O_ZONE_ID, zoneId);
        Common.putLongToJSON(order, COL_O_PLACE_ID, placeId);
        Common.putLongToJSON(order, COL_O_PAYMENT_METHOD, paymentMethodId);
        Common.putLongToJSON(order, COL_O_IE_ITEM, ieItemId);
        Common.putValueToJSON(order, COL_O_TOTAL, total);
        Common.putValueToJSON(order, COL_O_TOTAL_PAY, paySum);
        Common.putValueToJSON(order, COL_O_STATUS, status);
        Common.putValueToJSON(order, COL_O_FISCAL_STATUS, fiscalStatus);
        Common.putValueToJSON(order, COL_O_NUMBER, orderNumber);
        Common.putValueToJSON(order, COL_O_GUEST, guests);
        Common.putValueToJSON(order, COL_O_DISCOUNT_TYPE, discountType);
        Common.putValueToJSON(order, COL_O_DISCOUNT_VALUE, discountValue);
        Common.putValueToJSON(order, COL_O_DISCOUNT_AMOUNT, discountAmount);
        Common.putValueToJSON(order, COL_O_IS_RETURN, isReturn);

        JSONArray jsonProducts = new JSONArray();
        Common.putValueToJSON(order, "products", jsonProducts);
        for (OrderProduct orderProduct : getOrderProducts()) {
            Common.putValueToJSON(jsonProducts, orderProduct.asJSON());
        }

        JSONObject object = new JSONObject();
        Common.putValueToJSON(object, "order", order);

        return object;
    }

    /**
     * Applies a Bundle snapshot only when it has an "order" object with _id, its shift is the open
     * one, and, for a saved order, the database row still exists with that shift. Fields missing
     * from the JSON fall back to 0 or empty. If any line fails to parse, the line map is left
     * empty. The order ends marked changed so that the restored edits get saved.
     */
    private void restoreJSON() {
        if (json == null){
            return;
        }

        JSONObject order = Common.getValueFromJSON(json, "order", new JSONObject());

        //проверить заполнены ли данные order
        if (!order.has(COL_ID)){
            return;
        }

        long _id = Common.getLongFromJSON(order, COL_ID, 0);
        long shiftId = Common.getLongFromJSON(order, COL_O_SHIFT_ID, 0);
        //если _id заполнен проверить ИД.Смены совпадает первоночальным значением
        if (_id > 0){
            //найти заказ
            OrderInfo orderInfo = OrderInfo.getOrder(context, db, _id);
            //если _id не совпадает, выйти
            if (orderInfo.get_Id() != _id){
                return;
            }
            //если ИД.Смены в найденом заказе не соответствует заполненому, выйти
            if (orderInfo.shiftId != shiftId){
                return;
            }
        }

        //проверить текущий открытый ИД Смены соответствует заполненному
        if (ActivityMain.currentShiftId != shiftId){
            return;
        }

        this._id = _id;
        // Reset so that parseJSON can raise it from the restored sort orders.
        this.lastSortOrder = 0;
        this.mUUID = Common.getValueFromJSON(order, COL_O_UUID, "");
        this.orderId = Common.getLongFromJSON(order, COL_O_ORDER_ID, 0);
        this.terminalId = Common.getLongFromJSON(order, COL_O_TERMINAL_ID, 0);
        this.dateAdded = Common.getValueFromJSON(order, COL_O_DATE_ADDED, "");
        this.dateEdit = Common.getValueFromJSON(order, COL_O_DATE_EDIT, "");
        this.sellerId = Common.getLongFromJSON(order, COL_O_SELLER_ID, 0);
        this.customerId = Common.getLongFromJSON(order, COL_O_CUSTOMER_ID, 0);
        this.zakazId = Common.getLongFromJSON(order, COL_O_ZAKAZ_ID, 0);
        this.zakazDate = Common.getValueFromJSON(order, COL_O_ZAKAZ_DATE, "");
        this.zakazNumber = Common.getValueFromJSON(order, COL_O_ZAKAZ_NUMBER, "");
        this.zakazPaymentMethodId = Common.getLongFromJSON(order, COL_O_ZAKAZ_PAYMENT_METHOD_ID, 0);
        this.paymentDate = Common.getValueFromJSON(order, COL_O_PAYMENT_DATE, "");
        this.zoneId = Common.getLongFromJSON(order, COL_O_ZONE_ID, 0);
        this.placeId = Common.getLongFromJSON(order, COL_O_PLACE_ID, 0);
        this.paymentMethodId = Common.getLongFromJSON(order, COL_O_PAYMENT_METHOD, 0);
        this.ieItemId = Common.getLongFromJSON(order, COL_O_IE_ITEM, 0);
        this.guests = Common.getValueFromJSON(order, COL_O_GUEST, 0);
        this.total = Common.getValueFromJSON(order, COL_O_TOTAL, 0D);
        this.paySum = Common.getValueFromJSON(order, COL_O_TOTAL_PAY, 0D);
        this.status = Common.getValueFromJSON(order, COL_O_STATUS, 0);
        this.fiscalStatus = Common.getValueFromJSON(order, COL_O_FISCAL_STATUS, 0);
        this.orderNumber  = Common.getValueFromJSON(order, COL_O_NUMBER, "");

        this.discountType = Common.getValueFromJSON(order, COL_O_DISCOUNT_TYPE, 0);
        this.discountValue = Common.getValueFromJSON(order, COL_O_DISCOUNT_VALUE, 0D);
        this.discountAmount = Common.getValueFromJSON(order, COL_O_DISCOUNT_AMOUNT, 0D);

        this.isReturn= Common.getValueFromJSON(order, COL_O_IS_RETURN, 0);

        orderProducts.clear();
        JSONArray jsonProducts = Common.getValueFromJSON(order, "products", new JSONArray());
        for (int i = 0; i < jsonProducts.length(); i++){
            try {
                OrderProduct orderProduct= new OrderProduct();
                orderProduct.parseJSON(jsonProducts.getJSONObject(i));
                orderProducts.put(orderProduct.getKey(), orderProduct);
            } catch (Exception e){
                e.printStackTrace();
                orderProducts.clear();
                break;
            }
        }
        this.hasChanges = true;
    }

    /**
     * Replaces the local order tables with the server's list in one transaction. First every local
     * order and product row is flagged deleted. Then each received order, with its products and
     * options, is written with the flag cleared. Last, rows that are still flagged are either
     * revived (current shift) or deleted with their options. If the result status is false,
     * nothing is touched.
     */
    @Override
    public void update(Api.Result result) {
        if (!result.getStatus()) {
            return;
        }

        // A missing "orders" array counts as empty, so then every order outside the open shift is
        // deleted below.
        JSONArray array = result.getValue("orders", new JSONArray());
        db.beginTransactionNonExclusive();

        // Everything is flagged first; rows written below clear the flag, and only rows still
        // flagged are revived or deleted at the end.
        db.execSQL("UPDATE `" + TABLE_ORDER + "` SET " + COL_DEL + " = 1");
        db.execSQL("UPDATE `" + TABLE_ORDER_PRODUCT + "` SET " + COL_DEL + " = 1");

        // Parameter 1 feeds the subselect that finds the local _id already holding this server
        // order_id, so INSERT OR REPLACE rewrites that row under the same _id; with no match the
        // subselect yields NULL and a new row id is assigned. Parameter 2 is the order_id column
        // itself.
        SQLiteStatement statementOrder = db.compileStatement(
                "INSERT OR REPLACE INTO " + TABLE_ORDER + " ( " +
                        "`" + COL_ID + "`, " +
                        "`" + COL_O_ORDER_ID + "`, " +
                        "`" + COL_O_DATE_ADDED + "`, " +
                        "`" + COL_O_DATE_EDIT + "`, " +
                        "`" + COL_O_PLACE_ID + "`, " +
                        "`" + COL_O_SELLER_ID + "`, " +
                        "`" + COL_O_SHIFT_ID  + "`, " +
                        "`" + COL_O_STATUS + "`, " +
                        "`" + COL_O_TERMINAL_ID + "`, " +
                        "`" + COL_O_TOTAL + "`, " +
                        "`" + COL_O_ZONE_ID + "`, " +
                        "`" + COL_O_NUMBER + "`, " +
                        "`" + COL_O_GUEST + "`, " +
                        "`" + COL_O_PAYMENT_METHOD + "`, " +
                        "`" + COL_O_IE_ITEM + "`, " +
                        "`" + COL_O_CUSTOMER_ID + "`, " +
                        "`" + COL_O_ZAKAZ_ID + "`, " +
                        "`" + COL_O_ZAKAZ_DATE + "`, " +
                        "`" + COL_O_ZAKAZ_NUMBER + "`, " +
                        "`" + COL_O_ZAKAZ_PAYMENT_METHOD_ID + "`, " +
                        "`" + COL_O_PAYMENT_DATE + "`, " +
                        "`" + COL_O_TOTAL_PAY + "`, " +
                        "`" + COL_O_FISCAL_STATUS + "`, " +
                        "`" + COL_O_DISCOUNT_TYPE + "`, " +
                        "`" + COL_O_DISCOUNT_VALUE + "`, " +
                        "`" + COL_O_DISCOUNT_AMOUNT + "`, " +
                        "`" + COL_O_IS_RETURN + "`, " +
                        "`" + COL_O_UUID + "`, " +
                        "`" + COL_DEL + "` " +
                        " ) VALUES ( " +
                        "(SELECT " + COL_ID + " FROM " + TABLE_ORDER + " WHERE " + COL_O_ORDER_ID + " = ?), " +
                        "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                        "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                        "?, ?, ?, ?, ?, ?, ?, 0 )");

        // The first value resolves the local order _id from the server order_id, which is how
        // product rows point at orders. No _id is given, so each run adds a new row, while the
        // order's earlier product rows keep their flag and are deleted at the end.
        SQLiteStatement statementProduct = db.compileStatement(
                "INSERT OR REPLACE INTO " + TABLE_ORDER_PRODUCT + " ( " +
                        "`" + COL_OP_ORDER_ID + "`, " +
                        "`" + COL_OP_PRODUCT_ID + "`, " +
                        "`" + COL_OP_SORT_ORDER + "`, " +
                        "`" + COL_OP_QUANTITY + "`, " +
                        "`" + COL_OP_PRICE + "`, " +
                        "`" + COL_OP_FEATURE_ID + "`, " +
                        "`" + COL_OP_FEATURE_NAME + "`, " +
                        "`" + COL_OP_QUANTITY_KITCHEN + "`, " +
                        "`" + COL_OP_IS_KITCHEN + "`, " +
                        "`" + COL_OP_QUANTITY_BAR + "`, " +
                        "`" + COL_OP_IS_BAR + "`, " +
                        "`" + COL_OP_PRICE_NO_DISCOUNT + "`, " +
                        "`" + COL_OP_DISCOUNT + "`, " +
                        "`" + COL_OP_COMMENT + "`, " +
                        "`" + COL_OP_EXCISE_STAMPS + "`, " +
                        "`" + COL_OP_EXCISE_STAMP_REQUIRE + "`, " +
                        "`" + COL_DEL + "` " +
                        " ) VALUES ( " +
                        "(SELECT " + COL_ID + " FROM " + TABLE_ORDER + " WHERE " + COL_O_ORDER_ID + " = ?), " +
                        "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, " +
                        "?, ?, ?, ?, ?, 0 )");

        // order_product_id is bound to the row id returned for the product row just inserted.
        SQLiteStatement statementOption = db.compileStatement(
                "INSERT OR REPLACE INTO " + TABLE_ORDER_PRODUCT_OPTION + " ( " +
                        "`" + COL_OPO_ORDER_PRODUCT_ID + "`, " +
                        "`" + COL_OPO_PRODUCT_OPTION_ID + "`, " +
                        "`" + COL_OPO_PRODUCT_ID + "`, " +
                        "`" + COL_OPO_SORT_ORDER + "`, " +
                        "`" + COL_OPO_NAME + "`, " +
                        "`" + COL_OPO_VALUE_ID + "`, " +
                        "`" + COL_OPO_VALUE_FEATURE_ID + "`, " +
                        "`" + COL_OPO_VALUE_NAME + "`, " +
                        "`" + COL_OPO_VALUE_PRICE + "`, " +
                        "`" + COL_OPO_VALUE_PRICE_PREFIX + "`, " +
                        "`" + COL_OPO_VARIANT_VALUE + "` " +
                        " ) VALUES ( " +
                        "?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");

        // Entries that are not JSON objects are skipped, as are product and option entries below.
        for(int i = 0; i < array.length(); i++){
            JSONObject jOrder;
            try {
                jOrder = array.getJSONObject(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }

            statementOrder.bindString(1, "" + Common.getValueFromJSON(jOrder, COL_O_ORDER_ID, 0));
            statementOrder.bindString(2, "" + Common.getValueFromJSON(jOrder, COL_O_ORDER_ID, 0));
            statementOrder.bindString(3, "" + Common.getValueFromJSON(jOrder, COL_O_DATE_ADDED, ""));
            statementOrder.bindString(4, "" + Common.getValueFromJSON(jOrder, COL_O_DATE_EDIT, ""));
            statementOrder.bindString(5, "" + Common.getValueFromJSON(jOrder, COL_O_PLACE_ID, 0));
            statementOrder.bindString(6, "" + Common.getValueFromJSON(jOrder, COL_O_SELLER_ID, 0));
            statementOrder.bindString(7, "" + Common.getValueFromJSON(jOrder, COL_O_SHIFT_ID, 0));
            statementOrder.bindString(8, "" + Common.getValueFromJSON(jOrder, COL_O_STATUS, 0));
            statementOrder.bindString(9, "" + Common.getValueFromJSON(jOrder, COL_O_TERMINAL_ID, 0));
            statementOrder.bindString(10, "" + Common.getValueFromJSON(jOrder, COL_O_TOTAL, 0D));
            statementOrder.bindString(11, "" + Common.getValueFromJSON(jOrder, COL_O_ZONE_ID, 0));
            statementOrder.bindString(12, "" + Common.getValueFromJSON(jOrder, COL_O_NUMBER, ""));
            statementOrder.bindString(13, "" + Common.getValueFromJSON(jOrder, COL_O_GUEST, 0));
            statementOrder.bindString(14, "" + Common.getValueFromJSON(jOrder, COL_O_PAYMENT_METHOD, 0));
            statementOrder.bindString(15, "" + Common.getValueFromJSON(jOrder, COL_O_IE_ITEM, 0));
            statementOrder.bindString(16, "" + Common.getValueFromJSON(jOrder, COL_O_CUSTOMER_ID, 0));
            statementOrder.bindString(17, "" + Common.getValueFromJSON(jOrder, COL_O_ZAKAZ_ID, 0));
            statementOrder.bindString(18, "" + Common.getValueFromJSON(jOrder, COL_O_ZAKAZ_DATE, ""));
            statementOrder.bindString(19, "" + Common.getValueFromJSON(jOrder, COL_O_ZAKAZ_NUMBER, ""));
            statementOrder.bindString(20, "" + Common.getValueFromJSON(jOrder, COL_O_ZAKAZ_PAYMENT_METHOD_ID, 0));
            statementOrder.bindString(21, "" + Common.getValueFromJSON(jOrder, COL_O_PAYMENT_DATE, ""));
            statementOrder.bindString(22, "" + Common.getValueFromJSON(jOrder, COL_O_TOTAL_PAY, 0D));
            statementOrder.bindString(23, "" + Common.getValueFromJSON(jOrder, COL_O_FISCAL_STATUS, 0));
            statementOrder.bindString(24, "" + Common.getValueFromJSON(jOrder, COL_O_DISCOUNT_TYPE, 0));
            statementOrder.bindString(25, "" + Common.getValueFromJSON(jOrder, COL_O_DISCOUNT_VALUE, 0D));
            statementOrder.bindString(26, "" + Common.getValueFromJSON(jOrder, COL_O_DISCOUNT_AMOUNT, 0D));
            statementOrder.bindString(27, "" + Common.getValueFromJSON(jOrder, COL_O_IS_RETURN, 0));
            statementOrder.bindString(28, "" + Common.getValueFromJSON(jOrder, COL_O_UUID, ""));

            statementOrder.execute();
            statementOrder.clearBindings();

            JSONArray jProducts = Common.getValueFromJSON(jOrder, "products", new JSONArray());

            for (int j = 0; j < jProducts.length(); j++){
                JSONObject jProduct;
                try {
                    jProduct = jProducts.getJSONObject(j);
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }

                statementProduct.bindString(1, "" + Common.getValueFromJSON(jOrder, COL_O_ORDER_ID, 0));
                statementProduct.bindString(2, "" + Common.getValueFromJSON(jProduct, COL_OP_PRODUCT_ID, 0));
                statementProduct.bindString(3, "" + Common.getValueFromJSON(jProduct, COL_OP_SORT_ORDER, 0));
                statementProduct.bindString(4, "" + Common.getValueFromJSON(jProduct, COL_OP_QUANTITY, 0D));
                statementProduct.bindString(5, "" + Common.getValueFromJSON(jProduct, COL_OP_PRICE, 0D));
                statementProduct.bindString(6, "" + Common.getValueFromJSON(jProduct, COL_OP_FEATURE_ID, 0));
                statementProduct.bindString(7, "" + Common.getValueFromJSON(jProduct, COL_OP_FEATURE_NAME, ""));
                statementProduct.bindString(8, "" + Common.getValueFromJSON(jProduct, COL_OP_QUANTITY_KITCHEN, 0D));
                statementProduct.bindString(9, "" + Common.getValueFromJSON(jProduct, COL_OP_IS_KITCHEN, 0));
                statementProduct.bindString(10, "" + Common.getValueFromJSON(jProduct, COL_OP_QUANTITY_BAR, 0D));
                statementProduct.bindString(11, "" + Common.getValueFromJSON(jProduct, COL_OP_IS_BAR, 0));
                statementProduct.bindString(12, "" + Common.getValueFromJSON(jProduct, COL_OP_PRICE_NO_DISCOUNT, 0D));
                statementProduct.bindString(13, "" + Common.getValueFromJSON(jProduct, COL_OP_DISCOUNT, 0D));
                statementProduct.bindString(14, Common.getValueFromJSON(jProduct, COL_OP_COMMENT, ""));
                statementProduct.bindString(15, Common.getValueFromJSON(jProduct, COL_OP_EXCISE_STAMPS, ""));
                statementProduct.bindString(16, Common.getValueFromJSON(jProduct, COL_OP_EXCISE_STAMP_REQUIRE, ""));

                // executeInsert returns the new product row id, which the option rows must
                // reference.
                long productRowId = statementProduct.executeInsert();
                statementProduct.clearBindings();

                JSONArray jOptions;
                try {
                    // A product entry without an "options" array keeps its row but gets no option
                    // rows.
                    jOptions = jProduct.getJSONArray("options");
                } catch (JSONException e) {
                    e.printStackTrace();
                    continue;
                }

                for (int k = 0; k < jOptions.length(); k++){
                    JSONObject jOption;
                    try {
                        jOption = jOptions.getJSONObject(k);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        continue;
                    }

                    statementOption.bindString(1, productRowId + "");
                    statementOption.bindString(2, "" + Common.getValueFromJSON(jOption, COL_OPO_PRODUCT_OPTION_ID, 0));
                    // The option's product id is taken from the product entry, not from the option
                    // entry.
                    statementOption.bindString(3, "" + Common.getValueFromJSON(jProduct, COL_OPO_PRODUCT_ID, 0));
                    statementOption.bindString(4, "" + Common.getValueFromJSON(jOption, COL_OPO_SORT_ORDER, 0));
                    statementOption.bindString(5, "" + Common.getValueFromJSON(jOption, COL_OPO_NAME, ""));
                    statementOption.bindString(6, "" + Common.getValueFromJSON(jOption, COL_OPO_VALUE_ID, 0));
                    statementOption.bindString(7, "" + Common.getValueFromJSON(jOption, COL_OPO_VALUE_FEATURE_ID, 0));
                    statementOption.bindString(8, "" + Common.getValueFromJSON(jOption, COL_OPO_VALUE_NAME, ""));
                    statementOption.bindString(9, "" + Common.getValueFromJSON(jOption, COL_OPO_VALUE_PRICE, 0D));
                    statementOption.bindString(10, "" + Common.getValueFromJSON(jOption, COL_OPO_VALUE_PRICE_PREFIX, 0));
                    statementOption.bindString(11, "" + Common.getValueFromJSON(jOption, COL_OPO_VARIANT_VALUE, 0D));

                    statementOption.execute();
                    statementOption.clearBindings();
                }
            }
        }
        // Orders of the open shift that the server did not send are kept. Their product rows are
        // revived first, while those orders still carry the flag the subquery matches, and only
        // then are the orders revived; in the opposite order the subquery would match nothing and
        // those product rows would be deleted.
        Shift shift = Shift.getOpened(context, db);
        String orderExist = "SELECT `" + OrderInfo.COL_ID + "` FROM `" + OrderInfo.TABLE_ORDER +
                "` WHERE `" + OrderInfo.COL_O_SHIFT_ID + "` = " + shift.getShiftId() + " AND `" +
                OrderInfo.COL_DEL + "` = 1";
        db.execSQL("UPDATE `" + OrderInfo.TABLE_ORDER_PRODUCT + "` SET " + COL_DEL +
                " = 0 WHERE `" + OrderInfo.COL_OP_ORDER_ID + "` IN (" + orderExist + ")");
        db.execSQL("UPDATE `" + OrderInfo.TABLE_ORDER + "` SET " + COL_DEL +
                " = 0 WHERE `" + OrderInfo.COL_O_SHIFT_ID + "` = " + shift.getShiftId() +
                " AND `" + OrderInfo.COL_DEL + "` = 1");
        // Deletes flagged orders, then the options of flagged product rows before those rows,
        // since options are found through them.
        db.execSQL("DELETE FROM `" + OrderInfo.TABLE_ORDER + "` WHERE `" + OrderInfo.COL_DEL + "` = 1");
        db.execSQL("DELETE FROM `" + TABLE_ORDER_PRODUCT_OPTION + "` WHERE `" + COL_OPO_ORDER_PRODUCT_ID + "` IN (SELECT `" +
                COL_ID + "` FROM `" + TABLE_ORDER_PRODUCT + "` WHERE `" + COL_DEL + "` = 1)");
        db.execSQL("DELETE FROM `" + OrderInfo.TABLE_ORDER_PRODUCT + "` WHERE `" + OrderInfo.COL_DEL + "` = 1");
        db.setTransactionSuccessful();
        db.endTransaction();
        callOnDataChangeListener("update");
    }

    /**
     * Returns the SQL for one schema version step; versions with no step here give an empty list.
     * Steps 49 to 51 depend on each other: 49 creates table_order_new with text dates, 50 copies
     * the rows, turning stored millisecond counts into 'YYYY-MM-DD HH:MM:SS' text with strftime
     * over unixepoch, and 51 drops the old table and renames the new one. Later columns arrive by
     * ALTER TABLE.
     */
    public static ArrayList<String> getUpdateQuery(int version) {
        ArrayList<String> queries = new ArrayList<>();
        switch (version) {
            case 8:
                queries.add("CREATE TABLE `" + OrderInfo.TABLE_ORDER + "` (" +
                        "`" + OrderInfo.COL_ID + "` INTEGER PRIMARY KEY," +
                        "`" + OrderInfo.COL_O_ORDER_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_O_SHIFT_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_O_TERMINAL_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_O_DATE_ADDED + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_O_DATE_EDIT + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_O_SELLER_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_O_ZONE_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_O_PLACE_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_O_TOTAL + "` REAL DEFAULT 0.0," +
                        "`" + OrderInfo.COL_O_STATUS + "` INTEGER DEFAULT 0" +
                        ")");

                queries.add("CREATE TABLE `" + OrderInfo.TABLE_ORDER_PRODUCT + "` (" +
                        "`" + OrderInfo.COL_ID + "` INTEGER PRIMARY KEY," +
                        "`" + OrderInfo.COL_OP_ORDER_PRODUCT_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_OP_ORDER_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_OP_PRODUCT_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_OP_SORT_ORDER + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_OP_QUANTITY + "` REAL DEFAULT 0.0," +
                        "`" + OrderInfo.COL_OP_PRICE + "` REAL DEFAULT 0.0" +
                        ")");
                break;
            case 9:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_DEL + " INTEGER DEFAULT 0");
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER_PRODUCT + " ADD COLUMN " + OrderInfo.COL_DEL + " INTEGER DEFAULT 0");
              break;
            case 20:
                queries.add("CREATE TABLE `" + OrderInfo.TABLE_ORDER_PRODUCT_OPTION + "` (" +
                        "`" + OrderInfo.COL_ID + "` INTEGER PRIMARY KEY," +
                        "`" + OrderInfo.COL_OPO_ORDER_PRODUCT_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_OPO_PRODUCT_OPTION_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_OPO_PRODUCT_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_OPO_SORT_ORDER + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_OPO_NAME + "` TEXT DEFAULT ''," +
                        "`" + OrderInfo.COL_OPO_VALUE_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_OPO_VALUE_NAME + "` TEXT DEFAULT ''," +
                        "`" + OrderInfo.COL_OPO_VALUE_PRICE + "` REAL DEFAULT 0.0," +
                        "`" + OrderInfo.COL_OPO_VALUE_PRICE_PREFIX + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_OPO_VARIANT_VALUE + "` REAL DEFAULT 0.0" +
                        ")");
                // Indexes for the lookups by product id and for the option lookup and deletes by
                // line row id.
                queries.add("CREATE INDEX op_product_id ON " + OrderInfo.TABLE_ORDER_PRODUCT +
                        " (" + OrderInfo.COL_OP_PRODUCT_ID + ")");
                queries.add("CREATE INDEX opo_order_product_id ON " + OrderInfo.TABLE_ORDER_PRODUCT_OPTION +
                        " (" + OrderInfo.COL_OPO_ORDER_PRODUCT_ID + ")");
                break;
            case 31:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER_PRODUCT + " ADD COLUMN " + OrderInfo.COL_OP_QUANTITY_KITCHEN + " REAL DEFAULT 0");
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER_PRODUCT + " ADD COLUMN " + OrderInfo.COL_OP_IS_KITCHEN + " INTEGER DEFAULT 0");
                break;
            case 32:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER_PRODUCT + " ADD COLUMN " + OrderInfo.COL_OP_QUANTITY_BAR + " REAL DEFAULT 0");
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER_PRODUCT + " ADD COLUMN " + OrderInfo.COL_OP_IS_BAR + " INTEGER DEFAULT 0");
                break;
            case 33:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_CUSTOMER_ID + " INTEGER DEFAULT 0");
                break;
            case 39:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER_PRODUCT + " ADD COLUMN " + OrderInfo.COL_OP_PRICE_NO_DISCOUNT + " REAL DEFAULT 0");
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER_PRODUCT + " ADD COLUMN " + OrderInfo.COL_OP_DISCOUNT + " REAL DEFAULT 0");
                break;
            case 40:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_ZAKAZ_ID + " INTEGER DEFAULT 0");
                break;
            case 41:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_ZAKAZ_DATE + " TEXT DEFAULT ''");
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_ZAKAZ_NUMBER + " TEXT DEFAULT ''");
                break;
            case 42:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_ZAKAZ_PAYMENT_METHOD_ID + " INTEGER DEFAULT 0");
                break;
            case 43:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_PAYMENT_DATE + " TEXT DEFAULT ''");
                break;
            case 44:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_NUMBER + " TEXT DEFAULT ''");
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_PAYMENT_METHOD + " INTEGER DEFAULT 0");
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_GUEST + " INTEGER DEFAULT 0");
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_IE_ITEM + " INTEGER DEFAULT 0");
                break;
            case 45:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER_PRODUCT + " ADD COLUMN " + OrderInfo.COL_OP_COMMENT + " TEXT DEFAULT ''");
                break;
            case 49:
                queries.add(
                        "CREATE TABLE `" + OrderInfo.TABLE_ORDER + "_new` (" +
                        "`" + OrderInfo.COL_ID + "` INTEGER PRIMARY KEY," +
                        "`" + OrderInfo.COL_O_ORDER_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_O_SHIFT_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_O_TERMINAL_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_O_DATE_ADDED + "` TEXT DEFAULT ''," +
                        "`" + OrderInfo.COL_O_DATE_EDIT + "` TEXT DEFAULT ''," +
                        "`" + OrderInfo.COL_O_SELLER_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_O_ZONE_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_O_PLACE_ID + "` INTEGER DEFAULT 0," +
                        "`" + OrderInfo.COL_O_TOTAL + "` REAL DEFAULT 0.0," +
                        "`" + OrderInfo.COL_O_STATUS + "` INTEGER DEFAULT 0, " +
                        OrderInfo.COL_DEL + " INTEGER DEFAULT 0, " +
                        OrderInfo.COL_O_NUMBER + " TEXT DEFAULT '', " +
                        OrderInfo.COL_O_PAYMENT_METHOD + " INTEGER DEFAULT 0, " +
                        OrderInfo.COL_O_GUEST + " INTEGER DEFAULT 0, " +
                        OrderInfo.COL_O_IE_ITEM + " INTEGER DEFAULT 0, " +
                        OrderInfo.COL_O_CUSTOMER_ID + " INTEGER DEFAULT 0, " +
                        OrderInfo.COL_O_ZAKAZ_ID + " INTEGER DEFAULT 0, " +
                        OrderInfo.COL_O_ZAKAZ_DATE + " TEXT DEFAULT '', " +
                        OrderInfo.COL_O_ZAKAZ_NUMBER + " TEXT DEFAULT '', " +
                        OrderInfo.COL_O_ZAKAZ_PAYMENT_METHOD_ID + " INTEGER DEFAULT 0, " +
                        OrderInfo.COL_O_PAYMENT_DATE + " TEXT DEFAULT '', " +
                        "date_finish TEXT DEFAULT ''" +
                        ")"
                );
            break;
            case 50:
                // Clearing table_order_new first means repeating this step does not duplicate
                // rows.
                queries.add("DELETE FROM `" + OrderInfo.TABLE_ORDER + "_new`");
                queries.add(
                        "INSERT INTO " + OrderInfo.TABLE_ORDER + "_new ( " +
                        "   `" + OrderInfo.COL_ID + "`, " +
                        "   `" + OrderInfo.COL_O_ORDER_ID + "`, " +
                        "   `" + OrderInfo.COL_O_SHIFT_ID + "`, " +
                        "   `" + OrderInfo.COL_O_TERMINAL_ID + "`, " +
                        "   `" + OrderInfo.COL_O_DATE_ADDED + "`, " +
                        "   `" + OrderInfo.COL_O_DATE_EDIT + "`, " +
                        "   `" + OrderInfo.COL_O_SELLER_ID + "`, " +
                        "   `" + OrderInfo.COL_O_ZONE_ID + "`, " +
                        "   `" + OrderInfo.COL_O_PLACE_ID + "`, " +
                        "   `" + OrderInfo.COL_O_TOTAL + "`, " +
                        "   `" + OrderInfo.COL_O_STATUS + "`, " +
                        "    " + OrderInfo.COL_DEL + ", " +
                        "    " + OrderInfo.COL_O_NUMBER + ", " +
                        "    " + OrderInfo.COL_O_PAYMENT_METHOD + ", " +
                        "    " + OrderInfo.COL_O_GUEST + ", " +
                        "    " + OrderInfo.COL_O_IE_ITEM + ", " +
                        "    " + OrderInfo.COL_O_CUSTOMER_ID + ", " +
                        "    " + OrderInfo.COL_O_ZAKAZ_ID + ", " +
                        "    " + OrderInfo.COL_O_ZAKAZ_DATE + ", " +
                        "    " + OrderInfo.COL_O_ZAKAZ_NUMBER + ", " +
                        "    " + OrderInfo.COL_O_ZAKAZ_PAYMENT_METHOD_ID + ", " +
                        "    " + OrderInfo.COL_O_PAYMENT_DATE +
                        ") SELECT " +
                        "    `" + OrderInfo.COL_ID + "`, " +
                        "   `" + OrderInfo.COL_O_ORDER_ID + "`, " +
                        "   `" + OrderInfo.COL_O_SHIFT_ID + "`, " +
                        "   `" + OrderInfo.COL_O_TERMINAL_ID + "`, " +
                        "   strftime('%Y-%m-%d %H:%M:%S', `" + OrderInfo.COL_O_DATE_ADDED + "` / 1000, 'unixepoch') AS `" + OrderInfo.COL_O_DATE_ADDED + "`, " +
                        "   strftime('%Y-%m-%d %H:%M:%S', `" + OrderInfo.COL_O_DATE_EDIT + "` / 1000, 'unixepoch') AS `" + OrderInfo.COL_O_DATE_EDIT + "`, " +
                        "   `" + OrderInfo.COL_O_SELLER_ID + "`, " +
                        "   `" + OrderInfo.COL_O_ZONE_ID + "`, " +
                        "   `" + OrderInfo.COL_O_PLACE_ID + "`, " +
                        "   `" + OrderInfo.COL_O_TOTAL + "`, " +
                        "   `" + OrderInfo.COL_O_STATUS + "`, " +
                        "    " + OrderInfo.COL_DEL + ", " +
                        "    " + OrderInfo.COL_O_NUMBER + ", " +
                        "    " + OrderInfo.COL_O_PAYMENT_METHOD + ", " +
                        "    " + OrderInfo.COL_O_GUEST + ", " +
                        "    " + OrderInfo.COL_O_IE_ITEM + ", " +
                        "    " + OrderInfo.COL_O_CUSTOMER_ID + ", " +
                        "    " + OrderInfo.COL_O_ZAKAZ_ID + ", " +
                        "    " + OrderInfo.COL_O_ZAKAZ_DATE + ", " +
                        "    " + OrderInfo.COL_O_ZAKAZ_NUMBER + ", " +
                        "    " + OrderInfo.COL_O_ZAKAZ_PAYMENT_METHOD_ID + ", " +
                        "    " + OrderInfo.COL_O_PAYMENT_DATE +
                        " FROM " + OrderInfo.TABLE_ORDER);
            break;
            case 51:
                queries.add("DROP TABLE " + OrderInfo.TABLE_ORDER);
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + "_new RENAME TO " + OrderInfo.TABLE_ORDER);
            break;
            case 53:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER_PRODUCT + " ADD COLUMN " + OrderInfo.COL_OP_FEATURE_ID + " INTEGER DEFAULT 0");
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER_PRODUCT + " ADD COLUMN " + OrderInfo.COL_OP_FEATURE_NAME + " TEXT DEFAULT ''");
            break;
            case 54:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER_PRODUCT_OPTION + " ADD COLUMN " + OrderInfo.COL_OPO_VALUE_FEATURE_ID + " INTEGER DEFAULT 0");
            break;
            case 56:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_TOTAL_PAY + " REAL DEFAULT 0.0");
            break;
            case 57:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_FISCAL_STATUS + " INTEGER DEFAULT 0");
            break;
            case 61:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_DISCOUNT_TYPE + " INTEGER DEFAULT 0");
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_DISCOUNT_VALUE + " REAL DEFAULT 0.0");
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_DISCOUNT_AMOUNT + " REAL DEFAULT 0.0");
            break;
            case 65:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_IS_RETURN + " INTEGER DEFAULT 0");
            break;
            case 69:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER_PRODUCT + " ADD COLUMN " + OrderInfo.COL_OP_EXCISE_STAMPS + " TEXT DEFAULT ''");
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER_PRODUCT + " ADD COLUMN " + OrderInfo.COL_OP_EXCISE_STAMP_REQUIRE + " INTEGER DEFAULT 0");
            break;
            case 71:
                queries.add("ALTER TABLE " + OrderInfo.TABLE_ORDER + " ADD COLUMN " + OrderInfo.COL_O_UUID + " TEXT DEFAULT ''");
            break;
        }
        return queries;
    }

    /**
     * All lines, including those with quantity 0, sorted by sortOrder through compareTo.
     */
    public OrderProduct[] getOrderProducts(){
        OrderProduct[] products = new OrderProduct[0];

        products = orderProducts.values().toArray(products);

        Arrays.sort(products);

        return products;
    }

    /**
     * Lines with a quantity of at least 0.001; these are the ones totalled, printed on the receipt
     * and counted by hasProducts.
     */
    public OrderProduct[] getOrderProductsWithQuantity(){
        ArrayList<OrderProduct> withQuantities = new ArrayList<>();

        for (OrderProduct orderProduct : orderProducts.values()){
            if (orderProduct.getQuantity() >= 0.001) {
                withQuantities.add(orderProduct);
            }
        }

        OrderProduct[] products = new OrderProduct[withQuantities.size()];
        withQuantities.toArray(products);
        Arrays.sort(products);
        return products;
    }

    /**
     * Lines whose quantity differs from quantityK, meaning something not yet sent to the kitchen,
     * reductions included.
     */
    public OrderProduct[] getOrderProductsForKitchen(){
        ArrayList<OrderProduct> orderProductsForKitchen = new ArrayList<>();

        for (OrderProduct orderProduct : orderProducts.values()){
            if (orderProduct.printToKitchen()){
                orderProductsForKitchen.add(orderProduct);
            }
        }

        OrderProduct[] products = new OrderProduct[orderProductsForKitchen.size()];
        orderProductsForKitchen.toArray(products);
        Arrays.sort(products);
        return products;
    }

    public OrderProduct[] getOrderProductsForBar(){
        ArrayList<OrderProduct> orderProductsForBar = new ArrayList<>();

        for (OrderProduct orderProduct : orderProducts.values()){
            if (orderProduct.printToBar()){
                orderProductsForBar.add(orderProduct);
            }
        }

        OrderProduct[] products = new OrderProduct[orderProductsForBar.size()];
        orderProductsForBar.toArray(products);
        Arrays.sort(products);
        return products;
    }

    /**
     * Never true for a return, even with pending kitchen quantities.
     */
    public boolean needPrintToKitchen(){
        if (isReturn()) {
            return false;
        }
        for (OrderProduct orderProduct : orderProducts.values()){
            if (orderProduct.printToKitchen()){
                return true;
            }
        }
        return false;
    }

    /**
     * Never true for a return, even with pending bar quantities.
     */
    public boolean needPrintToBar(){
        if (isReturn()) {
            return false;
        }
        for (OrderProduct orderProduct : orderProducts.values()){
            if (orderProduct.printToBar()){
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the product a barcode points to, only while the order is open. If the barcode carries a
     * feature that can be found, its price and name are used without the feature dialog, and a
     * weight product then asks for the quantity and ignores the one passed in. Otherwise it falls
     * through to the product path.
     */
    public void addOrderProduct(final Activity activity, Barcode barcode, final long printPriceId, double quantity){
        if(!isOpened()){
            return;
        }

        final Product product = Product.getProduct(db, barcode.getProductId(), printPriceId);

        //если баркод содержит разновидность
        if (barcode.hasFeature()) {
            //получение разновидности по ID
            ProductFeature feature
                    = ProductFeature.getProductFeature(activity, db, barcode.getProductFeatureId(), printPriceId);
            //если ID разновидности не найден, продолжить как простой продукт
            if (feature != null){
                if (product.isWeight()) {
                    addWeightProduct(activity, product, feature.getFeatureId(), feature.getFeatureName(), feature.getPrice());
                } else {
                    OrderProduct orderProduct = new OrderProduct(product.getProductId(), feature.getPrice(),
                            Discount.getDiscount(product.getProductId(), product.getParentId()),
                            product.isKitchen(), product.isBar(), product.isExciseStampRequired(), "");
                    orderProduct.productFeatureId = feature.getFeatureId();
                    orderProduct.productFeatureName = feature.getFeatureName();
                    addOrderProductRow(activity, orderProduct, quantity);
                }
                return;
            }
        }
        addOrderProduct(activity, product, quantity);
    }

    /**
     * Chooses by product type: a service is added at once; a set opens the options dialog and is
     * refused for a return; any other type opens the feature dialog. In the dialog cases lines are
     * added only from the callbacks, so this call returns before the order changes.
     */
    public void addOrderProduct(final Activity activity, final Product product, final double quantity){
        if(!isOpened()){
            return;
        }

        //проверить тип продукта
        //2 - добавляем сразу, 3 - выбираем опции, иначе - выбираем из списка разновидностей
        switch (product.getType()){
            case Product.TYPE_SERVICE:
                addOrderProductRow(activity,
                        new OrderProduct(product.getProductId(), product.getPrice(),
                                Discount.getDiscount(product.getProductId(), product.getParentId()),
                                product.isKitchen(), product.isBar(), product.isExciseStampRequired(), ""),
                        quantity);
                break;
            case Product.TYPE_SET:

                if (isReturn()) {
                    return;
                }

                SelectProductOptions.OnAllOptionsSelect onAllOptionsSelect = new SelectProductOptions.OnAllOptionsSelect() {
                    @Override
                    public void onAllOptionsSelect(OrderProductOption[] orderProductOptions) {
                        // The set's price is its base price plus each option's delta computed
                        // against that base; for example base 50 with a prefix-1 option of 7 and a
                        // prefix-2 option of 10 gives 50 + 7 + 5 = 62.
                        double price = 0;
                        if (orderProductOptions != null && orderProductOptions.length > 0){
                            for (OrderProductOption orderProductOption : orderProductOptions){
                                price += orderProductOption.getPrice(product.getPrice());
                            }
                        }
                        price += product.getPrice();
                        OrderProduct orderProduct = new OrderProduct(product.getProductId(), price,
                                Discount.getDiscount(product.getProductId(), product.getParentId()),
                                product.isKitchen(), product.isBar(), product.isExciseStampRequired(), "");
                        orderProduct.orderProductOptions = orderProductOptions;
                        addOrderProductRow(activity, orderProduct, quantity);
                    }
                };

                SelectProductOptions selectProductOptions = new SelectProductOptions(context, product, onAllOptionsSelect);
                selectProductOptions.show();

                break;
            default:
                SelectProductFeature.OnFeatureSelect onFeatureSelect = new SelectProductFeature.OnFeatureSelect() {
                    @Override
                    public void onFeatureSelect(long featureId, String name, double price) {
                        if (product.isWeight()) {
                            addWeightProduct(activity, product, featureId, name, price);
                        } else {
                            OrderProduct orderProduct = new OrderProduct(product.getProductId(), price,
                                    Discount.getDiscount(product.getProductId(), product.getParentId()),
                                    product.isKitchen(), product.isBar(), product.isExciseStampRequired(), "");
                            orderProduct.productFeatureId = featureId;
                            orderProduct.productFeatureName = name;
                            addOrderProductRow(activity, orderProduct, quantity);
                        }
                    }
                };

                SelectProductFeature selectProductFeature = new SelectProductFeature(context, product, onFeatureSelect);
                selectProductFeature.setTitle(context.getString(R.string.text_select_feature));
                selectProductFeature.show();

                break;
        }
    }

    /**
     * Asks for an unsigned quantity with 3 decimals. An entry under 0.001 adds nothing, yet the
     * handler still returns true. A feature id above 0 switches to the feature's price and name.
     */
    private void addWeightProduct(final Activity activity, final Product product,
                                  final long productFeatureId, final String productFeatureName, final double featurePrice) {
        Calc calc = new Calc(context, "");
        calc.setHint(context.getString(R.string.title_enter_quantity));
        calc.setTitle(context.getString(R.string.title_enter_quantity));
        calc.setDecimalPlaces(3);
        calc.setUnsigned(true);
        calc.setOkButton(new Calc.OnOkClickListener() {
            @Override
            public boolean onOkClick(double value, String str) {
                if (value >= 0.001) {
                    double price = product.getPrice();
                    double discount = Discount.getDiscount(product.getProductId(), product.getParentId());
                    if (productFeatureId > 0){
                        price = featurePrice;
                    }
                    OrderProduct orderProduct = new OrderProduct(product.getProductId(), price, discount,
                            product.isKitchen(), product.isBar(), product.isExciseStampRequired(), "");
                    if (productFeatureId > 0) {
                        orderProduct.productFeatureId = productFeatureId;
                        orderProduct.productFeatureName = productFeatureName;
                    }
                    addOrderProductRow(activity, orderProduct, value);
                }
                return true;
            }
        });
        calc.show();
    }

    /**
     * Merges by getKey: a line with the same product, discount, base price, feature and options
     * gets the quantity added instead of a new row. A new line is put in the map before any stamp
     * dialog, so if the dialog is never confirmed it stays at quantity 0 and is left out of totals
     * and printing. For lines needing excise stamps the quantity is added only on confirm,
     * together with the stamp list.
     */
    private void addOrderProductRow(Context context, OrderProduct orderProduct, final double quantity){
        if(!isOpened()){
            return;
        }
        final OrderProduct targetProduct;
        if(orderProducts.containsKey(orderProduct.getKey())){
            targetProduct = orderProducts.get(orderProduct.getKey());
        } else {
            targetProduct = orderProduct;
            orderProducts.put(orderProduct.getKey(), orderProduct);
        }
        if (targetProduct.isExciseStampRequired()) {
            DialogExciseStamps dialogExciseStamps =  new DialogExciseStamps(context, targetProduct.getExciseStamps(),
                    new OnExciseStampsConfirmListener() {
                        @Override
                        public void onConfirm(ArrayList<String> exciseStamps) {
                            targetProduct.setExciseStamps(exciseStamps);
                            targetProduct.addQuantity(quantity);
                            refreshTotal();
                            setChanged();
                        }
                    });
            dialogExciseStamps.show();
        } else {
            targetProduct.addQuantity(quantity);
            refreshTotal();
            setChanged();
        }
    }

    /**
     * Sets the quantity to 0 instead of removing the entry, so the line is still saved. For a
     * kitchen or bar line already sent, the ticket then shows the sent amount as a negative
     * pending quantity.
     */
    public void removeOrderProduct(String key){
        if(orderProducts.containsKey(key)){
            orderProducts.get(key).setQuantity(0);
            refreshTotal();
            setChanged();
        }
    }

    /**
     * Builds the kitchen ticket as byte chunks: the head, the pending lines, three empty lines,
     * and a cut when the kitchen printer uses a cutter.
     */
    public byte[][] getKitchenPrintBytes() {
        ArrayList<byte[]> bytes = new ArrayList<>();

        addKitchenHeader(bytes, PrinterKitchen.getMaxPrintChars());
        addKitchenProducts(bytes, PrinterKitchen.getMaxPrintChars());
        addFeed(bytes, 3);
        addKitchenCut(bytes);

        byte out[][] = new byte[bytes.size()][];
        bytes.toArray(out);

        return out;
    }

    /**
     * Bar ticket with the same parts, using the bar printer's width, charset and cutter.
     */
    public byte[][] getBarPrintBytes() {
        ArrayList<byte[]> bytes = new ArrayList<>();

        addBarHeader(bytes, PrinterBar.getMaxPrintChars());
        addBarProducts(bytes, PrinterBar.getMaxPrintChars());
        addFeed(bytes, 3);
        addBarCut(bytes);

        byte out[][] = new byte[bytes.size()][];
        bytes.toArray(out);

        return out;
    }

    /**
     * Repeats the whole receipt Printer.getPrintCount() times, each copy with its own feed and
     * cut; a count of 0 gives an empty array.
     */
    public byte[][] getPrintBytes() {
        ArrayList<byte[]> bytes = new ArrayList<>();

        for (int i = 0; i < Printer.getPrintCount(); i++) {
            addHeader(bytes, Printer.getMaxPrintChars());
            addProducts(bytes, Printer.getMaxPrintChars());
            addFooter(bytes, Printer.getMaxPrintChars());

            addFeed(bytes, 3);
            addCut(bytes);
        }

        byte out[][] = new byte[bytes.size()][];
        bytes.toArray(out);

        return out;
    }

    private void addCut(ArrayList<byte[]> bytes) {
        if (Printer.getUseCutter()) {
            bytes.add(Printer.CUT_PAPER);
        }
    }

    private void addBarCut(ArrayList<byte[]> bytes) {
        if (PrinterBar.getUseCutter()) {
            bytes.add(PrinterBar.CUT_PAPER);
        }
    }

    private void addKitchenCut(ArrayList<byte[]> bytes) {
        if (PrinterKitchen.getUseCutter()) {
            bytes.add(PrinterKitchen.CUT_PAPER);
        }
    }

    /**
     * Prints a caption row between dashed lines, then for each pending line the name padded or cut
     * to 30 characters and the pending quantity right-aligned in 10. On paper wider than 32 both
     * share one 40-character line; otherwise the quantity gets its own line right-aligned to 32.
     * Feature and option text follow after " -", then the comment wrapped by getFormatComment.
     */
    private void addKitchenProducts(ArrayList<byte[]> bytes, int maxPrintSize) {
        String nameProduct = "\u041d\u0430\u0439\u043c\u0435\u043d\u0443\u0432\u0430\u043d\u043d\u044f";
        String nameQuantity = " \u041a-\u0442\u044c";
        String nameLine = "";

        if (maxPrintSize == 32) {
            while ((nameProduct + nameQuantity).length() < maxPrintSize){
                nameProduct += " ";
            }
            nameLine = nameProduct + nameQuantity;
        } else {
            while ((nameProduct + nameQuantity).length() < maxPrintSize){
                nameProduct += " ";
            }
            nameLine = nameProduct + nameQuantity;
        }
        nameLine += "\n";

        bytes.add(printLine(maxPrintSize).getBytes(
                Charset.forName(PrinterKitchen.getPrinterCharset())));
        bytes.add(nameLine.getBytes(
                Charset.forName(PrinterKitchen.getPrinterCharset())));
        bytes.add(printLine(maxPrintSize).getBytes(
                Charset.forName(PrinterKitchen.getPrinterCharset())));

        for (OrderProduct orderProduct : getOrderProductsForKitchen()) {
            // Whole quantities print without decimals, and a fractional part of 0.001 or more
            // switches to getFormatKitchenQuantity. A line lowered from 3 sent to 2 prints -1.
            long amount = (long) orderProduct.getKitchenQuantity();
            String quantity = "" + amount;
            if (Math.abs(orderProduct.getKitchenQuantity() - amount) >= 0.001) {
                quantity = orderProduct.getFormatKitchenQuantity();
            }

            Product product = Product.getProduct(ActivityMain.getDB(), orderProduct.getProductId());
            String name = product.getName();

            while (quantity.length() < 10){
                quantity = " " + quantity;
            }
            while (name.length() < 30){
                name += " ";
            }

            // The right-most 10 characters are kept, so a longer quantity loses its leading
            // characters, and names longer than 30 are cut at the end.
            quantity = quantity.substring(quantity.length() - 10, quantity.length());
            name = name.substring(0, 30);

            if (maxPrintSize > 32) {
                nameLine = name + quantity + "\n";
            } else {
                nameLine = name + "\n";
                while (quantity.length() < 32) {
                    quantity = " " + quantity;
                }
                nameLine += quantity + "\n";
            }

            bytes.add(nameLine.getBytes(
                    Charset.forName(PrinterKitchen.getPrinterCharset())));

            String optionDescription = orderProduct.getOptionDescription();
            if (optionDescription.length() > 0) {
                nameLine = " -" + optionDescription + "\n";
                bytes.add(nameLine.getBytes(
                        Charset.forName(PrinterKitchen.getPrinterCharset())));
            }

            if (orderProduct.hasComment()) {
                nameLine = orderProduct.getFormatComment(maxPrintSize);
                bytes.add(nameLine.getBytes(
                        Charset.forName(PrinterKitchen.getPrinterCharset())));
            }
        }
    }

    /**
     * Same layout as addKitchenProducts, using the bar printer's charset and the pending bar
     * quantities.
     */
    private void addBarProducts(ArrayList<byte[]> bytes, int maxPrintSize) {
        String nameProduct = "\u041d\u0430\u0439\u043c\u0435\u043d\u0443\u0432\u0430\u043d\u043d\u044f";
        String nameQuantity = " \u041a-\u0442\u044c";
        String nameLine = "";

        if (maxPrintSize == 32) {
            while ((nameProduct + nameQuantity).length() < maxPrintSize){
                nameProduct += " ";
            }
            nameLine = nameProduct + nameQuantity;
        } else {
            while ((nameProduct + nameQuantity).length() < maxPrintSize){
                nameProduct += " ";
            }
            nameLine = nameProduct + nameQuantity;
        }
        nameLine += "\n";

        bytes.add(printLine(maxPrintSize).getBytes(
                Charset.forName(PrinterBar.getPrinterCharset())));
        bytes.add(nameLine.getBytes(
                Charset.forName(PrinterBar.getPrinterCharset())));
        bytes.add(printLine(maxPrintSize).getBytes(
                Charset.forName(PrinterBar.getPrinterCharset())));

        for (OrderProduct orderProduct : getOrderProductsForBar()) {
            long amount = (long) orderProduct.getBarQuantity();
            String quantity = "" + amount;
            if (Math.abs(orderProduct.getBarQuantity() - amount) >= 0.001) {
                quantity = orderProduct.getFormatBarQuantity();
            }

            Product product = Product.getProduct(ActivityMain.getDB(), orderProduct.getProductId());
            String name = product.getName();

            while (quantity.length() < 10){
                quantity = " " + quantity;
            }
            while (name.length() < 30){
                name += " ";
            }

            quantity = quantity.substring(quantity.length() - 10, quantity.length());
            name = name.substring(0, 30);

            if (maxPrintSize > 32) {
                nameLine = name + quantity + "\n";
            } else {
                nameLine = name + "\n";
                while (quantity.length() < 32) {
                    quantity = " " + quantity;
                }
                nameLine += quantity + "\n";
            }

            bytes.add(nameLine.getBytes(
                    Charset.forName(PrinterBar.getPrinterCharset())));

            String optionDescription = orderProduct.getOptionDescription();
            if (optionDescription.length() > 0) {
                nameLine = " -" + optionDescription + "\n";
                bytes.add(nameLine.getBytes(
                        Charset.forName(PrinterBar.getPrinterCharset())));
            }

            if (orderProduct.hasComment()) {
                nameLine = orderProduct.getFormatComment(maxPrintSize);
                bytes.add(nameLine.getBytes(
                        Charset.forName(PrinterBar.getPrinterCharset())));
            }
        }
    }

    /**
     * Receipt rows for every line with quantity, priced without discount: after the name cut to
     * 30, quantity, "x" and unit price sit right-aligned in 10 characters and the line total in 8.
     * Example: 2 at 12.50 puts 2, x and 12.50 in the 10-character field and the total 25 in the
     * 8-character field.
     */
    private void addProducts(ArrayList<byte[]> bytes, int maxPrintSize) {
        String nameProduct = "\u041d\u0430\u0439\u043c\u0435\u043d\u0443\u0432\u0430\u043d\u043d\u044f";
        String nameQuantity = " \u041a-\u0442\u044c \u0445 \u0426\u0456\u043d\u0430 \u0421\u0443\u043c\u0430";
        String nameLine = "";

        if (maxPrintSize == 32) {
            while ((nameProduct + nameQuantity).length() < maxPrintSize){
                nameProduct += " ";
            }
            nameLine = nameProduct + nameQuantity;
        } else {
            while ((nameProduct + nameQuantity).length() < maxPrintSize){
                nameProduct += " ";
            }
            nameLine = nameProduct + nameQuantity;
        }
        nameLine += "\n";

        bytes.add(printLine(maxPrintSize).getBytes(
                Charset.forName(Printer.getPrinterCharset())));
        bytes.add(nameLine.getBytes(
                Charset.forName(Printer.getPrinterCharset())));
        bytes.add(printLine(maxPrintSize).getBytes(
                Charset.forName(Printer.getPrinterCharset())));

        for (OrderProduct orderProduct : getOrderProductsWithQuantity()) {
            long amount = (long) orderProduct.getQuantity();
            String quantity = "" + amount;
            if (Math.abs(orderProduct.getQuantity() - amount) >= 0.001) {
                quantity = orderProduct.getFormatQuantity();
            }
            // The unit price shown is the one before discount; the discount gets a row of its own
            // below.
            quantity += "x" + Common.numFormat(orderProduct.getPriceNoDiscount(), 2);

            String total = orderProduct.getFormatTotalNoDiscount();

            Product product = Product.getProduct(ActivityMain.getDB(), orderProduct.getProductId());
            String name = product.getName();

            while (quantity.length() < 10){
                quantity = " " + quantity;
            }
            while (total.length() < 8){
                total = " " + total;
            }
            while (name.length() < 30){
                name += " ";
            }

            quantity = quantity.substring(quantity.length() - 10, quantity.length());
            total = total.substring(total.length() - 8, total.length());
            name = name.substring(0, 30);

            // With feature or option text, the name, that text and a right-aligned amount row take
            // three lines at any width.
            String optionDescription = orderProduct.getOptionDescription();
            if (optionDescription.length() > 0) {
                nameLine = name + "\n";
                nameLine += " -" + optionDescription + "\n";
                while ((quantity+total).length() < maxPrintSize) {
                    quantity = " " + quantity;
                }
                nameLine += quantity + total + "\n";
            } else if (maxPrintSize > 32) {
                nameLine = name + quantity + total + "\n";
            } else {
                nameLine = name + "\n";
                while ((quantity+total).length() < 32) {
                    quantity = " " + quantity;
                }
                nameLine += quantity + total + "\n";
            }

            // A discounted line gets an extra row: a fixed caption with the percent from
            // getDiscountSizeFormat, right-aligned to width minus 8, then the negative discount
            // sum in 8 characters; 2 at 80 with 15 percent shows -24.
            double discountValue = orderProduct.getDiscountValue();

            if (discountValue > 0) {
                String discountStr = "\u0417\u043d\u0438\u0436\u043a\u0430 " + orderProduct.getDiscountSizeFormat();
                String discountValueStr = Common.numFormat(-discountValue, 2);
                while (discountValueStr.length() < 8) {
                    discountValueStr = " " + discountValueStr;
                }
                while (discountStr.length() < maxPrintSize - 8) {
                    discountStr = " " + discountStr;
                }

                nameLine += discountStr + discountValueStr + "\n";
            }

            bytes.add(nameLine.getBytes(
                    Charset.forName(Printer.getPrinterCharset())));
        }
    }

    /**
     * Ticket head: a centred title, the edit date pushed to the right edge, the order number
     * right-aligned, the seller's full name, then zone, place and guest count packed into as few
     * lines as the width allows.
     */
    private void addKitchenHeader(ArrayList<byte[]> bytes, int maxPrintSize){
        bytes.add(Printer.SET_CENTER);
        bytes.add("\u041f\u041e\u041f\u0415\u0420\u0415\u0414\u041d\u0404 \u0417\u0410\u041c\u041e\u0412\u041b\u0415\u041d\u041d\u042f\n".getBytes(
                Charset.forName(PrinterKitchen.getPrinterCharset())));
        bytes.add(Printer.SET_LEFT);

        String dateStr = getFormatedDateEdit();
        String date = "\u0414\u0430\u0442\u0430: ";
        // Spaces go between the label and the date until the line is exactly the width; a pair
        // already longer is left unpadded.
        while ((date + dateStr).length() < maxPrintSize) {
            date += " ";
        }

        date += dateStr + "\n";

        bytes.add(date.getBytes(Charset.forName(PrinterKitchen.getPrinterCharset())));

        bytes.add(Printer.SET_RIGHT);
        String number = "\u0417\u0430\u043c\u043e\u0432\u043b\u0435\u043d\u043d\u044f: " + orderNumber + "\n";
        bytes.add(number.getBytes(Charset.forName(PrinterKitchen.getPrinterCharset())));
        bytes.add(Printer.SET_LEFT);

        String seller = "\u0412\u0456\u0434\u043f\u043e\u0432\u0456\u0434\u0430\u043b\u044c\u043d\u0438\u0439: " + new Seller(context, db, sellerId).getFullName() + "\n";
        bytes.add(seller.getBytes(Charset.forName(PrinterKitchen.getPrinterCharset())));

        Zone zone = new Zone(context, db, zoneId);
        Place place = new Place(context, db, placeId);

        String zoneStr = "\u0417\u0430\u043b: " + zone.getName();
        String placeStr = "\u0421\u0442\u0456\u043b: " + place.getName();
        String guestsStr = "\u0413\u043e\u0441\u0442\u0435\u0439: " + guests;

        // A zone that is not found prints nothing. The place joins the zone on one line if zone,
        // space and place fit the width, otherwise the zone gets its own line; the guest text
        // joins the same way. Example at width 32: 20 characters of zone and place plus a space
        // and 11 of guests make 32, so everything shares one line.
        if(zone.getZoneId() <= 0) {
            zoneStr = "";
        }
        if(place.getPlaceId() > 0 ){
            if((zoneStr + " " + placeStr).length() > maxPrintSize) {
                bytes.add((zoneStr + "\n").getBytes(Charset.forName(PrinterKitchen.getPrinterCharset())));
            } else {
                placeStr = zoneStr + " " + placeStr;
            }
        } else {
            placeStr = zoneStr;
        }

        if((placeStr + " " + guestsStr).length() > maxPrintSize) {
            bytes.add((placeStr + "\n").getBytes(Charset.forName(PrinterKitchen.getPrinterCharset())));
        } else {
            guestsStr = placeStr + " " + guestsStr;
        }

        guestsStr += "\n";

        bytes.add(guestsStr.getBytes(Charset.forName(PrinterKitchen.getPrinterCharset())));
    }

    /**
     * Same head as addKitchenHeader, encoded in the bar printer's charset.
     */
    private void addBarHeader(ArrayList<byte[]> bytes, int maxPrintSize){
        bytes.add(Printer.SET_CENTER);
        bytes.add("\u041f\u041e\u041f\u0415\u0420\u0415\u0414\u041d\u0404 \u0417\u0410\u041c\u041e\u0412\u041b\u0415\u041d\u041d\u042f\n".getBytes(
                Charset.forName(PrinterBar.getPrinterCharset())));
        bytes.add(Printer.SET_LEFT);

        String dateStr = getFormatedDateEdit();
        String date = "\u0414\u0430\u0442\u0430: ";
        while ((date + dateStr).length() < maxPrintSize) {
            date += " ";
        }

        date += dateStr + "\n";

        bytes.add(date.getBytes(Charset.forName(PrinterBar.getPrinterCharset())));

        bytes.add(Printer.SET_RIGHT);
        String number = "\u0417\u0430\u043c\u043e\u0432\u043b\u0435\u043d\u043d\u044f: " + orderNumber + "\n";
        bytes.add(number.getBytes(Charset.forName(PrinterBar.getPrinterCharset())));
        bytes.add(Printer.SET_LEFT);

        String seller = "\u0412\u0456\u0434\u043f\u043e\u0432\u0456\u0434\u0430\u043b\u044c\u043d\u0438\u0439: " + new Seller(context, db, sellerId).getFullName() + "\n";
        bytes.add(seller.getBytes(Charset.forName(PrinterBar.getPrinterCharset())));

        Zone zone = new Zone(context, db, zoneId);
        Place place = new Place(context, db, placeId);

        String zoneStr = "\u0417\u0430\u043b: " + zone.getName();
        String placeStr = "\u0421\u0442\u0456\u043b: " + place.getName();
        String guestsStr = "\u0413\u043e\u0441\u0442\u0435\u0439: " + guests;

        if(zone.getZoneId() <= 0) {
            zoneStr = "";
        }
        if(place.getPlaceId() > 0 ){
            if((zoneStr + " " + placeStr).length() > maxPrintSize) {
                bytes.add((zoneStr + "\n").getBytes(Charset.forName(PrinterBar.getPrinterCharset())));
            } else {
                placeStr = zoneStr + " " + placeStr;
            }
        } else {
            placeStr = zoneStr;
        }

        if((placeStr + " " + guestsStr).length() > maxPrintSize) {
            bytes.add((placeStr + "\n").getBytes(Charset.forName(PrinterBar.getPrinterCharset())));
        } else {
            guestsStr = placeStr + " " + guestsStr;
        }

        guestsStr += "\n";

        bytes.add(guestsStr.getBytes(Charset.forName(PrinterBar.getPrinterCharset())));
    }

    /**
     * Receipt head; only the title depends on isReturn, and the rest matches the kitchen head
     * using the main printer's charset.
     */
    private void addHeader(ArrayList<byte[]> bytes, int maxPrintSize){
        bytes.add(Printer.SET_CENTER);
        String  header = isReturn() ?
                "\u041f\u043e\u0432\u0435\u0440\u043d\u0435\u043d\u043d\u044f \u0442\u043e\u0432\u0430\u0440\u0443\n" :
                "\u041a\u0432\u0438\u0442\u0430\u043d\u0446\u0456\u044f \u043f\u0440\u043e \u043e\u043f\u043b\u0430\u0442\u0443 \u0437\u0430\u043c\u043e\u0432\u043b\u0435\u043d\u043d\u044f\n";
        bytes.add(header.getBytes(Charset.forName(Printer.getPrinterCharset())));
        bytes.add(Printer.SET_LEFT);

        String dateStr = getFormatedDateEdit();
        String date = "\u0414\u0430\u0442\u0430: ";
        while ((date + dateStr).length() < maxPrintSize) {
            date += " ";
        }

        date += dateStr + "\n";

        bytes.add(date.getBytes(Charset.forName(Printer.getPrinterCharset())));

        bytes.add(Printer.SET_RIGHT);
        String number = "\u0417\u0430\u043c\u043e\u0432\u043b\u0435\u043d\u043d\u044f: " + orderNumber + "\n";
        bytes.add(number.getBytes(Charset.forName(Printer.getPrinterCharset())));
        bytes.add(Printer.SET_LEFT);

        String seller = "\u0412\u0456\u0434\u043f\u043e\u0432\u0456\u0434\u0430\u043b\u044c\u043d\u0438\u0439: " + new Seller(context, db, sellerId).getFullName() + "\n";
        bytes.add(seller.getBytes(Charset.forName(Printer.getPrinterCharset())));

        Zone zone = new Zone(context, db, zoneId);
        Place place = new Place(context, db, placeId);

        String zoneStr = "\u0417\u0430\u043b: " + zone.getName();
        String placeStr = "\u0421\u0442\u0456\u043b: " + place.getName();
        String guestsStr = "\u0413\u043e\u0441\u0442\u0435\u0439: " + guests;

        if(zone.getZoneId() <= 0) {
            zoneStr = "";
        }
        if(place.getPlaceId() > 0 ){
            if((zoneStr + " " + placeStr).length() > maxPrintSize) {
                bytes.add((zoneStr + "\n").getBytes(Charset.forName(Printer.getPrinterCharset())));
            } else {
                placeStr = zoneStr + " " + placeStr;
            }
        } else {
            placeStr = zoneStr;
        }

        if((placeStr + " " + guestsStr).length() > maxPrintSize) {
            bytes.add((placeStr + "\n").getBytes(Charset.forName(Printer.getPrinterCharset())));
        } else {
            guestsStr = placeStr + " " + guestsStr;
        }

        guestsStr += "\n";

        bytes.add(guestsStr.getBytes(Charset.forName(Printer.getPrinterCharset())));
    }

    /**
     * feedCount newline characters as one chunk, encoded with the main printer's charset for every
     * ticket type.
     */
    private void addFeed(ArrayList<byte[]> bytes, int feedCount){
        String dots = "";
        for (int i = 0; i < feedCount; i++){
            dots += "\n";
        }
        bytes.add(dots.getBytes(Charset.forName(Printer.getPrinterCharset())));
    }

    /**
     * Prints a dashed line and the total caption padded so that the amount ends in an 8-character
     * field at the right edge. Cash and change rows follow when the cash method and the
     * change-calculator setting are both on, and the footer text from settings comes last when it
     * is not blank.
     */
    private void addFooter(ArrayList<byte[]> bytes, int maxPrintSize){
        bytes.add(printLine(maxPrintSize).getBytes(
                Charset.forName(Printer.getPrinterCharset())));

        String total = isReturn() ?
                "\u0420\u0410\u0417\u041e\u041c \u041f\u041e\u0412\u0415\u0420\u041d\u0415\u041d\u041e: " :
                "\u0420\u0410\u0417\u041e\u041c \u0414\u041e \u0421\u041f\u041b\u0410\u0422\u0418: ";
        String value = getFormatedTotal();

        while (total.length() < maxPrintSize - 8){
            total += " ";
        }
        while (value.length() < 8){
            value = " " + value;
        }

        total = total + value + "\n";

        Setting setting = ActivityMain.getSetting();

        if (getPaymentMethodId() == PAYMENT_METHOD_MONEY &&
                setting.getValue(R.string.setting_general_show_change_calculator, false)){
            // A paid amount below the total, including the default 0, is raised to the total here,
            // so the change prints as 0; this also changes paySum itself.
            if (paySum < getTotal()) {
                paySum = getTotal();
            }
            // The change: paid 100, total 87.50 gives 12.50.
            double change = this.paySum - getTotal();

            String payStr = Common.numFormat(this.paySum, 2);
            while (payStr.length() < 8){
                payStr = " " + payStr;
            }
            // The paid and change rows are each right-aligned to the full width, with the amount
            // in the last 8 characters.
            payStr = "\u0413\u043e\u0442\u0456\u0432\u043a\u043e\u044e " + payStr;

            while (payStr.length() < maxPrintSize){
                payStr = " " + payStr;
            }
            total = total + payStr + "\n";

            String sumStr = Common.numFormat(change, 2);
            while (sumStr.length() < 8){
                sumStr = " " + sumStr;
            }
            sumStr = "\u0420\u0435\u0448\u0442\u0430 " + sumStr;

            while (sumStr.length() < maxPrintSize){
                sumStr = " " + sumStr;
            }
            total = total + sumStr + "\n";
        }

        // The footer text is appended as it is, without wrapping to the paper width.
        String footer = setting.getValue(R.string.setting_printer_footer, "");
        if(footer != null && footer.trim().length() > 0) {
            total = total + footer + "\n";
        }
        bytes.add(total.getBytes(
                Charset.forName(Printer.getPrinterCharset())));
    }

    /**
     * A rule of maxPrintSize dashes ending in a newline.
     */
    private String printLine(int maxPrintSize){
        String line = "";
        for (int i = 0; i < maxPrintSize; i++){
            line += "-";
        }
        return line + "\n";
    }

    public interface OnOrderInfoChangeListener {
        void onChange(OrderInfo orderInfo);
    }

    /**
     * One order line. As an inner class, its constructors and parseJSON read and advance the
     * enclosing order's lastSortOrder, and its quantity setters check that the enclosing order is
     * open. quantityK and quantityB hold how much was already sent to kitchen and bar; for
     * products not marked for kitchen or bar they follow quantity, so those lines never print
     * there.
     */
    public class OrderProduct implements Comparable<OrderProduct> {

        /**
         * Row id in table_order_product; convertToOrder resets it and every saveProduct rewrites
         * it.
         */
        private long _id = 0;
        private long orderProductId = 0;
        private long productId = 0;
        private int sortOrder = 0;
        private double quantity = 0;
        private double quantityK = 0;
        private double quantityB = 0;
        private double price = 0;
        private double discount = 0;
        private long productFeatureId = 0;
        private String productFeatureName = "";
        private String comment = "";
        private String exciseStamps = "";
        private boolean exciseStampRequire = false;
        private boolean isKitchen = false;
        private boolean isBar = false;

        /**
         * null when the line has no options; getOptionsKey, getOptionNames and asJSON treat null
         * as none.
         */
        private OrderProductOption[] orderProductOptions = null;

        public boolean isOpened() {
            return OrderInfo.this.isOpened();
        }

        public boolean orderHasId(){
            return OrderInfo.this.get_Id() > 0;
        }

        public boolean isKitchen() {
            return isKitchen;
        }

        public boolean isBar() {
            return isBar;
        }

        /**
         * Wraps the comment to printerWidth minus 2, each printed line starting with "* ", and
         * blank source lines are dropped. Example at width 12 (10 columns): "no onions please"
         * gives "* no onions" and "* please". A single word longer than the limit stays whole on
         * its own line.
         */
        public String getFormatComment(int printerWidth) {
            int colCount = printerWidth - 2;
            String comment = "";
            for (String oneStr : this.comment.split("\n")) {
                oneStr = oneStr.trim();
                if (oneStr.length() == 0) {
                    continue;
                }
                String[] words = oneStr.split(" ");
                String oneLine = "";
                for (String word : words) {
                    word = word.trim();
                    if (word.length() == 0) {
                        continue;
                    }
                    if (oneLine.length() == 0) {
                        oneLine = word;
                    } else {
                        if ((oneLine + " " + word).length() <= colCount) {
                            oneLine += " " + word;
                        } else {
                            comment += "* " + oneLine + "\n";
                            oneLine = word;
                        }
                    }
                }
                if (oneLine.length() > 0) {
                    comment += "* " + oneLine + "\n";
                }
            }
            return comment;
        }

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
            OrderInfo.this.setChanged();
        }

        /**
         * Used by restoreJSON before parseJSON; unlike the other constructor it does not take a
         * sort order from the counter.
         */
        public OrderProduct(){

        }

        /**
         * sortOrder takes the enclosing order's counter and advances it, so lines made later sort
         * after earlier ones.
         */
        public OrderProduct(long productId, double price, double discount,
                            boolean isKitchen, boolean isBar, boolean isExciseStampRequire, String exciseStamps){
            this.productId = productId;
            this.price = price;
            this.discount = discount;
            this.isKitchen = isKitchen;
            this.exciseStampRequire = isExciseStampRequire;
            this.exciseStamps = exciseStamps;
            this.isBar = isBar;
            this.sortOrder = lastSortOrder++;
        }

        /**
         * Ascending by sortOrder; the sorted getters rely on this through Arrays.sort.
         */
        @Override
        public int compareTo(OrderProduct o) {
            return this.sortOrder - o.sortOrder;
        }

        /**
         * Empty when FragmentOrder.showArticles is off. Otherwise it returns the feature's article
         * for a line with a feature, empty if that feature is not found, and the product's article
         * for other lines.
         */
        public String getArticle() {
            if (!FragmentOrder.showArticles) {
                return "";
            }
            String article = "";
            if (productFeatureId > 0) {
                ProductFeature productFeature = ProductFeature.getProductFeature(OrderInfo.this.context, ActivityMain.getDB(), productFeatureId, 0);
                if (productFeature != null) {
                    article = productFeature.getFeatureArticle();
                }
            } else {
                Product product = Product.getProduct(ActivityMain.getDB(), getProductId());
                article = product.getArticle();
            }
            return article;
        }

        /**
         * The trimmed feature name is followed directly by the option names, with no separator
         * between them.
         */
        public String getOptionDescription(){
            String optionDescription = "";
            if (productFeatureId > 0) {
                optionDescription += productFeatureName.trim();
            }
            optionDescription += getOptionNames();
            return optionDescription;
        }

        /**
         * Groups consecutive options with the same productOptionId: the option name, a colon, then
         * its values joined by commas, with groups joined by "; ". Example: Size/Large,
         * Sauce/Ketchup, Sauce/Mustard gives "Size: Large; Sauce: Ketchup, Mustard". Only adjacent
         * options of one group merge.
         */
        private String getOptionNames() {
            String names = "";

            if (orderProductOptions != null) {
                long productOptionId = 0;
                int optionValueCount = 0;
                for (OrderProductOption orderProductOption : orderProductOptions) {
                    if (productOptionId != orderProductOption.getProductOptionId()){
                        productOptionId = orderProductOption.getProductOptionId();
                        if (names.length() > 0) {
                            names += "; ";
                        }
                        names += orderProductOption.getName() + ": ";
                        optionValueCount = 0;
                    }
                    if (optionValueCount > 0) {
                        names += ", ";
                    }
                    names += orderProductOption.getFullName();
                    optionValueCount++;
                }
            }
            return names;
        }

        /**
         * Records the current quantity as sent. An unsaved line keeps the new value only in memory
         * until saveOrder writes it.
         */
        public void saveKitchen() {
            quantityK = quantity;
            if (_id <= 0) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put(COL_OP_QUANTITY_KITCHEN, quantityK);
            try {
                db.beginTransactionNonExclusive();
                db.update(TABLE_ORDER_PRODUCT, values, COL_ID + " = ?", new String[]{_id + ""});
                db.setTransactionSuccessful();
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        public void saveBar() {
            quantityB = quantity;
            if (_id <= 0) {
                return;
            }
            ContentValues values = new ContentValues();
            values.put(COL_OP_QUANTITY_BAR, quantityB);
            try {
                db.beginTransactionNonExclusive();
                db.update(TABLE_ORDER_PRODUCT, values, COL_ID + " = ?", new String[]{_id + ""});
                db.setTransactionSuccessful();
            } catch (Exception e){
                e.printStackTrace();
            } finally {
                db.endTransaction();
            }
        }

        /**
         * Inserts the line under orderId, reusing its _id when it has one so the row keeps its id
         * after saveOrder deleted it, then stores the new row id. One option row per option is
         * inserted pointing at that id. Both the discounted price and the base price are stored.
         */
        public void saveProduct(long orderId, DB db) {
            ContentValues values = new ContentValues();
            if (_id > 0) {
                values.put(COL_ID, _id);
            }
            values.put(COL_OP_ORDER_PRODUCT_ID, orderProductId);
            values.put(COL_OP_ORDER_ID, orderId);
            values.put(COL_OP_PRODUCT_ID, productId);
            values.put(COL_OP_SORT_ORDER, sortOrder);
            values.put(COL_OP_QUANTITY, quantity);
            values.put(COL_OP_QUANTITY_KITCHEN, quantityK);
            values.put(COL_OP_IS_KITCHEN, isKitchen ? 1 : 0);
            values.put(COL_OP_QUANTITY_BAR, quantityB);
            values.put(COL_OP_IS_BAR, isBar ? 1 : 0);
            values.put(COL_OP_PRICE_NO_DISCOUNT, price);
            values.put(COL_OP_PRICE, getPrice());
            values.put(COL_OP_DISCOUNT, discount);
            values.put(COL_OP_FEATURE_ID, productFeatureId);
            values.put(COL_OP_FEATURE_NAME, productFeatureName);
            values.put(COL_OP_COMMENT, comment);
            values.put(COL_OP_EXCISE_STAMPS, exciseStamps);
            values.put(COL_OP_EXCISE_STAMP_REQUIRE, exciseStampRequire ? 1 : 0);

            long id = db.insert(TABLE_ORDER_PRODUCT, null, values);
            _id = id;
            if (orderProductOptions != null){
                for (int i = 0; i < orderProductOptions.length; i++) {
                    OrderProductOption option = orderProductOptions[i];
                    values.clear();
                    values.put(COL_OPO_PRODUCT_OPTION_ID, option.getProductOptionId());
                    values.put(COL_OPO_ORDER_PRODUCT_ID, id);
                    values.put(COL_OPO_PRODUCT_ID, option.getProductId());
                    values.put(COL_OPO_SORT_ORDER, option.getSortOrder());
                    values.put(COL_OPO_NAME, option.getOptionValueName());
                    values.put(COL_OPO_VALUE_ID, option.getOptionValueId());
                    values.put(COL_OPO_VALUE_NAME, option.getOptionValueName());
                    values.put(COL_OPO_VALUE_PRICE, option.getOptionPrice());
                    values.put(COL_OPO_VALUE_PRICE_PREFIX, option.getOptionPricePrefix());
                    values.put(COL_OPO_VARIANT_VALUE, option.getVariantValue());

                    db.insert(TABLE_ORDER_PRODUCT_OPTION, null, values);
                }
            }
            ObjGSCafe.callOnDataChangeListener("saveOrder");
        }

        /**
         * Goes through removeOrderProduct, so the line stays in the map with quantity 0.
         */
        public void remove(){
            if(!OrderInfo.this.isOpened()){
                return;
            }
            OrderInfo.this.removeOrderProduct(this.getKey());
        }

        /**
         * Ignored unless the order is open; it neither recomputes totals nor marks changes, which
         * setOPChanged does.
         */
        public void setQuantity(double quantity){
            if(!OrderInfo.this.isOpened()){
                return;
            }
            this.quantity = quantity;
            checkForKitchen();
            checkForBar();
        }

        /**
         * For a line not marked for the kitchen, quantityK mirrors quantity, keeping
         * printToKitchen false.
         */
        private void checkForKitchen(){
            if (!isKitchen) {
                quantityK = quantity;
            }
        }

        /**
         * For a line not marked for the bar, quantityB mirrors quantity, keeping printToBar false.
         */
        private void checkForBar(){
            if (!isBar) {
                quantityB = quantity;
            }
        }

        public void addQuantity(double quantity){
            if(!OrderInfo.this.isOpened()){
                return;
            }
            this.quantity += quantity;
            checkForKitchen();
            checkForBar();
        }

        public boolean printToKitchen(){
            return quantityK != quantity;
        }

        public boolean printToBar() {
            return quantityB != quantity;
        }

        /**
         * Recomputes totals; soft runs the full setChanged with listener and JSON snapshot,
         * otherwise only the flag is raised.
         */
        public void setOPChanged(boolean soft){
            refreshTotal();
            if (soft) {
                OrderInfo.this.setChanged();
            } else {
                OrderInfo.this.hasChanges = true;
            }
        }

        public double getQuantity() {
            return quantity;
        }

        /**
         * MD5 of product id, discount, base price, feature id and the options' keys; lines equal
         * in all of these share one map entry. Quantity and comment are not part of the key.
         */
        public String getKey(){
            return Common.md5(productId + "_" + discount + "_" + getPriceNoDiscount() + "_" + productFeatureId + "_" + getOptionsKey());
        }

        public long getProductId() {
            return productId;
        }

        public double getKitchenQuantity() {
            return quantity - quantityK;
        }

        public double getBarQuantity() {
            return quantity - quantityB;
        }

        /**
         * Base price less the percent discount: 80 at 15 gives 80 - 12 = 68.
         */
        public double getPrice() {
            double price = getPriceNoDiscount();
            return price - price * this.discount * 0.01;
        }

        public double getPriceNoDiscount() {
            return price;
        }

        /**
         * Discount for the whole line, never negative: 80 at 15 percent with quantity 2 gives (80
         * - 68) * 2 = 24, and a negative percent gives 0.
         */
        public double getDiscountValue() {
            double discountValue = (getPriceNoDiscount() - getPrice()) * getQuantity();
            if(discountValue > 0){
                return discountValue;
            }
            return 0;
        }

        public boolean isExciseStampRequired() {
            return exciseStampRequire;
        }

        /**
         * Splits the stored text on commas and drops blank parts; null gives an empty list.
         */
        public ArrayList<String> getExciseStamps() {
            String[] exciseStampsArray;
            if (this.exciseStamps == null) {
                exciseStampsArray = new String[0];
            } else {
                exciseStampsArray = this.exciseStamps.split(",");
            }
            ArrayList<String> stamps = new ArrayList<>();
            for (String stamp : exciseStampsArray) {
                if (!stamp.trim().equals("")) {
                    stamps.add(stamp);
                }
            }
            return stamps;
        }

        /**
         * Joins non-blank stamps with commas; for example "A", "" and "B" are stored as "A,B".
         */
        public void setExciseStamps(ArrayList<String> exciseStamps) {
            this.exciseStamps = "";
            for (String stamp : exciseStamps) {
                if (!stamp.trim().equals("")) {
                    if (!this.exciseStamps.equals("")) {
                        this.exciseStamps += ",";
                    }
                    this.exciseStamps += stamp;
                }
            }
        }

        /**
         * Discount percent to 2 places followed by "%".
         */
        public String getDiscountSizeFormat(){
            String discountSize = Common.numFormat(discount, 2);
            discountSize += "%";
            return discountSize;
        }

        /**
         * Adds to the given price each option's delta, computed against that same price.
         */
        public double getOptionsPrice(double price) {
            if (orderProductOptions != null && orderProductOptions.length > 0){
                double optionsPrice = 0;
                for (OrderProductOption orderProductOption : orderProductOptions){
                    optionsPrice += orderProductOption.getPrice(price);
                }
                price += optionsPrice;
            }
            return price;
        }

        /**
         * Concatenates option keys in array order, so the same options in another order give
         * another line key.
         */
        public String getOptionsKey() {
            String key = "";
            if (orderProductOptions != null && orderProductOptions.length > 0){
                for (OrderProductOption orderProductOption : orderProductOptions){
                    key += orderProductOption.getKey();
                }
            }
            return key;
        }

        public double getTotal() {
            return getPrice() * quantity;
        }

        public double getTotalNoDiscount() {
            return getPriceNoDiscount() * quantity;
        }

        /**
         * Prints whole numbers without decimals when the value rounds to the same thousandths:
         * 2.0004 becomes "2", while 2.5 gets 3 decimal places through Common.numFormat.
         */
        public String getFormatQuantity() {
            if (Math.round(quantity * 1000) == Math.round(quantity) * 1000) {
                return Math.round(quantity) + "";
            }
            return Common.numFormat(quantity, 3);
        }

        /**
         * Same rule for the pending kitchen amount, which is negative after a reduction.
         */
        public String getFormatKitchenQuantity() {
            if (Math.round((quantity - quantityK) * 1000) == Math.round(quantity - quantityK) * 1000) {
                return Math.round(quantity - quantityK) + "";
            }
            return Common.numFormat(quantity - quantityK, 3);
        }

        public String getFormatBarQuantity() {
            if (Math.round((quantity - quantityB) * 1000) == Math.round(quantity - quantityB) * 1000) {
                return Math.round(quantity - quantityB) + "";
            }
            return Common.numFormat(quantity - quantityB, 3);
        }

        public String getFormatTotal(){
            return Common.numFormat(this.getTotal(), 2);
        }

        public String getFormatTotalNoDiscount(){
            return Common.numFormat(this.getTotalNoDiscount(), 2);
        }

        public JSONObject asJSON(){
            JSONObject orderProduct = new JSONObject();
            Common.putLongToJSON(orderProduct, COL_ID, _id);
            Common.putLongToJSON(orderProduct, COL_OP_ORDER_PRODUCT_ID, orderProductId);
            Common.putLongToJSON(orderProduct, COL_OP_PRODUCT_ID, productId);
            Common.putValueToJSON(orderProduct, COL_OP_SORT_ORDER, sortOrder);
            Common.putValueToJSON(orderProduct, COL_OP_PRICE_NO_DISCOUNT, price);
            Common.putValueToJSON(orderProduct, COL_OP_PRICE, getPrice());
            Common.putValueToJSON(orderProduct, COL_OP_DISCOUNT, discount);
            Common.putValueToJSON(orderProduct, COL_OP_QUANTITY, quantity);
            Common.putValueToJSON(orderProduct, COL_OP_QUANTITY_KITCHEN, quantityK);
            Common.putValueToJSON(orderProduct, COL_OP_IS_KITCHEN, isKitchen ? 1 : 0);
            Common.putValueToJSON(orderProduct, COL_OP_QUANTITY_BAR, quantityB);
            Common.putValueToJSON(orderProduct, COL_OP_IS_BAR, isBar ? 1 : 0);
            Common.putLongToJSON(orderProduct, COL_OP_FEATURE_ID, productFeatureId);
            Common.putValueToJSON(orderProduct, COL_OP_FEATURE_NAME, productFeatureName);
            Common.putValueToJSON(orderProduct, COL_OP_COMMENT, comment);
            Common.putValueToJSON(orderProduct, COL_OP_EXCISE_STAMPS, exciseStamps);
            Common.putValueToJSON(orderProduct, COL_OP_EXCISE_STAMP_REQUIRE, exciseStampRequire ? 1 : 0);

            JSONArray jsonOptions = new JSONArray();
            if (orderProductOptions != null) {
                for (OrderProductOption orderProductOption : orderProductOptions) {
                    Common.putValueToJSON(jsonOptions, orderProductOption.asJSON());
                }
            }
            Common.putValueToJSON(orderProduct, "options", jsonOptions);
            return orderProduct;
        }

        /**
         * Reads the layout written by asJSON, with missing keys giving 0 or empty. A restored
         * sortOrder above the enclosing lastSortOrder raises that counter to the value plus one.
         * If any option fails to parse, the line keeps no options.
         */
        public void parseJSON(JSONObject orderProduct) {
            this._id = Common.getLongFromJSON(orderProduct, COL_ID, 0);
            this.orderProductId = Common.getLongFromJSON(orderProduct, COL_OP_ORDER_PRODUCT_ID, 0);
            this.productId = Common.getLongFromJSON(orderProduct, COL_OP_PRODUCT_ID, 0);
            this.sortOrder = Common.getValueFromJSON(orderProduct, COL_OP_SORT_ORDER, 0);
            if (this.sortOrder > lastSortOrder) {
                lastSortOrder = this.sortOrder + 1;
            }
            this.price = Common.getValueFromJSON(orderProduct, COL_OP_PRICE_NO_DISCOUNT, 0D);
            this.discount = Common.getValueFromJSON(orderProduct, COL_OP_DISCOUNT, 0D);
            this.quantity = Common.getValueFromJSON(orderProduct, COL_OP_QUANTITY, 0D);
            this.quantityK = Common.getValueFromJSON(orderProduct, COL_OP_QUANTITY_KITCHEN, 0D);
            this.isKitchen = Common.getValueFromJSON(orderProduct, COL_OP_IS_KITCHEN, 0) > 0;
            this.quantityB = Common.getValueFromJSON(orderProduct, COL_OP_QUANTITY_BAR, 0D);
            this.isBar = Common.getValueFromJSON(orderProduct, COL_OP_IS_BAR, 0) > 0;
            this.productFeatureId = Common.getLongFromJSON(orderProduct, COL_OP_FEATURE_ID, 0);
            this.productFeatureName = Common.getValueFromJSON(orderProduct, COL_OP_FEATURE_NAME, "");
            this.comment = Common.getValueFromJSON(orderProduct, COL_OP_COMMENT, "");
            this.exciseStamps = Common.getValueFromJSON(orderProduct, COL_OP_EXCISE_STAMPS, "");
            this.exciseStampRequire = Common.getValueFromJSON(orderProduct, COL_OP_EXCISE_STAMP_REQUIRE, 0) != 0;

            JSONArray jOptions = Common.getValueFromJSON(orderProduct, "options", new JSONArray());
            // Sized up front; a parse failure replaces the array with an empty one so no null
            // slots remain.
            orderProductOptions = new OrderProductOption[jOptions.length()];
            for (int j = 0; j < jOptions.length(); j++) {
                try {
                    OrderProductOption opo = new OrderProductOption(OrderInfo.this.db);
                    opo.parseJSON(jOptions.getJSONObject(j));
                    orderProductOptions[j] = opo;
                } catch (Exception e){
                    e.printStackTrace();
                    orderProductOptions = new OrderProductOption[0];
                    break;
                }
            }
        }

        public boolean hasComment() {
            return comment.trim().length() > 0;
        }
    }

    /**
     * A chosen value of one product option together with its price rule, kept per line and stored
     * in table_order_product_option.
     */
    public static class OrderProductOption {
        private long productOptionId = 0;
        private long productId = 0;
        private int sortOrder = 0;
        private String name = "";
        private long optionValueId = 0;
        private long optionValueFeatureId = 0;
        private String optionValueName = "";
        private double optionPrice = 0;
        private int optionPricePrefix = 0;
        private double variantValue = 0;
        private DB db = null;

        public OrderProductOption(DB db) {
            this.db = db;
        }

        /**
         * MD5 of every stored field except the option name and value name, so two options
         * differing only in those names give the same key.
         */
        public String getKey() {
            return Common.md5(productOptionId + "_" + productId + "_" + optionValueFeatureId + "_" + sortOrder + "_" +
                    optionValueId + "_" + optionPrice + "_" + optionPricePrefix + "_" + variantValue);
        }

        public JSONObject asJSON() {
            JSONObject object = new JSONObject();
            Common.putLongToJSON(object, COL_OPO_PRODUCT_OPTION_ID, productOptionId);
            Common.putLongToJSON(object, COL_OPO_PRODUCT_ID, productId);
            Common.putValueToJSON(object, COL_OPO_SORT_ORDER, sortOrder);
            Common.putValueToJSON(object, COL_OPO_NAME, name);
            Common.putLongToJSON(object, COL_OPO_VALUE_ID, optionValueId);
            Common.putLongToJSON(object, COL_OPO_VALUE_FEATURE_ID, optionValueFeatureId);
            Common.putValueToJSON(object, COL_OPO_VALUE_NAME, optionValueName);
            Common.putValueToJSON(object, COL_OPO_VALUE_PRICE, optionPrice);
            Common.putValueToJSON(object, COL_OPO_VALUE_PRICE_PREFIX, optionPricePrefix);
            Common.putValueToJSON(object, COL_OPO_VARIANT_VALUE, variantValue);
            return object;
        }

        public void parseJSON(JSONObject object) {
            this.productOptionId = Common.getLongFromJSON(object, COL_OPO_PRODUCT_OPTION_ID, 0);
            this.productId = Common.getLongFromJSON(object, COL_OPO_PRODUCT_ID, 0);
            this.sortOrder = Common.getValueFromJSON(object, COL_OPO_SORT_ORDER, 0);
            this.name = Common.getValueFromJSON(object, COL_OPO_NAME, "");
            this.optionValueId = Common.getLongFromJSON(object, COL_OPO_VALUE_ID, 0);
            this.optionValueFeatureId = Common.getLongFromJSON(object, COL_OPO_VALUE_FEATURE_ID, 0);
            this.optionValueName = Common.getValueFromJSON(object, COL_OPO_VALUE_NAME, "");
            this.optionPrice = Common.getValueFromJSON(object, COL_OPO_VALUE_PRICE, 0D);
            this.optionPricePrefix = Common.getValueFromJSON(object, COL_OPO_VALUE_PRICE_PREFIX, 0);
            this.variantValue = Common.getValueFromJSON(object, COL_OPO_VARIANT_VALUE, 0D);
        }

        /**
         * Delta this option adds to the given price, computed by calcDeltaPrice from optionPrice
         * and optionPricePrefix.
         */
        public double getPrice(double price) {
            return calcDeltaPrice(price, optionPrice, optionPricePrefix);
        }

        public String getFullName(){
            return optionValueName;
        }

        public long getProductOptionId() {
            return productOptionId;
        }

        public long getProductId() {
            return productId;
        }

        public int getSortOrder() {
            return sortOrder;
        }

        public String getName() {
            return name;
        }

        public void setProductOption(long productOptionId, long productId, int sortOrder, String name) {
            this.productOptionId = productOptionId;
            this.productId = productId;
            this.sortOrder = sortOrder;
            this.name = name;
        }

        public long getOptionValueId() {
            return optionValueId;
        }

        public long getOptionValueFeatureId() {
            return optionValueFeatureId;
        }

        public String getOptionValueName() {
            return optionValueName;
        }

        public double getOptionPrice() {
            return optionPrice;
        }

        public int getOptionPricePrefix() {
            return optionPricePrefix;
        }

        public void setOptionValue(long optionValueId, long optionValueFeatureId, String optionValueName, double variantValue, double optionPrice, int optionPricePrefix) {
            this.optionValueId = optionValueId;
            this.optionValueFeatureId = optionValueFeatureId;
            this.optionValueName = optionValueName;
            this.optionPrice = optionPrice;
            this.optionPricePrefix = optionPricePrefix;
            this.variantValue = variantValue;
        }

        public double getVariantValue() {
            return variantValue;
        }

        /**
         * Options of one line row, by the row's _id, ordered by sort_order then name. There are
         * none gives an empty array; null is returned only when the query yields no cursor.
         */
        public static OrderProductOption[] getOrderProductOptions(DB db, long orderProductId){
            OrderProductOption[] options = null;
            Cursor cursor = db.rawQuery("SELECT * FROM " + TABLE_ORDER_PRODUCT_OPTION +
                    " WHERE " + COL_OPO_ORDER_PRODUCT_ID + " = ? ORDER BY " +
                    COL_OPO_SORT_ORDER + " ASC, " + COL_OPO_NAME + " ASC ", new String[]{orderProductId + ""});
            if(cursor == null) {
                return null;
            }
            options = new OrderProductOption[cursor.getCount()];
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                OrderProductOption orderProductOption = new OrderProductOption(db);
                orderProductOption.setProductOption(
                        cursor.getLong(cursor.getColumnIndex(COL_OPO_PRODUCT_OPTION_ID)),
                        cursor.getLong(cursor.getColumnIndex(COL_OPO_PRODUCT_ID)),
                        cursor.getInt(cursor.getColumnIndex(COL_OPO_SORT_ORDER)),
                        cursor.getString(cursor.getColumnIndex(COL_OPO_NAME)));
                orderProductOption.setOptionValue(
                        cursor.getLong(cursor.getColumnIndex(COL_OPO_VALUE_ID)),
                        cursor.getLong(cursor.getColumnIndex(COL_OPO_VALUE_FEATURE_ID)),
                        cursor.getString(cursor.getColumnIndex(COL_OPO_VALUE_NAME)),
                        cursor.getDouble(cursor.getColumnIndex(COL_OPO_VARIANT_VALUE)),
                        cursor.getDouble(cursor.getColumnIndex(COL_OPO_VALUE_PRICE)),
                        cursor.getInt(cursor.getColumnIndex(COL_OPO_VALUE_PRICE_PREFIX)));
                options[i] = orderProductOption;
            }
            cursor.close();
            return options;
        }
    }

    /**
     * Price change for an option, with forPrice 200 and onPrice 10 as the example: prefix -2 gives
     * -20, -1 gives -10, 0 and 1 give 10, 2 gives 20, and 3 gives 10 - 200 = -190, which makes the
     * sum equal onPrice. Any other prefix gives 0.
     */
    public static double calcDeltaPrice(double forPrice, double onPrice, int prefix) {
        switch (prefix){
            case -2:
                return -(forPrice * onPrice) / 100;
            case -1:
                return -onPrice;
            case 0:
            case 1:
                return onPrice;
            case 2:
                return forPrice * onPrice / 100;
            case 3:
                return onPrice - forPrice;
            default:
                return 0;
        }
    }

}
