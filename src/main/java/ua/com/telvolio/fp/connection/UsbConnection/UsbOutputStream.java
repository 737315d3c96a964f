package ua.com.telvolio.fp.connection.UsbConnection;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * Writes straight to the OUT endpoint with bulk transfers, repeated until every byte is sent.
 */
public class UsbOutputStream extends OutputStream {

    private int mTimeOut = 1000;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mEndPoint;

    public UsbOutputStream(UsbDeviceConnection connection, UsbEndpoint endPoint) {
        mConnection = connection;
        mEndPoint = endPoint;
    }

    @Override
    public void write(int oneByte) throws IOException {
        write(new byte[]{(byte) oneByte}, 0, 1);
    }

    @Override
    public void write(byte[] buffer, int offset, int count) throws IOException {
        synchronized (this){
            while (count > 0) {
                byte[] chunk = Arrays.copyOfRange(buffer, offset, offset + count);
                int res = mConnection.bulkTransfer(mEndPoint, chunk, chunk.length, mTimeOut);
                // Zero or negative means timeout or failure; nothing more is sent.
                if (res <= 0) {
                    throw new IOException("USB write failed!");
                }
                offset += res;
                count -= res;
            }
        }
    }
}
