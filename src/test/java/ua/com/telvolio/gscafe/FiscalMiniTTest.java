/*
 * Drives the Fiscal screen's buttons against an in-process MINI-T device and checks the command
 * names, raw command bytes, device cash and status text that result. setUpDevice points the app at
 * that device over USB with driver 0, opens a shift and shows the Fiscal screen, so every test
 * starts from the same state. Most tests tap a button and answer its confirmation dialog. They
 * then call waitForCommands, which blocks until the device has seen enough commands and the
 * progress dialog has closed, before reading last() or the device's counters.
 * longReplyKeepsItsData skips the screen and drives the FP library directly through FP.connect and
 * send.
 */
package ua.com.telvolio.gscafe;

import android.widget.DatePicker;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;

import stub.minit.MiniTDevice;
import stub.minit.ShadowMiniTConnection;
import ua.com.telvolio.fp.FP;
import ua.com.telvolio.fp.OnSendListener;
import ua.com.telvolio.fp.Package;
import ua.com.telvolio.fp.connection.FPConnection;
import ua.com.telvolio.fp.connection.OnConnectListener;
import ua.com.telvolio.gscafe.obj.FiscalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The fiscal jobs on the MINI-T fiscal printer over USB (driver 0), from the Fiscal screen. */
@Config(shadows = ShadowMiniTConnection.class)
public class FiscalMiniTTest extends FiscalHost {
    /**
     * The device the shadowed USB connection reaches once install() has run; its recorded
     * commands, cash and last error are what the assertions read.
     */
    private MiniTDevice device;
    /**
     * Kept so tests can switch the connection type or driver partway through; the next fiscal job
     * picks up the new values, as the refusal tests rely on.
     */
    private Setting setting;

    @Before
    public void setUpDevice() throws Exception {
        fiscalTerminal(1, "");
        device = MiniTDevice.install();
        setting = new Setting(RuntimeEnvironment.getApplication());
        // Written before startWithOpenShift, so the first fiscal job already sees USB, the
        // device's product name and driver 0.
        setting.setValue(R.string.setting_fiscal_connection_type, "USB");
        setting.setValue(R.string.setting_fiscal_usb, MiniTDevice.PRODUCT_NAME);
        setting.setValue(R.string.setting_fiscal_printer_driver, "0");
        startWithOpenShift();
        openFiscal();
    }

    private void waitForCommands(int count) {
        // Both halves are needed: the command count can be reached while the job still runs, and a
        // closed dialog alone may be one from before the job. For example, an X report is finished
        // once 5 commands are in and its dialog no longer shows.
        waitUntil(count + " commands", () -> device.getCommands().size() >= count && dialog() != null && !dialog().isShowing());
    }

    private String last() {
        // The newest command in string form, e.g. "OC 00 63 90 00 00" for an X report.
        return device.getCommands().get(device.getCommands().size() - 1).toString();
    }

    @Test
    public void deviceStatus() {
        tap(R.id.btnGetInfo);
        // Waits for the last line of the device info so the whole status text is present before
        // the shift state is checked.
        waitForStatus("Максимальное количество записей в базе товаров: 10000");
        assertTrue(status().contains("Смена закрыта"));
        // Device info costs a single GS command.
        assertEquals("[GS]", device.getCommandNames().toString());
    }

    @Test
    public void xReport() {
        tap(R.id.btnPrintX);
        waitForCommands(5);
        // Only the final OC carries the report; its first data byte is 00 here and 01 for a Z, as
        // the Z tests show.
        assertEquals("[OB, 04, 01, 04, OC]", device.getCommandNames().toString());
        assertEquals("OC 00 63 90 00 00", last());
    }

    @Test
    public void zReportClearsFiscalProducts() {
        // Draws one fiscal product number so the counter is past 1; a Z that clears fiscal
        // products makes the next draw give 1 again.
        FiscalData.getNextId(ActivityMain.getDB());
        tap(R.id.btnPrintZ);
        dialogButton(R.id.btnYes);
        waitForCommands(5);
        assertEquals("OC 01 63 90 00 00", last());
        assertEquals(1, FiscalData.getNextId(ActivityMain.getDB()));
    }

    @Test
    public void zReportRules() {
        tap(R.id.btnPrintZ);
        // Answering No sends nothing, so the empty check needs no wait.
        dialogButton(R.id.btnNo);
        assertTrue(device.getCommands().isEmpty());
        // a refused Z shows the device's error and keeps the fiscal product numbers
        FiscalData.getNextId(ActivityMain.getDB());
        // The device answers the next OC with error 0x10, so the Z fails after its earlier
        // commands have gone out.
        device.failNext("OC", 0x10);
        tap(R.id.btnPrintZ);
        dialogButton(R.id.btnYes);
        waitForCommands(5);
        waitUntil("error shown", () -> !status().isEmpty());
        // The failed Z kept the numbering: the earlier draw took 1, so this one gets 2.
        assertEquals(2, FiscalData.getNextId(ActivityMain.getDB()));
    }

    @Test
    public void zReportThatNeverRanLeavesTheNextReportAlone() {
        FiscalData.getNextId(ActivityMain.getDB());
        // a Z report whose connection fails, then one with no driver chosen
        setting.setValue(R.string.setting_fiscal_connection_type, "BlueTooth");
        tap(R.id.btnPrintZ);
        dialogButton(R.id.btnYes);
        waitForStatus("Driver unavailable!");
        setting.setValue(R.string.setting_fiscal_connection_type, "USB");
        setting.setValue(R.string.setting_fiscal_printer_driver, "");
        tap(R.id.btnPrintZ);
        dialogButton(R.id.btnYes);
        waitForStatus("Incorrect driver!");
        setting.setValue(R.string.setting_fiscal_printer_driver, "0");
        // The X report afterwards must still go out as OC 00, not as one of the Z reports that
        // never ran, and must leave the numbering at 2.
        tap(R.id.btnPrintX);
        waitForCommands(5);
        assertEquals("OC 00 63 90 00 00", last());
        assertEquals(2, FiscalData.getNextId(ActivityMain.getDB()));
    }

