/*
 * Callbacks for an HTTP request's lifecycle: preparation, success, error, and completion with a
 * success flag.
 */
package ua.com.telvolio.fp.connection.HttpConnection;

public interface OnHttpRequestListener {
    void prepareSend();
    void success(ResponseData responseData);
    void error(ResponseData responseData);
    void complete(boolean isSuccess);
}
