/*
 * Closes orders through OrderHost's order screen helpers and checks the outcome in the database,
 * in toasts and in printed tickets. One test pays for two espressos in cash through the change
 * calculator and reads the receipt printer's output. Another works through the refusals on the way
 * to an admin-only payment method. Two close a pre-order for today, and one of them then reopens
 * it as a new order. The last test checks text sizes at density 2.
 */
package ua.com.telvolio.gscafe;

import android.preference.PreferenceManager;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import ua.com.telvolio.gscafe.fragment.FragmentHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class CloseOrderTest extends OrderHost {
    private static int count(String text, String part) {
        // Split with limit -1 keeps trailing empty pieces, so the number of pieces minus one is
        // the number of occurrences: "aXbX" split on "X" gives three pieces, count 2.
        // Pattern.quote makes part literal.
        return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }

    @Test
    public void closeWithCashPrintsTheTicket() throws Exception {
        printers();
        // The footer text, the two copies and the cutter option are written before start, so the
        // receipt reflects them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_general_show_change_calculator", true).putString("setting_printer_footer", "Thank you!")
                .putString("setting_printer_order_count", "2").putBoolean("setting_printer_use_cutter", true).commit();
        startWithOpenShift();
        newOrder();
        add("Coffee", "Espresso");
        add("Coffee", "Espresso");
        tap(R.id.btnOrderFinish);
        tapItem("Cash");
        calc("50"); // less than the total: refused, the keypad stays
        assertEquals(activity.getString(R.string.error_pay_sum_more_or_equal_order_total), ShadowToast.getTextOfLatestToast());
        // Two espressos at 40.00 make 80.00; 100 in cash is accepted and leaves 20.00 in change,
        // as the ticket asserts below.
        calc("100");
        waitForScreen(FragmentHome.class);
        assertTrue(receipt.awaitJobs(1, 5000));
        // The receipt bytes are read as WINDOWS-1251, so the Cyrillic text can be compared as Java
        // strings.
        String ticket = receipt.text("WINDOWS-1251");
        // Two copies, matching the order count setting of 2.
        assertEquals(ticket, 2, count(ticket, "Квитанція про оплату замовлення\n"));
        assertTrue(ticket, ticket.contains("Замовлення: 0001-000001\n") && ticket.contains("  2x40.00   80.00\n"));
        assertTrue(ticket, ticket.contains("Готівкою   100.00\n") && ticket.contains("Решта    20.00\nThank you!\n"));
        // ISO-8859-1 maps every byte to one char, so a raw byte sequence can be counted as text;
        // it appears once per copy.
        assertEquals(2, count(new String(receipt.bytes(), "ISO-8859-1"), "\u001dVA\u0010"));
        // Status 1, payment method 2 (the Cash used here), 100.0 paid.
        assertEquals("1|2|100.0", sql("SELECT status || '|' || payment_method_id || '|' || total_pay FROM table_order"));
        assertTrue(bar.awaitJobs(1, 5000)); // the bar ticket of the unsent espressos
    }

    @Test
    public void adminOnlyMethodEmptyOrderAndPreOrderDate() throws Exception {
        // The method at index 1 of the sample data is made admin-only; the test picks it as Card,
        // recorded as id 3.
        server.data().getJSONArray("payment_methods").getJSONObject(1).put("admin_required", 1);
        // use_zakaz is set so the order screen offers the pre-order checkbox clicked below.
        server.data().getJSONObject("terminal").put("use_zakaz", 1);
        startAs("5678");
        newOrder();
        tap(R.id.btnOrderFinish);
        assertTrue(shown(R.id.tvMessage) != null); // "order empty"
        tap(R.id.btnOk);
        add("Coffee", "Espresso");
        tap(R.id.btnOrderFinish);
        click(shown(R.id.cbZakaz));
        tapItem("Card");
        // A pre-order without a date is refused.
        assertEquals(activity.getString(R.string.error_order_date_required), ShadowToast.getTextOfLatestToast());
        click(shown(R.id.cbZakaz));
        tapItem("Card"); // Card needs an admin
        // PIN 5678 is refused with the role error. The next PIN, 1234, is the admin of the sample
        // data; it is accepted, and the order closes with status 1 and method 3.
        type(dialogView(), "5678");
        assertEquals(activity.getString(R.string.text_auth_role_error), ShadowToast.getTextOfLatestToast());
        type(dialogView(), "1234");
        waitForScreen(FragmentHome.class);
        assertEquals("1|3", sql("SELECT status || '|' || payment_method_id FROM table_order"));
    }

    /** An espresso closed as a pre-order for today, paid in cash, with or without the change calculator. */
    private void cashPreOrderForToday(boolean changeCalculator) throws Exception {
        server.data().getJSONObject("terminal").put("use_zakaz", 1);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_general_show_change_calculator", changeCalculator).commit();
        startWithOpenShift();
        newOrder();
        add("Coffee", "Espresso");
        tap(R.id.btnOrderFinish);
        click(shown(R.id.cbZakaz));
        click(shown(R.id.tvZakazDate));
        // Confirming the date dialog with its positive button keeps its preset date, which the
        // final assert expects to be today's.
        click(((android.app.AlertDialog) dialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE));
        tapItem("Cash");
        // Only with the calculator on does Cash ask for the amount paid.
        if (changeCalculator) calc("100");
        waitForScreen(FragmentHome.class);
        // Status 2 marks the pre-order, and the payment date is today's, formatted by
        // Common.getDate.
        assertEquals("2|2|" + Common.getDate(new java.util.Date()),
                sql("SELECT status || '|' || payment_method_id || '|' || date_payment FROM table_order"));
    }

    @Test
    public void preOrderWithADate() throws Exception {
        cashPreOrderForToday(false);
    }

    @Test
    public void preOrderThroughTheChangeCalculatorThenTakenAsAnOrder() throws Exception {
        cashPreOrderForToday(true);
        openFromOrders("0001-000001"); // the pre-order opens as a new order with its lines
        tap(R.id.btnOrderSave);
        // The new order counts as saved once one order line belongs to an order with status 0,
        // which is the order made from the pre-order.
        waitUntil("new order saved", () -> "1".equals(sql("SELECT COUNT(*) FROM table_order_product op"
                + " JOIN table_order o ON o._id = op.order_id WHERE o.status = 0")));
    }

    /** Text sizes given in pixels stay those pixels on a screen of density 2: the menu's names and the payment rows. */
    @Test
    @Config(qualifiers = "+xhdpi")
    public void menuAndPaymentMethodTextAtHighDensity() {
        startWithOpenShift();
        newOrder();
        // The label of the Coffee category button is found inside that button and must match the
        // large menu text dimension to within half a pixel.
        TextView name = (TextView) find(menuButton(b -> b.getCategory() != null && b.getCategory().getName().equals("Coffee")),
                v -> v instanceof TextView && "Coffee".contentEquals(((TextView) v).getText()));
        assertEquals(activity.getResources().getDimension(R.dimen.btn_menu_text_size_large), name.getTextSize(), 0.5f);
        add("Coffee", "Espresso");
        tap(R.id.btnOrderFinish);
        ListView methods = dialog().findViewById(R.id.lvPaymentMethods);
        // The first payment row's text size must equal 16 dp converted to pixels, which is 32 at
        // density 2.
        assertEquals(Common.dp2px(activity, 16), ((TextView) methods.getAdapter().getView(0, null, methods)).getTextSize(), 0.5f);
    }
}
