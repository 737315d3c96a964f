/*
 * Shows the printer settings screen named by screenId and ties each address field's enabled state
 * to the stored connection type. onCreate loads the resource, looks up the preferences by the
 * protected key ids, applies printerSettings, fills the USB list if one exists and sets the
 * summaries. While the fragment is resumed, each change refreshes that key's summary and reruns
 * printerSettings. The protected ids must hold their final values before onCreate reads them.
 */
package ua.com.telvolio.gscafe.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import com.google.android.gms.common.util.ArrayUtils;

import java.util.ArrayList;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.BTDeviceList;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.Setting;
import ua.com.telvolio.gscafe.UsbDev;

/**
 * Printer settings screen. Only the field for the chosen connection type (IP, Bluetooth or USB) is
 * editable, rechecked after every preference change. The bar and kitchen screens reuse it with
 * their own screen and keys, and without the USB list.
 */
public class FragmentSettingPrinter extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	/**
	 * Resource ids, not strings: each one is turned into a key with getString when it is looked
	 * up.
	 */
	protected int screenId = R.xml.fragment_setting_printer;
	protected int typeKey = R.string.setting_printer_connection_type;
	protected int ipKey = R.string.setting_printer_ip_address;
	protected int macKey = R.string.setting_printer_mac_address;
	// Zero on a screen that has no USB printer list.
	protected int usbKey = R.string.setting_printer_usb;

	private ListPreference printerType;
	private Preference printerMac;
	private EditTextPreference printerIp;
	private ListPreference printerUsbList;	
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(screenId);
		PreferenceManager.setDefaultValues(getActivity(), screenId, false);
	
		printerType = (ListPreference)findPreference(getString(typeKey));
		printerMac = findPreference(getString(macKey));
		printerIp = (EditTextPreference) findPreference(getString(ipKey));
		// When usbKey is 0, printerUsbList stays null, and every later use checks for that.
		if (usbKey != 0) printerUsbList = (ListPreference)findPreference(getString(usbKey));
		
		printerSettings();
		// The USB list must be filled before initSummary, so that getEntry can find a label for
		// the stored value.
		if (printerUsbList != null) initUSBDeviceList();
		initSummary(getPreferenceScreen());
		
		// Passes macKey rather than a fixed id, so each screen's own MAC setting receives the
		// picked device.
		printerMac.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), BTDeviceList.class);
				intent.putExtra("settingId", macKey);
				startActivityForResult(intent, BTDeviceList.REQUEST_CONNECT_BT);
				return true;
			}
		});
	}
	
	private void initUSBDeviceList(){
		ArrayList<UsbDevice> deviceList = UsbDev.getUsbDeviceList(getActivity());
		
		String[] entries = new String[deviceList.size()];
		String[] entryValues = new String[deviceList.size()];
		int idx = 0;
		// "" means that no USB printer is stored, which skips the append below.
		String currentName = new Setting(getActivity()).getValue(R.string.setting_printer_usb, "");
		boolean devFound = false;
		for(UsbDevice device : deviceList){
			String productName = UsbDev.getUsbDeviceUUID(device);
			String val = UsbDev.getUsbDeviceUUID(device);
			entries[idx] = productName;
			entryValues[idx] = val;
			if(currentName.equals(val)) devFound = true;
			
			idx++;
		}
		
		// For example, with one device attached and a different id stored, the list gets two
		// entries, the stored id last, so the saved choice still shows.
		if(!devFound && !currentName.equals("")) { //if device no longer attached, but in setting defined
			entries = ArrayUtils.concat(entries, new String[] {currentName});
			entryValues = ArrayUtils.concat(entryValues, new String[] {currentName});
		}
		printerUsbList.setEntries(entries);
		printerUsbList.setEntryValues(entryValues);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	private void printerSettings(){
		// The comparisons use the literal values "IP", "BlueTooth" and "USB" and are
		// case-sensitive, so the list's entry values must match them exactly. With no type stored,
		// only IP is editable.
		if (printerType.getValue() != null) {
			printerIp.setEnabled(printerType.getValue().equals("IP"));
			printerMac.setEnabled(printerType.getValue().equals("BlueTooth"));
			if (printerUsbList != null) printerUsbList.setEnabled(printerType.getValue().equals("USB"));
		} else {
			printerIp.setEnabled(true);
			printerMac.setEnabled(false);
			if (printerUsbList != null) printerUsbList.setEnabled(false);
		}
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		updatePrefSummary(findPreference(key));		
		printerSettings();
	}
	
	 private void initSummary(Preference p) {
	    if (p instanceof PreferenceGroup) {
	      PreferenceGroup pGrp = (PreferenceGroup) p;
	      for (int i=0; i<pGrp.getPreferenceCount();i++) {
	        initSummary(pGrp.getPreference(i));}
	    } else {
	    	updatePrefSummary(p);
	    }
	 }

	private void updatePrefSummary(Preference p) {
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p; 
			// A list with no stored value gets its first entry chosen and saved. If the change
			// listener is registered at that moment, this also triggers onSharedPreferenceChanged.
			if (listPref.getValue() == null && listPref.getEntryValues() != null && listPref.getEntryValues().length > 0) {
				listPref.setValueIndex(0); //Set first item as default
			}
			p.setSummary(listPref.getEntry());
	       }
	    if (p instanceof EditTextPreference) {
	      EditTextPreference editTextPref = (EditTextPreference) p; 
	      // Titles containing "password", in any letter case, show a mask instead of the text.
	      if (p.getTitle().toString().toLowerCase().contains("password")) { p.setSummary("******"); 
	      } else {
	    	  p.setSummary(editTextPref.getText());
	      }
	    }
	    if (p instanceof MultiSelectListPreference) {
	        EditTextPreference editTextPref = (EditTextPreference) p; 
	        p.setSummary(editTextPref.getText());
	    }
	    
		// The MAC summary comes from ActivityMain's Setting under macKey, and falls back to empty
		// when no Setting exists.
		if(p != null && p.getKey().equals(getString(macKey))){
			Setting setting = ActivityMain.getSetting();
			String value = "";
			if(setting != null){
				value = ActivityMain.getSetting().getValue(getString(macKey), "");
			}
			p.setSummary(value != null ? value : ""); 
		}	    
	 }
	
}
