package ua.com.telvolio.gscafe;

import android.app.Dialog;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stub.fiscal.FiscalHttpService;
import stub.minit.MiniTDevice;
import stub.minit.ShadowMiniTConnection;
import ua.com.telvolio.gscafe.fragment.FragmentOrder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The fiscal receipt for an order: closing it in the order screen sends it to the MINI-T or the HTTP service. */
public class FiscalReceiptTest extends FiscalHost {
    private MiniTDevice device;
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
        server.data().getJSONArray("products").getJSONObject(4).put("excise_stamp_require", 1);
        miniT();
        addProduct("Coffee", "Espresso");
        addProduct("Coffee", "Espresso");
        addProduct("Desserts", "Cheesecake");
        Dialog stamps = dialog();
        click(stamps.findViewById(R.id.btnAdd));
        ((EditText) dialog().findViewById(R.id.etExciseStamp)).setText("AB12345678");
        dialogButton(R.id.btnOk);
        click(stamps.findViewById(R.id.btnConfirm));
        closeOrder(0);
        waitUntil("fiscalised", () -> lastOrder().equals("1/1"));
        assertEquals("[31, OB, O8, 30, O1, 30, O1, E5, O2]", device.getCommandNames().toString());
        assertEquals("O1 00 D0 07 00 00 01 00 00 00", device.getCommands().get(4).toString()); // 2 pcs of code 1
        assertEquals(8000 + 8500, device.getCash());
        waitUntil("ticket printed", () -> printer.jobs() >= 1);
    }
}
