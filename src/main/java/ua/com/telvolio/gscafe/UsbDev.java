/*
 * Finds an attached USB printer by product name, asks the user for access, and sends a list of
 * byte arrays to it in bulk transfers on a background thread. The caller constructs it, calls
 * connect(), which looks up the device, registers the permission receiver and sends the request,
 * then calls print(list). The receiver writes the answer into mPrintPermission, which the print
 * thread polls before touching the device. Failures reach the error listener as localized strings
 * instead of being thrown.
 */
package ua.com.telvolio.gscafe;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class UsbDev {

    /**
     * Called from connect() and the receiver, and also from the print thread when transfer setup
     * fails, so an implementation may run off the caller's thread.
     */
    public interface OnUsbDeviceErrorListener {
        void onUsbDeviceError(String msg);
    }

    private final String LOG_TAG = "dLog-UsbDev";

    private Context mContext;
    private OnUsbDeviceErrorListener mOnUsbDeviceErrorListener;
    /**
     * Handles only the permission action; a grant that arrives without a device extra counts as a
     * denial and is reported as printer not found, so the print thread still stops waiting.
     */
    private BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                // One answer per request, and connect() registers the receiver again for the next.
                mContext.unregisterReceiver(this);
                synchronized (this) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            mPrintPermission = PERM_GRANTED;
                        } else {
                            mPrintPermission = PERM_DENIED;
                            mOnUsbDeviceErrorListener.onUsbDeviceError(mContext.getString(R.string.text_printer_not_found));
                        }
                    } else {
                        mPrintPermission = PERM_DENIED;
                        mOnUsbDeviceErrorListener.onUsbDeviceError(mContext.getString(R.string.text_printer_permission_denied));
                    }
                }
            }
        }
    };


    private UsbManager mUsbManager;
    private UsbDevice mUsbDevice = null;
    private String mUsbDeviceUUID;
    /**
     * Each array goes to the printer as one bulk transfer, in list order.
     */
    private ArrayList<byte[]> mPrintBytes;
    /**
     * Volatile so the print thread sees what the receiver writes; it stays PERM_AWAIT until a
     * permission answer arrives.
     */
    private volatile int mPrintPermission = PERM_AWAIT;
    // Waits for the permission answer, then prints if it was granted
    private final Thread printThread = new Thread(new Runnable() {
        public void run () {
            // Needs connect() to have sent a permission request; the loop ends only once the
            // receiver writes PERM_GRANTED or PERM_DENIED, checking every 100 ms.
            while (mPrintPermission == PERM_AWAIT){
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if(mPrintPermission == PERM_DENIED){
                return;
            }
            print();
        }
    });

    private static final int PERM_AWAIT = 0;
    private static final int PERM_GRANTED = 1;
    private static final int PERM_DENIED = -1;

    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * Passed to claimInterface; true lets the system detach a kernel driver holding the interface.
     */
    private static boolean forceClaim = true;

    public UsbDev(Context context, String usbDeviceUUID, OnUsbDeviceErrorListener onUsbDeviceErrorListener) {
        mContext = context;
        mUsbDeviceUUID = usbDeviceUUID;
        mOnUsbDeviceErrorListener = onUsbDeviceErrorListener;

        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    }

    /**
     * Returns true once the permission request is sent, not when it is granted; the answer reaches
     * the receiver later.
     */
    public boolean connect() {
        mUsbDevice = findUsbDevice(mContext, mUsbDeviceUUID);

        if (mUsbDevice == null) {
            mOnUsbDeviceErrorListener.onUsbDeviceError(mContext.getString(R.string.text_printer_not_found));
            return false;
        }

        PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The receiver is registered before the request so it is in place when the system
        // broadcasts the user's answer.
        mContext.registerReceiver(mUsbReceiver, filter);
        mUsbManager.requestPermission(mUsbDevice, permissionIntent);

        return true;
    }

    /**
     * Returns at once; printing happens on printThread after the answer. The thread object exists
     * once per instance, so a second call makes Thread.start throw IllegalThreadStateException.
     */
    public void print(ArrayList<byte[]> printBytes) {
        mPrintBytes = printBytes;
        printThread.start();
    }

    private void print() {
        try {
            // Uses interface 0 and its endpoint 1; any exception in these steps, including a null
            // connection from openDevice, is caught and reported as the connection-error message.
            UsbInterface usbInterface = mUsbDevice.getInterface(0);
            UsbEndpoint usbEndpoint = usbInterface.getEndpoint(1);
            UsbDeviceConnection usbDeviceConnection = mUsbManager.openDevice(mUsbDevice);
            UsbRequest usbRequest = new UsbRequest();

            if (usbInterface == null) {
                mOnUsbDeviceErrorListener.onUsbDeviceError(mContext.getString(R.string.text_printer_connection_error));
            } else if (usbEndpoint == null) {
                mOnUsbDeviceErrorListener.onUsbDeviceError(mContext.getString(R.string.text_printer_connection_error));
            } else if (usbDeviceConnection.claimInterface(usbInterface, forceClaim)){
                for (byte[] printBytes : mPrintBytes) {
                    // Each chunk has a 1000 ms timeout; the result, bytes sent or a negative
                    // value, is only logged, so a failed chunk neither stops the loop nor reaches
                    // the listener.
                    int transferResult = usbDeviceConnection.bulkTransfer( usbEndpoint, printBytes, printBytes.length, 1000 );
                    Log.d(LOG_TAG, "transferResult = "+transferResult);
                }
                usbDeviceConnection.close();
            } else {
                mOnUsbDeviceErrorListener.onUsbDeviceError(mContext.getString(R.string.text_printer_connection_error));
            }
        } catch (Exception e){
            mOnUsbDeviceErrorListener.onUsbDeviceError(mContext.getString(R.string.text_printer_connection_error));
        }
    }

    /**
     * The stored identifier is the device's product name. A null device or a device with no
     * product name yields "".
     */
    public static String getUsbDeviceUUID(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return "";
        }
        String productName = usbDevice.getProductName();
        return productName != null ? productName : "";
    }

    /**
     * Copies the values of UsbManager's device map into a new list, in HashMap iteration order,
     * which is unspecified.
     */
    public static ArrayList<UsbDevice> getUsbDeviceList(Context context) {
        ArrayList<UsbDevice> resList = new ArrayList<UsbDevice>();
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
        Iterator<UsbDevice> deviceIterator = deviceList.values().iterator();

        while (deviceIterator.hasNext()) {
            resList.add(deviceIterator.next());
        }
        return resList;
    }

    /**
     * Returns the first listed device whose non-empty product name equals usbDeviceUUID, else
     * null; a null usbDeviceUUID matches nothing, and with two same-named devices either may be
     * picked.
     */
    public static UsbDevice findUsbDevice(Context context, String usbDeviceUUID) {
        List<UsbDevice> usbDeviceList = getUsbDeviceList(context);
        for (UsbDevice usbDevice : usbDeviceList) {
            String thisUsbDeviceUUID = getUsbDeviceUUID(usbDevice);
            if (!thisUsbDeviceUUID.isEmpty() && thisUsbDeviceUUID.equals(usbDeviceUUID)) {
                return usbDevice;
            }
        }

        return null;
    }
}
