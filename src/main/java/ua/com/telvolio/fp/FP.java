/*
 * Wraps a fiscal printer behind one object. The static connect picks a USB or HTTP FPConnection
 * from settings and hands it to an OnConnectListener. getInstance then builds an FP on that
 * connection with a driver chosen from DRIVERS, and the constructor creates the matching
 * BaseDriver at once. Most public methods forward straight to that driver, while FP adapts
 * arguments and numbers new products. Calls are valid between getInstance and disconnect, which
 * closes the connection, then the driver, and drops the driver reference.
 */
package ua.com.telvolio.fp;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;

import ua.com.telvolio.fp.connection.FPConnection;
import ua.com.telvolio.fp.connection.FPHttpConnection;
import ua.com.telvolio.fp.connection.FPUsbConnection;
import ua.com.telvolio.fp.connection.OnConnectListener;
import ua.com.telvolio.fp.driver.BaseDriver;
import ua.com.telvolio.fp.driver.MINI_TXX_FPXX;
import ua.com.telvolio.fp.driver.OnExecuteListener;
import ua.com.telvolio.fp.driver.checkbox.CHECKBOX_KASSA;
import ua.com.telvolio.fp.driver.checkbox.OnGetPrinterListener;
import ua.com.telvolio.gscafe.ActivityMain;
import ua.com.telvolio.gscafe.Printer;
import ua.com.telvolio.gscafe.R;
import ua.com.telvolio.gscafe.obj.prro.CheckboxKassa;

public class FP {
	private static final String LOG_TAG = "dLog-FP";
	
	/**
	 * Order matters: getInstance(int) maps an index onto values(), so 0 is MINI_TXX_FPXX and 1 is
	 * CHECKBOX_UA, and reordering entries changes which driver a stored index selects.
	 */
	public enum DRIVERS {
		MINI_TXX_FPXX,
		CHECKBOX_UA
	}
	
	private FPConnection mFPConnection;
	private BaseDriver mDriver = null;
	private DRIVERS mCurrentDriver;
	
	/**
	 * Code given to the last product added through the first putProduct overload; the overload
	 * that takes an explicit code leaves it untouched.
	 */
	private int currentProductCode = 0;
	
	/**
	 * Stays null until one of the setError helpers runs; getLastError returns it as is.
	 */
	private FPError mLastError = null;
	
	private FP(Context context, FPConnection connection, DRIVERS driver)
	{
		mCurrentDriver = driver;
		mFPConnection = connection;		
		// The driver is built here, so the connection must be of the type the driver expects; the
		// boolean result is ignored, and mDriver stays null when no driver matches.
		openDriver(context, null);
	}
	
	public static void connect(Context context, String fiscalProvider, String fiscalConnection, OnConnectListener listener) {
		// The checkbox provider always works over HTTP
		if (fiscalProvider != null) {
			// Any other provider value keeps the caller's connection type.
			if (fiscalProvider.equals("checkbox"))
				fiscalConnection = "HTTP";
		}
		
		// Checked after the override, so the checkbox provider never reaches this error even when
		// no connection type is configured.
		if (fiscalConnection == null || fiscalConnection.isEmpty()) {
			listener.onError(context.getString(R.string.error_fiscal_not_configured));
			return;
		}
		
		// Types are compared with string resources, so the stored setting must equal the resource
		// text exactly; Bluetooth is recognized but refused.
		if (fiscalConnection.equals(context.getString(R.string.connectionTypeBluetooth))) {
			listener.onError("Driver unavailable!");
		}
		
		else if (fiscalConnection.equals(context.getString(R.string.connectionTypeUSB)))
			connectFPUSB(context, listener);
		
		else if (fiscalConnection.equals(context.getString(R.string.connectionTypeHTTP)))
			connectFPHTTP(context, listener);
		
		else
			listener.onError(context.getString(R.string.error_fiscal_not_configured));
	}

	private static void connectFPHTTP(Context context, OnConnectListener listener) {
		FPConnection connection = new FPHttpConnection();
		connection.connect(listener);
	}

	private static void connectFPUSB(Context context, OnConnectListener listener) {
		// The port comes from app settings; when it is unset, an empty string is passed on
		// unchanged.
		String usbPort = ActivityMain.getSetting().getValue(R.string.setting_fiscal_usb, "");
		
		FPUsbConnection connection;
		try {
			connection = new FPUsbConnection(context, usbPort);
		} catch (IOException e) {
			e.printStackTrace();
			// Constructor failures are reported only through the listener's onError, with the
			// exception's message.
			listener.onError(e.getMessage());
			return;
		}
		
		connection.connect(listener);
	}
	
	private static void disconnectFP(FPConnection connection)
	{
		//отключиться если не создание интанца
		try {
			connection.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}		
	}
	

