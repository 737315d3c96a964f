/*
 * Drives a receipt printer over either a TCP socket or a Bluetooth RFCOMM link by writing raw
 * command bytes to one shared output stream. The constructor reads the printer settings, opens the
 * link through connect(), sends any setup bytes and records the result in connected. Afterwards
 * printText, printImage, printLogo and cut write to that stream, and disconnect closes it, so a
 * caller constructs, prints, then disconnects. Static getters read the same settings with
 * fallbacks, and instance code routes every settings key through key() so a subclass can read its
 * own settings.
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
import android.view.Gravity;
import android.widget.Toast;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Set;
import java.util.UUID;

public class PrinterBar {
      
    /**
     * Set once by the constructor; every public output method returns early while it is false, so
     * nothing is written to a null stream.
     */
    private boolean connected;
    
    public static final byte[] LOGO = new byte[]{28, 112, 1, 0};
    
    public static final byte[] LINE_FEED = new byte[]{0x0A};
    public static final byte[] INIT_PRINTER = new byte[]{0x1B, 0x40};
    public static final byte[] SELECT_BIT_IMAGE_MODE = new byte[]{0x1B, 0x2A, 33};
    public static final byte[] SET_LINE_SPACE_24 = new byte[]{0x1B, 0x33, 24};
    public static final byte[] SET_LINE_SPACE_30 = new byte[]{0x1B, 0x33, 30};
    public static final byte[] DOUBLE_SIZE_ON = new byte[]{0x1B, 0x21, 16};
    public static final byte[] DOUBLE_SIZE_OFF = new byte[]{0x1B, 0x21, 0};
    public static final byte[] DOUBLE_WIDTH_ON = new byte[]{0x1B, 0x21, 0x20};
    public static final byte[] DOUBLE_WIDTH_OFF = new byte[]{0x1B, 0x21, 0};
    public static final byte[] SET_LEFT = new byte[]{0x1B, 0x61, 0x00};
    public static final byte[] SET_RIGHT = new byte[]{0x1B, 0x61, 0x02};
    public static final byte[] SET_CENTER = new byte[]{0x1B, 0x61, 0x01};
    public static final byte[] CUT = new byte[]{0x1D, 0x56, (byte) 0x41, (byte) 0x10};
    public static final byte[] CUT_PAPER = new byte[]{0x1D, 0x56, (byte) 0x41, (byte) 0x10};
    public static final byte[] SET_KANJI_ENABLED = new byte[]{0x1C, 0x26};
    public static final byte[] SET_KANJI_DISABLED = new byte[]{0x1C, 0x2E};

    private static final char ESC_CHAR = 0x1B;
    private static final char GS = 0x1D;
    private static String mPrintLine = null;
    /**
     * Static and shared by every instance, including subclasses; the constructor rewrites both
     * from the per-line setting, so the last printer built wins.
     */
    private static int maxPrintWidth = 384;
    private static int maxPrintChars = 32;
    
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothDevice mmDevice;
    private BluetoothSocket btSocket = null;
    
    private OutputStream mmOutputStream = null;
    private Socket sock = null;
    
    /**
     * Static fallbacks used when a setting is blank; the getters return them, or a hard default,
     * in that case.
     */
    private static String printerType = "IP";
    private static String printerCharset = "WINDOWS-1251";  
    private static String printerDefaultCharset = "WINDOWS-1251";  
    private static String printerIP = "";
    private static String printerMAC = "";
    private boolean printerAdvancedSettings = false;
    /**
     * Read only when advanced settings are on: 1 and 2 select the two kanji commands in the
     * constructor, and any other value sends nothing.
     */
    private int printerKanjiStatus = 0;
    /**
     * A negative value means no code-page command is sent from the advanced settings.
     */
    private byte printerCodePage = -1;

    /**
     * Settings key this printer reads in place of the given bar key. PrinterKitchen answers with its
     * own keys.
     */
    protected int key(int barKey) {
        // The public static getters bypass this hook and always read the bar keys; only instance
        // methods pass their keys through it.
        return barKey;
    }

    public static int getMaxPrintWidth() {
        return getMaxPrintWidth(R.string.setting_bar_printer_per_line);
    }

    /**
     * Only the two known line widths map to a pixel width, both at 12 pixels per character: 32
     * gives 384 and 48 gives 576. Any other count, such as 40, falls back to the static width the
     * constructor stored, or 384 if that is not positive.
     */
    static int getMaxPrintWidth(int perLineKey) {
        int count = PrinterBar.getMaxPrintChars(perLineKey);
        if (count > 0) {
            switch (count) {
                case 32:
                    return 384;
                case 48:
                    return 576;
            }
        }
        return maxPrintWidth > 0 ? maxPrintWidth : 384;
    }
    
    public static boolean getUseCutter() {
        return getUseCutter(R.string.setting_bar_printer_use_cutter);
    }

    /**
     * A missing or unreadable setting is logged and reported as false, so the cutter is off unless
     * it is explicitly enabled.
     */
    static boolean getUseCutter(int key) {
        Setting s = ActivityMain.getSetting();
        boolean value = false;
        try {
            value = s.getValue(key, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
        
    public static int getMaxPrintChars() {
        return getMaxPrintChars(R.string.setting_bar_printer_per_line);
    }

    /**
     * Starts from the static default so that a setting that fails to parse, such as "abc", leaves
     * count at that default instead of throwing.
     */
    static int getMaxPrintChars(int key) {
        int count = maxPrintChars;
        Setting s = ActivityMain.getSetting();
        try {
            count = Integer.parseInt(s.getValue(key, "" + maxPrintChars));
        } catch (Exception e) {}

        // A parsed zero or negative value is rejected: it falls back to the static count, and to
        // 32 if that is not positive too.
        if (count > 0) {
            return count;
        } else {
            if (maxPrintChars > 0) {
                return maxPrintChars;
            } else {
                return 32;
            }
        }
    }

    public static String getPrinterType() {
        return getPrinterType(R.string.setting_bar_printer_connection_type);
    }

    /**
     * A blank stored value becomes "IP"; connect() treats every value other than "BlueTooth" as a
     * network printer anyway.
     */
    static String getPrinterType(int key) {
        Setting s = ActivityMain.getSetting();
        String value = s.getValue(key, PrinterBar.printerType);
        if (value.trim().length() > 0) {
            return value;
        } else {
            value = "IP";
        }
        return value;
    }

    public static String getPrinterIP() {
        return getPrinterIP(R.string.setting_bar_printer_ip_address);
    }

    /**
     * A blank setting returns the static default, and connectIP() refuses to connect when the
     * trimmed result is blank.
     */
    static String getPrinterIP(int key) {
        Setting s = ActivityMain.getSetting();
        String value = s.getValue(key, PrinterBar.printerIP);
        if (value.trim().length() > 0) {
            return value;
        }
        return PrinterBar.printerIP;
    }

    public static String getPrinterMAC() {
        return getPrinterMAC(R.string.setting_bar_printer_mac_address);
    }

    static String getPrinterMAC(int key) {
        Setting s = ActivityMain.getSetting();
        String value = s.getValue(key, PrinterBar.printerMAC);
        if (value.trim().length()>0) {
            return value;
        } else {
            return PrinterBar.printerMAC;
        }
    }

    public static String getPrinterCharset() {
        return getPrinterCharset(R.string.setting_bar_printer_charset);
    }

    /**
     * Falls back first to the static charset and then to the default charset when the static one
     * is blank.
     */
    static String getPrinterCharset(int key) {
        Setting s = ActivityMain.getSetting();
        String value = s.getValue(key, PrinterBar.printerCharset);
        if (value.trim().length() > 0) {
            return value;
        }
        if (printerCharset.length() > 0) {
            return printerCharset;
        } else {
            return printerDefaultCharset;
        }
    }

    // Конструктор
    public PrinterBar(Context context)  {

        // Advanced values are parsed only when the advanced switch is on; a value that fails to
        // parse resets the field to its "nothing to send" state.
        Setting s = ActivityMain.getSetting();
        printerAdvancedSettings = s.getValue(key(R.string.setting_bar_printer_use_advanced), false);
        if (printerAdvancedSettings) {
            try {
                String value = s.getValue(key(R.string.setting_bar_printer_advanced_kanji), "0");
                if (value != null) {
                    printerKanjiStatus = Integer.parseInt(value);
                }
            } catch (Exception e) {
                printerKanjiStatus = 0;
            }
            try {
                String value = s.getValue(key(R.string.setting_bar_printer_advanced_code_page), "-1");
                if (value != null) {
                    // Byte.parseByte accepts only -128 to 127, so a larger code page such as "200"
                    // throws and is reset to -1.
                    printerCodePage = Byte.parseByte(value);
                }
            } catch (Exception e) {
                printerCodePage = -1;
            }
        }

        // Setup bytes are written only after connect() succeeds; for Bluetooth connect() has
        // already sent a code page from the charset, so the advanced code page written below
        // replaces it.
        connected = connect(context);
        if (connected) {
            if (printerAdvancedSettings) {
                try {
                    switch (printerKanjiStatus) {
                        case 1:
                            mmOutputStream.write(SET_KANJI_ENABLED);
                            break;
                        case 2:
                            mmOutputStream.write(SET_KANJI_DISABLED);
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (printerCodePage >= 0) {
                    byte[] data = new byte[]{0x1B, 0x74, printerCodePage};
                    try {
                        mmOutputStream.write(data);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Runs whether or not the connection succeeded, so the static width is always refreshed
        // from this printer's setting.
        int count = getMaxPrintChars(key(R.string.setting_bar_printer_per_line));
        switch (count) {
            case 32:
                PrinterBar.maxPrintWidth = 384;
                break;
            case 48:
                PrinterBar.maxPrintWidth = 576;
                break;
            // An unsupported count such as 40 resets the shared static fallbacks to 32 characters
            // and 384 pixels; getMaxPrintChars still reports the stored 40.
            default:
                PrinterBar.maxPrintChars = 32;
                PrinterBar.maxPrintWidth = 384;
                break;
        }
    }
    
    public void cut() {
        if (!connected) {
            return;
        }
        try {
            // Sent whether or not the cutter setting is on; a write failure is only logged.
            mmOutputStream.write(PrinterBar.CUT_PAPER);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Returns false without trying a connection when the address setting is blank, and on any
     * connect failure.
     */
    private boolean connectIP() {
        if (getPrinterIP(key(R.string.setting_bar_printer_ip_address)).trim().length() == 0) {
            return false;
        }
        try
        {
            int port = 9100;
            // Allows network I/O on the calling thread, so Android does not raise
            // NetworkOnMainThreadException when this runs on the UI thread.
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
            sock = new Socket();
            // Both the read timeout and the connect timeout are 5000 ms, so an unreachable address
            // fails after about five seconds.
            sock.setSoTimeout(5000);
            sock.connect(new InetSocketAddress(getPrinterIP(key(R.string.setting_bar_printer_ip_address)), port), 5000);
            mmOutputStream = sock.getOutputStream();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    private void showToast(Context context, String message) {
        Toast toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 15);
        toast.show();
    }
    
    /**
     * Only looks the device up; the socket is opened later by openBT(), which connect() calls only
     * when this returns true.
     */
    private boolean connectBT(Context context) {
        if (getPrinterMAC(key(R.string.setting_bar_printer_mac_address)).trim().length() == 0) {
            return false;
        }
        try {
            mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (mBluetoothAdapter == null) {
                showToast(context, context.getString(R.string.text_printer_not_found));
                return false;
            }
            if (!mBluetoothAdapter.isEnabled()) {
                Intent enableBluetooth = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Asks the system to switch Bluetooth on and still returns false, so this attempt
                // fails and printing has to be retried after the user agrees.
                context.startActivity(enableBluetooth);
                return false;
            }
            String mac = PrinterBar.getPrinterMAC(key(R.string.setting_bar_printer_mac_address));
            if (mac.equals("")) {
                showToast(context, context.getString(R.string.text_printer_not_selected));
                return false;
            }            
            // Only already-paired devices are searched, and the address must match exactly,
            // character for character.
            Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
            if (pairedDevices.size() > 0) {
                for (BluetoothDevice device : pairedDevices) {
                    if (device.getAddress().equals(mac)) {
                        mmDevice = device;
                        break;
                    }
                }
            }
            if (mmDevice == null) {
                showToast(context, context.getString(R.string.text_printer_not_found));
                return false;
            }
            return true;
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    private boolean openBT() {
        try {
            UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"); //Standard SerialPortService ID
            // Connects to the standard serial-port service; the stream obtained here is the same
            // field connectIP() fills for network printers.
            btSocket = mmDevice.createRfcommSocketToServiceRecord(uuid);
            btSocket.connect();
            mmOutputStream = btSocket.getOutputStream();
            // Blocks the calling thread for one second before success is reported.
            Thread.sleep(1000);
            return true;
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
    
    private boolean connect(Context context)  {
        boolean result = false;
        
        // The type must equal "BlueTooth" exactly; "IP", blank or any other value takes the
        // network path.
        if (getPrinterType(key(R.string.setting_bar_printer_connection_type)).equals("BlueTooth")) {
            result = connectBT(context);
            if (result) {
                result = openBT();
            }
        } else {
            result = connectIP();
        }
        
        if (result && getPrinterType(key(R.string.setting_bar_printer_connection_type)).equals("BlueTooth")) {
            int code = 0x49;
            String charset = getPrinterCharset(key(R.string.setting_bar_printer_charset));
            // Maps the charset name to the final byte of the code-page command; for example
            // "CP866" sends 0x11, and an unlisted name falls to default and sends 0x00.
            switch (charset) {
                case "CP1251":
                case "WINDOWS-1251":
                case "WINDOWS-1250":
                    code = 0x49;
                    break;
                case "WINDOWS-1252":
                    code = 0x10;
                    break;
                case "PC860":
                    code = 0x03;
                    break;
                case "CP866":
                    code = 0x11;
                    break;
                case "CP437":
                default:
                    code = 0x00;
                    break;
            }
            byte[] data = new byte[]{0x1B, 0x74, (byte) code};
            try {
                mmOutputStream.write(data);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        return result;
    }
         
    /**
     * Each close runs in its own try, so a failure on one resource still lets the others close;
     * connected is left unchanged.
     */
    public void disconnect() {
        if (!connected) {
            return;
        }
        try{
            if (btSocket != null) {
                btSocket.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try{
            if (mmOutputStream != null) {
                mmOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        
        try{
            if (sock != null) {
                sock.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the arrays in order; a failed write is logged and the loop goes on, so true means
     * only that the printer was connected and input was not null.
     */
    public boolean printText(byte[][] input) {
        if (!connected) {
            return false;
        }
        if (input == null) {
            return false;
        }
        for (byte[] element : input) {
            try {
                mmOutputStream.write(element);
            } catch (IOException e1) {
                e1.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return true;
    }
    
    public void printImage(Bitmap bitmap) {
        if (!connected) {
            return;
        }

        // resize may recycle the passed bitmap, so callers must not reuse it afterwards.
        Bitmap bmp = resize(bitmap);
        if (bmp == null) {
            return;
        }
        try
        {
            // Bluetooth connections have no socket; their stream is already set
            if (sock != null) {
                mmOutputStream = sock.getOutputStream();
            }
            // The pixel array is indexed by row first, so pixels.length is the height and
            // pixels[y].length the width.
            int[][] pixels = getPixelsSlow(bmp);
            printImage(mmOutputStream, pixels);
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public void printLogo(Context context) {
        if (!connected) {
            return;
        }
        // Demo mode prints a bundled drawable as an image; otherwise the fixed Printer.LOGO
        // command bytes are sent.
        if (ActivityMain.getSetting().isDemo()) {
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.telvolio);
            printImage(bitmap);
        } else {
            printText(new byte[][] {Printer.LOGO});
        }
    }
    
    /**
     * Prints the image in bands of 24 rows: each band sends the bit-image mode command, a two-byte
     * width, three bytes per column and a line feed. Any write error silently stops the rest of
     * the image.
     */
    private void printImage(OutputStream mmOutputStream, int[][] pixels) {
        if (!connected) {
            return;
        }
        try {
            // The 24-dot spacing makes consecutive bands touch; the spacing is set to 30 again
            // once the image ends.
            mmOutputStream.write(SET_LINE_SPACE_24);
            for (int y = 0; y < pixels.length; y += 24)
            {
                mmOutputStream.write(SELECT_BIT_IMAGE_MODE);
                // Width goes low byte first; for 384 columns that is 0x80 then 0x01.
                mmOutputStream.write(new byte[]{(byte)(0x00ff & pixels[y].length)
                        , (byte)((0xff00 & pixels[y].length) >> 8)});
                for (int x = 0; x < pixels[y].length; x++)
                {
                    mmOutputStream.write(recollectSlice(y, x, pixels));
                }
                mmOutputStream.write(LINE_FEED);
            }
            mmOutputStream.write(SET_LINE_SPACE_30);
        } catch (Exception e) {
        }
    }

    /**
     * Packs one column of a 24-row band into three bytes of eight rows each, the top row in bit 7;
     * a dark pixel in the band's first row sets 0x80 in the first byte.
     */
    private byte[] recollectSlice(int y, int x, int[][] img)
    {
        byte[] slices = new byte[]{0, 0, 0};
        for(int yy = y, i = 0; yy < y + 24 && i < 3; yy += 8, i++) {
            byte slice = 0;
            for(int b = 0; b < 8; b++) {
                int yyy = yy + b;
                // Rows past the image bottom stay blank; with a height of 50 the last band starts
                // at row 48 and only rows 48 and 49 can be dark.
                if(yyy >= img.length) {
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
     * Reads every pixel with getPixel into an int array indexed by row, then column.
     */
    private int[][] getPixelsSlow(Bitmap image) {
        int w = image.getWidth();
        int h = image.getHeight();
        int[][] result = new int[h][w];
        for(int row = 0; row < h; row++) {
            for(int col = 0; col < w; col++) {
                result[row][col] = image.getPixel(col, row);
            }
        }
        return result;
    }

    /**
     * Scales wider images down to the current print width, keeping the aspect ratio; narrower or
     * equal images, and null, are returned unchanged.
     */
    public Bitmap resize(Bitmap pic) {
        if (pic == null) {
            return pic;
        }
        if (getMaxPrintWidth(key(R.string.setting_bar_printer_per_line)) >= pic.getWidth()) {
            return pic;
        }
        Bitmap resizedBitmap ;

        int originalWidth = pic.getWidth();
        int originalHeight = pic.getHeight();
        int newWidth = PrinterBar.getMaxPrintWidth(key(R.string.setting_bar_printer_per_line));
        // Integer division; a 768 by 200 image at width 384 gets height 200 * 384 / 768 = 100, so
        // both scale factors are 0.5.
        int newHeight = pic.getHeight() * newWidth / pic.getWidth();

        // calculate the scale
        float scaleWidth = ((float) newWidth) / originalWidth;
        float scaleHeight = ((float) newHeight) / originalHeight;

        // create a matrix for the manipulation
        Matrix matrix = new Matrix();
        // resize the bit map
        matrix.postScale(scaleWidth, scaleHeight);

        resizedBitmap = Bitmap.createBitmap(pic, 0, 0, originalWidth, originalHeight,
                matrix, false);
        // The source bitmap is recycled only on this scaling path, after the copy exists.
        pic.recycle();

        return resizedBitmap;
    }

    /**
     * A pixel prints as a black dot only if it is fully opaque and darker than the threshold, so
     * transparent areas always stay blank.
     */
    private boolean shouldPrintColor(int col) {
        final int threshold = 127;
        int a, r, g, b, luminance;
        a = (col >> 24) & 0xff;
        if(a != 0xff) {// ignore pixels that are not fully opaque
            return false;
        }
        r = (col >> 16) & 0xff;
        g = (col >> 8) & 0xff;
        b = col & 0xff;

        // Weighted luminance; pure red gives 0.299 * 255 = 76, below 127, so it prints, while
        // white gives 255 and does not.
        luminance = (int) (0.299 * r + 0.587 * g + 0.114 * b);

        return luminance < threshold;
    }
}
