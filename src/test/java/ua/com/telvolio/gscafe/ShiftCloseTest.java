package ua.com.telvolio.gscafe;

import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.net.BindException;

import stub.escpos.EscPosPrinter;
import ua.com.telvolio.gscafe.fragment.FragmentFinish;
import ua.com.telvolio.gscafe.fragment.FragmentHome;
import ua.com.telvolio.gscafe.fragment.FragmentLogin;
import ua.com.telvolio.gscafe.fragment.FragmentNewShift;
import ua.com.telvolio.gscafe.obj.Payment;
import ua.com.telvolio.gscafe.obj.Shift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Close a shift (menu Finish) with the Z slip, and the X slip, on the receipt printer stand-in at 127.0.0.1:9100. */
public class ShiftCloseTest extends AppHost {
    private EscPosPrinter printer;

    @Before
    public void receiptPrinter() throws Exception {
        // Port 9100 is fixed in the app; wait while another run holds it.
        for (int i = 0; printer == null; i++) {
            try {
                // Binding is retried every 500 ms, and the BindException is rethrown after more
                // than 240 failed tries.
                printer = EscPosPrinter.start("127.0.0.1", 9100);
            } catch (BindException e) {
                if (i > 240) throw e;
                Thread.sleep(500);
            }
        }
        // commit() writes the preferences before the app starts and reads them.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_printer_use_local", true).putString("setting_printer_connection_type", "IP")
                .putString("setting_printer_ip_address", "127.0.0.1").commit();
    }

    @After
    public void stopPrinter() {
        // Stopping the printer frees port 9100 for the next test.
        printer.stop();
    }

    /** Open shift (balance 500) with server orders: cash 150, card 80, a cash return of 30, plus extra; then Finish. */
    private View finishScreen(JSONObject... extra) throws Exception {
        startWithOpenShift();
        // The orders carry the current shift id, so the sync counts them in this shift.
        long shift = ActivityMain.currentShiftId;
        JSONArray orders = server.data().getJSONArray("orders");
        // Orders 901 and 903 use method 2, which the screen lists as Cash. Order 902 uses method
        // 3, a card, and order 903 is a return of 30.
        orders.put(order(901, shift, 1, 2, 150, 0)).put(order(902, shift, 1, 3, 80, 0)).put(order(903, shift, 1, 2, -30, 1));
        // Each extra order gets the current shift id, whatever it was built with.
        for (JSONObject o : extra) orders.put(o.put("shift_id", shift));
        menu(R.string.menu_title_sync);
        waitForScreen(FragmentHome.class);
        menu(R.string.menu_title_finish);
        waitForScreen(FragmentFinish.class);
        return screen().getView();
    }

    private static JSONObject order(long id, long shift, int status, long method, double total, int isReturn) throws Exception {
        // Status 1 is used for paid orders; the refusal test adds one with status 0 to stand open.
        return new JSONObject().put("order_id", id).put("uuid", "o-" + id).put("shift_id", shift).put("status", status)
                .put("payment_method_id", method).put("total", total).put("is_return", isReturn).put("doc_number", "1-" + id);
    }

    private String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** A slip line: the label, then the value right-aligned to the printer width (32). */
    private static boolean has(String slip, String label, String value) {
        // Width = 32 - label length + newline index + 1. For "Cash\n Produktion"-style two-line
        // labels such as "Cash\n Продажа" (13 chars, newline at 4), the width is 24, so the second
        // line of 8 chars plus the value fills 32. A one-line label has index -1, giving 32 minus
        // its length.
        return slip.contains(String.format("%s%" + (32 - label.length() + label.indexOf('\n') + 1) + "s\n", label, value));
    }

    private void calc(View field, String digits) {
        click(field);
        View calc = dialog().getWindow().getDecorView();
        // Clearing first makes the digits replace the amount already filled in.
        click(calc.findViewById(R.id.btnKeyboardClear));
        type(calc, digits);
        click(calc.findViewById(R.id.btnOk));
    }

