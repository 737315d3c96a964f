/*
 * Checks the Bluetooth device picker, BTDeviceList, as opened from the printer and fiscal MAC
 * settings, with the shadowed Bluetooth adapter supplying bonded and discovered devices. picker
 * taps a MAC setting and builds the activity from the intent that tap started. tapRow chooses a
 * row, and the tests then read back where the chosen address was saved. The two tests cover
 * discovery adding rows after the bonded ones, the enable request when the adapter is off, keeping
 * the fiscal address apart from the printer's, and the picker closing at once with a toast when
 * Bluetooth is unsupported.
 */
package ua.com.telvolio.gscafe;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.preference.PreferenceFragment;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BluetoothPickerTest extends SettingsHost {

    private BluetoothDevice device(String address, String name) {
        // getRemoteDevice gives the device for the address; the shadow then sets the name the
        // picker shows above the address.
        BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(d).setName(name);
        return d;
    }

    /** Taps the MAC field and starts the picker it asks for. */
    private ActivityController<BTDeviceList> picker(PreferenceFragment screen, int macKey) {
        tap(screen, macKey);
        // The activity is built from the intent the settings screen started for the tap, so the
        // picker receives what that intent carries.
        ActivityController<BTDeviceList> c = Robolectric.buildActivity(BTDeviceList.class, startedIntent(settings, BTDeviceList.class)).setup();
        idle();
        return c;
    }

    private void tapRow(BTDeviceList list, int position) {
        ListView rows = list.getListView();
        // No row view is passed; the position doubles as the item id.
        rows.performItemClick(null, position, position);
        idle();
    }

    @Test
    public void pickedPrinterAddressIsWhatThePrinterUses() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:11:22:33:44:55", "Bar BT")));
        start();
        PreferenceFragment printer = openSettings(R.string.header_printer);
        tap(printer, R.string.setting_printer_use_local);
        tap(printer, R.string.setting_printer_connection_type);
        pick("BlueTooth");
        BTDeviceList list = picker(printer, R.string.setting_printer_mac_address).get();
        // With the adapter enabled, the picker has started discovery.
        assertTrue(adapter.isDiscovering());
        // An ACTION_FOUND broadcast simulates a device found by discovery; it is listed after the
        // bonded one.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("66:77:88:99:AA:BB", "Receipt BT")));
        idle();
        ListView rows = list.getListView();
        assertEquals(2, rows.getCount());
        assertEquals("Bar BT\n00:11:22:33:44:55", rows.getItemAtPosition(0));
        // Discovered rows end with a newline that bonded rows lack, as the two expected strings
        // show.
        assertEquals("Receipt BT\n66:77:88:99:AA:BB\n", rows.getItemAtPosition(1));

        tapRow(list, 1);
        assertTrue(list.isFinishing());
        // Tapping a row finishes the picker and saves the address both where Printer reads it and
        // as the setting's summary.
        assertEquals("66:77:88:99:AA:BB", Printer.getPrinterMAC());
        assertEquals("66:77:88:99:AA:BB", pref(printer, R.string.setting_printer_mac_address).getSummary());
    }

    @Test
    public void fiscalFieldKeepsItsOwnKeyAndNoAdapterCloses() throws Exception {
        // The server's terminal data, with use_fiscal set, is saved as the last terminal info
        // before the app starts; the fiscal settings tapped below depend on it.
        JSONObject terminal = server.data().getJSONObject("terminal").put("use_fiscal", 1);
        new Setting(RuntimeEnvironment.getApplication()).setValue("last_terminal_info", terminal.toString());
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBondedDevices(Collections.singleton(device("00:11:22:33:44:55", "FP BT")));
        start();
        PreferenceFragment general = openSettings(R.string.header_general);
        tap(general, R.string.setting_fiscal_connection_type);
        pick("BlueTooth");
        tap(general, R.string.setting_fiscal_printer_driver);
        pick(activity.getString(R.string.entry_driver_mini));
        ActivityController<BTDeviceList> c = picker(general, R.string.setting_fiscal_mac_address);
        BTDeviceList list = c.get();
        // Bluetooth off: the enable request comes first, the bonded devices once it is granted
        Intent enable = shadowOf(list).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        assertEquals(0, list.getListView().getCount());
        shadowOf(adapter).setEnabled(true);
        // The request is granted with RESULT_OK after enabling the adapter, which fills the list
        // with the bonded device that row 0 then is.
        shadowOf(list).receiveResult(enable, Activity.RESULT_OK, null);
        idle();
        tapRow(list, 0);
        Setting setting = ActivityMain.getSetting();
        assertEquals("00:11:22:33:44:55", setting.getValue(R.string.setting_fiscal_mac_address, ""));
        // The fiscal address goes under its own key only; the printer's key stays empty.
        assertEquals("", setting.getValue(R.string.setting_printer_mac_address, ""));
        assertEquals("00:11:22:33:44:55", pref(general, R.string.setting_fiscal_mac_address).getSummary());
        // The first picker is destroyed before the second one is built.
        c.pause().stop().destroy();

        // With no Bluetooth support, the picker finishes at once and shows the not-found toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        list = picker(general, R.string.setting_fiscal_mac_address).get();
        assertTrue(list.isFinishing());
        assertEquals(activity.getString(R.string.text_bluetooth_not_found), ShadowToast.getTextOfLatestToast());
    }
}
