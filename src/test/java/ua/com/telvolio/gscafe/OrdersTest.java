/*
 * Drives the order flows through the app's real screens: a new and a saved order opened from seat
 * T1, the Orders list switching between open and closed orders after a sync brings in a closed
 * one, and quick-sale mode, where Home is itself an order screen. Every test starts with an open
 * shift and waits for the expected fragment after each step. Tests that leave an order screen go
 * through leaveOrder, which reads FragmentOrder's reloadMenu object by reflection and presses Back
 * only once its reload flag is cleared and the menu container has children.
 */
package ua.com.telvolio.gscafe;

import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ua.com.telvolio.gscafe.fragment.FragmentHome;
import ua.com.telvolio.gscafe.fragment.FragmentOrder;
import ua.com.telvolio.gscafe.fragment.FragmentOrders;
import ua.com.telvolio.gscafe.obj.OrderInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J9-J11: new order from a seat or in quick-sale mode, an existing order from its seat, the Orders list. */
public class OrdersTest extends OrderScreenHost {
    /**
     * Text of a TextView found by id in the whole activity; the tests read the order header lines
     * tvInfo1 and tvInfo2 with it.
     */
    private String info(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Back off the order screen once the menu thread has committed each menu the screen asked for (onCreateView and
     * onResume both ask) and the commits have run: a Back before that leaves a commit without its container
     * (FragmentOrder.ReloadMenu commits from its own thread).
     */
    private void leaveOrder() {
        // The object is taken once, but its reload flag is read again on every poll.
        Object reloadMenu = field(screen(), FragmentOrder.class, "reloadMenu");
        waitUntil("menu", () -> {
            // The flag is read before idle runs, so a true result is paired with a looper pass
            // that lets the commits already queued by the menu thread run.
            boolean committed = !(Boolean) field(reloadMenu, reloadMenu.getClass(), "reload");
            idle();
            return committed && ((ViewGroup) screen().getView().findViewById(R.id.flMenu)).getChildCount() > 0;
        });
        activity.onBackPressed();
    }

    /**
     * Looks the field up on the given class only, so it must be the class that declares it, not a
     * subclass; a missing field fails the test as an AssertionError.
     */
    private static Object field(Object owner, Class<?> type, String name) {
        try {
            java.lang.reflect.Field field = type.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void seatOpensNewAndExistingOrder() {
        startWithOpenShift();
        waitForScreen(FragmentHome.class);
        click(withText(screen().getView(), "T1"));
        // T1 has no saved order yet, so its popup offers a new order.
        popupItem(activity.getString(R.string.menu_title_new_order));
        waitForScreen(FragmentOrder.class);
        assertEquals(activity.getString(R.string.text_new_order), info(R.id.tvInfo1));
        // The second header line names both the hall and the seat.
        assertTrue(info(R.id.tvInfo2).contains("Hall") && info(R.id.tvInfo2).contains("T1"));
        leaveOrder();
        waitForScreen(FragmentHome.class);

        // Leaves one Cheesecake order saved on T1, shown on Home as "T1 (1)".
        saveOrderAtT1();
        click(withText(screen().getView(), "T1 (1)"));
        String entry = popupItem(activity.getString(R.string.title_order_n));
        waitForScreen(FragmentOrder.class);
        // The popup row is the order's title followed by its total in brackets, so the header plus
        // " (85.00)" must equal it.
        assertEquals(entry, info(R.id.tvInfo1) + " (85.00)");
        assertTrue(withText(screen().getView().findViewById(R.id.lvOrderProducts), "Cheesecake").isShown());
    }

    @Test
    public void ordersListFiltersOpenedAndClosed() throws Exception {
        startWithOpenShift();
        waitForScreen(FragmentHome.class);
        // an order of this shift closed at T2 on another terminal reaches this one with a sync
        server.data().getJSONArray("orders").put(new JSONObject().put("order_id", 900).put("shift_id", ActivityMain.currentShiftId)
                .put("status", 1).put("place_id", 1).put("place_seat_id", 2).put("doc_number", "B-7").put("total", 40)
                .put("date_added", "2024-02-01 10:00:00").put("products", new JSONArray()
                        .put(new JSONObject().put("product_id", 1).put("quantity", 1).put("price", 40).put("options", new JSONArray()))));
        menu(R.string.menu_title_sync);
        waitForScreen(FragmentHome.class);
        saveOrderAtT1();
        // Order B-7 sits on seat 2 with status 1, yet T2 keeps its plain label with no count.
        assertTrue(withText(screen().getView(), "T2") != null);   // a closed order is not counted on its seat

        menu(R.string.menu_title_orders);
        waitForScreen(FragmentOrders.class);
        ListView list = screen().getView().findViewById(R.id.lvOrderList);
        ToggleButton opened = activity.findViewById(R.id.btnGetOpenedOrders);
        ToggleButton closed = activity.findViewById(R.id.btnGetClosedOrders);
        // Open orders are shown first, so only the T1 order is listed.
        assertTrue(opened.isShown() && opened.isChecked() && !closed.isChecked());
        assertEquals(1, list.getCount());
        click(closed);
        // With both toggles on, the open T1 order and the closed B-7 are both listed.
        assertEquals(2, list.getCount());
        click(opened);
        assertEquals(1, list.getCount());
        assertEquals("B-7", ((OrderInfo) list.getItemAtPosition(0)).getOrderNumber());
        // Back to open orders only, so row 0 below is the T1 order.
        click(opened);
        click(closed);

        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        waitForScreen(FragmentOrder.class);
        // The T1 order is the first one numbered on this terminal: 0001.
        assertTrue(info(R.id.tvInfo1).startsWith(activity.getString(R.string.text_order_n) + "0001"));
        leaveOrder();
        waitForScreen(FragmentOrders.class);
    }

    @Test
    public void quickSaleModeMakesHomeTheOrderScreen() {
        // Set before startup so the app starts in quick-sale mode.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_general_use_quick_sale_mode", true).commit();
        startWithOpenShift();
        waitForScreen(FragmentOrder.class);
        assertEquals(activity.getString(R.string.text_new_order), info(R.id.tvInfo1));
        tapMenu("Desserts");
        tapMenu("Cheesecake");
        click(screen().getView().findViewById(R.id.btnOrderSave));
        // Home again: a fresh order screen, the saved order left it
        waitUntil("a new order", () -> screen() instanceof FragmentOrder && screen().getView() != null
                && withText(screen().getView().findViewById(R.id.lvOrderProducts), "Cheesecake") == null);
        assertEquals(activity.getString(R.string.text_new_order), info(R.id.tvInfo1));
    }
}