    @Test
    public void closeShiftPrintsZAndLogsOut() throws Exception {
        View v = finishScreen();
        ListView list = v.findViewById(R.id.lvResults);
        // Cash and card give two result rows.
        assertEquals(2, list.getAdapter().getCount());
        Shift.ShiftTotal cash = (Shift.ShiftTotal) list.getAdapter().getItem(0);
        assertEquals("Cash", cash.getDescription());
        assertEquals(150, cash.getSaleAmount(), 0);
        assertEquals(30, cash.getReturnAmount(), 0);
        // Expected cash is 500 + 150 - 30 = 620, so the difference starts at 0.00.
        assertEquals("620.00", text(v, R.id.etFinalCashBox));
        assertEquals("0.00", text(v, R.id.tvBalanceDiff));

        calc(v.findViewById(R.id.etFinalEncashment), "600");
        calc(v.findViewById(R.id.etFinalCashBox), "25");
        // With 600 taken out and 25 left in the box, 600 + 25 - 620 gives a surplus of 5.00.
        assertEquals("5.00", text(v, R.id.tvBalanceDiff));
        assertEquals("Излишек до 10", text(v, R.id.tvComment));
        ((TextView) v.findViewById(R.id.etComment)).setText("recount");

        click(v.findViewById(R.id.btnFinish));
        click(dialog().findViewById(R.id.btnYes));
        // Closing the shift logs the seller out to the login screen.
        waitForScreen(FragmentLogin.class);

        // Index 1 is the shift opened by startWithOpenShift, and status 1 marks it closed.
        JSONObject shift = server.data().getJSONArray("shifts").getJSONObject(1);
        assertEquals(1, shift.getInt("status"));
        assertEquals(25, shift.getDouble("balance_out"), 0);
        assertEquals(5, shift.getDouble("difference"), 0);
        // The comment made by the screen and the typed comment are joined with "; ".
        assertEquals("Излишек до 10; recount", shift.getString("comment"));
        // Logging out stores seller id 0.
        assertEquals(0, new Setting(activity).getLong("seller_id", -1));
        assertTrue(printer.awaitJobs(1, 10000));
        String slip = printer.text("WINDOWS-1251");
        assertTrue(slip, slip.startsWith("Z-ОТЧЕТ\n") && has(slip, "Cash\n Продажа", "150.00")
                && has(slip, "Инкассация", "600.00") && has(slip, "Остаток в кассе", "25.00") && has(slip, "Разница", "5.00"));
    }

    @Test
    public void openingSurplusIsNotCountedAsMoneyIn() throws Exception {
        // The last shift closed with 4.44, so opening with 14.44 means a surplus of 10 and a
        // confirmation prompt.
        server.data().getJSONArray("shifts").getJSONObject(0).put("balance_out", 4.44);
        start();
        login("1234", FragmentNewShift.class);
        type(screen().getView(), "14.44");
        click(screen().getView().findViewById(R.id.btnKeyboardOk));
        click(dialog().findViewById(R.id.btnYes));
        waitForScreen(FragmentHome.class);
        menu(R.string.menu_title_finish);
        waitForScreen(FragmentFinish.class);
        // the surplus of 10 is booked at the opening and already in the initial balance
        assertEquals(10, Payment.getPayments(activity, ActivityMain.getDB())[0].getDebet(), 0);
        // The opening payment is left out of the money-in total.
        assertEquals("0.00", text(screen().getView(), R.id.tvTotalMoneyIn));
        assertEquals("14.44", text(screen().getView(), R.id.etFinalCashBox)); // nor counted again in the cash expected
    }

    @Test
    public void xSlipPrintsInterimTotals() throws Exception {
        View v = finishScreen();
        // The X slip prints interim totals without closing the shift.
        click(v.findViewById(R.id.btnPrintX));
        assertTrue(printer.awaitJobs(1, 10000));
        String slip = printer.text("WINDOWS-1251");
        assertTrue(slip, slip.startsWith("X-ОТЧЕТ\n") && has(slip, "Card\n Продажа", "80.00")
                && has(slip, " Возврат", "30.00") && has(slip, "Остаток в кассе", "620.00"));
        // The shift is still open after the X slip.
        assertTrue(Shift.getOpened(activity, ActivityMain.getDB()).isOpened());
    }

    @Test
    public void closeRefusedWhileOrdersOpenOrByServer() throws Exception {
        // Order 904 has status 0 and gets the current shift id, so it is the one open order.
        View v = finishScreen(order(904, 0, 0, 0, 45, 0));
        // Finish is disabled while an order in the shift is open, and the warning counts it.
        assertFalse(v.findViewById(R.id.btnFinish).isEnabled());
        assertEquals("Открытых заказов: 1", text(v, R.id.tvWarning));

        // The open order is paid; meanwhile the back office closed the shift itself.
        server.data().getJSONArray("orders").getJSONObject(3).put("status", 1).put("payment_method_id", 2);
        // The sync rebuilds Finish with a new view, which the next wait detects by comparing
        // against the old one.
        menu(R.string.menu_title_sync);
        View old = v;
        waitUntil("sync back to Finish", () -> screen() instanceof FragmentFinish && screen().getView() != old);
        // The server's shift is marked closed only after the reload, so the close request meets a
        // shift that is no longer open.
        server.data().getJSONArray("shifts").getJSONObject(1).put("status", 1);
        v = screen().getView();
        // With order 904 paid in cash, expected cash is 500 + 150 - 30 + 45 = 665, and counting
        // 500 gives a shortfall of 165.
        calc(v.findViewById(R.id.etFinalCashBox), "500");
        assertEquals("Недостача до 200", text(v, R.id.tvComment));
        click(v.findViewById(R.id.btnFinish));
        click(dialog().findViewById(R.id.btnYes));
        // The server's refusal appears in a message dialog, which shows up only after the request
        // returns.
        waitUntil("error shown", () -> dialog().findViewById(R.id.tvMessage) != null
                && text(dialog().findViewById(android.R.id.content), R.id.tvMessage).contains("is not open"));
        // After the refusal the screen, the seller's login and the printer stay as they were, with
        // no slip printed.
        assertTrue(screen() instanceof FragmentFinish);
        assertEquals(1, new Setting(activity).getLong("seller_id", 0));
        assertEquals(0, printer.jobs());
    }
}
