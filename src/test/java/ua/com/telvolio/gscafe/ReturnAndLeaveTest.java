/*
 * Drives the order screen through the OrderHost helpers to check three flows: turning a fresh sale
 * into a return, the prompt raised when leaving an order with unsaved lines, and the long-press
 * stock dialog for a product. Every test starts from an open shift. The first two also call
 * printers(), so receipts and bar tickets can be counted, and they end with SQL checks on
 * table_order.
 */
package ua.com.telvolio.gscafe;

import android.widget.TextView;

import org.junit.Test;

import ua.com.telvolio.gscafe.fragment.FragmentHome;
import ua.com.telvolio.gscafe.fragment.FragmentOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Customer return, the unsaved-changes prompt and product stocks. */
public class ReturnAndLeaveTest extends OrderHost {
    @Test
    public void customerReturn() throws Exception {
        printers();
        startWithOpenShift();
        newOrder();
        add("Coffee", "Espresso");
        tap(R.id.btnOrderAction);
        tap(R.id.btnMenuOrderReturn);
        // Switching to a return while the order holds a line asks first, and No throws that line
        // away, so the return starts empty.
        tap(R.id.btnNo); // drop the unsaved sale
        waitUntil("return screen", () -> ((TextView) activity.findViewById(R.id.tvInfo1)).getText().toString()
                .equals(activity.getString(R.string.text_new_return)));
        // A return screen hides the discount button.
        assertFalse(screen().getView().findViewById(R.id.btnOrderDiscount).isShown());
        add("Coffee", "Espresso");
        // One Espresso on a return counts negative, so the total reads the label followed by
        // -40.00.
        assertEquals(activity.getString(R.string.text_total) + "-40.00", total());
        tap(R.id.btnOrderFinish);
        tapItem("Cash");
        waitForScreen(FragmentHome.class);
        assertTrue(receipt.awaitJobs(1, 5000));
        String ticket = receipt.text("WINDOWS-1251");
        // The receipt bytes are read as WINDOWS-1251, and the (?s) flag lets .* run across the
        // lines around the returned-total line.
        assertTrue(ticket, ticket.contains("Повернення товару\n") && ticket.matches("(?s).*РАЗОМ ПОВЕРНЕНО: +-40.00\n.*"));
        // The count, is_return and total are joined with '|' so that one string checks for a
        // single row flagged as a return with -40.0.
        assertEquals("1|1|-40.0", sql("SELECT COUNT(*) || '|' || is_return || '|' || total FROM table_order"));
        assertEquals(0, bar.jobs()); // no bar ticket for a return
    }

    /** Back: first up the menu's category path, then off the order screen. */
    private void leave() {
        // At most three Back presses, stopping as soon as the unsaved-changes dialog shows its No
        // button.
        for (int i = 0; i < 3 && shown(R.id.btnNo) == null; i++) {
            activity.onBackPressed();
            idle();
        }
    }

    @Test
    public void leavingWithUnsavedChangesAsks() throws Exception {
        printers();
        startWithOpenShift();
        newOrder();
        add("Coffee", "Espresso");
        leave();
        // Cancel keeps the order screen and its line.
        tap(R.id.btnCancel); // stay
        assertTrue(screen() instanceof FragmentOrder);
        leave();
        tap(R.id.btnNo); // discard
        waitForScreen(FragmentHome.class);
        // Discarding leaves no order row.
        assertEquals("0", sql("SELECT COUNT(*) FROM table_order"));
        newOrder();
        add("Coffee", "Espresso");
        leave();
        tap(R.id.btnYes); // save, with the bar ticket
        waitForScreen(FragmentHome.class);
        assertEquals("1", sql("SELECT COUNT(*) FROM table_order"));
        // Saving from the prompt prints the bar ticket just as the Save button does.
        assertTrue(bar.awaitJobs(1, 5000));
    }

    @Test
    public void productStocks() {
        startWithOpenShift();
        newOrder();
        // Opens the Desserts category first, so that the Cheesecake button exists for the long
        // press.
        menuButton(b -> b.getCategory() != null && b.getCategory().getName().equals("Desserts")).performClick();
        menuButton(b -> b.getProduct() != null && b.getProduct().getName().equals("Cheesecake")).performLongClick();
        // The stock rows fill in later, so the test waits for a visible tvStock view before
        // reading the dialog.
        waitUntil("stocks", () -> find(dialogView(), v -> v.getId() == R.id.tvStock && v.isShown()) != null);
        assertTrue(find(dialogView(), v -> v instanceof TextView && ((TextView) v).getText().toString().contains("Bar store")) != null);
        assertTrue(find(dialogView(), v -> v instanceof TextView && ((TextView) v).getText().toString().contains("12")) != null);
    }
}
