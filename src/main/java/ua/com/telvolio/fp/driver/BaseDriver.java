package ua.com.telvolio.fp.driver;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;

import ua.com.telvolio.fp.OnSendListener;

/**
 * Driver interface.
 */
public abstract class BaseDriver {
	/**
	 * Symbol(s) of terminating CSV value
	 */
	public static final String CSV_NEW_LINE_DELIMITER = "\n";
	/**
	 * Symbol(s) of separating CSV values on the line
	 */
	public static final String CSV_NEW_VALUE_DELIMITER = ";";

	/**
	 * Defaults to 9600 until setBAUD is called. This class only stores the number and never
	 * applies it to mInputStream or mOutputStream, so any effect depends on code that reads
	 * getBAUD().
	 */
	private int mBAUD = 9600;

	/**
	 * Reference to the {@link InputStream} that will be used in communication with device
	 */
	protected InputStream mInputStream;
	/**
	 * Reference to the {@link OutputStream} that will be used in communication with device
	 */
	protected OutputStream mOutputStream;

	/**
	 * Constructor.
	 * @param is incoming data stream
	 * @param os outgoing data stream
	 */
	public BaseDriver(InputStream is, OutputStream os) {
		// Both streams are kept exactly as given, with no null check. They are protected so
		// subclasses can talk to the device through them directly. This class never reads, writes
		// or closes them.
		mInputStream = is;
		mOutputStream = os;
	}

	/**
	 * Set Baud rate of the {@link BaseDriver#mInputStream} and {@link BaseDriver#mOutputStream}
	 * @param baud the baud to set
	 */
	public void setBAUD(int baud) {
		// There is no range check, so zero or negative rates are stored as they are. The streams
		// are not touched, so a later call changes only the stored number.
		mBAUD = baud;
	}

	/**
	 * Returns the Baud rate
	 * @return the Baud rate
	 */
	public int getBAUD() {
		// Returns 9600 unless setBAUD has replaced it.
		return mBAUD;
	}

	/**
	 * Send commands to device
	 * @param listener callback on success
	 */
	public abstract void send(OnSendListener listener);

	/**
	 * Register as driver
	 * @param id Driver ID
	 * @param value Driver registration number
	 */
	public abstract void registerAs(int id, int value);

	/**
	 * Remove all products
	 */
	public abstract void removeAllProducts();

	/**
	 * Put product
	 * @param id ID
	 * @param name Product name
	 * @param withExcise true if need use excise
	 * @param taxable true if the product is taxable
	 * @param discount true if you need to discount the product
	 * @param byWeight true if the product should be sold by weight
	 * @param price Product cost
	 * @param quantity Product quantity
	 * @param department Department code
	 * @param barcode Product barcode
	 * @param decimal Quantity scale
	 * @param itemCode Product code
	 */
	public abstract void putProduct(int id, String name, boolean withExcise, boolean taxable, boolean discount, boolean byWeight
			, int price, int quantity, int department, long barcode, int decimal, boolean itemCode);

	/**
	 * Open receipt
	 * @param returnReceipt true if fiscal receipt
	 * @param payee Payee info
	 */
	public abstract void openReceipt(boolean returnReceipt, String payee);

	/**
	 * Sale or purchase of the goods
	 * @param saleReceipt make sale
	 * @param id ID
	 * @param withExcise make sale with excise
	 * @param quantity Product quantity
	 * @param discount Apply discount to the product
	 * @param discountValue Discount value
	 * @param fiscalBon Fiscal receipt
	 */
	public abstract void saleProduct(boolean saleReceipt, long id, boolean withExcise, int quantity,
			boolean discount, int discountValue, boolean fiscalBon);

	/**
	 * Close receipt
	 * @param paymentType Payment type
	 * @param totalSum Total sum paid
	 * @param withExcise receipt with excise
	 * @param numSetting Printable text settings. For more information, see the equipment documentation.
	 */
	public abstract void closeReceipt(int paymentType, long totalSum, boolean withExcise, long numSetting);

	/**
	 * Cancel receipt
	 */
	public abstract void cancelReceipt();

	/**
	 * Repeat last action (helpful when receipt failed)
	 */
	public abstract void repeatLast();

	/**
	 * Cancel last operation
	 */
	public abstract void cancelLastOperation();

	/**
	 * Mark receipt to a line feed, if the receipt is still not fiscal command will be executed immediately
	 */
	public abstract void lineFeed();

	/**
	 * Print X report
	 */
	public abstract void printXReport();

	/**
	 * Print Z report
	 */
	public abstract void printZReport();

	/**
	 * Print checking report
	 */
	public abstract void checkStatus();

	/**
	 * Clear
	 */
	public abstract void clear();

	/**
	 * Print excise stamp
	 * @param exciseStamp Excise stamp
	 */
	public abstract void printExciseStamp(String exciseStamp);

	/**
	 * Payment in to cash register
	 * @param amount Amount
	 * @param payee Payee info
	 */
	public abstract void moneyIn(double amount, String payee);

	/**
	 * Payment out from cash register
	 * @param amount Amount
	 * @param payee Payee info
	 */
	public abstract void moneyOut(double amount, String payee);

	/**
	 * Mark bon to a reset error
	 */
	public abstract void resetError();

	/**
	 * Set time on device
	 * @param hours Hour
	 * @param minutes Minute
	 * @param seconds Second
	 */
	public abstract void setTime(byte hours, byte minutes, byte seconds);

	/**
	 * Set date on device
	 * @param year Year
	 * @param month Month
	 * @param day Day
	 */
	public abstract void setDate(int year, byte month, byte day);

	/**
	 * Get receipt status
	 * @return Receipt status
	 */
	public abstract int getReceiptStatus();

	/**
	 * Get parked goods
	 * @return The number of parked goods
	 */
	public abstract int getGoodsRecUsed();

	/**
	 * Print period report
	 * @param startDate Start date
	 * @param endDate End date
	 * @param withExcise Print excise
	 */
	public abstract void printPeriodReport(Calendar startDate, Calendar endDate,
			boolean withExcise);

	/**
	 * Driver get date and time
	 */
	public void getDateTime() {
	}

	/**
	 * Add to package product list
	 * @param page List starting page
	 * @param position From the starting page
	 */
	public abstract void getProductList(int page, int position);

	/**
	 * Get the current status of the shift
	 * @param onExecuteListener The interface that will be called if success
	 */
	public void getCurrentShift(OnExecuteListener onExecuteListener) {
	}

	/**
	 * Get all orders on the current shift
	 * @param onExecuteListener The interface that will be called if success
	 */
	public void getCurrentShiftOrderList(OnExecuteListener onExecuteListener) {
	}

	/**
	 * Open a new shift
	 */
	public void openNewShift() {
	}

	/**
	 * Disconnect
	 */
	public void disconnect() {
	}
}
