/*
 * Presents a USB bulk endpoint as an InputStream by keeping a byte array that grows with each
 * transfer and shrinks as bytes are read. Data is pulled from the device only in available(),
 * which runs one bulk transfer of up to 1024 bytes and appends what arrives; read only copies from
 * that array. A caller must therefore call available() before reading, since read on an empty
 * array returns 0.
 */
package ua.com.telvolio.fp.connection.UsbConnection;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import java.io.IOException;
import java.io.InputStream;

public class UsbInputStream extends InputStream {

    /**
     * Timeout in milliseconds for each bulkTransfer call.
     */
    private int mTimeOut = 1000;
    private UsbDeviceConnection mConnection;
    private UsbEndpoint mEndPoint;

    private byte[] mBytes = new byte[0];

    public UsbInputStream(UsbDeviceConnection connection, UsbEndpoint endPoint) {
        mConnection = connection;
        mEndPoint = endPoint;
    }


    @Override
    public int read() throws IOException {
        // The single-byte read always throws, so only the array forms can be used.
        throw new IOException("Method not allowed");
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int byteCount) throws IOException {
        synchronized (this){
            if (buffer == null) {
                throw new NullPointerException();
            } else if (offset < 0 || byteCount < 0 || byteCount > buffer.length - offset) {
                throw new IndexOutOfBoundsException();
            } else if(byteCount > mBytes.length){
                // Fewer bytes are buffered than asked for: only the buffered ones are read.
                return read(buffer, offset, mBytes.length);
            } else if (byteCount == 0) {
                // Also reached when nothing is buffered, because the branch above recurses with a
                // count of 0. For example, with 3 bytes buffered, read(buf, 0, 10) recurses with 3
                // and returns 3.
                return 0;
            } else {
                // The oldest buffered bytes go to buffer[offset] onwards.
                System.arraycopy(mBytes, 0, buffer, offset, byteCount);
                // Drops the bytes just copied so the next read starts after them.
                removeRange(0, byteCount);
                return byteCount;
            }
        }
    }

    @Override
    public int available() throws IOException {
        readBytes();
        return mBytes.length;
    }


    private void readBytes(){
        synchronized (this){
            int bufferMaximumSize = 1024;
            byte[] buffer = new byte[bufferMaximumSize];
            // bulkTransfer returns the byte count received, or a negative value on failure. Only
            // positive counts are kept, so a timeout leaves the array unchanged.
            int res = mConnection.bulkTransfer(mEndPoint, buffer, bufferMaximumSize, mTimeOut);
            if (res > 0){
                byte[] bytesRead = new byte[res];
                System.arraycopy(buffer, 0, bytesRead, 0, res);
                addAll(bytesRead);
            }
        }
    }

    private void addAll(byte[] bytes){
        byte[] b = new byte[mBytes.length + bytes.length];
        System.arraycopy(mBytes, 0, b, 0, mBytes.length);
        System.arraycopy(bytes, 0, b, mBytes.length, bytes.length);
        mBytes = b;
    }

    private void removeRange(int start, int length){
        int index = 0;
        byte[] b = new byte[mBytes.length - length];
        if (start > 0){
            System.arraycopy(mBytes, 0, b, index, start);
            index += start;
        }
        // Copies the tail after the removed range. With start 0 and length 2 on 5 bytes, bytes 2
        // to 4 move to positions 0 to 2.
        System.arraycopy(mBytes, start + length, b, index, mBytes.length - index - length);
        mBytes = b;
    }
}
