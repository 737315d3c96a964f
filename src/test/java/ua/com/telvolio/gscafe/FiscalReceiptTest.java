/*
 * Closes orders on the order screen and checks the fiscal receipt that results. The receipt goes
 * either to the MINI-T device as commands (miniT setup, with the shadowed USB connection) or to a
 * local fiscal HTTP service as JSON (http setup). Each setup writes settings and sample data
 * first, then starts the app with an open shift and waits for the order screen. Tests add
 * products, close the order with a payment index and poll lastOrder until it reads 1/1. Failure
 * paths check that the order is reopened or left without a receipt, and stopService ends the HTTP
 * service only when a test started it.
 */
package ua.com.telvolio.gscafe;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import stub.fiscal.FiscalHttpService;
import stub.minit.MiniTDevice;
import stub.minit.ShadowMiniTConnection;
import ua.com.telvolio.gscafe.fragment.FragmentOrder;
import ua.com.telvolio.gscafe.fragment.FragmentOrders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The fiscal receipt for an order: closing it in the order screen sends it to the MINI-T or the HTTP service. */
public class FiscalReceiptTest extends FiscalHost {
    private MiniTDevice device;
    /**
     * Set only by http(), so stopService skips it in the MINI-T tests.
     */
    private FiscalHttpService fiscal;

    private void miniT() throws Exception {
        fiscalTerminal(1, "");
        device = MiniTDevice.install();
        Setting setting = new Setting(RuntimeEnvironment.getApplication());
        setting.setValue(R.string.setting_fiscal_connection_type, "USB");
        setting.setValue(R.string.setting_fiscal_usb, MiniTDevice.PRODUCT_NAME);
        setting.setValue(R.string.setting_fiscal_printer_driver, "0");
        quickSale();
        startWithOpenShift();
        waitForScreen(FragmentOrder.class);
    }

    @After
    public void stopService() {
        if (fiscal != null) fiscal.stop();
    }

    @Test
    @Config(shadows = ShadowMiniTConnection.class)
    public void miniTReceipt() throws Exception {
        // Makes one product require an excise stamp, so the adds below end with the stamps dialog
        // open.
        server.data().getJSONArray("products").getJSONObject(4).put("excise_stamp_require", 1);
        // a price whose double times 100 falls just below 8010 kopecks
        server.data().getJSONArray("product_prices").getJSONObject(5).put("price", 80.1);
        miniT();
        addProduct("Coffee", "Espresso");
        addProduct("Coffee", "Espresso");
        addProduct("Desserts", "Cheesecake");
        // The stamps dialog is kept because dialog() next returns the nested stamp-entry dialog,
        // and Confirm must be pressed on this one afterwards.
        Dialog stamps = dialog();
        click(stamps.findViewById(R.id.btnAdd));
        ((EditText) dialog().findViewById(R.id.etExciseStamp)).setText("AB12345678");
        dialogButton(R.id.btnOk);
        click(stamps.findViewById(R.id.btnConfirm));
        closeOrder(0);
        waitUntil("fiscalised", () -> lastOrder().equals("1/1"));
        // Two sale lines: the two espressos merge into one line with quantity 2 (command 4), and
        // the cheesecake makes the other.
        assertEquals("[31, OB, O8, 30, O1, 30, O1, E5, O2]", device.getCommandNames().toString());
        assertEquals("O1 00 D0 07 00 00 01 00 00 00", device.getCommands().get(4).toString()); // 2 pcs of code 1
        // The device's cash grows by the receipt total in hundredths: 8000 + 8010.
        assertEquals(8000 + 8010, device.getCash());
        // The ordinary ticket still prints after the receipt is fiscalised.
        waitUntil("ticket printed", () -> printer.jobs() >= 1);
    }

    @Test
    @Config(shadows = ShadowMiniTConnection.class)
    public void miniTFailureAsksWhetherToGoOn() throws Exception {
        miniT();
        addProduct("Coffee", "Espresso");
        // The closing O2 fails, so the app cancels the receipt with O4 and asks whether to go on.
        device.failNext("O2", 0x10);
        closeOrder(0);
        waitUntil("cancelled", () -> device.getCommandNames().contains("O4"));
        // lastOrder reads 1/-1 while the question waits; No turns it into 0/-1, an open order that
        // can be closed again.
        assertEquals("1/-1", lastOrder());
        // No: the order is open again, and closing it again goes through
        dialogButton(R.id.btnNo);
        assertEquals("0/-1", lastOrder());
        closeOrder(0);
        waitUntil("fiscalised", () -> lastOrder().equals("1/1"));
    }

