package ua.com.telvolio.gscafe.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.BTDeviceList;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.Setting;

/**
 * Bar printer settings screen. Only the field for the chosen connection type (IP or Bluetooth) is
 * editable, rechecked after every preference change. FragmentSettingKitchenPrinter reuses it with
 * its own screen and keys.
 */
public class FragmentSettingBarPrinter extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener{

	protected int screenId = R.xml.fragment_setting_bar_printer;
	protected int typeKey = R.string.setting_bar_printer_connection_type;
	protected int ipKey = R.string.setting_bar_printer_ip_address;
	protected int macKey = R.string.setting_bar_printer_mac_address;

	private ListPreference printerType;
	private Preference printerMac;
	private EditTextPreference printerIp;

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(screenId);
		PreferenceManager.setDefaultValues(getActivity(), screenId, false);

		printerType = (ListPreference)findPreference(getString(typeKey));
		printerMac = findPreference(getString(macKey));
		printerIp = (EditTextPreference) findPreference(getString(ipKey));

		printerSettings();
		initSummary(getPreferenceScreen());

		printerMac.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				Intent intent = new Intent(getActivity(), BTDeviceList.class);
				intent.putExtra("settingId", macKey);
				startActivityForResult(intent, 0x2300);
				return true;
			}
		});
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

	/**
	 * The literals match the connection type entry values and PrinterBar.connect. With no type,
	 * only IP is editable.
	 */
	private void printerSettings(){
		if (printerType.getValue() != null) {
			printerIp.setEnabled(printerType.getValue().equals("IP"));
			printerMac.setEnabled(printerType.getValue().equals("BlueTooth"));
		} else {
			printerIp.setEnabled(true);
			printerMac.setEnabled(false);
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
		if ( p == null) return;
		if (p instanceof ListPreference) {
			ListPreference listPref = (ListPreference) p;
			// An unset list takes its first entry and persists it.
			if (listPref.getValue() == null && listPref.getEntryValues() != null && listPref.getEntryValues().length > 0) {
				listPref.setValueIndex(0); //Set first item as default
			}
			p.setSummary(listPref.getEntry());
		}
		if (p instanceof EditTextPreference) {
			EditTextPreference editTextPref = (EditTextPreference) p;
			p.setSummary(editTextPref.getText());
		}

		// The MAC preference holds no value itself, so its summary comes from Setting.
		if(p.getKey().equals(getString(macKey))){
			Setting setting = ActivityMain.getSetting();
			String value = "";
			if(setting != null){
				value = setting.getValue(getString(macKey), "");
			}
			p.setSummary(value != null ? value : "");
		}
	}

}