	/**
	 * Validates the index before conversion; on a bad index the given connection is closed before
	 * throwing, so the caller must not reuse it. With two drivers, 1 gives CHECKBOX_UA, while 2 or
	 * -1 throws.
	 */
	public static FP getInstance(Context context, FPConnection connection, int intDriver) throws IOException
	{
		//Блок проверки
		if(intDriver<0)
		{
			disconnectFP(connection);
			throw new IOException("Incorrect driver!");			
		}				
		if(intDriver>=DRIVERS.values().length)
		{
			disconnectFP(connection);
			throw new IOException("Incorrect driver!");			
		}
		//Конвертируем int в драйвер
		return getInstance(context, connection, FP.DRIVERS.values()[intDriver]);
	}
	
	public static FP getInstance(Context context, FPConnection connection,DRIVERS driver) throws IOException
	{		

		//ПРоверка не пустой ли интерфейс
		if(connection==null)
		{
			// Unlike the index checks, nothing is disconnected here, since there is no connection
			// to close.
			throw new IOException("FPConnection can not be null!");
		}
		
		// A null driver is not rejected here; openDriver then returns false and leaves mDriver
		// null.
		return new FP(context, connection,driver);
	}
	
	
	/**
	 * Закрыть соединение и драйвер
	 */
	public void disconnect()
	{
		
		
		
		//Закрываем интерфейс
		try
		{
			// Each close step catches its own exception, so a failure on the connection does not
			// stop the driver from being closed.
			mFPConnection.disconnect();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}		
		
		//Закрываем драйвер
		try
		{
			mDriver.disconnect();
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}				
		
		// After this, mDriver is null, and the forwarding methods need a new FP before they can be
		// used again.
		closeDriver();
		
	}


    public boolean isConnected()
    {
        // Reports the connection state only, not whether a driver was created.
        return mFPConnection.isConnected();
    }

    public FPError getLastError() {
		return mLastError;
	}
    
    public void clear()
    {
    	mDriver.clear();
    }
    
    public void checkStatus()
    {
    	mDriver.checkStatus();
    }
    
    public void resetError()
    {
    	mDriver.resetError();
    }
    
    public void repeatLast()
    {
    	mDriver.repeatLast();
    }
    
    public void openNewShift()
    {
    	mDriver.openNewShift();
    }
    
    public void getCurrentShiftOrderList(OnExecuteListener listener) {
    	mDriver.getCurrentShiftOrderList(listener);
    }
    
    public void getCurrentShift(OnExecuteListener listener)
    {
    	mDriver.getCurrentShift(listener);
    }
    
    public void cancelLastOperation()
    {
    	mDriver.cancelLastOperation();
    }
    
    public void setDate(int year,byte month,byte day)
    {
    	mDriver.setDate(year,month,day);
    }
    
    public void setTime(byte hours,byte minutes,byte seconds)
    {
    	mDriver.setTime(hours,minutes,seconds);
    }
    
    public void getDateTime()
    {    	
    	mDriver.getDateTime();    
    }
    
    public void lineFeed()
    {
    	mDriver.lineFeed();
    }
    
    public void moneyIn(double d,String stringComment)
    {
    	mDriver.moneyIn(d,stringComment);
    }
    
    public void moneyOut(double d,String stringComment)
    {
    	mDriver.moneyOut(d,stringComment);
    }
    
    /**
     * Adds a product under the next record number the driver reports as free and returns that
     * number for later sales by code.
     */
    public int putProduct(String productName,
    		boolean exciseProduct,
    		boolean tobaccoProduct,
    		boolean whisqueyProduct,
    		boolean waterProduct,
    		int taxGroup,
    		int productQty,
    		int price,
    		long productCode,
    		int quantity,
    		boolean doubleCode)
    {
    	// If the driver says 5 goods records are used, this product is stored as code 6.
    	currentProductCode = mDriver.getGoodsRecUsed() + 1;
    	mDriver.putProduct(
    			currentProductCode,
    			productName,
    			exciseProduct,
    			tobaccoProduct,
    			whisqueyProduct, 
    			waterProduct,
    			taxGroup, 
    			productQty, 
    			price, 
    			productCode, 
    			quantity,
    			doubleCode);
    	
    	return currentProductCode;
    }
    
    /**
     * Uses the caller's code instead of numbering from the driver and returns it unchanged.
     */
    public int putProduct(int productCode,
    		String productName,
    		boolean exciseProduct,
    		boolean tobaccoProduct,
    		boolean whisqueyProduct,
    		boolean waterProduct,
    		int taxGroup,
    		int productQty,
    		int price,
    		long barCode,
    		int quantity,
    		boolean doubleCode)
    {
    	mDriver.putProduct(
    			productCode,
    			productName,
    			exciseProduct,
    			tobaccoProduct,
    			whisqueyProduct, 
    			waterProduct,
    			taxGroup, 
    			productQty, 
    			price, 
    			barCode, 
    			quantity,
    			doubleCode);
    	
    	return productCode;
    }
    
