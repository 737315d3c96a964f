package ua.com.telvolio.gscafe;

import android.annotation.SuppressLint;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Stack;

/**
 * The Class BarcodeScanner.
 */
public class BarcodeScanner{
	
	/** The Constant IS_FROM_EMPTY. */
	public static final int IS_FROM_EMPTY = 0x00000000;
	
	/** The Constant IS_FROM_CLIENT_SCANNER. */
	public static final int IS_FROM_CLIENT_SCANNER = 0x00000001;
	
	/** The Constant IS_FROM_PRODUCT_SCANNER. */
	public static final int IS_FROM_PRODUCT_SCANNER = 0x00000002;
	
	/** The Constant IS_ONE_AS_BOTH. */
	public static final int IS_ONE_AS_BOTH = 0x00000004;
	
	/** The Constant LOG_TAG. */
	private static final String	LOG_TAG						= "Obj-BarcodeScanner";
	
	/** The value. */
	private static String		value						= "";
	
	/** The Constant STATUS_NOT_USE. */
	public static final int STATUS_NOT_USE					= 0x00000000;
	
	/** The Constant STATUS_USE_CLIENT_SCANNER. */
	public static final int STATUS_USE_CLIENT_SCANNER		= IS_FROM_CLIENT_SCANNER;
	
	/** The Constant STATUS_USE_PRODUCT_SCANNER. */
	public static final int STATUS_USE_PRODUCT_SCANNER		= IS_FROM_PRODUCT_SCANNER;
	
	/** The Constant STATUS_USE_BOTH. */
	public static final int STATUS_USE_BOTH					= IS_FROM_CLIENT_SCANNER | IS_FROM_PRODUCT_SCANNER;
	
	/** The Constant STATUS_USE_ONE_AS_BOTH. */
	public static final int STATUS_USE_ONE_AS_BOTH			= IS_ONE_AS_BOTH;
	
	/** The status. */
	private static int status								= -1;

	/** The listeners. */
	private static Stack<OnBarcodeListener> listeners		= new Stack<OnBarcodeListener>(); 

	/** The scanner client. */
	private static String scannerClient = null; 
	
	/** The scanner product. */
	private static String scannerProduct = null; 
	
	/** The Constant DEVICE_TYPE_ACTION_MULTIPLE. */
	public static final String DEVICE_TYPE_ACTION_MULTIPLE = "action-multiple"; 
	
	/**
	 * The listener interface for receiving onBarcode events.
	 * The class that is interested in processing a onBarcode
	 * event implements this interface, and the object created
	 * with that class is registered with BarcodeScanner's
	 * addListener method. When
	 * the onBarcode event occurs, that object's appropriate
	 * method is invoked.
	 */
	public interface OnBarcodeListener{
		
		/**
		 * On barcode.
		 *
		 * @param deviceID the device id
		 * @param from the from
		 * @param value the value
		 */
		public void		onBarcode(int deviceID, int from, String value);
	}


	/**
	 * проверяет является-ли приняте событие от сканнера
	 *
	 * @param event the event
	 * @return true, if is from scanner
	 */
	public static boolean isFromScanner(KeyEvent event){
		// Returns true only when the event comes from a configured scanner. Until addListener has
		// read the setting, status stays -1, which matches no case, so every event is rejected.
		if(event == null){
			return false;
		}
		boolean result = false;
		int from = 0;
		// Status values are 0 none, 1 client only, 2 product only, 3 both, and 4 one device as
		// both. Case 4 deliberately falls through into the both-scanners checks, so from keeps bit
		// 4 plus the source, e.g. 4 | 1 = 5 for the client scanner.
		switch(status){
		case STATUS_USE_ONE_AS_BOTH:
			from |= STATUS_USE_ONE_AS_BOTH;
		case STATUS_USE_BOTH:
			// If one device matches both configured names, it counts as the client scanner.
			if(isFromClientScanner(event)){
				from |= IS_FROM_CLIENT_SCANNER;
				Log.d(LOG_TAG, "is From Client Scanner");
				result = true;
				break;
			}else if(isFromProductScanner(event)){
				from |= IS_FROM_PRODUCT_SCANNER;
				Log.d(LOG_TAG, "is From Product Scanner");
				result = true;
				break;
			}else{
				result = false;
				break;
			}
		case STATUS_USE_CLIENT_SCANNER:
			if(isFromClientScanner(event)){
				from = IS_FROM_CLIENT_SCANNER;
				Log.d(LOG_TAG, "is From Client Scanner");
				result = true;
				break;
			}
			from = IS_FROM_EMPTY;
			result = false;
			break;
		case STATUS_USE_PRODUCT_SCANNER:
			if(isFromProductScanner(event)){
				from = IS_FROM_PRODUCT_SCANNER;
				Log.d(LOG_TAG, "is From Product Scanner");
				result = true;
				break;
			}
			from = IS_FROM_EMPTY;
			result = false;
			break;
		case STATUS_NOT_USE:
		default:
			from = IS_FROM_EMPTY;
			result = false;
			break;
		}
		scannerEvent(result, from, event);
		return result;
	}

