/*
 * Settings screen built on the platform preference activity: its headers are loaded from an XML
 * resource, and any fragment a header opens must pass the name check below, which admits exactly
 * five settings fragments.
 */
package ua.com.telvolio.gscafe;

import android.preference.PreferenceActivity;

import java.util.List;

import ua.com.telvolio.gscafe.fragment.FragmentSettingBarPrinter;
import ua.com.telvolio.gscafe.fragment.FragmentSettingBarcodeScanner;
import ua.com.telvolio.gscafe.fragment.FragmentSettingGeneral;
import ua.com.telvolio.gscafe.fragment.FragmentSettingKitchenPrinter;
import ua.com.telvolio.gscafe.fragment.FragmentSettingPrinter;

public class ActivitySetting extends PreferenceActivity {

	@Override
	public void onBuildHeaders(List<Header> target) {
		loadHeadersFromResource(R.xml.fragment_setting_header, target);
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
        // The platform calls this before attaching a header's fragment; a class name other than
        // these five returns false, and that fragment is refused.
        return FragmentSettingPrinter.class.getName().equals(fragmentName) ||
        FragmentSettingGeneral.class.getName().equals(fragmentName) ||
                FragmentSettingBarcodeScanner.class.getName().equals(fragmentName) ||
                FragmentSettingBarPrinter.class.getName().equals(fragmentName) ||
                FragmentSettingKitchenPrinter.class.getName().equals(fragmentName)
        ;
	}
}
