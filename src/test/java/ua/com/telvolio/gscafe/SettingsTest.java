/*
 * Works the settings screens as a user would, through SettingsHost. It checks that taps, list
 * picks and typed text end up in the values read back by Setting, Printer, PrinterBar,
 * PrinterKitchen and the scanner settings. It also checks which dependent preferences become
 * enabled. A second test shows the fiscal group only when the stored terminal info has use_fiscal
 * set, and locks its fields once a sync brings a fiscal provider.
 */
package ua.com.telvolio.gscafe;

import android.preference.PreferenceFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ua.com.telvolio.gscafe.fragment.FragmentNewShift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends SettingsHost {

    @Test
    public void settingsScreensStoreWhatThePrintersRead() {
        start();
        PreferenceFragment general = openSettings(R.string.header_general);
        // The header list holds five entries.
        assertEquals(5, settings.getListView().getCount());
        // Each tap toggles a checkbox that was off, so both values read true afterwards.
        tap(general, R.string.setting_general_use_quick_sale_mode);
        tap(general, R.string.setting_general_show_change_calculator);
        Setting setting = ActivityMain.getSetting();
        assertTrue(setting.getValue(R.string.setting_general_use_quick_sale_mode, false));
        assertTrue(setting.getValue(R.string.setting_general_show_change_calculator, false));
        // A preference left untouched still reads false.
        assertFalse(setting.getValue(R.string.setting_general_show_product_list, false));

        PreferenceFragment printer = header(R.string.header_printer);
        tap(printer, R.string.setting_printer_use_local);
        tap(printer, R.string.setting_printer_ip_address);
        enter("127.0.0.1");
        assertEquals("127.0.0.1", Printer.getPrinterIP());
        assertEquals("127.0.0.1", pref(printer, R.string.setting_printer_ip_address).getSummary());
        // Only the address field of the current connection type is enabled. With the IP address
        // entered, the MAC and USB fields are off. Picking USB below reverses this for IP and USB.
        assertFalse(pref(printer, R.string.setting_printer_mac_address).isEnabled());
        assertFalse(pref(printer, R.string.setting_printer_usb).isEnabled());
        tap(printer, R.string.setting_printer_connection_type);
        pick("USB");
        assertEquals("USB", Printer.getPrinterType());
        assertEquals("USB", pref(printer, R.string.setting_printer_connection_type).getSummary());
        assertFalse(pref(printer, R.string.setting_printer_ip_address).isEnabled());
        assertTrue(pref(printer, R.string.setting_printer_usb).isEnabled());
        tap(printer, R.string.setting_printer_order_count);
        pick("3");
        // The picked entry "3" is read back by Printer as the int 3.
        assertEquals(3, Printer.getPrintCount());

        PreferenceFragment bar = header(R.string.header_bar_printer);
        tap(bar, R.string.setting_bar_printer_ip_address);
        enter("127.0.0.2");
        assertEquals("127.0.0.2", PrinterBar.getPrinterIP());
        tap(bar, R.string.setting_bar_printer_connection_type);
        pick("BlueTooth");
        assertEquals("BlueTooth", PrinterBar.getPrinterType());
        assertFalse(pref(bar, R.string.setting_bar_printer_ip_address).isEnabled());
        assertTrue(pref(bar, R.string.setting_bar_printer_mac_address).isEnabled());

        PreferenceFragment kitchen = header(R.string.header_kitchen_printer);
        tap(kitchen, R.string.setting_kitchen_printer_charset);
        pick("CP866");
        tap(kitchen, R.string.setting_kitchen_printer_per_line);
        pick("48");
        assertEquals("CP866", PrinterKitchen.getPrinterCharset());
        assertEquals(48, PrinterKitchen.getMaxPrintChars());
        // Each printer keeps its own charset, so changing the kitchen one leaves the bar printer
        // on WINDOWS-1251.
        assertEquals("WINDOWS-1251", PrinterBar.getPrinterCharset());
        assertEquals("48", pref(kitchen, R.string.setting_kitchen_printer_per_line).getSummary());

        PreferenceFragment scanner = header(R.string.header_barcode_scanner);
        // The client field starts disabled and stays disabled after the product status is picked;
        // only the product field becomes enabled.
        assertFalse(pref(scanner, R.string.setting_barcode_scanner_for_client).isEnabled());
        tap(scanner, R.string.setting_barcode_scanner_status);
        pick(activity.getString(R.string.entry_scanner_product));
        assertFalse(pref(scanner, R.string.setting_barcode_scanner_for_client).isEnabled());
        assertTrue(pref(scanner, R.string.setting_barcode_scanner_for_product).isEnabled());
        tap(scanner, R.string.setting_barcode_scanner_for_product);
        pick(activity.getString(R.string.text_action_multiple_key_event));
        // The visible entry label is stored as the value "action-multiple".
        assertEquals("action-multiple", setting.getValue(R.string.setting_barcode_scanner_for_product, ""));
    }

    @Test
    public void fiscalGroupFollowsTheTerminal() throws Exception {
        // The server's terminal object is changed later in place, so the following login or sync
        // replies with the new fields.
        JSONObject terminal = server.data().getJSONObject("terminal");
        // the terminal that the last reply stored (no fiscal), restored at start
        new Setting(RuntimeEnvironment.getApplication()).setValue("last_terminal_info", terminal.toString());
        start();
        // Without use_fiscal, the general screen has no fiscalGroup preference.
        assertNull(openSettings(R.string.header_general).findPreference("fiscalGroup"));
        closeSettings();

        terminal.put("use_fiscal", 1);
        // Logging in again runs a sync whose reply now carries use_fiscal 1.
        login("1234", FragmentNewShift.class);
        PreferenceFragment general = openSettings(R.string.header_general);
        assertNotNull(general.findPreference("fiscalGroup"));
        tap(general, R.string.setting_fiscal_connection_type);
        pick("USB");
        tap(general, R.string.setting_fiscal_printer_driver);
        pick(activity.getString(R.string.entry_driver_mini));
        assertEquals("USB", ActivityMain.getSetting().getValue(R.string.setting_fiscal_connection_type, ""));
        // The driver entry is stored as its value "0", not as its label.
        assertEquals("0", ActivityMain.getSetting().getValue(R.string.setting_fiscal_printer_driver, ""));
        assertTrue(pref(general, R.string.setting_fiscal_usb).isEnabled());
        assertFalse(pref(general, R.string.setting_fiscal_ip_address).isEnabled());
        assertFalse(pref(general, R.string.setting_fiscal_mac_address).isEnabled());

        closeSettings();
        terminal.put("fiscal_provider", "checkbox");
        menu(R.string.menu_title_sync);
        // The sync runs on its own, so the test waits until ActivityMain.fiscalProvider holds the
        // new provider.
        waitUntil("sync", () -> ActivityMain.fiscalProvider.equals("checkbox"));
        general = openSettings(R.string.header_general);
        // Once the provider is set, the driver is stored as "1" and the driver, connection type
        // and USB fields are all disabled.
        assertEquals("1", ActivityMain.getSetting().getValue(R.string.setting_fiscal_printer_driver, ""));
        assertFalse(pref(general, R.string.setting_fiscal_printer_driver).isEnabled());
        assertFalse(pref(general, R.string.setting_fiscal_connection_type).isEnabled());
        assertFalse(pref(general, R.string.setting_fiscal_usb).isEnabled());
    }
}