    public void printExciseStamp(String stamp)
    {
    	mDriver.printExciseStamp(stamp);
    }
    
    public void getProductList(int firstIndex,int iCount)
    {
    	mDriver.getProductList(firstIndex, iCount);
    }
    
    public void saleProductByCode(int productCode,int qty,boolean decrease,int vatType,boolean doubleCode)
    {
    	// The third argument false tells the driver that the second one is a product code; the
    	// first argument is fixed to false in both sale methods.
    	mDriver.saleProduct(
				false, 
				productCode, 
				false, 
				qty, 
				decrease, 
				vatType, 
				doubleCode);
    }
    
    public void saleProductByBarCode(long barCode,int qty,boolean decrease,int vatType,boolean doubleCode)
    {
    	// Same call with true as the third argument, so the value is treated as a bar code.
    	mDriver.saleProduct(
				false, 
				barCode, 
				true, 
				qty, 
				decrease, 
				vatType, 
				doubleCode);
    }
    
    public void removeAllProducts()
    {
    	mDriver.removeAllProducts();
    }
    
    public void openReceipt(String uuid)
    {
    	// false selects a sale receipt; openReceiptReturn passes true for a return.
    	mDriver.openReceipt(false,uuid);
    }    
    
    public void cancelReceipt()
    {
    	mDriver.cancelReceipt();
    }
    
    public void openReceiptReturn(String uuid)
    {
    	mDriver.openReceipt(true,uuid);
    }
    public void closeReceipt(int paymentType, long amount)
    {
    	// No change is given: the flag is false and the change value is 0.
    	mDriver.closeReceipt(paymentType, amount, false, 0);
    }
    
    public void closeReceipt(int paymentType, long amount, long change)
    {
    	// The true flag tells the driver to use the supplied change value.
    	mDriver.closeReceipt(paymentType, amount,true,change);
    }
    
    public void printXReport()
    {
    	mDriver.printXReport();
    }
    
    public void registerAs(int EMUshortCode, int FPmemberCode)
    {
    	mDriver.registerAs(EMUshortCode,FPmemberCode);
    }
    
    public void printPeriodReport(Calendar start,Calendar end,boolean getAllOn)
    {
    	// A start later than end is dropped silently, with no report, no error and no callback;
    	// equal calendars still go to the driver.
    	if(start.compareTo(end)>0)
    	{
    		return;
    	}
    	mDriver.printPeriodReport(start,end,getAllOn);
    }
    
    public void printZReport()
    {
    	mDriver.printZReport();
    }
    
    public void send(OnSendListener listener)
    {
    	mDriver.send(listener);
    }

    private void setError(String text) {
        // Both helpers log the text and replace any earlier error rather than keeping a history.
        Log.d(LOG_TAG, text);
        mLastError = new FPError(text, "");
    }
    
    private void setError(String text, String message) {
        Log.d(LOG_TAG, text);
        mLastError = new FPError(text, message);
    }
	
    private boolean openDriver(Context context, OnSendListener onSendListener)
    {
    	// Without a driver type, nothing is created and mDriver keeps its current value.
    	if(mCurrentDriver==null)
    		return false;
    	
        switch(this.mCurrentDriver)
        {
	        case MINI_TXX_FPXX:
	            // This driver gets only the connection's input and output streams.
	            mDriver = new MINI_TXX_FPXX(mFPConnection.getInputStream(), mFPConnection.getOutputStream());
	            break;
	            
	        case CHECKBOX_UA:
	        	// The checkbox driver is configured from the stored kassa record, whose token and
	        	// license go in under these keys.
	        	HashMap<String, String> mapDriverIn = new HashMap<String, String>();
	        	CheckboxKassa cKassa = new CheckboxKassa(context, ActivityMain.getDB());
	        	mapDriverIn.put("token", cKassa.getToken());
	        	mapDriverIn.put("license", cKassa.getLicense());
	        	
	        	// Gives the driver a new Printer on each request, built on the context passed to
	        	// the constructor.
	        	OnGetPrinterListener printerListener = new OnGetPrinterListener() {					
					@Override
					public Printer getPrinter() {
						return new Printer(context);
					}
				};
	        	// The cast throws ClassCastException unless the connection is an FPHttpConnection,
	        	// which connect creates for the checkbox provider.
	        	mDriver = new CHECKBOX_KASSA((FPHttpConnection) mFPConnection, printerListener, mapDriverIn);
	        	break;
	            
	        default: 
	        	return false;
        }
        
        return true;
    }
    
    private void closeDriver()
    {
    	mDriver = null;
    }
}
