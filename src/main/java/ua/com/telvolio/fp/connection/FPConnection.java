/*
 * Base for device connections, which hand out byte streams after connect reports success through
 * the given listener.
 */
package ua.com.telvolio.fp.connection;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract public class FPConnection {
    abstract public void connect(OnConnectListener onConnectListener);
    abstract public InputStream getInputStream();
    abstract public OutputStream getOutputStream();
    abstract public boolean isConnected();
    abstract public void disconnect() throws IOException;
}
