/*
 * Holds one fiscal printer error as a required error text plus an optional detail message; both
 * constructors go through initParams, and the Bluetooth constants supply standard error texts.
 */
package ua.com.telvolio.fp;

public class FPError {
    private String mMessage = "";
    private String mErrorText;

    // Bluetooth
    public static final String BLUETOOTH_ADAPTER_NOT_FOUND = "Bluetooth Adapter Not Found";
    public static final String BLUETOOTH_ADAPTER_DISABLED = "Bluetooth Adapter Disabled";
    public static final String BLUETOOTH_MAC_ADDRESS_IS_EMPTY = "Bluetooth Mac Address Is Empty";
    public static final String BLUETOOTH_MAC_ADDRESS_NOT_PAIRED = "Bluetooth Mac Address Not Paired";
    public static final String BLUETOOTH_CONNECTION_ERROR = "Bluetooth Connection Error";

    public FPError(String errorText) {
        initParams(errorText, "");
    }

    public FPError(String errorText, String message) {
        initParams(errorText, message);
    }

    /**
     * Rejects a null error text with NullPointerException before assigning anything; the message
     * is stored as given, so the two-argument constructor can leave it null.
     */
    private void initParams(String errorText, String message) {
        if(errorText != null) {
            mErrorText = errorText;
            mMessage = message;
        }
        else
            throw new NullPointerException("ErrorText can not be null");
    }

    public String getMessage() {
        return mMessage;
    }

    public String getErrorText() {
        return mErrorText;
    }
}
