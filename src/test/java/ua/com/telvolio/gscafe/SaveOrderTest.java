package ua.com.telvolio.gscafe;

import org.json.JSONObject;
import org.junit.Test;

import ua.com.telvolio.gscafe.fragment.FragmentHome;
import ua.com.telvolio.gscafe.obj.OrderInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class SaveOrderTest extends OrderHost {
    @Test
    public void saveSendsKitchenAndBarTicketsAndQueuesTheOrder() throws Exception {
        printers();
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
        assertTrue(barText, barText.contains("0001-000001") && barText.matches("(?s).*Espresso +\n +2\n.*"));
        assertTrue(!barText.contains("Cheesecake"));
        assertTrue(kitchen.text("WINDOWS-1251").matches("(?s).*Cheesecake +\n +1\n.*"));
        waitUntil("order uploaded", () -> server.data().optJSONArray("orders").length() == 1);
        JSONObject sent = server.data().getJSONArray("orders").getJSONObject(0);
        assertEquals("0001-000001", sent.getString("doc_number"));
        assertEquals(165, sent.getDouble("total"), 0.001);
    }
}
