/*
 * Checks that records saved locally reach the sync server through the table_sync_data queue and
 * get their server ids back. A payment created by opening a shift above the last closing balance,
 * and an order saved with saveOrder, are both uploaded; the server's ids and doc numbers must then
 * appear in the local rows. When the server is down, a queued row is locked by each attempt
 * (date_locked) and stays queued; after a restart on the same port it is sent. The server's
 * warning about an unknown shift then shows as a toast.
 */
package ua.com.telvolio.gscafe;

import android.database.Cursor;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import stub.sync.SyncServer;
import ua.com.telvolio.gscafe.fragment.FragmentHome;
import ua.com.telvolio.gscafe.fragment.FragmentNewShift;
import ua.com.telvolio.gscafe.obj.OrderInfo;
import ua.com.telvolio.gscafe.obj.Product;

import static org.junit.Assert.assertEquals;

public class UploadTest extends AppHost {
    @Test
    public void savedPaymentAndOrderReachServerAndGetTheirIds() throws Exception {
        start();
        login("1234", FragmentNewShift.class);
        // 0.50 over the last closing balance of 500: the surplus is booked as a payment
        type(screen().getView(), "500.5");
        click(screen().getView().findViewById(R.id.btnKeyboardOk));
        waitForScreen(FragmentHome.class);
        OrderInfo order = saveOrder();

        // The queue is empty only after every queued record has been accepted.
        waitUntil("queue sent", () -> rows("SELECT * FROM table_sync_data") == 0);
        JSONObject payment = server.data().getJSONArray("payments").getJSONObject(0);
        // 500.5 entered against a closing balance of 500 leaves 0.5 booked as debet.
        assertEquals(0.5, payment.getDouble("debet"), 0.001);
        assertEquals(1, rows("SELECT * FROM table_payment WHERE payment_id = " + payment.getLong("payment_id")
                + " AND doc_number = '" + payment.getString("doc_number") + "'"));
        JSONObject stored = server.data().getJSONArray("orders").getJSONObject(0);
        assertEquals(order.getOrderNumber(), stored.getString("doc_number"));
        assertEquals(2, stored.getJSONArray("products").getJSONObject(0).getDouble("quantity"), 0);
        // The local order row, found by its local _id, must now carry the order_id the server
        // assigned.
        assertEquals(1, rows("SELECT * FROM table_order WHERE _id = " + order.get_Id() + " AND order_id = " + stored.getLong("order_id")));
    }

    @Test
    public void failedUploadStaysQueuedAndWarningsAreShown() throws Exception {
        startWithOpenShift();
        int port = server.getPort();
        JSONObject data = server.data();
        // The port and data are kept so the server can come back at the same URL the app already
        // stored.
        server.stop();
        OrderInfo order = saveOrder();
        // date_locked turns non-zero when an upload attempt takes the row.
        waitUntil("first try", () -> locked() > 0);
        long first = locked();
        // a second lock means the first try has finished: the row is still queued
        waitUntil("second try", () -> locked() != first);
        // After a failed attempt the row stays in the queue.
        assertEquals(1, rows("SELECT * FROM table_sync_data"));

        // With no shifts on the server, the order's shift is unknown, which produces the warning
        // checked below.
        data.put("shifts", new JSONArray());
        server = SyncServer.start(port, data);
        waitUntil("queue sent", () -> rows("SELECT * FROM table_sync_data") == 0);
        waitUntil("warning", () -> ("Order " + order.getOrderNumber() + ": unknown shift " + ActivityMain.currentShiftId)
                .equals(ShadowToast.getTextOfLatestToast()));
    }

    private OrderInfo saveOrder() {
        OrderInfo order = new OrderInfo(activity, ActivityMain.getDB(), new Bundle());
        // Product 1 with quantity 2; the first test checks that quantity on the server's copy.
        order.addOrderProduct(activity, Product.getProduct(ActivityMain.getDB(), 1), 2);
        order.saveOrder();
        return order;
    }

    /** date_locked of the queue's first row, 0 while no upload took it, -1 when the queue is empty. */
    private long locked() {
        Cursor c = ActivityMain.getDB().rawQuery("SELECT date_locked FROM table_sync_data");
        // Only the first row is read: -1 means an empty queue and 0 means no attempt has taken the
        // row yet.
        long v = c.moveToFirst() ? c.getLong(0) : -1;
        c.close();
        return v;
    }
}
