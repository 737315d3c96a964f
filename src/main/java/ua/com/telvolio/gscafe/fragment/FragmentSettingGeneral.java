/*
 * Builds the general settings screen and, only when ActivityMain.useFiscal is positive, wires up
 * the fiscal device group: connection type, MAC, IP, USB list and driver. fiscalSettings then
 * enables just the address field that matches the stored connection type, or disables all of them
 * when driver "1" is set. initUSBDeviceList fills the USB choices from attached devices, and
 * initSummary walks the whole tree to show current values. Between onResume and onPause, every
 * change refreshes that key's summary and reruns fiscalSettings. The fiscal fields are assigned
 * only under useFiscal > 0, so code that touches them needs that same guard.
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

public class FragmentSettingGeneral extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{
	
	private ListPreference fiscalType;
	private Preference fiscalMac;
	private EditTextPreference fiscalIp;
	private ListPreference fiscalUsbList;
	private ListPreference fiscalDriver;
	private PreferenceGroup pgFiscal; 
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.fragment_setting_general);
		// With readAgain false, defaults are written only for keys that have no stored value yet,
		// so the user's choices survive when the screen is created again.
		PreferenceManager.setDefaultValues(getActivity(), R.xml.fragment_setting_general, false);
		pgFiscal = (PreferenceGroup) findPreference("fiscalGroup");
		// With useFiscal 0 the whole group is removed and the fiscal fields stay null. The later
		// blocks test useFiscal again rather than testing the fields.
		if(ActivityMain.useFiscal == 0){
			getPreferenceScreen().removePreference(pgFiscal);
		}
		
		if(ActivityMain.useFiscal > 0){
			fiscalType = (ListPreference)findPreference(getString(R.string.setting_fiscal_connection_type));			
			fiscalMac = findPreference(getString(R.string.setting_fiscal_mac_address));
			fiscalIp = (EditTextPreference) findPreference(getString(R.string.setting_fiscal_ip_address));
			fiscalUsbList = (ListPreference)findPreference(getString(R.string.setting_fiscal_usb));
			fiscalDriver = (ListPreference) findPreference(getString(R.string.setting_fiscal_printer_driver));

			fiscalSettings();
			initUSBDeviceList();
		}
		initSummary(getPreferenceScreen());
		
		if(ActivityMain.useFiscal > 0){
		
			// Passes the resource id of the MAC key as "settingId" so BTDeviceList knows which
			// setting the picked device belongs to.
			fiscalMac.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), BTDeviceList.class);
					intent.putExtra("settingId", R.string.setting_fiscal_mac_address);
					startActivityForResult(intent, BTDeviceList.REQUEST_CONNECT_BT);
					return true;
				}
			});
		}
	}
	
	private void fiscalSettings(){
		if(ActivityMain.useFiscal > 0){

			String driver = fiscalDriver.getValue();

			// A null driver becomes "-1", which is not "1", so the connection type then decides
			// which fields are enabled.
			if(driver == null) driver = "-1";
		
			// For the "checkbox" provider, setValue stores driver "1" and both lists are locked.
			// Once the listener is registered, that store calls fiscalSettings again, and that
			// call finds driver already "1" and changes nothing more.
			if(ActivityMain.fiscalProvider.equals("checkbox")){
				if(!driver.equals("1")){
					fiscalDriver.setValue("1"); // checkbox driver
					driver = "1";
				}
				fiscalDriver.setEnabled(false);
				fiscalType.setEnabled(false);
			}
			
			if(driver.equals("1")){
				fiscalIp.setEnabled(false);
				fiscalMac.setEnabled(false);
				fiscalUsbList.setEnabled(false);
			}else{
				// With no connection type stored, IP is the only address field left editable.
				if (fiscalType.getValue() != null) {
					fiscalIp.setEnabled(fiscalType.getValue().equals(getString(R.string.connectionTypeTCPIP)));
					fiscalMac.setEnabled(fiscalType.getValue().equals(getString(R.string.connectionTypeBluetooth)));
					fiscalUsbList.setEnabled(fiscalType.getValue().equals(getString(R.string.connectionTypeUSB)));
				} else {
					fiscalIp.setEnabled(true);
					fiscalMac.setEnabled(false);
					fiscalUsbList.setEnabled(false);
				}
			}
		}
	}
	
	private void initUSBDeviceList(){
		ArrayList<UsbDevice> deviceList = UsbDev.getUsbDeviceList(getActivity());
		
		String[] entries = new String[deviceList.size()];
		String[] entryValues = new String[deviceList.size()];
		int idx = 0;
		// The empty default means that "" stands for no USB device chosen.
		String currentName = new Setting(getActivity()).getValue(R.string.setting_fiscal_usb, "");
		boolean devFound = false;
		for(UsbDevice device : deviceList){
			// Both the label and the value are the device UUID, so the list shows ids.
			String productName = UsbDev.getUsbDeviceUUID(device);
			String val = UsbDev.getUsbDeviceUUID(device);
			entries[idx] = productName;
			entryValues[idx] = val;
			if(currentName.equals(val)) devFound = true;
			
			idx++;
		}
		
		// For example, with two devices attached and a stored id that matches neither, both arrays
		// grow to three, with the stored id last, so the saved choice can still be shown and kept.
		if(!devFound && !currentName.equals("")) { //if device no longer attached, but in setting defined
			entries = ArrayUtils.concat(entries, new String[] {currentName});
			entryValues = ArrayUtils.concat(entryValues, new String[] {currentName});
		}
		fiscalUsbList.setEntries(entries);
		fiscalUsbList.setEntryValues(entryValues);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Listening only while resumed keeps changes made while the screen is hidden from calling
		// back into it.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// findPreference returns null for keys not on this screen, and updatePrefSummary returns
		// early on null.
		updatePrefSummary(findPreference(key));	
		
		fiscalSettings();
		
	}
	
	/**
	 * Recursion reaches leaves inside nested categories. A removed fiscal group is no longer in
	 * the tree and is skipped.
	 */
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
		if ( p == null) return;
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p; 
			p.setSummary(listPref.getEntry()); 
		}
		if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p; 
			// Any title containing "password", in any letter case, gets a masked summary instead
			// of the stored text.
			if (p.getTitle().toString().toLowerCase().contains("password")) { p.setSummary("******"); 
			} else {
				p.setSummary(editTextPref.getText());
			}
		}
		if (p instanceof MultiSelectListPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p; 
			p.setSummary(editTextPref.getText());
		    }
		
		// Show MAC address in mac setting.. 
		if(p != null && p.getKey().equals(getString(R.string.setting_fiscal_mac_address))){
			Setting setting = ActivityMain.getSetting();
			String value = "";
			if(setting != null){				
				value = ActivityMain.getSetting().getValue(getString(R.string.setting_fiscal_mac_address), "");			
			}
			p.setSummary(value != null ? value : ""); 
		}				
	}
	
}