    @Test
    @Config(shadows = ShadowMiniTConnection.class)
    public void miniTWithoutADriverShowsTheErrorAndReopensTheOrder() throws Exception {
        miniT();
        // An empty driver makes the fiscal step refuse before connecting, so the order must stay
        // on its own screen, reopened, with no command sent.
        new Setting(activity).setValue(R.string.setting_fiscal_printer_driver, "");
        addProduct("Coffee", "Espresso");
        closeOrder(0);
        waitUntil("error shown", () -> "Incorrect driver!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("0/0", lastOrder());
        assertTrue(screen() instanceof FragmentOrder);
        assertTrue(device.getCommands().isEmpty());
    }

    @Test
    @Config(shadows = ShadowMiniTConnection.class)
    public void miniTReturnReceipt() throws Exception {
        miniT();
        // A return order, so the device gets a return receipt.
        orderAction(R.id.btnMenuOrderReturn);
        waitUntil("return order", () -> ((FragmentOrder) screen()).getView() != null);
        addProduct("Desserts", "Cheesecake");
        closeOrder(0);
        waitUntil("fiscalised", () -> lastOrder().equals("1/1"));
        // The return shows as O8 01 in the third command, and the device's cash drops by the
        // cheesecake's 85.00.
        assertEquals("O8 01", device.getCommands().get(2).toString());
        assertEquals(-8500, device.getCash());
    }

    private void http(int useFiscal) throws Exception {
        // useFiscal 1 fiscalises every close and 2 asks first, as httpAskFirst shows.
        fiscalTerminal(useFiscal, "checkbox");
        // The back office hands out the same token and license the service is started with.
        server.data().put("fiscal", new JSONObject().put("token", "tok-1").put("license", "lic-1"));
        fiscal = FiscalHttpService.start(0, "tok-1", "lic-1");
        androidStreaming();
        // Points the app at the service's own address.
        new Setting(RuntimeEnvironment.getApplication()).setValue("fiscal_url", fiscal.url());
        // The service's shift is opened up front, so the app finds one already open there.
        fiscal.openShiftNow();
        quickSale();
        startWithOpenShift();
        waitForScreen(FragmentOrder.class);
    }

    @Test
    public void httpReceipt() throws Exception {
        http(1);
        addProduct("Coffee", "Espresso");
        addProduct("Desserts", "Cheesecake");
        responsive(() -> {
            // closeOrder(1) pays by card, as the CARD payment below shows; closeOrder(0) gives
            // CASH in httpAskFirst.
            closeOrder(1);
            waitUntil("fiscalised", () -> lastOrder().equals("1/1"));
        });
        JSONObject receipt = fiscal.receipts().get(0);
        // Espresso at 40.00 goes out in hundredths, with its code, name, an empty stamp list and
        // tax group 1.
        assertEquals("{\"code\":\"1\",\"name\":\"Espresso\",\"excise_barcodes\":[],\"price\":4000,\"tax\":[1]}",
                receipt.getJSONArray("goods").getJSONObject(0).getJSONObject("good").toString());
        assertEquals("CARD", receipt.getJSONArray("payments").getJSONObject(0).getString("type"));
        // Two print jobs: the receipt text fetched from the service, and the ticket.
        waitUntil("receipt text and ticket printed", () -> printer.jobs() >= 2);
        assertTrue(printer.text("UTF-8").contains("Fiscal code TEST-4000000001-1"));
    }

    /** 1.5 kg at 41.00 a kg is paid 61.50 in full; the service gives the receipt's text at the second lookup only. */
    @Test
    public void httpWeightReceiptWithLateText() throws Exception {
        // At 41 a kg, 1.5 kg costs 61.50, sent as 6150.
        server.data().getJSONArray("product_prices").getJSONObject(4).put("price", 41);
        http(1);
        // The first text lookup fails, so the app must look up again before the receipt text can
        // print.
        fiscal.textFailures = 1;
        addProduct("Desserts", "Ice cream (by weight)");
        type(dialogView(), "1.5");
        click(dialogView().findViewById(R.id.btnOk));
        responsive(() -> {
            closeOrder(1);
            waitUntil("fiscalised", () -> lastOrder().equals("1/1"));
        });
        assertEquals(6150, fiscal.receipts().get(0).getJSONArray("payments").getJSONObject(0).getLong("value"));
        waitUntil("receipt text and ticket printed", () -> printer.jobs() >= 2);
    }

    @Test
    public void httpReturnReceipt() throws Exception {
        http(1);
        orderAction(R.id.btnMenuOrderReturn);
        waitUntil("return order", () -> ((FragmentOrder) screen()).getView() != null);
        addProduct("Desserts", "Cheesecake");
        closeOrder(0);
        waitUntil("fiscalised", () -> lastOrder().equals("1/1"));
        assertEquals("RETURN", fiscal.receipts().get(0).getString("type"));
    }

    @Test
    public void httpAskFirst() throws Exception {
        http(2);
        addProduct("Coffee", "Espresso");
        closeOrder(0);
        // No closes the order without a receipt, so nothing reaches the service and lastOrder
        // reads 1/0.
        dialogButton(R.id.btnNo); // closed without a fiscal receipt
        assertEquals("1/0", lastOrder());
        waitForScreen(FragmentOrder.class);
        addProduct("Coffee", "Espresso");
        closeOrder(0);
        // The second order answers Yes, and its receipt is the only one sent, paid in cash.
        dialogButton(R.id.btnYes);
        waitUntil("fiscalised", () -> lastOrder().equals("1/1"));
        assertEquals(1, fiscal.receipts().size());
        assertEquals("CASH", fiscal.receipts().get(0).getJSONArray("payments").getJSONObject(0).getString("type"));
    }

    @Test
    public void httpReceiptForAClosedOrder() throws Exception {
        framesByClock = Duration.ofMillis(20); // the reopened order screen leaves its menu animating
        http(2);
        addProduct("Coffee", "Espresso");
        closeOrder(0);
        dialogButton(R.id.btnNo);
        menu(R.string.menu_title_orders);
        waitForScreen(FragmentOrders.class);
        // Lists the closed orders; the first row is the order just closed without a receipt.
        click(activity.findViewById(R.id.btnGetClosedOrders));
        ListView list = screen().getView().findViewById(R.id.lvOrderList);
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        waitForScreen(FragmentOrder.class);
        // Printing the receipt of a closed order asks again, and Yes fiscalises it after the fact.
        orderAction(R.id.btnOrderPrintReceipt);
        dialogButton(R.id.btnYes);
        waitUntil("fiscalised", () -> lastOrder().equals("1/1"));
        assertEquals(1, fiscal.receipts().size());
    }
}
