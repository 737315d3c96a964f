/*
 * Callback that receives either the opened connection or an error message.
 */
package ua.com.telvolio.fp.connection;

public interface OnConnectListener {
    void onConnect(FPConnection connection);

    void onError(String errorMessage);
}
