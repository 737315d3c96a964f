package stub.minit;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

/**
 * Connection shadow for MiniTDevice: Robolectric's ShadowUsbDeviceConnection writes both directions
 * of bulkTransfer into one outgoing pipe, so nothing can be read back. Here a transfer on the
 * installed MINI-T goes to the device (OUT) or comes from it (IN); any other device keeps the
 * default behaviour. Enable with {@code @Config(shadows = ShadowMiniTConnection.class)}.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowMiniTConnection extends ShadowUsbDeviceConnection {

    @RealObject private UsbDeviceConnection realConnection;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        MiniTDevice device = MiniTDevice.current;
        if (device == null || !device.getUsbDevice().equals(ReflectionHelpers.getField(realConnection, "mDevice"))) {
            return super.bulkTransfer(endpoint, buffer, offset, length, timeout);
        }
        return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                ? device.write(buffer, offset, length) : device.read(buffer, offset, length);
    }
}
