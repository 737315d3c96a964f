package ua.com.telvolio.gscafe;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stub.escpos.EscPosPrinter;
import ua.com.telvolio.gscafe.fragment.FragmentPayment;
import ua.com.telvolio.gscafe.fragment.FragmentPayments;
import ua.com.telvolio.gscafe.obj.Payment;
import ua.com.telvolio.gscafe.obj.PaymentReason;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PaymentsTest extends AppHost {
    @Test
    public void debitWithReasonCommentAmountAndCustomerIsSavedAndUploaded() throws Exception {
        View v = newPayment(R.id.btnAddDebet);
        Spinner reason = v.findViewById(R.id.spPaymentReason);
        // The first reason offered for a debit is "Cash in".
        assertEquals("Cash in", ((PaymentReason) reason.getSelectedItem()).getName());
        ((EditText) v.findViewById(R.id.etDescription)).setText("Float for change");
        // The amount field opens a keypad dialog; its OK copies the typed value back into the
        // field unchanged.
        click(v.findViewById(R.id.etValue));
        type(dialogView(), "150.5");
        click(dialogView().findViewById(R.id.btnOk));
        assertEquals("150.5", ((EditText) v.findViewById(R.id.etValue)).getText().toString());
        click(v.findViewById(R.id.tvPaymentCustomer));
        ListView customers = dialogView().findViewById(R.id.lvCustomers);
        // The customer list fills in the background, so the test waits for its one local customer.
        waitUntil("local customers", () -> customers.getAdapter().getCount() == 1);
        customers.performItemClick(null, 0, customers.getAdapter().getItemId(0));
        idle();
        assertEquals("Iryna Melnyk", ((TextView) v.findViewById(R.id.tvPaymentCustomer)).getText().toString());
        click(v.findViewById(R.id.btnSave));

        waitForScreen(FragmentPayments.class);
        ListView list = screen().getView().findViewById(R.id.lvPaymentList);
        assertEquals(1, list.getAdapter().getCount());
        Payment p = (Payment) list.getAdapter().getItem(0);
        assertEquals(150.5, p.getDebet(), 0.001);
        assertEquals("Cash in", p.getPaymentReason());
        assertEquals(1L, p.getCustomerId());
        assertEquals(1L, p.getSellerId());
        // The upload runs in the background; the fake server's payments array is polled until it
        // holds one entry.
        waitUntil("payment uploaded", () -> server.data().optJSONArray("payments").length() == 1);
        JSONObject sent = server.data().getJSONArray("payments").getJSONObject(0);
        assertEquals("Float for change", sent.getString("comment"));
        // The reason chosen by name on screen is uploaded as its id, 2 for "Cash in".
        assertEquals(2, sent.getInt("payment_reason_id"));
        assertEquals(150.5, sent.getDouble("debet"), 0.001);
        assertEquals(ActivityMain.currentShiftId, sent.getLong("shift_id"));
    }

    @Test
    public void paymentSlipGoesToTheReceiptPrinter() throws Exception {
        // The stub listens before the app starts, so the print job finds it; the finally block
        // frees the port for later tests.
        EscPosPrinter printer = EscPosPrinter.start("127.0.0.1", 9100);
        try {
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("setting_printer_use_local", true).putString("setting_printer_connection_type", "IP")
                    .putString("setting_printer_ip_address", "127.0.0.1").putString("setting_printer_charset", "CP866")
                    .commit();
            startWithOpenShift();
            menu(R.string.menu_title_payments);
            waitForScreen(FragmentPayments.class);
            addPayment(R.id.btnAddCredit, "42", "Milk");
            rowMenu(0, R.id.menu_print_payment);
            assertTrue(printer.awaitJobs(1, 10000));
            String text = printer.text("CP866");
            assertTrue(text, text.startsWith("Служебная выдача\nДата: "));
            // The amount 42 is printed with two decimals, "42.00", padded to the right of "Сумма".
            assertTrue(text, text.contains("\nСумма                      42.00\nНазначение: Milk\n"));
        } finally {
            printer.stop();
        }
    }

    @Test
    public void authRoleAmountCheckCreditReasonsAndReadOnlyView() {
        // The shift is opened with PIN 5678, and Payments asks for a PIN again: 5678 is refused
        // with the role error toast and the dialog stays, while 1234 lets the user in.
        startWithOpenShift("5678");
        menu(R.string.menu_title_payments);
        type(dialogView(), "5678");
        assertTrue(dialog().isShowing());
        assertEquals(activity.getString(R.string.text_auth_role_error), ShadowToast.getTextOfLatestToast());
        type(dialogView(), "1234");
        waitForScreen(FragmentPayments.class);

        click(activity.findViewById(R.id.btnAddCredit));
        waitForScreen(FragmentPayment.class);
        Spinner reason = screen().getView().findViewById(R.id.spPaymentReason);
        // Two reasons are offered for a credit, the second being "Supplier payment".
        assertEquals(2, reason.getCount());
        assertEquals("Supplier payment", ((PaymentReason) reason.getItemAtPosition(1)).getName());
        // An empty amount makes Save show a message dialog and stay on the form; OK closes it
        // before the form is filled.
        click(screen().getView().findViewById(R.id.btnSave));
        assertEquals(activity.getString(R.string.message_amount_more_0),
                ((TextView) dialogView().findViewById(R.id.tvMessage)).getText().toString());
        assertTrue(screen() instanceof FragmentPayment);
        click(dialogView().findViewById(R.id.btnOk));
        // 0.5 passes the check that the amount is above 0.
        finishPayment("0.5", "Bread");

        // The View item opens the saved payment read-only: Save hidden, amount and customer
        // disabled, the saved values and the seller's name shown.
        rowMenu(0, R.id.menu_view_payment);
        waitForScreen(FragmentPayment.class);
        View v = screen().getView();
        assertEquals(View.GONE, v.findViewById(R.id.btnSave).getVisibility());
        assertFalse(v.findViewById(R.id.etValue).isEnabled());
        assertFalse(v.findViewById(R.id.tvPaymentCustomer).isEnabled());
        assertEquals("0.5", ((EditText) v.findViewById(R.id.etValue)).getText().toString());
        assertEquals("Bread", ((EditText) v.findViewById(R.id.etDescription)).getText().toString());
        assertEquals("Anna Koval", ((TextView) v.findViewById(R.id.tvSeller)).getText().toString());
        click(v.findViewById(R.id.btnCancel));
        waitForScreen(FragmentPayments.class);
    }

    @Test
    public void creditWithoutAnyCreditReasonCannotBeSaved() throws Exception {
        // the back office keeps reasons for money in only
        server.data().getJSONArray("payment_reasons").getJSONObject(0).put("forcredit", 0);
        // With reason 0 no longer for credit and entry 2 removed, no reason is left for a credit,
        // so the spinner is empty and Save is disabled.
        server.data().getJSONArray("payment_reasons").remove(2);
        View v = newPayment(R.id.btnAddCredit);
        assertEquals(0, ((Spinner) v.findViewById(R.id.spPaymentReason)).getCount());
        assertFalse(v.findViewById(R.id.btnSave).isEnabled());
        click(v.findViewById(R.id.btnCancel));
        waitForScreen(FragmentPayments.class);
    }

    private void addPayment(int button, String amount, String comment) {
        click(activity.findViewById(button));
        waitForScreen(FragmentPayment.class);
        finishPayment(amount, comment);
    }

    private void finishPayment(String amount, String comment) {
        // The comment is set directly on the field; only the amount goes through the keypad
        // dialog, before Save returns to the list.
        View v = screen().getView();
        ((EditText) v.findViewById(R.id.etDescription)).setText(comment);
        click(v.findViewById(R.id.etValue));
        type(dialogView(), amount);
        click(dialogView().findViewById(R.id.btnOk));
        click(v.findViewById(R.id.btnSave));
        waitForScreen(FragmentPayments.class);
    }

    /** Taps a row of the payment list and picks View or Print from its popup. */
    private void rowMenu(int position, int itemId) {
        ListView list = screen().getView().findViewById(R.id.lvPaymentList);
        list.performItemClick(list.getChildAt(position), position, list.getAdapter().getItemId(position));
        // The row click shows a PopupMenu; the newest one is taken from the shadow and its
        // listener is called with the item found by id, and idle then runs what that item posts.
        android.widget.PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
        idle();
    }
}
