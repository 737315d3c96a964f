/*
 * Kitchen printer built on the bar printer. Every setting key the inherited code asks for goes
 * through key(), which swaps a bar key for the kitchen key at the same index. The static getters
 * cannot be overridden, so they pass the kitchen keys straight to the inherited int-key versions.
 */
package ua.com.telvolio.gscafe;

import android.content.Context;

/**
 * The kitchen printer: a PrinterBar that reads the setting_kitchen_printer_* keys.
 */
public class PrinterKitchen extends PrinterBar {

    // The bar keys and, at the same index, the kitchen keys that replace them.
    private static final int[] BAR_KEYS = new int[]{
            R.string.setting_bar_printer_connection_type,
            R.string.setting_bar_printer_ip_address,
            R.string.setting_bar_printer_mac_address,
            R.string.setting_bar_printer_charset,
            R.string.setting_bar_printer_per_line,
            R.string.setting_bar_printer_use_cutter,
            R.string.setting_bar_printer_use_advanced,
            R.string.setting_bar_printer_advanced_kanji,
            R.string.setting_bar_printer_advanced_code_page};
    /**
     * Must stay the same length and in the same order as BAR_KEYS; a bar index with no entry here
     * would throw.
     */
    private static final int[] KITCHEN_KEYS = new int[]{
            R.string.setting_kitchen_printer_connection_type,
            R.string.setting_kitchen_printer_ip_address,
            R.string.setting_kitchen_printer_mac_address,
            R.string.setting_kitchen_printer_charset,
            R.string.setting_kitchen_printer_per_line,
            R.string.setting_kitchen_printer_use_cutter,
            R.string.setting_kitchen_printer_use_advanced,
            R.string.setting_kitchen_printer_advanced_kanji,
            R.string.setting_kitchen_printer_advanced_code_page};

    public PrinterKitchen(Context context) {
        super(context);
    }

    @Override
    protected int key(int barKey) {
        // Linear search of the nine pairs; for example setting_bar_printer_charset at index 3
        // gives setting_kitchen_printer_charset.
        for (int i = 0; i < BAR_KEYS.length; i++) {
            if (BAR_KEYS[i] == barKey) {
                return KITCHEN_KEYS[i];
            }
        }
        // Keys outside the table pass through unchanged, so those settings stay shared with the
        // bar printer.
        return barKey;
    }

    public static boolean getUseCutter() {
        // Static, so key() plays no part here; the kitchen key is named directly.
        return getUseCutter(R.string.setting_kitchen_printer_use_cutter);
    }

    public static int getMaxPrintChars() {
        return getMaxPrintChars(R.string.setting_kitchen_printer_per_line);
    }

    public static String getPrinterCharset() {
        return getPrinterCharset(R.string.setting_kitchen_printer_charset);
    }
}
