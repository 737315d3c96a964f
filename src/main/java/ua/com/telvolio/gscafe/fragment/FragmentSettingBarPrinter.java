package ua.com.telvolio.gscafe.fragment;

import ua.com.telvolio.gscafe.R;

/**
 * Bar printer settings screen: the printer screen with the bar screen and keys and no USB list.
 * FragmentSettingKitchenPrinter reuses it with its own screen and keys.
 */
public class FragmentSettingBarPrinter extends FragmentSettingPrinter {

	public FragmentSettingBarPrinter() {
		screenId = R.xml.fragment_setting_bar_printer;
		typeKey = R.string.setting_bar_printer_connection_type;
		ipKey = R.string.setting_bar_printer_ip_address;
		macKey = R.string.setting_bar_printer_mac_address;
		usbKey = 0;
	}
}