    @Test
    public void periodReport() {
        tap(R.id.btnPrintPeriod);
        ((DatePicker) dialog().findViewById(R.id.dpFrom)).updateDate(2026, 0, 1);
        ((DatePicker) dialog().findViewById(R.id.dpTo)).updateDate(2026, 0, 31);
        // DatePicker months count from 0, so 1 Jan 2026 is 26*372 + 0*31 + 0 = 9672 = 0x25C8 and
        // 31 Jan is 9702 = 0x25E6, each sent low byte first as C8 25 and E6 25.
        dialogButton(R.id.btnOk);
        waitForCommands(5);
        // report 0x11, the fixed table key, then the dates as (year-2000)*372 + month*31 + day-1
        assertEquals("OC 11 63 90 00 00 C8 25 E6 25", last());
    }

    @Test
    public void cashInAndOut() {
        tap(R.id.btnMoneyPlus);
        // Amounts are typed with two decimals and counted by the device in hundredths: 1.15 adds
        // 115, 0.29 takes away 29, leaving 86.
        type(dialog().getWindow().getDecorView(), "1.15");
        dialogButton(R.id.btnOk);
        // Each cash operation is three commands (31, OB, O6), so the first ends at 3 and the
        // second at 6.
        waitForCommands(3);
        assertEquals(115, device.getCash());
        tap(R.id.btnMoneyMinus);
        type(dialog().getWindow().getDecorView(), "0.29");
        dialogButton(R.id.btnOk);
        waitForCommands(6);
        assertEquals("[31, OB, O6, 31, OB, O6]", device.getCommandNames().toString());
        assertEquals(115 - 29, device.getCash());
        // nothing is sent for a zero amount
        tap(R.id.btnMoneyPlus);
        // OK on an empty amount sends nothing, so the count is still 6 without any wait.
        dialogButton(R.id.btnOk);
        assertEquals(6, device.getCommands().size());
    }

    @Test
    public void resetErrorAndCancelReceipt() {
        // Makes the next command, the GS of the info request, fail with 0x10 so the device is left
        // holding an error.
        device.failNext(0x10);
        tap(R.id.btnGetInfo);
        waitForCommands(1);
        tap(R.id.btnResetError);
        dialogButton(R.id.btnYes);
        waitForStatus("Результаты обработки команды Сбросить ошибку");
        // Command 0 is the failed GS; command 1 must be the reset, id 0x05, and afterwards the
        // device reports no error.
        assertEquals(0x05, device.getCommands().get(1).id);
        assertEquals(0, device.getLastError());
        tap(R.id.btnCancelReceipt);
        dialogButton(R.id.btnYes);
        waitForCommands(3);
        // Cancelling the receipt is the third command and goes out as a bare O4.
        assertEquals("O4", last());
    }

    @Test
    public void setAndReadTime() {
        tap(R.id.btnSetTime);
        dialogButton(R.id.btnYes);
        waitForCommands(1);
        // 90 sets the device clock from the terminal, and 91 reads it back.
        assertEquals("90", device.getCommandNames().get(0));
        tap(R.id.btnGetDateTime);
        waitForStatus("Текущее время: ");
        assertEquals("91", last());
    }

    /** A reply of 128 bytes or more (here the product table read, 70 bytes per product) keeps its data. */
    @Test
    public void longReplyKeepsItsData() {
        // A one-element array lets the anonymous listeners hand the reply text or the error back
        // to the test thread.
        String[] text = {null};
        FP.connect(activity, "", "USB", new OnConnectListener() {
            @Override
            public void onConnect(FPConnection connection) {
                try {
                    // Driver 0, the same MINI-T driver the settings choose.
                    FP fp = FP.getInstance(activity, connection, 0);
                    fp.putProduct(1, "Espresso", true, false, true, false, 0, 0, 3500, 0, 1, false);
                    fp.putProduct(2, "Latte", true, false, true, false, 0, 0, 5500, 0, 1, false);
                    // Two products at 70 bytes each make the list reply 140 bytes, past the
                    // 128-byte mark this test is about.
                    fp.getProductList(1, 2);
                    fp.send(new OnSendListener() {
                        @Override
                        public void onSuccess(Package[] packages) {
                            // Replies come back in send order: two puts, then the product list at
                            // index 2.
                            text[0] = packages[2].getMessage();
                        }
                    });
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onError(String error) {
                // An error fills the slot as well, so the wait ends and the failed assertion
                // prints the error text.
                text[0] = error;
            }
        });
        waitUntil("product list", () -> text[0] != null);
        assertTrue(text[0], text[0].startsWith("1     ; ;1;1;0;0;0;0 ;3500     ;0            ;Espresso"));
    }

    @Test
    public void refusals() {
        setting.setValue(R.string.setting_fiscal_connection_type, "BlueTooth");
        tap(R.id.btnGetInfo);
        waitForStatus("Driver unavailable!");
        // IP with no address configured gives the not-configured message, and neither refusal
        // reaches the device.
        setting.setValue(R.string.setting_fiscal_connection_type, "IP");
        tap(R.id.btnGetInfo);
        waitForStatus(activity.getString(R.string.error_fiscal_not_configured));
        assertTrue(device.getCommands().isEmpty());
    }
}
