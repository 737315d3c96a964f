package ua.com.telvolio.gscafe;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ua.com.telvolio.gscafe.comp.ItemOrderProduct;
import ua.com.telvolio.gscafe.fragment.FragmentHome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Tests editing an open order on the order screen: line quantities, comments and removal, excise
 * stamps, guests, customer, seller, seat and manual discounts. One Espresso costs 40.00, and most
 * checks read the total label that totalText builds. Tests that save check the stored columns of
 * table_order or table_order_product. Lowering or removing a line that is already saved asks for a
 * PIN with enough rights, while a line not yet saved changes freely.
 */
public class EditOrderTest extends OrderHost {
    /**
     * The label text followed by the amount, e.g. totalText("80.00") for two Espressos.
     */
    private String totalText(String amount) {
        return activity.getString(R.string.text_total) + amount;
    }

    @Test
    public void editLines() {
        startWithOpenShift();
        newOrder();
        add("Coffee", "Espresso");
        ItemOrderProduct row = line(0);
        click(row.findViewById(R.id.llOPRow));
        // Tapping the row shows its controls; plus makes 2 × 40.00 = 80.00.
        click(row.findViewById(R.id.btnQntPlus));
        assertEquals(totalText("80.00"), total());
        click(line(0).findViewById(R.id.etQnt));
        // The keypad sets the quantity to 5, giving 200.00. Minus then gives 4 × 40.00 = 160.00,
        // stored as 4.0.
        calc("5");
        assertEquals(totalText("200.00"), total());
        click(line(0).findViewById(R.id.btnQntMinus));
        assertEquals(totalText("160.00"), total());
        // A long press opens the comment input; its text shows on the row and is stored beside the
        // quantity.
        line(0).findViewById(R.id.llOPRow).performLongClick();
        ((EditText) dialogView().findViewById(R.id.etValue)).setText("no sugar");
        click(dialogView().findViewById(R.id.btnOk));
        assertEquals("no sugar", ((TextView) line(0).findViewById(R.id.tvOPComment)).getText().toString());
        tap(R.id.btnOrderSave);
        waitForScreen(FragmentHome.class);
        assertEquals("4.0|no sugar", sql("SELECT quantity || '|' || comment FROM table_order_product"));
    }

    @Test
    public void loweringASavedLineNeedsAManager() {
        startAs("5678"); // Oleh, role 4
        newOrder();
        add("Coffee", "Espresso");
        add("Coffee", "Espresso");
        add("Coffee", "Espresso");
        click(line(0).findViewById(R.id.llOPRow));
        click(line(0).findViewById(R.id.btnQntMinus)); // not saved yet: no check
        // Three Espressos lowered by one: 2 × 40.00 = 80.00.
        assertEquals(totalText("80.00"), total());
        tap(R.id.btnOrderSave);
        openSeatOrder();
        click(line(0).findViewById(R.id.llOPRow));
        click(line(0).findViewById(R.id.btnQntMinus));
        // PIN 5678 lacks the role, so the error toast shows and the total stays 80.00. Then 1234
        // passes and the minus applies, leaving 40.00.
        type(dialogView(), "5678");
        assertEquals(activity.getString(R.string.text_auth_role_error), ShadowToast.getTextOfLatestToast());
        assertEquals(totalText("80.00"), total());
        type(dialogView(), "1234");
        assertEquals(totalText("40.00"), total());
        click(line(0).findViewById(R.id.etQnt));
        calc("0"); // below 0.001: ignored
        assertEquals(totalText("40.00"), total());
        // Removal asks for a PIN too: an unknown one gives the login error, and 1234 removes the
        // line, leaving 0.00.
        click(line(0).findViewById(R.id.btnOPRemove));
        type(dialogView(), "1111");
        assertEquals(activity.getString(R.string.text_login_or_password_incorrect), ShadowToast.getTextOfLatestToast());
        type(dialogView(), "1234");
        assertEquals(totalText("0.00"), total());
    }

