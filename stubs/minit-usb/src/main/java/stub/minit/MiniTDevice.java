package stub.minit;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ua.com.telvolio.fp.CRC;

/**
 * Test stand-in for the MINI-T fiscal printer that MINI_TXX_FPXX drives over USB (FPUsbConnection).
 * install() puts a USB device (bulk IN 0x81, bulk OUT 0x02, permission granted) into Robolectric's
 * UsbManager. Robolectric's own connection shadow echoes every bulk transfer into one pipe, so the
 * bytes reach this device only through ShadowMiniTConnection: a test opts in with
 * {@code @Config(shadows = ShadowMiniTConnection.class)}.
 * Frames: ID | LEN (LE, CMD+DATA) | CMD(2) | DATA | CRC-16 (app's CRC.crcb, high byte first).
 * Every good frame gets an ACK0 that echoes its CMD, with data built from the state below; a bad CRC
 * gets NAC0 "ER" 06; failNext() turns the next (matching) command into NAC1 with the given code.
 * Amounts are in kopecks, quantities in thousandths.
 */
public class MiniTDevice {

    public static final String PRODUCT_NAME = "MINI-T";
    /** Data of every "01" table read; the driver copies it into bytes 1-4 of the X/Z "OC" frame. */
    public static final int REPORT_KEY = 0x9063;

    static volatile MiniTDevice current;

    /** One received frame: ID byte, CMD as two ASCII chars ("" when the frame has none), data. */
    public static class Command {
        public final int id;
        public final String cmd;
        public final byte[] data;

        Command(int id, String cmd, byte[] data) {
            this.id = id;
            this.cmd = cmd;
            this.data = data;
        }

        @Override
        public String toString() {
            StringBuilder s = new StringBuilder(cmd);
            for (byte b : data) s.append(String.format(" %02X", b & 0xFF));
            return s.toString();
        }
    }

    private final UsbDevice usbDevice;
    private byte[] rx = new byte[0];
    private byte[] tx = new byte[0];
    private final List<Command> commands = new ArrayList<>();
    private String failCmd;
    private int failCode = -1;
    private int crcErrors;

    private long clockOffset;
    private boolean shiftOpen;
    private long shiftStart;
    private int shiftNo;
    private int receiptState;
    private boolean receiptReturn;
    private final long[] receiptSums = new long[8];
    private final long[] taxSums = new long[8];
    private long cash;
    private int receiptNo;
    private int prevShiftLastReceipt;
    private int cashier;
    private int lastError;
    private final Map<Integer, byte[]> products = new HashMap<>(); // code -> the 70-byte record of "30"

    private MiniTDevice(UsbDevice usbDevice) {
        this.usbDevice = usbDevice;
    }

    public static MiniTDevice install() {
        return install(PRODUCT_NAME);
    }

