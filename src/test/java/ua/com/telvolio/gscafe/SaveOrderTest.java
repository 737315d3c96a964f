/*
 * Checks that saving an order prints one ticket per station and queues the order for upload. It
 * also checks that saving an open order again sends only the newly added quantity, while new
 * orders keep taking the next document number. Tickets are read from the bar and kitchen printers
 * set up by printers(), and the upload is checked in the server's orders array.
 */
package ua.com.telvolio.gscafe;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;

import ua.com.telvolio.gscafe.fragment.FragmentHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SaveOrderTest extends OrderHost {
    @Test
    public void saveSendsKitchenAndBarTicketsAndQueuesTheOrder() throws Exception {
        printers();
        // The flag has to be set before start, because the sync at login is what stores it.
        server.data().getJSONArray("products").getJSONObject(4).put("kitchen", 1); // Cheesecake goes to the kitchen
        startWithOpenShift();
        newOrder();
        add("Coffee", "Espresso");
        add("Coffee", "Espresso");
        add("Desserts", "Cheesecake");
        tap(R.id.btnOrderSave);
        waitForScreen(FragmentHome.class);

        assertTrue(bar.awaitJobs(1, 5000));
        assertTrue(kitchen.awaitJobs(1, 5000));
        String barText = bar.text("WINDOWS-1251");
        // Two Espresso taps merge into one line of quantity 2 on the first document number,
        // 0001-000001.
        assertTrue(barText, barText.contains("0001-000001") && barText.matches("(?s).*Espresso +\n +2\n.*"));
        assertTrue(!barText.contains("Cheesecake"));
        assertTrue(kitchen.text("WINDOWS-1251").matches("(?s).*Cheesecake +\n +1\n.*"));
        // The upload runs on its own thread, so the test polls the server's data until the orders
        // array has one entry.
        waitUntil("order uploaded", () -> server.data().optJSONArray("orders").length() == 1);
        JSONObject sent = server.data().getJSONArray("orders").getJSONObject(0);
        assertEquals("0001-000001", sent.getString("doc_number"));
        // 165 = two Espresso at 40 each plus 85 for the Cheesecake.
        assertEquals(165, sent.getDouble("total"), 0.001);
    }

    @Test
    public void onlyNewQuantitiesAreSentAndNumbersStayUnique() throws Exception {
        printers();
        startWithOpenShift();
        newOrder();
        tap(R.id.btnOrderAction);
        tap(R.id.btnMenuOrderSave);
        // Saving an order with no lines shows the empty-order message and saves nothing.
        assertEquals(activity.getString(R.string.message_order_empty), ((TextView) shown(R.id.tvMessage)).getText().toString());
        tap(R.id.btnOk);
        add("Coffee", "Espresso");
        tap(R.id.btnOrderSave);
        assertTrue(bar.awaitJobs(1, 5000));
        // Clearing the jobs means the next read holds only the second ticket.
        bar.clear();
        openSeatOrder();
        add("Coffee", "Espresso");
        tap(R.id.btnOrderSave);
        assertTrue(bar.awaitJobs(1, 5000));
        String again = bar.text("WINDOWS-1251");
        // Reopening the seat's order and adding one Espresso prints only the new quantity, 1,
        // under the same number.
        assertTrue(again, again.contains("0001-000001\n") && again.matches("(?s).*Espresso +\n +1\n.*"));
        bar.clear();
        newOrder();
        add("Coffee", "Espresso");
        tap(R.id.btnOrderSave);
        assertTrue(bar.awaitJobs(1, 5000));
        // A new order takes the next number, 000002.
        assertTrue(bar.text("WINDOWS-1251").contains("0001-000002\n"));
    }
}
