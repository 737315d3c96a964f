/*
 * Single-method callback that supplies a Printer on request.
 */
package ua.com.telvolio.fp.driver.checkbox;

import ua.com.telvolio.gscafe.Printer;

public interface OnGetPrinterListener {
	Printer getPrinter();
}
