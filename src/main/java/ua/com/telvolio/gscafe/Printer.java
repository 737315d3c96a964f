/*
 * Drives a receipt printer reached over TCP, Bluetooth or USB, choosing the link and its
 * parameters from app settings. The static getters and initVariables share static fields that hold
 * server-supplied values, and the getters fall back to those whenever the local-printer setting is
 * off or its own value is blank. An instance connects in its constructor and then queues raw
 * command bytes in mBytes through printText, printImage, printLogo and the code-page setup in
 * connect. Nothing reaches the device until flush sends the queue and optionally disconnects; only
 * cut writes straight to the stream.
 */
package ua.com.telvolio.gscafe;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.StrictMode;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Set;
import java.util.UUID;

public class Printer {

    /**
     * Last parsed copy count; it is kept when a later parse fails, so a bad setting string falls
     * back to the previous value rather than to 1.
     */
    private static int printCount = 1;
    public static int getPrintCount() {
        // Copy counts only come from the local settings; with local printing off there is always
        // exactly one copy.
        if (!ActivityMain.getSetting().getValue(R.string.setting_printer_use_local, false))
            return 1;

        try {
            printCount = Integer.parseInt(ActivityMain.getSetting().getValue(R.string.setting_printer_order_count, "1"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Only 1 to 4 copies are accepted; for example "7" is stored in printCount but 1 is
        // returned.
        if (printCount <= 0 || printCount > 4)
            return 1;

        return printCount;
    }

    private static boolean useCutter = false;
    public static boolean getUseCutter() {
        // The cutter is only ever used with local printing on; a failed read leaves the previous
        // static value in place.
        if (!ActivityMain.getSetting().getValue(R.string.setting_printer_use_local, false))
            return false;

        try {
            useCutter = ActivityMain.getSetting().getValue(R.string.setting_printer_use_cutter, false);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return useCutter;
    }

    private static int maxPrintWidth = 384;
    public static int getMaxPrintWidth() {
        // The local per-line setting maps to a dot width: 32 characters give 384 dots and 48 give
        // 576; any other count falls through to the static width.
        if (ActivityMain.getSetting().getValue(R.string.setting_printer_use_local, false)) {
            int ps = getMaxPrintChars();
            if (ps > 0) {
                switch (ps) {
                    case 32:
                        return 384;
                    case 48:
                        return 576;
                    default:
                        break;
                }
            }
        }

        // maxPrintWidth is set only by initVariables and the constructor, both of which pair it
        // with 32 or 48 characters.
        if (Printer.maxPrintWidth <= 0) {
            return 384;
        }
        return Printer.maxPrintWidth;
    }

    private static int maxPrintChars = 32;
    public static int getMaxPrintChars() {
        // A local value that is non-positive or not a number is ignored, and the server value in
        // maxPrintChars is used instead.
        if (ActivityMain.getSetting().getValue(R.string.setting_printer_use_local, false)) {
            int ps = maxPrintChars;
            try {
                ps = Integer.parseInt(ActivityMain.getSetting().getValue(R.string.setting_printer_per_line, "" + ps));
                if (ps > 0)
                    return ps;
            } catch (Exception e) {
            }
        }
        // The constructor may load 0 from the server setting, so non-positive values are reported
        // as 32.
        if (Printer.maxPrintChars <= 0) {
            return 32;
        }
        return Printer.maxPrintChars;
    }

    private static String printerType = "IP";
    /**
     * With local printing off this returns "IP" regardless of the server-supplied printerType,
     * which only serves as the default for the local setting.
     */
    public static String getPrinterType() {
        if (ActivityMain.getSetting().getValue(R.string.setting_printer_use_local, false)) {
            // A blank local value also falls back to "IP" rather than to the server type.
            String pt = ActivityMain.getSetting().getValue(R.string.setting_printer_connection_type, printerType);
            if (pt.trim().length() > 0)
                return pt;
        }
        return "IP";
    }

    private static String printerIP = "";
    public static String getPrinterIP() {
        if (ActivityMain.getSetting().getValue(R.string.setting_printer_use_local, false)) {
            // A blank local address yields "" instead of the server address, which makes connectIP
            // fail at once.
            String ip = ActivityMain.getSetting().getValue(R.string.setting_printer_ip_address, "");
            if (ip.trim().length() > 0)
                return ip;
            else
                return "";
        }
        return printerIP;
    }

    private static String printerMAC = "";
    public static String getPrinterMAC() {
        if (ActivityMain.getSetting().getValue(R.string.setting_printer_use_local, false)) {
            // Unlike the IP getter, a blank local MAC falls back to the server value.
            String p = ActivityMain.getSetting().getValue(R.string.setting_printer_mac_address, printerMAC);
            if (p.trim().length() > 0)
                return p;
            else
                return printerMAC;
        }
        return printerMAC;
    }

    /**
     * There is no server-side USB value, so this is "" unless local printing names a device.
     */
    public static String getPrinterUsb() {
        if (ActivityMain.getSetting().getValue(R.string.setting_printer_use_local, false)) {
            String u = ActivityMain.getSetting().getValue(R.string.setting_printer_usb, "");
            if (u.trim().length() > 0)
                return u;
            else
                return "";
        }
        return "";
    }

    /**
     * printerCharset may be emptied by the server setting; printerDefaultCharset stays fixed and
     * is used whenever that happens.
     */
    private static String printerCharset = "WINDOWS-1251";
    private static String printerDefaultCharset = "WINDOWS-1251";
    public static String getPrinterCharset() {
        if (ActivityMain.getSetting().getValue(R.string.setting_printer_use_local, false)) {
            String cs = ActivityMain.getSetting().getValue(R.string.setting_printer_charset, printerCharset);
            if (cs.trim().length() > 0)
                return cs;
        }
        return (printerCharset.length() > 0 ? printerCharset : printerDefaultCharset);
    }


    /**
     * Stores the server's printer description both in settings, where a later constructor reads it
     * back, and in the static fields for immediate use by the getters.
     */
    public static void initVariables(int width, String ct, String ip, String mac, String cs) {
        ActivityMain.getSetting().setValue(R.string.setting_printer_charset_server, cs);
        ActivityMain.getSetting().setValue(R.string.setting_printer_ip_address_server, ip);
        ActivityMain.getSetting().setValue(R.string.setting_printer_per_line_server, width);
        ActivityMain.getSetting().setValue(R.string.setting_printer_type_server, ct);
        ActivityMain.getSetting().setValue(R.string.setting_printer_mac_address_server, mac);
        Printer.printerCharset = cs;
        Printer.printerIP = ip;
        Printer.printerType = ct;
        Printer.printerMAC = mac;

        // Only widths of 32 and 48 characters update the dot width and character count; any other
        // width leaves the previous ones unchanged, although it is still saved to settings above.
        switch (width) {
            case 32:
                maxPrintWidth = 384;
                Printer.maxPrintChars = width;
                break;
            case 48:
                maxPrintWidth = 576;
                Printer.maxPrintChars = width;
                break;
            default:
                break;
        }
    }

    /**
     * Only one of sock, btSocket or mUsbDev is opened per instance; mmOutputStream belongs to
     * whichever of the first two is open.
     */
    private Socket sock = null;
    private BluetoothSocket btSocket = null;
    private OutputStream mmOutputStream = null;

    private UsbDev mUsbDev = null;
    /**
     * Set once by the constructor; every public printing method returns early when it is false.
     */
    private boolean connected;

    /**
     * Reloads the static server values from settings, overriding anything set earlier, so the
     * getters used during connect see the stored values.
     */
    public Printer(Context context) {

        printerCharset = ActivityMain.getSetting().getValue(R.string.setting_printer_charset_server, "");
        printerIP = ActivityMain.getSetting().getValue(R.string.setting_printer_ip_address_server, "");
        maxPrintChars = ActivityMain.getSetting().getValue(R.string.setting_printer_per_line_server, 0);
        printerType = ActivityMain.getSetting().getValue(R.string.setting_printer_type_server, "IP");
        printerMAC = ActivityMain.getSetting().getValue(R.string.setting_printer_mac_address_server, "");

        // Advanced settings only take effect on non-Bluetooth links, because connect queues them
        // only in that branch.
        printerAdvancedSettings = ActivityMain.getSetting().getValue(R.string.setting_printer_use_advanced, false);
        if (printerAdvancedSettings) {

            // Kanji Mode
            try {
                String kanji = ActivityMain.getSetting().getValue(R.string.setting_printer_advanced_kanji, "0");
                if (kanji != null) {
                    printerKanjiStatus = Integer.parseInt(kanji);
                }
            } catch (Exception e) {
                printerKanjiStatus = 0;
            }

            // CodePage
            try {
                String codePage = ActivityMain.getSetting().getValue(R.string.setting_printer_advanced_code_page, "-1");
                if (codePage != null) {
                    // A value outside -128..127 or not a number throws and resets to -1, meaning
                    // no code-page command is queued.
                    printerCodePage = Byte.parseByte(codePage);
                }
            } catch (Exception e) {
                printerCodePage = -1;
            }
        }

        // Connecting happens before the character count is normalised below; connect does not read
        // the width, so the order does not affect the link.
        connected = connect(context);
        // Any server character count other than 32 or 48, including the default 0, is forced to 32
        // characters and 384 dots.
        switch (maxPrintChars) {
            case 32:
                maxPrintWidth = 384;
                break;
            case 48:
                maxPrintWidth = 576;
                break;
            default:
                Printer.maxPrintChars = 32;
                maxPrintWidth = 384;
                break;
        }
    }

    /**
     * Writes straight to the stream instead of the queue, so the cut goes out at call time, not on
     * flush. USB has no stream, so there the cut is queued and goes out on flush.
     */
    public void cut() {
        if (!connected)
            return;

        if (mUsbDev != null) {
            mBytes.add(Printer.CUT_PAPER);
            return;
        }

        try {
            mmOutputStream.write(Printer.CUT_PAPER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false without trying when the resolved address is blank, so an empty local address
     * disables TCP printing.
     */
    private boolean connectIP() {
        if (getPrinterIP().trim().length() == 0)
            return false;

        try {
            // Permitting all operations on this thread keeps StrictMode from rejecting the
            // blocking network calls below when the constructor runs on the main thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);

            sock = new Socket();
            // Both the connect and read timeouts are 5000 ms; the printer is always contacted on
            // port 9100.
            sock.setSoTimeout(5000);
            sock.connect(new InetSocketAddress(getPrinterIP(), 9100), 5000);
            mmOutputStream = sock.getOutputStream();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean connectUsb(final Context context) {
        // USB errors reported later by UsbDev are shown to the user as toasts on the given
        // context.
        mUsbDev = new UsbDev(context, getPrinterUsb(), new UsbDev.OnUsbDeviceErrorListener() {
            @Override
            public void onUsbDeviceError(final String message) {
                showToast(context, message);
            }
        });
        return mUsbDev.connect();
    }

    private void showToast(final Context context, final String msg) {
        // Shown at the top centre, 15 pixels down.
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
        toast.show();
    }

    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mmDevice;
    /**
     * Resolves the printer directly from its MAC address without requiring it to be paired; an
     * address the adapter rejects throws and is caught, giving false.
     */
    private boolean connectBTByAddress(final Context context) {
        if (getPrinterMAC().trim().length() == 0)
            return false;

        try {
            Log.d(LOG_TAG, "Start BT Connection");
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Log.d(LOG_TAG, "BluetoothAdapter.getDefaultAdapter()");

            if (mBluetoothAdapter == null) {
                showToast(context, context.getString(R.string.text_printer_not_found));
                return false;
            } else if (!mBluetoothAdapter.isEnabled()) {
                // Bluetooth being off only triggers the system enable request; this attempt still
                // fails and the printer has to be created again after the user agrees.
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                context.startActivity(enableBluetooth);
                return false;
            }

            String printerMAC = getPrinterMAC();
            Log.d(LOG_TAG, "getPrinterMac()");

            if (printerMAC.equals("")) {
                showToast(context, context.getString(R.string.text_printer_not_selected));
                return false;
            }

            mmDevice = mBluetoothAdapter.getRemoteDevice(printerMAC);
            Log.d(LOG_TAG, "getRemoteDevice()");

            Log.d(LOG_TAG, "mmDevice == null");
            if (mmDevice == null) {
                showToast(context, context.getString(R.string.text_printer_not_found));
                return false;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Any failure, including the reflective method lookup or the blocking connect, is logged and
     * reported as false.
     */
    private boolean openBTByReflection() {
        try {
            Method m = mmDevice.getClass().
                    getMethod("createRfcommSocket", new Class[]{int.class});

            btSocket = (BluetoothSocket) m.invoke(mmDevice, Integer.valueOf(1));
            Log.d(LOG_TAG, "Start Open BT");
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard SerialPortService ID
            Log.d(LOG_TAG, "UUID.fromString");
            btSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            Log.d(LOG_TAG, "mmDevice.createRfcommSocketToServiceRecord");
            btSocket.connect();
            Log.d(LOG_TAG, "btSocket.connect");
            mmOutputStream = btSocket.getOutputStream();
            Log.d(LOG_TAG, "btSocket.getOutputStream");
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private static final String LOG_TAG = "Obj-Printer";
    /**
     * Finds the printer among already paired devices; an unpaired printer is reported as not found
     * even if it is in range.
     */
    private boolean connectBT(final Context context) {
        if (getPrinterMAC().trim().length() == 0)
            return false;

        try {
            Log.d(LOG_TAG, "Start BT Connection");
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            Log.d(LOG_TAG, "BluetoothAdapter.getDefaultAdapter()");

            if (mBluetoothAdapter == null) {
                showToast(context, context.getString(R.string.text_printer_not_found));
                return false;
            } else if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                context.startActivity(enableBluetooth);
                return false;
            }

            String printerMAC = getPrinterMAC();
            Log.d(LOG_TAG, "getPrinterMac()");

            if (printerMAC.equals("")) {
                showToast(context, context.getString(R.string.text_printer_not_selected));
                return false;
            }

            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            Log.d(LOG_TAG, "getBondedDevices()");

            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    // The comparison is case-sensitive, so the stored MAC must be written exactly
                    // as the adapter reports it.
                    if (device.getAddress().equals(printerMAC)) {
                        mmDevice = device;
                        Log.d(LOG_TAG, "Device found");
                        break;
                    }
                }
            }

            Log.d(LOG_TAG, "mmDevice == null");
            if (mmDevice == null) {
                showToast(context, context.getString(R.string.text_printer_not_found));
                return false;
            }

            // Discovery is cancelled before openBT opens the socket, because an ongoing discovery
            // slows an RFCOMM connection.
            mBluetoothAdapter.cancelDiscovery();

        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Must run after connectBT has set mmDevice; connect calls it only when connectBT returned
     * true. The socket connect blocks until it succeeds or throws.
     */
    private boolean openBT() {
        try {
            Log.d(LOG_TAG, "Start Open BT");
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard SerialPortService ID
            Log.d(LOG_TAG, "UUID.fromString");
            btSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            Log.d(LOG_TAG, "mmDevice.createRfcommSocketToServiceRecord");
            btSocket.connect();
            Log.d(LOG_TAG, "btSocket.connect");
            mmOutputStream = btSocket.getOutputStream();
            Log.d(LOG_TAG, "btSocket.getOutputStream");
        } catch (NullPointerException e) {
            e.printStackTrace();
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    private boolean connect(final Context context) {
        boolean connected = false;

        // Type strings are matched exactly; any value other than "BlueTooth" or "USB" selects TCP.
        if (getPrinterType().equals("BlueTooth")) {
            connected = connectBT(context);
            if (connected)
                connected = openBT();
        } else if (getPrinterType().equals("USB")) {
            connected = connectUsb(context);
        } else
            connected = connectIP();

        // Bluetooth always gets a code-page command derived from the charset name, placed first in
        // the queue so it precedes any printed text; unknown names use 0.
        if (connected && getPrinterType().equals("BlueTooth")) {
            byte codePage = 0;
            switch (getPrinterCharset()) {
                case "CP1251":
                    codePage = 6;
                    break;

                case "WINDOWS-1251":
                    codePage = 0x49; //73;
                    break;

                case "WINDOWS-1252":
                    codePage = 0x10; //16;
                    break;

                case "CP866":
                    codePage = 0x11; //17;
                    break;

                case "PC860":
                    codePage = 3;
                    break;

                case "WINDOWS-1250":
                    codePage = 0x49; //73;
                    break;

                default:
                    codePage = 0;
                    break;
            }
            byte[] codePageCommand = new byte[]{27, 116, codePage};
            mBytes.add(codePageCommand);
        } else
        if (connected && printerAdvancedSettings) {
            try {
                switch (printerKanjiStatus) {
                    case 1:
                        mBytes.add(SET_KANJI_ENABLED);
                        break;
                    case 2:
                        mBytes.add(SET_KANJI_DISABLED);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // CodePage
            if (printerCodePage >= 0) {
                byte[] codePageCommand = new byte[] {
                        27, //ESC
                        116, //2nd byte
                        printerCodePage
                };
                mBytes.add(codePageCommand);
            }
        }

        return connected;
    }

    /**
     * Does nothing when the constructor failed to connect; mBytes is not cleared here, so each
     * call sends everything queued since construction.
     */
    public void flush(final boolean close) {
        if (!connected)
            return;

        if (mUsbDev != null) {
            // USB sends the whole queue on the calling thread, so close happens only after
            // printing.
            mUsbDev.print(mBytes);
            if (close) disconnect();
        } else {
            // Stream links write on a background thread, so this method returns before sending
            // ends and disconnect runs on that thread after the last chunk.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each chunk is written separately with a 5 ms pause; a failed write is logged
                    // and the remaining chunks are still attempted.
                    for (byte[] mByte: mBytes) {
                        try {
                            mmOutputStream.write(mByte);
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        try {
                            Thread.sleep(SLEEP_TIME);
                        } catch (Exception e) {
                        }
                    }
                    if (close) disconnect();
                }
            }).start();
        }
    }

    public void disconnect() {
        if (!connected)
            return;

        // Each resource is closed in its own try so a failure closing one does not leave the
        // others open.
        try {
            if (btSocket != null)
                btSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (mmOutputStream != null)
                mmOutputStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (sock != null)
                sock.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The connected flag is not reset here, so later calls still pass their connected checks.
        sock = null;
        btSocket = null;
        mmOutputStream = null;
        mUsbDev = null;
    }

    /**
     * Each row is queued as given; the caller must already have encoded text and commands as
     * bytes.
     */
    public void printText(byte[][] printerLine) {
        if (!connected)
            return;

        if (printerLine == null)
            return;

        for (int i = 0; i < printerLine.length; i++) {
            mBytes.add(printerLine[i]);
        }
    }

    public void printImage(Bitmap bitmap) {
        if (!connected)
            return;

        // resize may recycle the passed bitmap and return a scaled copy, so callers must not use
        // their bitmap afterwards.
        Bitmap bm = resize(bitmap);
        if (bm == null) {
            return;
        }
        try {
            printImage(getPixelsSlow(bm));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void printLogo(Context context) {
        if (!connected)
            return;

        // Demo mode prints a bundled image; otherwise the printer is sent the LOGO command bytes.
        if (ActivityMain.getSetting().isDemo()) {
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.telvolio);
            printImage(bm);
        } else {
            printText(new byte[][] {LOGO});
        }
    }

    /**
     * Sets 24-dot line spacing, queues the bitmap in 24-row bands, then restores 30-dot spacing.
     */
    private void printImage(int[][] pixels) {
        if (!connected)
            return;

        try {
            mBytes.add(Printer.SET_LINE_SPACE_24);
        } catch (Exception e) {
        }

        // Image is sent in 24-dot high bands
        int offset = 0;
        // Each band is a mode command, a two-byte width (low byte first), three bytes per column
        // and a line feed; for a 384-pixel row the width bytes are 0x80 and 0x01.
        while (offset < pixels.length) {
            try {
                mBytes.add(Printer.SELECT_BIT_IMAGE_MODE);
                byte[] bytes = new byte[]{
                        (byte) (pixels[offset].length & 0xFF),
                        (byte) ((pixels[offset].length & 0xFF00) >> 8)};
                mBytes.add(bytes);

                for (int x = 0; x < pixels[offset].length; x++) {
                    mBytes.add(recollectSlice(offset, x, pixels));
                }

                mBytes.add(Printer.LINE_FEED);
            } catch (Exception e) {
            }
            // A 50-row image gives bands starting at rows 0, 24 and 48; the last band holds just
            // rows 48 and 49.
            offset += 24;
            try {
                // The pause runs on the caller's thread even though bytes are only queued here.
                Thread.sleep(SLEEP_TIME);
            } catch (Exception e) {
            }
        }
        try {
            mBytes.add(Printer.SET_LINE_SPACE_30);
        } catch (Exception e) {
        }
    }

    /**
     * Packs one column of a 24-row band into three bytes of 8 rows each, with the top row of each
     * group in bit 7.
     */
    private byte[] recollectSlice(int y, int x, int[][] img) {
        byte[] slices = new byte[]{0, 0, 0};
        for (int yy = y, i = 0; yy < y + 24 && i < 3; yy += 8, i++) {
            byte slice = 0;
            for (int b = 0; b < 8; b++) {
                int yyy = yy + b;
                // Rows past the image bottom leave their bits at 0, so a short final band prints
                // blank there.
                if (yyy >= img.length) {
                    continue;
                }
                int col = img[yyy][x];
                boolean v = shouldPrintColor(col);
                slice |= (byte) ((v ? 1 : 0) << (7 - b));
            }
            slices[i] = slice;
        }
        return slices;
    }

    /**
     * Returns ARGB values indexed [row][column], the layout recollectSlice reads.
     */
    private int[][] getPixelsSlow(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[][] result = new int[height][width];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                result[row][col] = bitmap.getPixel(col, row);
            }
        }
        return result;
    }

    /**
     * Only images wider than the print width are scaled; narrower ones are returned unchanged and
     * null passes through.
     */
    public Bitmap resize(Bitmap bitmap) {
        if (bitmap == null)
            return bitmap;

        if (getMaxPrintWidth() >= bitmap.getWidth()) {
            return bitmap;
        }

        int oWidth = bitmap.getWidth();
        int oHeight = bitmap.getHeight();

        int nWidth = getMaxPrintWidth();
        // Height keeps the aspect ratio with integer division: a 768x200 image at 384 dots becomes
        // 384x100.
        int nHeight = bitmap.getHeight() * nWidth / bitmap.getWidth();

        float scaleWidth = ((float) nWidth) / oWidth;
        float scaleHeight = ((float) nHeight) / oHeight;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);

        Bitmap result = Bitmap.createBitmap(bitmap, 0, 0, oWidth, oHeight, matrix, false);
        // The source bitmap is recycled once the scaled copy exists, so the caller's reference
        // becomes unusable.
        bitmap.recycle();

        return result;
    }

    /**
     * Decides whether a pixel prints as a dark dot, using weighted luminance against a threshold
     * of 127.
     */
    private boolean shouldPrintColor(int col) {
        final int threshold = 127;
        int a, r, g, b, luminance;
        a = (col >> 24) & 0xff;
        // Any alpha below 0xff, including partly transparent pixels, counts as white.
        if (a != 0xff) {// Ignore transparencies
            return false;
        }
        r = (col >> 16) & 0xff;
        g = (col >> 8) & 0xff;
        b = col & 0xff;

        // For example (100,100,100) gives 100, which prints, and pure white gives 255, which does
        // not.
        luminance = (int) (0.299 * r + 0.587 * g + 0.114 * b);

        return luminance < threshold;
    }

    public static final byte[] LOGO = new byte[]{0x1C, 0x70, 0x01, 0x00};
    public static final byte[] LINE_FEED = new byte[]{0xA};
    public static final byte[] INIT_PRINTER = new byte[]{0x1B, 0x40};
    public static final byte[] SELECT_BIT_IMAGE_MODE = new byte[]{0x1B, 0x2A, 33};
    public static final byte[] SET_LINE_SPACE_24 = new byte[]{0x1B, 0x33, 24};
    public static final byte[] SET_LINE_SPACE_30 = new byte[]{0x1B, 0x33, 30};
    public static final byte[] DOUBLE_SIZE_ON = new byte[]{0x1B, 0x21, 0x10};
    public static final byte[] DOUBLE_SIZE_OFF = new byte[]{0x1B, 0x21, 0x00};
    public static final byte[] DOUBLE_WIDTH_ON = new byte[]{0x1B, 0x21, 0x20};
    public static final byte[] DOUBLE_WIDTH_OFF = new byte[]{0x1B, 0x21, 0};
    public static final byte[] SET_LEFT = new byte[]{0x1B, 0x61, 0};
    public static final byte[] SET_RIGHT = new byte[]{0x1B, 0x61, 2};
    public static final byte[] SET_CENTER = new byte[]{0x1B, 0x61, 1};
    public static final byte[] CUT = new byte[]{0x1D, 0x56, 65, 16};
    public static final byte[] CUT_PAPER = new byte[]{0x1D, 0x56, 65, 16};
    public static final byte[] SET_KANJI_ENABLED = new byte[]{0x1C, 0x26};
    public static final byte[] SET_KANJI_DISABLED = new byte[]{0x1C, 0x2E};

    /**
     * Queue of command and data chunks that flush sends in order; each chunk is written to the
     * device as its own write.
     */
    private ArrayList<byte[]> mBytes = new ArrayList<>();

    /**
     * Milliseconds of pause between chunks in flush and between image bands.
     */
    private static final int SLEEP_TIME = 5;
    private static String mPrintLine = null;

    private static final char ESC_CHAR = 0x1B;
    private static final char GS = 0x1D;

    /**
     * Loaded by the constructor from advanced settings; printerCodePage of -1 means no code-page
     * command.
     */
    private boolean printerAdvancedSettings = false;
    private int printerKanjiStatus = 0;
    private byte printerCodePage = -1;
}
