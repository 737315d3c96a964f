package ua.com.telvolio.gscafe.fragment;

import ua.com.telvolio.gscafe.R;

/**
 * Kitchen printer settings screen: the bar printer screen with the kitchen screen and keys.
 */
public class FragmentSettingKitchenPrinter extends FragmentSettingBarPrinter {

	public FragmentSettingKitchenPrinter() {
		screenId = R.xml.fragment_setting_kitchen_printer;
		typeKey = R.string.setting_kitchen_printer_connection_type;
		ipKey = R.string.setting_kitchen_printer_ip_address;
		macKey = R.string.setting_kitchen_printer_mac_address;
	}
}
