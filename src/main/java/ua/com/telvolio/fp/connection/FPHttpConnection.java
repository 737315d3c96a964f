/*
 * Sends HTTP requests and collects the reply into a ResponseData; the connection itself holds no
 * socket. connect and disconnect only flip a flag, and the stream getters return null, so all
 * traffic goes through execute. execute opens a fresh HttpURLConnection per request, applies
 * headers and then the body, reads the status and whichever stream matches it, and always closes
 * the connection before returning. Failures never throw out of execute; they are folded into the
 * error text of the returned ResponseData.
 */
package ua.com.telvolio.fp.connection;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;

import ua.com.telvolio.fp.connection.HttpConnection.RequestData;
import ua.com.telvolio.fp.connection.HttpConnection.ResponseData;
import ua.com.telvolio.fp.connection.HttpConnection.RequestMethod;

public class FPHttpConnection extends FPConnection {
    private boolean mIsConnected = false;

    /**
     * The listener is called synchronously before this returns, since no network work happens
     * here.
     */
    public void connect(OnConnectListener onConnectListener) {
        mIsConnected = true;
        onConnectListener.onConnect(this);
    }

    public void disconnect() throws IOException {
        mIsConnected = false;
    }

    public boolean isConnected() {
        return mIsConnected;
    }

    /**
     * Only non-GET methods with a non-empty body send anything; such a body always goes out as
     * UTF-8 with a JSON content type.
     */
    private void putBody(RequestData rd, HttpURLConnection conn) throws UnsupportedEncodingException, IOException {
        switch (rd.getMethod()) {
            case GET:
                break;
            default:
                String body = rd.getBody();
                if (body != null && body.length() != 0) {
                    // Output must be enabled before getOutputStream is requested, or
                    // HttpURLConnection refuses to give a stream.
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/json");
                    byte[] postData = body.getBytes("UTF-8");
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    wr.write(postData);
                    wr.flush();
                    wr.close();
                }
        }
    }

    private void putHeaders(RequestData rd, HttpURLConnection conn) {
        HashMap<String, String> headers = rd.getHeaders();
        Iterator<String> iterator = headers.keySet().iterator();

        while(iterator.hasNext()) {
            String header = iterator.next();
            conn.setRequestProperty(header, headers.get(header));
        }
    }

    /**
     * Status stays 0 when the request fails before a response code is read, so callers can tell a
     * transport failure from an HTTP error.
     */
    public ResponseData execute(RequestData requestData) {
        int status = 0;
        boolean isError = false;
        String response = "";
        String error = "";

            HttpURLConnection conn = null;

            String unknownErrorString = "Unknown error!";
            // FAKE requests skip the network and echo the request body back as a 200 response with
            // no error.
            if(requestData.getMethod() == RequestMethod.FAKE) {
                return new ResponseData(requestData, 200, requestData.getBody(), "");
            }

            try {
                conn = (HttpURLConnection)(new URL(requestData.getUrl())).openConnection();
                conn.setReadTimeout(30000);
                conn.setConnectTimeout(10000);
                conn.setUseCaches(false);
                conn.setDoInput(true);
                conn.setRequestMethod(requestData.getMethod().name());
                // A chunk length of 0 asks for the default chunk size, so the body is streamed
                // rather than buffered to compute a length.
                conn.setChunkedStreamingMode(0);
                // Headers go first because request properties cannot be set once putBody has
                // opened the output stream.
                putHeaders(requestData, conn);
                putBody(requestData, conn);

                status = conn.getResponseCode();
                // The status class picks the stream: 204 gives 2 and reads the normal stream,
                // while 404 gives 4 and reads the error stream.
                InputStream is = (status / 100) == 2?conn.getInputStream():conn.getErrorStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(is));
                String line = null;
                StringBuilder sb = new StringBuilder();
                int row = 0;

                // Lines of the response are joined with '\r'
                while((line = reader.readLine()) != null) {
                    if(row > 0) {
                        sb.append('\r');
                    }

                    ++row;
                    sb.append(line);
                }

                reader.close();
                if((status / 100) == 2) {
                    response = sb.toString();
                } else {
                    error = sb.toString();
                    isError = true;
                }
            } catch (Exception e) {
                // isError stays false here, so an exception is reported only through the error
                // text.
                error = e.getMessage() != null && e.getMessage().length() > 0?e.getMessage():unknownErrorString;
            } finally {
                if(conn != null) {
                    conn.disconnect();
                }

                // An HTTP error with an empty body, such as a bare 500, still gets a non-empty
                // error string.
                if(isError && (error == null || error.equals(""))) {
                    error = unknownErrorString;
                }

            }

            return new ResponseData(requestData, status, response, error);

    }

    @Override
    public InputStream getInputStream() {
        return null;
    }

    @Override
    public OutputStream getOutputStream() {
        return null;
    }
}
