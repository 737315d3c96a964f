/*
 * Talks to a USB device picked by its product name, exposing its bulk endpoints as an InputStream
 * and OutputStream. The constructor locates the device and records whether permission is already
 * held. connect either opens the device at once or registers a broadcast receiver and asks the
 * system for permission, opening the device only when the grant arrives. Opening claims the first
 * interface that has both an IN and an OUT endpoint and wraps those endpoints in streams. The
 * streams are valid only after the listener's onConnect call, and disconnect unregisters the
 * receiver and releases the interface.
 */
package ua.com.telvolio.fp.connection;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import ua.com.telvolio.fp.connection.UsbConnection.UsbInputStream;
import ua.com.telvolio.fp.connection.UsbConnection.UsbOutputStream;

public class FPUsbConnection extends FPConnection {
    private interface OnPermissionListener {
        void onGranted();

        void onDenied();
    }

    private final String LOG_TAG = "dLog-FPUsbConn";
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";
    /**
     * mPermission holds one of these three states and starts at PERM_AWAIT until the system
     * answers or an existing grant is found.
     */
    private static final int PERM_GRANTED = 1;
    private static final int PERM_DENIED = -1;
    private static final int PERM_AWAIT = 0;
    private static final int BAUD_RATE = 9600;

    private Context mContext = null;
    private String mUsbAddress = null;
    private UsbManager mUsbManager = null;
    private UsbDevice mUsbDevice = null;
    private UsbInterface mUsbInterface = null;
    private UsbDeviceConnection mConnection = null;
    private UsbOutputStream mUsbOutputStream;
    private UsbInputStream mUsbInputStream;
    private OnPermissionListener mOnPermissionListener;
    private int mPermission = PERM_AWAIT;

    /**
     * Handles the system's reply to requestPermission; it counts as granted only when the grant
     * flag is true and the device extra is present, and every other case reports denial.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (permission) {
                        if (usbDevice != null) {
                            mPermission = PERM_GRANTED;
                            // mOnPermissionListener is set in connect before the request is sent,
                            // so it is in place by the time this broadcast arrives.
                            mOnPermissionListener.onGranted();
                        } else {
                            mPermission = PERM_DENIED;
                            mOnPermissionListener.onDenied();
                        }
                    } else {
                        mPermission = PERM_DENIED;
                        mOnPermissionListener.onDenied();
                    }
                }
            }

        }
    };

    /**
     * Throws IOException when no attached device has a product name equal to usbDeviceAddress.
     */
    public FPUsbConnection(Context context, String usbDeviceAddress) throws IOException {
        mUsbAddress = usbDeviceAddress;
        mUsbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        mContext = context;
        mUsbDevice = findUsbDevice(context, usbDeviceAddress);
        if (mUsbDevice == null) {
            throwIOException("USB device not found!");
        }
        // A grant that is already held lets connect skip the permission dialog and open the device
        // synchronously.
        if (mUsbManager.hasPermission(mUsbDevice)) {
            mPermission = PERM_GRANTED;
        }
    }

    /**
     * With permission held the listener fires before this returns; otherwise it fires later from
     * the broadcast receiver, or through onError if permission is refused.
     */
    public void connect(final OnConnectListener onConnectListener) {
        if (hasPermissions()) {
            initConnection(onConnectListener);
        } else {
            mOnPermissionListener = new OnPermissionListener() {
                @Override
                public void onGranted() {
                    initConnection(onConnectListener);
                }

                @Override
                public void onDenied() {
                    onConnectListener.onError("Permissions denied!");
                }
            };
            requestPermission();
        }
    }

    /**
     * On failure the half-opened device is released before onError is reported, so isConnected is
     * false when the listener hears about it.
     */
    private void initConnection(OnConnectListener onConnectListener) {
        try {
            openConnection();
            onConnectListener.onConnect(this);
        } catch (IOException e) {
            e.printStackTrace();
            disconnect();
            onConnectListener.onError(e.getMessage());
        }
    }

    public InputStream getInputStream() {
        return mUsbInputStream;
    }

    public OutputStream getOutputStream() {
        return mUsbOutputStream;
    }

    /**
     * Reflects only whether openConnection has set mConnection; disconnect clears it.
     */
    @Override
    public boolean isConnected() {
        return mConnection != null;
    }

