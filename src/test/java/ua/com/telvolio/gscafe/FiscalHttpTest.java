/*
 * Tests the fiscal jobs against an HTTP fiscal service, driven from the Fiscal screen.
 * setUpService sets the terminal to fiscal driver 1 with the printer. It gives the sync data the
 * same token and licence the service starts with and routes /api/v1/ requests through
 * androidStreaming. It then stores the service URL and opens the Fiscal screen. stopService stops
 * the service after each test. Results are read from the status lines, the printed text and what
 * the service recorded, and responsive fails a job that freezes the main thread.
 */
package ua.com.telvolio.gscafe;

import android.widget.DatePicker;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.fiscal.FiscalHttpService;
import ua.com.telvolio.gscafe.obj.FiscalData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The fiscal jobs on the HTTP fiscal service (provider "checkbox", driver 1), from the Fiscal screen. */
public class FiscalHttpTest extends FiscalHost {
    /**
     * serviceRefusals replaces the service mid-test; stopService stops whichever one is current.
     */
    private FiscalHttpService fiscal;

    @Before
    public void setUpService() throws Exception {
        fiscalTerminal(1, "checkbox");
        server.data().put("fiscal", new JSONObject().put("token", "tok-1").put("license", "lic-1"));
        fiscal = FiscalHttpService.start(0, "tok-1", "lic-1");
        // Installs the stream handler before the app's first request. It is set once per JVM, so
        // calls in later tests change nothing.
        androidStreaming();
        new Setting(RuntimeEnvironment.getApplication()).setValue("fiscal_url", fiscal.url());
        startWithOpenShift();
        openFiscal();
    }

    @After
    public void stopService() {
        fiscal.stop();
    }

    /**
     * Waits until the printer has at least that many jobs, then returns its text read as UTF-8,
     * the charset fiscalTerminal set.
     */
    private String printed(int jobs) {
        waitUntil(jobs + " printed", () -> printer.jobs() >= jobs);
        return printer.text("UTF-8");
    }

    private void openShift() {
        // Opening a shift must not hold the main thread for 1.5 s or more.
        responsive(() -> {
            tap(R.id.btnOpenNewShift);
            waitForStatus("Зміну відкрито");
        });
    }

    @Test
    public void deviceInfo() {
        tap(R.id.btnGetInfo);
        // A freshly started service has no open shift, which the info shows.
        waitForStatus("Назва: Test cash register");
        assertTrue(status().contains("Зміна відкрита: Ні"));
    }

    @Test
    public void xReport() throws Exception {
        openShift();
        tap(R.id.btnPrintX);
        assertTrue(printed(1).contains("X-REPORT #1"));
        // The X report reaches the service with is_z_report false.
        assertFalse(fiscal.reports().get(0).getBoolean("is_z_report"));
    }

    @Test
    public void zReportClosesTheShift() throws Exception {
        openShift();
        // One id is drawn before the Z report, so the later wait for 1 can pass only once the
        // table has been cleared.
        FiscalData.getNextId(ActivityMain.getDB());
        tap(R.id.btnPrintZ);
        responsive(() -> {
            dialogButton(R.id.btnYes);
            assertTrue(printed(1).contains("Z-REPORT #1"));
        });
        // After the Z report the service has no current shift.
        assertEquals(null, fiscal.currentShift());
        waitUntil("table cleared", () -> FiscalData.getNextId(ActivityMain.getDB()) == 1);
    }

    @Test
    public void periodReport() throws Exception {
        tap(R.id.btnPrintPeriod);
        ((DatePicker) dialog().findViewById(R.id.dpFrom)).updateDate(2026, 0, 1);
        dialogButton(R.id.btnOk);
        assertTrue(printed(1).contains("PERIODICAL REPORT"));
        assertTrue(printer.text("UTF-8").contains("2026-01-01 - "));
    }

    @Test
    public void periodStartAfterEndEndsQuietly() throws Exception {
        tap(R.id.btnPrintPeriod);
        ((DatePicker) dialog().findViewById(R.id.dpFrom)).updateDate(2026, 11, 17);
        ((DatePicker) dialog().findViewById(R.id.dpTo)).updateDate(2026, 11, 8);
        // A start after the end ends the job: no status line is added, and the dialog is closed.
        dialogButton(R.id.btnOk);
        assertEquals("", status());
        assertFalse(dialog().isShowing());
        tap(R.id.btnPrintPeriod);
        // Opened again with its default dates, the picker prints the report.
        dialogButton(R.id.btnOk);
        assertTrue(printed(1).contains("PERIODICAL REPORT"));
    }

    @Test
    public void cashInAndOut() throws Exception {
        openShift();
        tap(R.id.btnMoneyPlus);
        type(dialog().getWindow().getDecorView(), "150");
        dialogButton(R.id.btnOk);
        assertTrue(printed(1).contains("SERVICE IN"));
        tap(R.id.btnMoneyMinus);
        // Taking out 0.29 is sent as -29, so amounts go in hundredths and cash out is negative.
        type(dialog().getWindow().getDecorView(), "0.29");
        dialogButton(R.id.btnOk);
        assertTrue(printed(2).contains("SERVICE OUT"));
        // receipts() index 1 is the second receipt, the cash out.
        assertEquals(-29, fiscal.receipts().get(1).getJSONArray("payments").getJSONObject(0).getLong("value"));
    }

    @Test
    public void shiftInfoAndReceiptList() throws Exception {
        openShift();
        tap(R.id.btnGetCurrentShiftInfo);
        waitForStatus("\"status\": \"OPENED\"");
        tap(R.id.btnMoneyPlus);
        type(dialog().getWindow().getDecorView(), "20");
        dialogButton(R.id.btnOk);
        printed(1);
        tap(R.id.btnGetOrderList);
        // Yes shows the receipt list on screen; No prints it as the second printer job.
        dialogButton(R.id.btnYes);
        waitForStatus("20.00");
        tap(R.id.btnGetOrderList);
        dialogButton(R.id.btnNo);
        assertTrue(printed(2).contains("20.00"));
    }

    @Test
    public void serviceRefusals() throws Exception {
        // no open shift: the service's refusal is shown
        tap(R.id.btnPrintX);
        waitForStatus("Shift is not opened");
        // a licence key that the service does not know
        fiscal.stop();
        // Restarting with another licence, and later another token, and storing the new URL makes
        // the next request fail; each refusal's text appears in the status.
        fiscal = FiscalHttpService.start(0, "tok-1", "other");
        new Setting(RuntimeEnvironment.getApplication()).setValue("fiscal_url", fiscal.url());
        tap(R.id.btnGetInfo);
        waitForStatus("Invalid licence key");
        // a token that the service does not know: its reply has a plain detail and no message
        fiscal.stop();
        fiscal = FiscalHttpService.start(0, "other", "lic-1");
        new Setting(RuntimeEnvironment.getApplication()).setValue("fiscal_url", fiscal.url());
        tap(R.id.btnGetInfo);
        waitForStatus("Invalid bearer token");
    }
}
