/*
 * Each test closes a one-Espresso cash order through the screens, reopens it from the order list
 * as 0001-000001 and runs one job on it. The jobs are a reprint behind a role check, a check that
 * a payment method dropped by sync is no longer named, and a change of payment method, seat and
 * status. Results are checked in the printed ticket, the screen or the order's row in table_order.
 */
package ua.com.telvolio.gscafe;

import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ua.com.telvolio.gscafe.fragment.FragmentHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs on a closed order: reprint the ticket, change the payment method, move it, annul and restore. */
public class ClosedOrderTest extends OrderHost {
    /**
     * Starts with the given PIN, rings up one Espresso and pays it in Cash. The wait for Home lets
     * the order be stored closed before the caller opens it again.
     */
    private void closedOrder(String pin) {
        startAs(pin);
        newOrder();
        add("Coffee", "Espresso");
        tap(R.id.btnOrderFinish);
        tapItem("Cash");
        waitForScreen(FragmentHome.class);
    }

    @Test
    public void reprintTheTicket() throws Exception {
        printers();
        closedOrder("5678");
        // Closing the order prints one ticket; clearing it leaves the reprint as the only job the
        // later checks see.
        assertTrue(receipt.awaitJobs(1, 5000));
        receipt.clear();
        openFromOrders("0001-000001");
        tap(R.id.btnOrderAction);
        tap(R.id.btnOrderPrint);
        type(dialogView(), "5678"); // a seller may not reprint
        assertEquals(activity.getString(R.string.text_auth_role_error), ShadowToast.getTextOfLatestToast());
        type(dialogView(), "1234");
        assertTrue(receipt.awaitJobs(1, 5000));
        // The ticket bytes are decoded as WINDOWS-1251 to read its Cyrillic labels. The (?s) regex
        // spans lines and lets any run of spaces pad the total of one Espresso, 40.00.
        String ticket = receipt.text("WINDOWS-1251");
        assertTrue(ticket, ticket.contains("Замовлення: 0001-000001\n") && ticket.contains("Відповідальний: Oleh Bondar\n")
                && ticket.contains("Espresso") && ticket.matches("(?s).*РАЗОМ ДО СПЛАТИ: +40.00\n.*"));
    }

    @Test
    public void paymentMethodGoneAfterSyncIsNotNamed() throws Exception {
        closedOrder("1234");
        server.data().getJSONArray("payment_methods").remove(0); // the back office drops Cash
        menu(R.string.menu_title_sync);
        waitForScreen(FragmentHome.class);
        openFromOrders("0001-000001");
        assertFalse(((TextView) activity.findViewById(R.id.tvInfo2)).getText().toString()
                .contains(activity.getString(R.string.text_payment_method)));
    }

    @Test
    public void changePaymentMethodMoveAnnulAndRestore() {
        closedOrder("1234");
        openFromOrders("0001-000001");
        tap(R.id.btnOrderAction);
        tap(R.id.btnOrderChangePaymentMethod);
        tapItem("Card");
        // Status 1 with payment method 3 is what the test expects for the closed order once it is
        // paid by Card.
        waitUntil("saved", () -> "1|3".equals(sql("SELECT status || '|' || payment_method_id FROM table_order")));
        openFromOrders("0001-000001");
        tap(R.id.btnOrderAction);
        tap(R.id.btnOrderChangePlace);
        tapItem("Terrace");
        tapItem("T5"); // a closed order is saved at once
        waitUntil("moved", () -> "5".equals(sql("SELECT place_seat_id FROM table_order")));
        openFromOrders("0001-000001");
        tap(R.id.btnOrderAction);
        tap(R.id.btnOrderAnnulment);
        // Annulment sets status -1; the restore below brings it back to 0.
        waitUntil("annulled", () -> "-1".equals(sql("SELECT status FROM table_order")));
        openFromOrders("0001-000001");
        tap(R.id.btnOrderAction);
        tap(activity.getString(R.string.menu_order_restore));
        waitUntil("restored", () -> "0".equals(sql("SELECT status FROM table_order")));
    }
}
