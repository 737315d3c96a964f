/*
 * Checks the full sync started from the menu. After the server's data changes, each local table
 * holds the server's rows, including deletions and edits. Orders and payments of the open shift
 * from elsewhere arrive with their lines. A local order still waiting for upload keeps its lines.
 * A sync that fails leaves the tables as they were and still returns to the home screen.
 */
package ua.com.telvolio.gscafe;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import ua.com.telvolio.gscafe.fragment.FragmentHome;
import ua.com.telvolio.gscafe.obj.OrderInfo;
import ua.com.telvolio.gscafe.obj.Product;

import static org.junit.Assert.assertEquals;

public class SyncTest extends AppHost {
    @Test
    public void menuSyncReplacesEveryTableAndGoesBack() throws Exception {
        startWithOpenShift();
        // the back office edits its data meanwhile; another terminal's order and payment are in the open shift
        JSONObject d = server.data();
        // Zones and seats with place_id 2 are dropped, so the sync has to delete rows as well as
        // add them.
        for (String key : new String[]{"zones", "seats"}) {
            JSONArray kept = new JSONArray();
            for (int i = 0; i < d.getJSONArray(key).length(); i++)
                if (d.getJSONArray(key).getJSONObject(i).getLong("place_id") != 2) kept.put(d.getJSONArray(key).get(i));
            d.put(key, kept);
        }
        d.getJSONArray("products").getJSONObject(0).put("name", "Ristretto");
        d.getJSONArray("customers").put(new JSONObject().put("customer_id", 2).put("name", "Petro Shevchuk"));
        // The fiscal token is expected to land in checkbox_setting.
        d.put("fiscal", new JSONObject().put("token", "T-1").put("license", "L-1"));
        long shift = ActivityMain.currentShiftId;
        // This order comes with one product line of quantity 2.
        d.getJSONArray("orders").put(new JSONObject().put("order_id", 50).put("uuid", "u-50").put("shift_id", shift)
                .put("doc_number", "2-50").put("total", 60).put("products", new JSONArray()
                        .put(new JSONObject().put("product_id", 1).put("quantity", 2).put("price", 30))));
        d.getJSONArray("payments").put(new JSONObject().put("_id", 9).put("payment_id", 7).put("uuid", "p-7")
                .put("shift_id", shift).put("debet", 100).put("doc_number", "P-7"));

        menu(R.string.menu_title_sync);
        waitForScreen(FragmentHome.class);

        String[][] tables = {{"table_seller", "sellers"}, {"table_zone", "zones"}, {"table_place", "seats"},
                {"table_category", "categories"}, {"table_product", "products"}, {"table_product_to_category", "product_categories"},
                {"table_product_price", "product_prices"}, {"table_price_list", "prices"}, {"table_product_feature", "product_features"},
                {"table_product_option", "product_options"}, {"table_customer", "customers"}, {"table_barcode", "product_barcodes"},
                {"table_payment_method", "payment_methods"}, {"table_payment_reason", "payment_reasons"},
                {"table_payment", "payments"}, {"table_order", "orders"}, {"table_shift", "shifts"}};
        // The table name is the assertion message, and each table's row count must equal the
        // length of its server array.
        for (String[] t : tables) assertEquals(t[0], d.getJSONArray(t[1]).length(), rows("SELECT * FROM " + t[0]));
        assertEquals(1, rows("SELECT * FROM table_discount"));
        // The server order's line arrives in table_order_product.
        assertEquals(1, rows("SELECT * FROM table_order_product WHERE quantity = 2"));
        assertEquals(1, rows("SELECT * FROM checkbox_setting WHERE key = 'token' AND value = 'T-1'"));
        assertEquals("Ristretto", Product.getProduct(ActivityMain.getDB(), 1).getName());
    }

    @Test
    public void localOrderNotYetUploadedKeepsItsLines() {
        startWithOpenShift();
        // offline: the upload thread is stopped (as onDestroy does), so the order stays in the queue
        Object upload = ReflectionHelpers.getField(activity, "syncData");
        ReflectionHelpers.callInstanceMethod(upload, "stop");
        // The status field turning false shows the upload thread has ended.
        waitUntil("upload stopped", () -> !(Boolean) ReflectionHelpers.getField(upload, "status"));
        OrderInfo order = new OrderInfo(activity, ActivityMain.getDB(), new Bundle());
        order.addOrderProduct(activity, Product.getProduct(ActivityMain.getDB(), 1), 2);
        order.addOrderProduct(activity, Product.getProduct(ActivityMain.getDB(), 3), 1); // pizza: its size and Next
        idle();
        // Choosing the 30 cm size and then Next completes the pizza line with one option.
        click(withText(dialogView(), "30 cm"));
        click(dialogView().findViewById(R.id.btnNext));
        order.saveOrder();

        menu(R.string.menu_title_sync);
        waitForScreen(FragmentHome.class);
        // The queued order survives the sync with both of its lines and its single option row.
        assertEquals(1, rows("SELECT * FROM table_order WHERE _id = " + order.get_Id()));
        assertEquals(2, rows("SELECT * FROM table_order_product WHERE order_id = " + order.get_Id()));
        assertEquals(1, rows("SELECT * FROM table_order_product_option"));
    }

    @Test
    public void failedSyncLeavesTablesAndStillGoesBack() throws Exception {
        startWithOpenShift();
        server.data().put("zones", new JSONArray());
        // The server is stopped after the zones are emptied. A sync that got through would empty
        // table_zone, so the unchanged counts show the failed sync touched nothing.
        server.stop();
        menu(R.string.menu_title_sync);
        waitForScreen(FragmentHome.class);
        // Three zones and five seats are the counts from the initial data.
        assertEquals(3, rows("SELECT * FROM table_zone"));
        assertEquals(5, rows("SELECT * FROM table_place"));
    }
}
