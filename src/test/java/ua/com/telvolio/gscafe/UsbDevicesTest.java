/*
 * Checks USB receipt printing and the USB device lists in settings with devices attached through
 * Robolectric's UsbManager. The app lists attached devices by product name, asks for permission
 * when printing, claims the printer's interface and writes ESC/POS bytes to it. ShadowClaimedUsb
 * keeps the connection the app claimed last, so the test can read the OUT transfers as a stream.
 * answerPermission plays the system's reply and must come after the app has asked, since it looks
 * up the app's own PendingIntent. A missing device and a refused permission each end in their own
 * toast, with nothing claimed.
 */
package ua.com.telvolio.gscafe;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

import ua.com.telvolio.gscafe.fragment.FragmentFinish;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Every UsbDeviceConnection in this class's tests uses ShadowClaimedUsb instead of Robolectric's
 * default shadow.
 */
@Config(shadows = UsbDevicesTest.ShadowClaimedUsb.class)
public class UsbDevicesTest extends SettingsHost {

    /** Robolectric's connection that also keeps the one whose interface the app claimed last, for its OUT transfers. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowClaimedUsb extends ShadowUsbDeviceConnection {
        /**
         * volatile because the app claims on its own thread while the test thread polls this
         * field.
         */
        static volatile ShadowClaimedUsb claimed;

        @Implementation
        @Override
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            boolean result = super.claimInterface(usbInterface, force);
            // Stored even when the claim fails, so a non-null value only shows that a claim was
            // attempted.
            claimed = this;
            return result;
        }
    }

    private UsbManager usb;

    @Before
    public void noDevices() {
        // A static field outlives each test, so it is reset to keep an earlier claim from
        // satisfying a later wait.
        ShadowClaimedUsb.claimed = null;
        usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs in a printer-class device: interface 0 with bulk IN and, at index 1, bulk OUT. */
    private UsbDevice attach(int address, String productName) {
        // Interface class 7 is the USB printer class; the endpoints are 0x81 (bulk IN, endpoint 1)
        // and 0x02 (bulk OUT, endpoint 2), both with 64-byte packets.
        UsbInterface printer = new UsbInterface(0, 0, null, 7, 1, 2);
        printer.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {printer});
        // address gives each device its own path, for example 3 gives /dev/bus/usb/001/003.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/00" + address, 0x0416, 0x5011, 0, 0, 0, "stub",
                productName, "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // true grants no permission to the app yet; that comes only from answerPermission.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        return device;
    }

    /** The system's answer to the app's permission request. */
    private void answerPermission(UsbDevice device, boolean granted) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // FLAG_NO_CREATE returns the PendingIntent the app registered with its request instead of
        // making a new one, so the answer reaches the app's receiver.
        PendingIntent asked = PendingIntent.getBroadcast(app, 0, new Intent("com.android.example.USB_PERMISSION"),
                PendingIntent.FLAG_NO_CREATE);
        asked.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Runs the app's receiver and what it posts before the asserts.
        idle();
    }

    private void useUsbPrinter(String name) {
        PreferenceFragment printer = openSettings(R.string.header_printer);
        tap(printer, R.string.setting_printer_use_local);
        tap(printer, R.string.setting_printer_connection_type);
        pick("USB");
        tap(printer, R.string.setting_printer_usb);
        pick(name);
        closeSettings();
    }

    private void printX() {
        menu(R.string.menu_title_finish);
        waitForScreen(FragmentFinish.class);
        click(screen().getView().findViewById(R.id.btnPrintX));
    }

    /** The app's receivers still waiting for a USB permission answer. */
    private int permissionReceivers() {
        // Counts the receivers still registered for the permission action; 0 after an answer means
        // the app unregistered its receiver.
        return shadowOf(RuntimeEnvironment.getApplication())
                .getReceiversForIntent(new Intent("com.android.example.USB_PERMISSION")).size();
    }

    @Test
    public void xSlipGoesToTheUsbReceiptPrinter() throws Exception {
        // A keyboard and a device with no product name are attached alongside the printer, so
        // choosing POS-80 must pick the right device out of three.
        attach(2, "Keyboard");
        UsbDevice printer = attach(3, "POS-80");
        attach(4, null); // a device that reports no product name
        startWithOpenShift();
        useUsbPrinter("POS-80");
        assertEquals("POS-80", Printer.getPrinterUsb());
        printX();
        answerPermission(printer, true);
        // The app's receiver is unregistered after it has handled the answer.
        assertEquals(0, permissionReceivers());
        waitUntil("printer claimed", () -> ShadowClaimedUsb.claimed != null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = ShadowClaimedUsb.claimed.getOutgoingDataStream();
        byte[] buf = new byte[4096];
        try {
            // The loop copies everything the app wrote to the OUT endpoint; an IOException ends it
            // like end of stream, and the bytes read before it are kept.
            for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        } catch (IOException writerDone) {
        }
        // The slip is decoded as WINDOWS-1251 and must contain its heading line and the opening
        // balance line.
        String text = out.toString("WINDOWS-1251");
        assertTrue(text, text.contains("X-ОТЧЕТ\n"));
        assertTrue(text, text.contains("Начальный остаток"));
    }

    @Test
    public void usbListsNameTheAttachedDevicesAndErrorsAreShown() throws Exception {
        UsbDevice printer = attach(2, "POS-80");
        attach(3, "MINI-T");
        // The terminal in the reply enables fiscal use.
        server.data().getJSONObject("terminal").put("use_fiscal", 1);
        // Saved before start, so the list must show a device that is not attached.
        new Setting(RuntimeEnvironment.getApplication()).setValue(R.string.setting_fiscal_usb, "Old FP");
        startWithOpenShift();
        PreferenceFragment general = openSettings(R.string.header_general);
        ListPreference fiscalUsb = (ListPreference) pref(general, R.string.setting_fiscal_usb);
        // a saved device that is not attached stays in the list
        assertEquals(new HashSet<>(Arrays.asList("POS-80", "MINI-T", "Old FP")), new HashSet<>(Arrays.asList(fiscalUsb.getEntryValues())));
        assertEquals("Old FP", fiscalUsb.getSummary());
        tap(general, R.string.setting_fiscal_connection_type);
        pick("USB");
        tap(general, R.string.setting_fiscal_usb);
        pick("MINI-T");
        assertEquals("MINI-T", ActivityMain.getSetting().getValue(R.string.setting_fiscal_usb, ""));
        assertEquals("MINI-T", fiscalUsb.getSummary());
        ListPreference printerUsb = (ListPreference) pref(header(R.string.header_printer), R.string.setting_printer_usb);
        // The printer list holds only attached devices; the saved fiscal device does not appear
        // here.
        assertEquals(new HashSet<>(Arrays.asList("POS-80", "MINI-T")), new HashSet<>(Arrays.asList(printerUsb.getEntryValues())));
        useUsbPrinter("POS-80");

        shadowOf(usb).removeUsbDevice(printer);
        printX();
        // With the chosen printer detached, printing stops with a toast before any permission
        // request.
        assertEquals(activity.getString(R.string.text_printer_not_found), ShadowToast.getTextOfLatestToast());

        shadowOf(usb).addOrUpdateUsbDevice(printer, true);
        click(screen().getView().findViewById(R.id.btnPrintX));
        // A denied answer must end with a toast and no claim.
        answerPermission(printer, false);
        assertEquals(activity.getString(R.string.text_printer_permission_denied), ShadowToast.getTextOfLatestToast());
        // Gives a late background claim time to show up before asserting that none happened.
        Thread.sleep(300);
        assertNull(ShadowClaimedUsb.claimed);
    }
}
