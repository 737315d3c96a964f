/*
 * Result of one request: the RequestData that was sent, the status code, the response body and the
 * error text. Success is judged from the code's hundreds digit. The JSON getters parse the stored
 * strings again on every call and return null instead of throwing when parsing fails.
 */
package ua.com.telvolio.fp.connection.HttpConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseData {
    private RequestData mRequestData;
    private int mCode;
    private String mResponse;
    private String mError;

    public ResponseData(RequestData data, int code, String response, String error) {
        mRequestData = data;
        mCode = code;
        mResponse = response;
        mError = error;
    }

    public RequestData getRequestData() {
        return mRequestData;
    }

    public int getCode() {
        return mCode;
    }

    public boolean isError() {
        // Integer division keeps only the hundreds digit. 204/100 = 2 is not an error, while
        // 404/100 = 4 and 0/100 = 0 are errors.
        return mCode / 100 != 2;
    }

    public boolean isSuccess() {
        return mCode / 100 == 2;
    }

    public String getResponse() {
        return mResponse;
    }

    public JSONArray getResponseJSONArray() {
        JSONArray json = null;
        try {
            json = new JSONArray(mResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public JSONObject getResponseJSONObject() {
        JSONObject json = null;
        try {
            json = new JSONObject(mResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    public String getError() {
        return mError;
    }

    public JSONArray getErrorJSONArray() {
        JSONArray json = null;
        try {
            json = new JSONArray(mError);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * AbstractHttpRequestListener.error relies on the null returned here to fall back to the raw
     * error string.
     */
    public JSONObject getErrorJSONObject() {
        JSONObject json = null;
        try {
            json = new JSONObject(mError);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
