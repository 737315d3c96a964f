/*
 * Builds the barcode scanner settings screen from an XML preference resource and keeps summaries
 * and enabled states in line with the stored values. onCreate fills the client and product lists
 * with a none entry, an action-multiple entry and one entry per input device, then applies
 * defaults and sets the summaries. Between onResume and onPause it listens for preference changes.
 * Each change refreshes the summary of the changed item and the enabled state of the two lists,
 * which depends on the status list.
 */
package ua.com.telvolio.gscafe.fragment;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.InputDevice;

import java.util.ArrayList;

import ua.com.telvolio.gscafe.R;

/**
 * FragmentSettingBarcodeScanner
 *
 */
public class FragmentSettingBarcodeScanner extends PreferenceFragment
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * The status value decides which of the client and product lists can be edited.
     */
    private ListPreference lpStatus, lpClient, lpProduct;

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.fragment_setting_barcode_scaner);

        ArrayList<CharSequence> entryVal = new ArrayList<>();
        ArrayList<CharSequence> entry = new ArrayList<>();
        // The first two choices are fixed: an empty value labelled none, and "action-multiple".
        // Devices follow, each using its name as both label and stored value.
        entryVal.add("");
        entry.add(getString(R.string.text_none));
        entryVal.add("action-multiple");
        entry.add(getString(R.string.text_action_multiple_key_event));
        for (int did : InputDevice.getDeviceIds()) {
            // Only devices with positive ids are added.
            if (did > 0) {
                InputDevice dv = InputDevice.getDevice(did);
                entryVal.add(dv.getName());
                entry.add(dv.getName());
            }
        }
        // Both lists get the same arrays, so labels and values stay paired by index.
        CharSequence entries[] = entry.toArray(new CharSequence[entry.size()]);
        CharSequence entryValues[] = entryVal.toArray(new CharSequence[entryVal.size()]);
        lpStatus = (ListPreference) findPreference(getString(R.string.setting_barcode_scanner_status));
        lpClient = (ListPreference) findPreference(getString(R.string.setting_barcode_scanner_for_client));
        lpProduct = (ListPreference) findPreference(getString(R.string.setting_barcode_scanner_for_product));
        lpClient.setEntries(entries);
        lpClient.setEntryValues(entryValues);
        lpProduct.setEntries(entries);
        lpProduct.setEntryValues(entryValues);

        // Для значений по умолчанию. Второй параметр - идентификатор xml-ресурса с настройками.
        // Третий параметр - флаг, позволяющий вызывать метод только один раз.
        PreferenceManager.setDefaultValues(getActivity(), R.xml.fragment_setting_barcode_scaner, false);
        // Инициализация полей в соответствии с текущими настройками
        initSummary(getPreferenceScreen());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Устанавливаем слушатель на значения
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Убираем зарегистрированный слушатель
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A key that is not on this screen gives null, which updatePrefSummary ignores because
        // none of its instanceof checks match.
        Preference pref = findPreference(key);
        updatePrefSummary(pref);

        updateEnabled();
    }

    /**
     * Both lists are first disabled and the client title reset, then the status value enables
     * them: "1" client, "2" product, "3" both, and "4" only client under the both title. A null
     * value or any other value leaves both disabled.
     */
    private void updateEnabled() {
        String idxDevice = lpStatus.getValue();
        lpClient.setEnabled(false);
        lpProduct.setEnabled(false);
        lpClient.setTitle(getString(R.string.title_barcode_scanner_client));
        if (idxDevice != null) {
            if (idxDevice.equals("1")) {
                lpClient.setEnabled(true);
            } else if (idxDevice.equals("2")) {
                lpProduct.setEnabled(true);
            } else if (idxDevice.equals("3")) {
                lpClient.setEnabled(true);
                lpProduct.setEnabled(true);
            } else if (idxDevice.equals("4")) {
                lpClient.setTitle(getString(R.string.title_barcode_scanner_both));
                lpClient.setEnabled(true);
            }
        }
    }

    /**
     * Walks the preference tree depth first and sets summaries only on leaves; groups get no
     * summary of their own.
     */
    private void initSummary(Preference p) {
        updateEnabled();

        if (p instanceof PreferenceGroup) {
            PreferenceGroup pGrp = (PreferenceGroup) p;
            for (int i = 0; i < pGrp.getPreferenceCount(); i++) {
                initSummary(pGrp.getPreference(i));
            }
        } else {
            updatePrefSummary(p);
        }
    }

    private void updatePrefSummary(Preference p) {
        // A list shows the label of its selected value, and shows no summary when no entry
        // matches.
        if (p instanceof ListPreference) {
            ListPreference listPref = (ListPreference) p;
            p.setSummary(listPref.getEntry());
        }
        if (p instanceof EditTextPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            // Text preferences whose title contains "password", in any letter case, show a fixed
            // mask instead of their text.
            if (p.getTitle().toString().toLowerCase().contains("password")) {
                p.setSummary("******");
            } else {
                p.setSummary(editTextPref.getText());
            }
        }
        if (p instanceof MultiSelectListPreference) {
            EditTextPreference editTextPref = (EditTextPreference) p;
            p.setSummary(editTextPref.getText());
        }
    }

}