    public void disconnect() {
        // The receiver is registered only when permission had to be requested, and Android throws
        // on unregistering a receiver that is not registered, so the failure is swallowed.
        try {
            mContext.unregisterReceiver(mUsbReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Each release step is guarded on its own so that a failure in one still lets the next run
        // and the fields be cleared.
        if (mConnection != null) {
            if (mUsbInterface != null) {
                try {
                    mConnection.releaseInterface(mUsbInterface);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                mConnection.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mConnection = null;
        mUsbInterface = null;
    }

    /**
     * Each failure path calls disconnect and then throws, so no code after a failed check runs.
     */
    private void openConnection() throws IOException {
        mConnection = mUsbManager.openDevice(mUsbDevice);
        if (mConnection == null) {
            disconnect();
            throwIOException("Can't open USB connection!");
        }
        UsbInterface tempUsbInterface = null;
        UsbEndpoint usbInEndpoint = null;
        UsbEndpoint usbOutEndpoint = null;

        // Pick the first interface that has both an IN and an OUT endpoint
        int interfaceCount = mUsbDevice.getInterfaceCount();
        for (int i = 0; i < interfaceCount; i++) {
            UsbInterface usbInterface = mUsbDevice.getInterface(i);
            // The candidate is recorded on every pass, so when nothing qualifies mUsbInterface
            // ends as the last interface, and the check below then throws.
            tempUsbInterface = usbInterface;
            int endpointCount = usbInterface.getEndpointCount();
            usbInEndpoint = null;
            usbOutEndpoint = null;
            // Within one interface the last IN and the last OUT endpoint win: with endpoints IN
            // 0x81, OUT 0x02 and IN 0x83, the IN endpoint chosen is 0x83.
            for (int j = 0; j < endpointCount; j++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(j);
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    usbInEndpoint = endpoint;
                } else if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                    usbOutEndpoint = endpoint;
                }
            }
            if (usbInEndpoint != null && usbOutEndpoint != null) {
                break;
            }
        }
        mUsbInterface = tempUsbInterface;
        // A device with zero interfaces leaves both endpoints null and ends here.
        if (usbInEndpoint == null || usbOutEndpoint == null) {
            disconnect();
            throwIOException("Can't open USB connection! No available UsbEndPoints!");
        }
        // Passing true forces the claim by detaching any kernel driver bound to the interface.
        if (!mConnection.claimInterface(mUsbInterface, true)) {
            disconnect();
            throwIOException("Can't open USB connection!");
        }
        mUsbOutputStream = new UsbOutputStream(mConnection, usbOutEndpoint);
        mUsbInputStream = new UsbInputStream(mConnection, usbInEndpoint);
    }

    /**
     * A DENIED state is not sticky; the next connect asks again.
     */
    private boolean hasPermissions() {
        return mPermission == PERM_GRANTED;
    }

    private void requestPermission() {
        // The broadcast carries the custom action that the receiver filters on.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The receiver is registered before the request is sent so the reply cannot arrive
        // unheard.
        mContext.registerReceiver(mUsbReceiver, filter);
        mUsbManager.requestPermission(mUsbDevice, permissionIntent);
    }

    /**
     * Returns the first device whose product name matches exactly, in the order HashMap values
     * give; devices without a product name never match because their id is empty.
     */
    private UsbDevice findUsbDevice(Context context, String usbAddress) {
        ArrayList<UsbDevice> list = getUsbDeviceList(context);
        String usbId;
        for (UsbDevice device : list) {
            usbId = getUsbDeviceId(device);
            if (!usbId.isEmpty()
                    && usbId.equals(usbAddress)
                    ) {
                return device;
            }
        }
        return null;
    }

    // The product name serves as the device identifier
    private String getUsbDeviceId(UsbDevice usbDevice) {
        if (usbDevice == null) {
            return "";
        }
        String productName = usbDevice.getProductName();
        return productName != null ? productName : "";
    }

    private ArrayList<UsbDevice> getUsbDeviceList(Context context) {
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> map = manager.getDeviceList();
        return new ArrayList<UsbDevice>(map.values());
    }

    /**
     * Always throws; callers rely on this so that the line after the call never runs on failure.
     */
    private void throwIOException(String message) throws IOException {
        throw new IOException(message + " Device: " + mUsbAddress);
    }

}
