/*
 * Drives the app's barcode scanner handling with input devices registered in Robolectric. plug
 * registers a named device under a fixed id, scannerSettings assigns that device a role on the
 * scanner settings screen, and key, scan and multiple pass synthetic key events tagged with a
 * device to a window's dispatchKeyEvent. The tests check three things: scanner input becomes an
 * order line or a customer while another device's keys are typed into the focused field; an open
 * customer dialog takes the code before the order does; and a hardware keyboard appearing opens
 * the input method picker and shows a toast. Devices are plugged before start() in the tests that
 * use them.
 */
package ua.com.telvolio.gscafe;

import android.content.res.Configuration;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.preference.PreferenceFragment;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.function.Predicate;

import ua.com.telvolio.gscafe.fragment.FragmentNewShift;
import ua.com.telvolio.gscafe.fragment.FragmentOrder;
import ua.com.telvolio.gscafe.obj.OrderInfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BarcodeScannerTest extends SettingsHost {
    /**
     * Distinct device ids. Each is used both when plugging the device and as the deviceId of every
     * event it sends, so the app can tell the two sources apart.
     */
    private static final int SCANNER = 7, KEYBOARD = 8;

    /** Plugs in an input device with the given id and name. */
    private void plug(int id, String name) {
        InputDevice device = ShadowInputDevice.makeInputDeviceNamed(name);
        // The id is written into the private field so that InputDevice.getDevice(id) in from()
        // finds this device.
        ReflectionHelpers.setField(device, "mId", id);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(InputManager.class)).addInputDevice(device);
    }

    /** Configures the scanner on its settings screen: the status entry, then the device for the given list. */
    private void scannerSettings(int status, int deviceList, String device) {
        PreferenceFragment scanner = openSettings(R.string.header_barcode_scanner);
        tap(scanner, R.string.setting_barcode_scanner_status);
        pick(activity.getString(status));
        // The device list key differs by role, product or client, which is why the caller passes
        // it along with the device name.
        tap(scanner, deviceList);
        pick(device);
        closeSettings();
    }

    /** With quick-sale mode, Home after the new shift is the order screen; the product list shows the text filter. */
    private FragmentOrder openOrderScreen() {
        PreferenceFragment general = openSettings(R.string.header_general);
        // Both general switches are toggled before login, so the new-shift screen leads straight
        // to the order screen with the product filter shown.
        tap(general, R.string.setting_general_use_quick_sale_mode);
        tap(general, R.string.setting_general_show_product_list);
        closeSettings();
        login("1234", FragmentNewShift.class);
        // Opening balance 500 on the new-shift keypad, confirmed with OK, as in
        // AppHost.startWithOpenShift.
        type(screen().getView(), "500");
        click(screen().getView().findViewById(R.id.btnKeyboardOk));
        waitForScreen(FragmentOrder.class);
        return (FragmentOrder) screen();
    }

    /** Presses and releases a key on the device; the window that has focus gets the events. */
    private boolean key(Predicate<KeyEvent> window, int device, int keyCode) {
        long t = SystemClock.uptimeMillis();
        // Both events share one timestamp. The constructor's seventh argument is the device id,
        // and from() also attaches the InputDevice so the app can read the name of the source.
        boolean down = window.test(from(device, new KeyEvent(t, t, KeyEvent.ACTION_DOWN, keyCode, 0, 0, device, 0)));
        boolean up = window.test(from(device, new KeyEvent(t, t, KeyEvent.ACTION_UP, keyCode, 0, 0, device, 0)));
        idle();
        // Non-short-circuit OR of two results already computed: true if the window reported either
        // event as handled. The idle before it runs any work the events posted.
        return down | up;
    }

    private static KeyEvent from(int device, KeyEvent event) {
        shadowOf(event).setDevice(InputDevice.getDevice(device));
        return event;
    }

    private boolean scan(Predicate<KeyEvent> window, int device, String code) {
        boolean passed = false;
        // Maps each digit to its key code by offset from KEYCODE_0, since KEYCODE_0..KEYCODE_9 are
        // consecutive: '4' gives KEYCODE_4. The code must therefore be digits only.
        for (char c : code.toCharArray()) passed |= key(window, device, KeyEvent.KEYCODE_0 + c - '0');
        // A scan ends with Enter. The result is true if any of the key events was reported
        // handled.
        return passed | key(window, device, KeyEvent.KEYCODE_ENTER);
    }

    @Test
    public void scannedProductLandsInTheOrder() {
        plug(SCANNER, "Scanner HID");
        plug(KEYBOARD, "AT Keyboard");
        start();
        scannerSettings(R.string.entry_scanner_product, R.string.setting_barcode_scanner_for_product, "Scanner HID");
        FragmentOrder order = openOrderScreen();
        ListView lines = order.getView().findViewById(R.id.lvOrderProducts);
        EditText filter = order.getView().findViewById(R.id.etProductFilter);
        // Focus on the filter makes it the target of plain keyboard input, which the second half
        // of the test checks.
        filter.requestFocus();

        // The scanned code is not reported as handled, yet it adds product 5 as the only line and
        // leaves the filter empty.
        assertFalse(scan(activity::dispatchKeyEvent, SCANNER, "4820000000017"));
        assertEquals(1, lines.getAdapter().getCount());
        assertEquals(5, ((OrderInfo.OrderProduct) lines.getAdapter().getItem(0)).getProductId());
        assertEquals("", filter.getText().toString());

        // another device is a keyboard: its keys reach the focused field and deliver nothing
        key(activity::dispatchKeyEvent, KEYBOARD, KeyEvent.KEYCODE_5);
        assertEquals("5", filter.getText().toString());
        assertEquals(1, lines.getAdapter().getCount());
    }

    private boolean multiple(Predicate<KeyEvent> window, String code) {
        // This KeyEvent constructor builds an ACTION_MULTIPLE event carrying the whole code as its
        // characters, the form selected for the client scanner in the settings above.
        boolean passed = window.test(from(SCANNER, new KeyEvent(SystemClock.uptimeMillis(), code, SCANNER, 0)));
        idle();
        return passed;
    }

    @Test
    public void onlyTheTopListenerGetsTheCode() {
        plug(SCANNER, "Scanner HID");
        start();
        scannerSettings(R.string.entry_scanner_both_one, R.string.setting_barcode_scanner_for_client,
                RuntimeEnvironment.getApplication().getString(R.string.text_action_multiple_key_event));
        FragmentOrder order = openOrderScreen();
        // the customer list opened from the order menu is the top listener while it shows
        click(order.getView().findViewById(R.id.btnOrderAction));
        // The order's action menu is a private PopupWindow field, read by reflection to reach the
        // change-client button.
        PopupWindow menu = ReflectionHelpers.getField(order, "popupWindow");
        click(menu.getContentView().findViewById(R.id.btnOrderChangeClient));
        android.app.Dialog customers = dialog();
        // The open customer dialog takes the code into its search field, and the order's customer
        // stays unset.
        assertFalse(multiple(customers::dispatchKeyEvent, "1000000001"));
        assertEquals("1000000001", ((EditText) customers.findViewById(R.id.etSearch)).getText().toString());
        assertFalse(activity.getString(R.string.text_order_customer), ((TextView) activity.findViewById(R.id.tvInfo1)).getText().toString().contains("Iryna"));
        customers.dismiss();
        idle();

        // with the list closed the order gets the card (one device as both: the customer wins)
        assertFalse(multiple(activity::dispatchKeyEvent, "1000000001"));
        assertTrue(((TextView) activity.findViewById(R.id.tvInfo1)).getText().toString().contains("Iryna Melnyk"));
        // key presses from the scanner are not action-multiple events: they go to the views as typed keys
        assertTrue(key(activity::dispatchKeyEvent, SCANNER, KeyEvent.KEYCODE_ENTER));
        ListView lines = order.getView().findViewById(R.id.lvOrderProducts);
        // The Enter went through as a typed key and added no line to the order.
        assertEquals(0, lines.getAdapter().getCount());
    }

    /** Robolectric's InputMethodManager that also notes the input method picker. */
    @Implements(InputMethodManager.class)
    public static class ShadowPicker extends ShadowInputMethodManager {
        /**
         * Static so the test can read it after the shadow has run; it turns true once the app asks
         * for the picker.
         */
        static boolean shown;

        @Implementation
        protected void showInputMethodPicker() {
            shown = true;
        }
    }

    @Test
    @Config(shadows = ShadowPicker.class)
    public void hardwareKeyboardOpensTheInputMethodPicker() {
        start();
        Configuration keyboard = new Configuration(activity.getResources().getConfiguration());
        keyboard.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        // A configuration change reporting a hardware keyboard as present is what the app reacts
        // to here.
        controller.configurationChange(keyboard);
        idle();
        assertTrue(ShadowPicker.shown);
        assertEquals(activity.getString(R.string.text_barcode_scaner_detected), ShadowToast.getTextOfLatestToast());
    }
}
