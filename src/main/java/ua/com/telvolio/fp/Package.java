/*
 * Carries one byte payload for the device, together with its send status, the responses collected
 * for it and a result message. setSuccess and setError update the status and message, then notify
 * each registered OnPackageListener in the order added, skipping null entries.
 */
package ua.com.telvolio.fp;

import java.util.ArrayList;

public class Package {
    /**
     * Only stored here and reported through skipOnError().
     */
    private boolean mSkipOnError = false;
    private static final byte STATUS_NOT_SENT = 0;
    private static final byte STATUS_SENT = 1;
    private static final byte STATUS_SUCCESS = 2;
    private static final byte STATUS_ERROR = 3;
    private byte mStatus = STATUS_NOT_SENT;
    
    private ArrayList<Response> mResponses = new ArrayList<Response>();
    
    private String mMessage = null;
    
    private ArrayList<OnPackageListener> packageListeners = new ArrayList<OnPackageListener>();

    private byte[] mBytes;
    
    public Package(byte[] bytes, boolean skipOnError) {
        mSkipOnError = skipOnError;
        mBytes = bytes;
    }
    
    public Package(byte[] bytes) {
    	this(bytes, false);
    }
    
    /**
     * Empty payload, so getLength returns 0.
     */
    public Package() {
    	this(new byte[0], false);
    }

    public boolean skipOnError() {
        return mSkipOnError;
    }
    
    public void addResponse(Response response) {
    	mResponses.add(response);
    }
    
    public Response[] getResponses() {
    	// Returns a new array, so later addResponse calls do not change a copy already handed out.
    	return mResponses.toArray(new Response[0]);
    }
    
    public void setSend() {
    	mStatus = STATUS_SENT;
    }
    
    public void setSuccess(String message) {
    	// Replaces any earlier message, unlike setError, which appends.
    	mStatus = STATUS_SUCCESS;
    	mMessage = message;
    	
    	for(OnPackageListener listener : packageListeners) {
    		if(listener == null)
    			continue;
    		
    		listener.onSuccess(this);
    	}
    }
    
    public void setError(String message) {
    	mStatus = STATUS_ERROR;
    	// Messages accumulate: errors "a" then "b" leave "a", a newline, then "b".
    	if(hasMessage())
    		mMessage += "\n" + message;
    	else
    		mMessage = message;
    	
    	for(OnPackageListener listener : packageListeners) {
    		if(listener == null)
    			continue;
    		
    		listener.onError(this);
    	}
    }
    
    public String getMessage() {
    	return mMessage;
    }
    
    public boolean hasMessage() {
    	return mMessage != null && !mMessage.isEmpty();
    }
    
    public int getLength() {
    	return mBytes.length;
    }
    
    public byte[] getBytes() {
    	// Returns the stored array itself, so changes the caller makes alter the payload.
    	return mBytes;
    }
    
    public void addOnPackageListener(OnPackageListener listener) {
    	packageListeners.add(listener);
    }
    
    public static abstract class OnPackageListener {
    	public abstract void onSuccess(Package pak);
    	public void onError(Package pak) {}
    }

    public void setBytes(byte[] bytes) {
        mBytes = bytes;
    }
}