    /** Attaches the device under productName (the value the pref setting_fiscal_usb must hold). */
    public static MiniTDevice install(String productName) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 0xFF, 0, 0);
        usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x02, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0483, 0x5740, 0, 0, 0, "stub",
                productName, "1.0", new UsbConfiguration[] {configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        Shadows.shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        current = new MiniTDevice(device);
        return current;
    }

    public UsbDevice getUsbDevice() { return usbDevice; }

    /** The next command is answered with NAC1 carrying errorCode (LE u16) and changes no state. */
    public synchronized void failNext(int errorCode) { failNext(null, errorCode); }

    /** Same, but only for the next command whose CMD equals cmd (e.g. "O2"). */
    public synchronized void failNext(String cmd, int errorCode) {
        failCmd = cmd;
        failCode = errorCode;
    }

    public synchronized List<Command> getCommands() { return new ArrayList<>(commands); }

    public synchronized List<String> getCommandNames() {
        List<String> names = new ArrayList<>();
        for (Command c : commands) names.add(c.cmd);
        return names;
    }

    public synchronized int getCrcErrors() { return crcErrors; }
    public synchronized boolean isShiftOpen() { return shiftOpen; }
    public synchronized int getShiftNumber() { return shiftNo; }
    /** 0 no receipt, 1 open for sales. */
    public synchronized int getReceiptState() { return receiptState; }
    public synchronized boolean isReceiptReturn() { return receiptReturn; }
    /** Closed receipts so far. */
    public synchronized int getReceiptNumber() { return receiptNo; }
    public synchronized long getCash() { return cash; }
    /** Shift turnover of tax group 0..7 (returns count negative); cleared by the Z report. */
    public synchronized long getTaxSum(int group) { return taxSums[group]; }
    public synchronized int getCashier() { return cashier; }
    public synchronized int getProductCount() { return products.size(); }
    public synchronized int getLastError() { return lastError; }
    public synchronized Calendar getClock() { return now(); }

    /** OUT endpoint: frames from the host. */
    synchronized int write(byte[] buffer, int offset, int length) {
        rx = concat(rx, Arrays.copyOfRange(buffer, offset, offset + length));
        int pos = 0;
        while (rx.length - pos >= 3) {
            int size = (rx[pos + 1] & 0xFF | (rx[pos + 2] & 0xFF) << 8) + 5;
            if (rx.length - pos < size) break;
            handle(Arrays.copyOfRange(rx, pos, pos + size));
            pos += size;
        }
        rx = Arrays.copyOfRange(rx, pos, rx.length);
        return length;
    }

    /** IN endpoint: pending replies, nothing (0) when there are none. */
    synchronized int read(byte[] buffer, int offset, int length) {
        int n = Math.min(length, tx.length);
        System.arraycopy(tx, 0, buffer, offset, n);
        tx = Arrays.copyOfRange(tx, n, tx.length);
        return n;
    }

    private void handle(byte[] frame) {
        int n = frame.length;
        int crc = CRC.crcb(Arrays.copyOf(frame, n - 2)) & 0xFFFF;
        if (((frame[n - 2] & 0xFF) << 8 | frame[n - 1] & 0xFF) != crc) {
            crcErrors++;
            reply(0x15, new byte[] {'E', 'R'}, new byte[] {6});
            return;
        }
        byte[] cmd = n >= 7 ? new byte[] {frame[3], frame[4]} : new byte[0];
        byte[] data = Arrays.copyOfRange(frame, 3 + cmd.length, n - 2);
        String name = new String(cmd, StandardCharsets.US_ASCII);
        commands.add(new Command(frame[0] & 0xFF, name, data));

        if (failCode >= 0 && (failCmd == null || failCmd.equals(name))) {
            lastError = failCode;
            reply(0x04, cmd, new byte[] {(byte) failCode, (byte) (failCode >> 8)});
            failCode = -1;
            return;
        }
        reply(0x06, cmd, execute(name, data));
    }

    private byte[] execute(String cmd, byte[] d) {
        byte[] r = new byte[0];
        switch (cmd) {
            case "31": // remove products (02 = all)
                if (d[0] == 2) products.clear();
                break;
            case "OB": // register cashier: mode, user u32
                cashier = (int) le(d, 1, 4);
                break;
            case "30": // put product: code u32, flags (bits 0-2 tax group), count, price u32, ...
                products.put((int) le(d, 0, 4), d.clone());
                break;
            case "57": // read the product table: codes from u32 to u32, one 70-byte record each
                for (long code = le(d, 0, 4); code <= le(d, 4, 4); code++) {
                    if (products.containsKey((int) code)) r = concat(r, products.get((int) code));
                }
                break;
            case "O8": // open receipt: 00 sale, 01 return
                openShift();
                receiptState = 1;
                receiptReturn = d[0] == 1;
                Arrays.fill(receiptSums, 0);
                break;
            case "O1": { // sale: flags, qty u32 (thousandths), code u32 or u64
                byte[] p = products.get((int) le(d, 5, 4));
                if (p != null) receiptSums[p[4] & 7] += Math.round(le(p, 6, 4) * le(d, 1, 4) / 1000.0);
                break;
            }
            case "O2": { // payment and close: type (0 cash) | 0x80, amount u40
                long sign = receiptReturn ? -1 : 1;
                long total = 0;
                for (int g = 0; g < 8; g++) {
                    taxSums[g] += sign * receiptSums[g];
                    total += receiptSums[g];
                }
                if ((d[0] & 0x7F) == 0) cash += sign * total;
                receiptNo++;
                receiptState = 0;
                receiptReturn = false;
                break;
            }
            case "O4": // cancel receipt
                receiptState = 0;
                receiptReturn = false;
                break;
            case "O6": // cash in / out (flags bit 7), amount u40
                openShift();
                cash += (d[0] & 0x80) != 0 ? -le(d, 1, 5) : le(d, 1, 5);
                break;
            case "01": // read table
                r = new byte[4];
                put(r, 0, REPORT_KEY, 4);
                break;
            case "OC": // 00 X, 01 Z, 1x period
                if (d[0] == 1 && shiftOpen) {
                    shiftOpen = false;
                    prevShiftLastReceipt = receiptNo;
                    Arrays.fill(taxSums, 0);
                }
                break;
            case "GS": { // status, the layout decodeCheckStatus reads
                r = new byte[51];
                r[0] = (byte) ((shiftOpen ? 0x80 : 0) | receiptState << 5 | (receiptState > 0 && receiptReturn ? 0x10 : 0));
                if (shiftOpen) {
                    Calendar c = Calendar.getInstance();
                    c.setTimeInMillis(shiftStart);
                    put(r, 2, (c.get(Calendar.YEAR) - 2000) * 372 + c.get(Calendar.MONTH) * 31 + c.get(Calendar.DAY_OF_MONTH) - 1, 2);
                    put(r, 4, (c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND)) / 2, 2);
                }
                put(r, 6, shiftNo, 4);
                put(r, 10, shiftNo, 2);
                put(r, 12, receiptNo, 4);
                put(r, 16, prevShiftLastReceipt, 4);
                put(r, 20, products.size(), 2);
                put(r, 22, 10000, 2);
                r[24] = 8;
                r[29] = (byte) cashier;
                break;
            }
            case "91": { // date/time: sec, min, hour, day, month, year u16
                Calendar c = now();
                r = new byte[] {(byte) c.get(Calendar.SECOND), (byte) c.get(Calendar.MINUTE), (byte) c.get(Calendar.HOUR_OF_DAY),
                        (byte) c.get(Calendar.DAY_OF_MONTH), (byte) (c.get(Calendar.MONTH) + 1), 0, 0};
                put(r, 5, c.get(Calendar.YEAR), 2);
                break;
            }
            case "90": { // set time: sec, min, hour
                Calendar c = now();
                c.set(Calendar.SECOND, d[0]);
                c.set(Calendar.MINUTE, d[1]);
                c.set(Calendar.HOUR_OF_DAY, d[2]);
                clockOffset = c.getTimeInMillis() - System.currentTimeMillis();
                break;
            }
            case "OA": // reset error: the last error code, then cleared
                r = new byte[] {(byte) lastError};
                lastError = 0;
                break;
        }
        return r;
    }

    private void openShift() {
        if (shiftOpen) return;
        shiftOpen = true;
        shiftNo++;
        shiftStart = now().getTimeInMillis();
    }

    private Calendar now() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(System.currentTimeMillis() + clockOffset);
        return c;
    }

    private void reply(int id, byte[] cmd, byte[] data) {
        int len = cmd.length + data.length;
        byte[] f = concat(concat(new byte[] {(byte) id, (byte) len, (byte) (len >> 8)}, cmd), data);
        int crc = CRC.crcb(f);
        tx = concat(tx, concat(f, new byte[] {(byte) (crc >> 8), (byte) crc}));
    }

    private static long le(byte[] b, int off, int n) {
        long v = 0;
        for (int i = n - 1; i >= 0; i--) v = v << 8 | b[off + i] & 0xFF;
        return v;
    }

    private static void put(byte[] b, int off, long v, int n) {
        for (int i = 0; i < n; i++) b[off + i] = (byte) (v >> 8 * i);
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }
}