    @Test
    public void exciseStamps() throws Exception {
        // The fifth product in the sync data is made to require excise stamps. The preferences,
        // set before the app starts, name a scanner for products.
        server.data().getJSONArray("products").getJSONObject(4).put("excise_stamp_require", 1);
        android.preference.PreferenceManager.getDefaultSharedPreferences(org.robolectric.RuntimeEnvironment.getApplication())
                .edit().putString("setting_barcode_scanner_status", "2")
                .putString("setting_barcode_scanner_for_product", "Scanner").commit();
        startWithOpenShift();
        newOrder();
        add("Desserts", "Cheesecake");
        android.app.Dialog stamps = dialog();
        // The same code scanned a second time is refused with a duplicate toast.
        scan(stamps, "CD12345678");
        scan(stamps, "CD12345678");
        assertEquals("Акцизная марка уже есть в списке!", ShadowToast.getTextOfLatestToast());
        // Of the two codes typed by hand, the first is accepted and the one with a space is
        // refused, so the list holds two stamps.
        for (String stamp : new String[]{"AB12345678", "AB 1234567"}) {
            tap(R.id.btnAdd);
            ((EditText) dialogView().findViewById(R.id.etExciseStamp)).setText(stamp);
            click(dialogView().findViewById(R.id.btnOk));
        }
        assertEquals("Неверный код акцизной марки!", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog().isShowing()); // the input stays open for a correction
        click(dialogView().findViewById(R.id.btnCancel));
        // Stamps alone leave the line empty. Confirming sets its quantity to the stamp count, 2,
        // for 85.00, and the stamp button reads A: 2.
        assertEquals(totalText("0.00"), total()); // quantity only after Confirm
        click(stamps.getWindow().getDecorView().findViewById(R.id.btnConfirm));
        assertEquals(totalText("85.00"), total());
        assertEquals("A: 2", ((TextView) line(0).findViewById(R.id.btnExciseList)).getText().toString());
        tap(R.id.btnOrderSave);
        // Stamps are stored comma-joined in the order they were entered.
        assertEquals("CD12345678,AB12345678", sql("SELECT excise_stamps FROM table_order_product"));
    }

    @Test
    public void guestsCustomerAndSeller() {
        startWithOpenShift();
        newOrder();
        add("Coffee", "Espresso");
        tap(R.id.btnOrderAction);
        tap(R.id.btnOrderChangeGuest);
        // A guest count of 0 is ignored; the 1500 below is capped at 999 by the keypad, and that
        // is the value saved.
        calc("0"); // ignored
        tap(R.id.btnOrderAction);
        tap(R.id.btnOrderChangeGuest);
        calc("1500"); // the keypad stops at 999
        tap(R.id.btnOrderAction);
        tap(R.id.btnOrderChangeClient);
        ((EditText) dialogView().findViewById(R.id.etSearch)).setText("Iryna");
        // tapItem fails while the search result is not yet listed, so it is retried until the
        // customer row is there.
        waitUntil("customer found", () -> {
            try { tapItem("Iryna Melnyk"); return true; } catch (AssertionError e) { return false; }
        });
        assertTrue(((TextView) activity.findViewById(R.id.tvInfo1)).getText().toString().contains("Iryna Melnyk"));
        ((Spinner) activity.findViewById(R.id.spSeller)).setSelection(1);
        idle();
        tap(R.id.btnOrderSave);
        waitForScreen(FragmentHome.class);
        assertEquals("999|1|2", sql("SELECT guest_count || '|' || customer_id || '|' || seller_id FROM table_order"));
    }

    @Test
    public void moveToAnotherPlace() {
        startWithOpenShift();
        newOrder();
        add("Coffee", "Espresso");
        tap(R.id.btnOrderAction);
        tap(R.id.btnOrderChangePlace);
        tapItem("Terrace");
        tapItem("T5");
        assertTrue(((TextView) activity.findViewById(R.id.tvInfo2)).getText().toString().contains("T5"));
        tap(R.id.btnOrderSave);
        waitForScreen(FragmentHome.class);
        // The test expects Terrace to be place 2 and T5 to be seat 5.
        assertEquals("2|5", sql("SELECT place_id || '|' || place_seat_id FROM table_order"));
    }

    @Test
    public void manualDiscount() {
        startWithOpenShift();
        newOrder();
        add("Coffee", "Espresso");
        add("Coffee", "Espresso");
        tap(R.id.btnOrderDiscount);
        tap(R.id.btnOrderDiscountPercent);
        // Two Espressos make a subtotal of 80.00; 150 % is capped at 100 %, giving 0.00. endsWith
        // allows other text before the total label.
        calc("150");
        assertTrue(total(), total().endsWith(totalText("0.00"))); // capped at 100 %
        tap(R.id.btnOrderDiscount);
        tap(R.id.btnOrderDiscountPercent);
        // 12.5 % of 80.00 is 10.00, so 70.00 remains.
        calc("12.5");
        assertTrue(total(), total().endsWith(totalText("70.00")));
        tap(R.id.btnOrderDiscount);
        tap(R.id.btnOrderDiscountAmount);
        calc("100"); // no more than the subtotal
        assertTrue(total(), total().endsWith(totalText("0.00")));
        tap(R.id.btnOrderDiscount);
        // Reset removes the discount, and the total is back to 80.00.
        tap(R.id.btnOrderDiscountReset);
        assertEquals(totalText("80.00"), total());
    }
}