	/**
	 * проверяем нажатие кнопок, на возможно от сканера
	 *
	 * @param yesItIs whether the event is from a scanner
	 * @param from the from
	 * @param event the event
	 */
	private static void scannerEvent(boolean yesItIs, int from, KeyEvent event){
		Log.d(LOG_TAG, "fn scannerEvent (" + yesItIs + ", " + from + ", " + event + ")");
		if(!yesItIs){
			return;
		}
		// getUnicodeChar gives 0 for keys with no printable character, such as Enter.
		int unicodeChar = event.getUnicodeChar(event.getMetaState());
		// Characters are appended only on key-up, so each keystroke counts once, and Enter on
		// key-up sends the collected barcode.
		if(event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
			if(event.getAction() == KeyEvent.ACTION_UP){
				sendBarcode(from, event);
			}
		}else if(unicodeChar > 0){
			if(event.getAction() == KeyEvent.ACTION_UP){
				value += Character.toString((char)unicodeChar);
			}
		}else{
			// ACTION_MULTIPLE carries the whole string at once, so it replaces the buffer and is
			// sent immediately.
			if(event.getAction() == KeyEvent.ACTION_MULTIPLE){
				value = event.getCharacters();
				sendBarcode(from, event);
			}
		}
	}

	/**
	 * вызываем событие если задан обработчик
	 *
	 * @param from the from
	 * @param event the event
	 */
	protected static void sendBarcode(int from, KeyEvent event) {
		// Only the most recently added listener receives the barcode, and an empty buffer is never
		// delivered. The buffer is cleared in every case, even when the stack is empty (peek
		// throws and the exception is caught) or the listener throws.
		OnBarcodeListener listener = null;
		try{
			listener = listeners.peek(); 
			if((listener != null) && (value.length() > 0)){
				Log.d(LOG_TAG, "call listener.onBarcode(" + event.getDeviceId() + ", " + from + ", " + value + ")");
				listener.onBarcode(event.getDeviceId(), from, value);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		value = "";
	}

	/**
	 * добавляем Listener
	 * задаем переменные для контроля от сканера которого принимаем
	 *
	 * @param listener the listener
	 */
	public static void addListener(OnBarcodeListener listener) {
		// Removing the listener first means re-adding it moves it to the top instead of stacking a
		// duplicate. The settings are re-read on every add, and an unparsable status becomes 0.
		removeListener(listener);
		listeners.push(listener);
		Log.d(LOG_TAG, "fn addListener");
		try{
			status = Integer.parseInt(ActivityMain.getSetting().getValue(R.string.setting_barcode_scanner_status, "0"));
		}catch(Exception e){
			e.printStackTrace();
			status = 0;
		}
		scannerClient = ActivityMain.getSetting().getValue(R.string.setting_barcode_scanner_for_client, "");
		scannerProduct = ActivityMain.getSetting().getValue(R.string.setting_barcode_scanner_for_product, "");
		Log.d(LOG_TAG, "scannerClient = " + scannerClient);
		Log.d(LOG_TAG, "scannerProduct = " + scannerProduct);
	}

	/**
	 * проверяем является-ли нажатие от сканера
	 *
	 * @param event the event
	 * @return true, if is from client scanner
	 */
	@SuppressLint("NewApi")
	private static boolean isFromClientScanner(KeyEvent event){
		Log.d(LOG_TAG, "fn isFromClientScanner");
		if((scannerClient != null) && (scannerClient.length() > 0)){
			// A device matches by input device name. The special value "action-multiple" accepts
			// any ACTION_MULTIPLE event, whatever device sent it.
			if(scannerClient.equals(event.getDevice().getName()) || ((scannerClient.equals(DEVICE_TYPE_ACTION_MULTIPLE) && (event.getAction() == KeyEvent.ACTION_MULTIPLE)))){
				return true;
			}
		}
		return false;
	}

	/**
	 * проверяем является-ли нажатие от сканера
	 *
	 * @param event the event
	 * @return true, if is from product scanner
	 */
	@SuppressLint("NewApi")
	private static boolean isFromProductScanner(KeyEvent event){
		Log.d(LOG_TAG, "fn isFromProductScanner");
		if((scannerProduct != null) && (scannerProduct.length() > 0)){
			if(scannerProduct.equals(event.getDevice().getName()) || ((scannerProduct.equals(DEVICE_TYPE_ACTION_MULTIPLE) && (event.getAction() == KeyEvent.ACTION_MULTIPLE)))){
				return true;
			}
		}
		return false;
	}

	/**
	 * удаляем listener
	 *
	 * @param listener the listener
	 */
	public static void removeListener(OnBarcodeListener listener) {
		Log.d(LOG_TAG, "fn removeListener");
		try{
			Log.d(LOG_TAG, "before remove = " + listener);
			Log.d(LOG_TAG, "before remove = " + listeners.size());
			listeners.removeElement(listener);
		}catch(Exception e){
			e.printStackTrace();
		}
		Log.d(LOG_TAG, "after remove = " + listeners.size());
	}
	
	/**
	 * Removes the last.
	 *
	 * @return the on barcode listener
	 */
	public static OnBarcodeListener	removeLast(){
		// Returns null on an empty stack instead of letting pop throw.
		if(listeners.size() == 0){
			return null;
		}
		return listeners.pop();
	}
}
