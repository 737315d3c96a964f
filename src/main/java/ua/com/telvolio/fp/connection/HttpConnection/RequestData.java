/*
 * Mutable holder for one request's URL, method, body and headers, which BaseRequest fills in. The
 * defaults are an empty URL, an empty body and GET. The JSON setBody overloads store the
 * serialized text.
 */
package ua.com.telvolio.fp.connection.HttpConnection;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class RequestData {
    private HashMap<String, String> mHeaders = new HashMap<>();
    private String mBody = "";
    private String mUrl = "";
    private RequestMethod mMethod = RequestMethod.GET;

    public void putHeader(String key, String data) {
        // Putting the same key again overwrites the earlier value.
        mHeaders.put(key, data);
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void setMethod(RequestMethod method) {
        mMethod = method;
    }

    public void setBody(String body) {
        mBody = body;
    }

    public void setBody(JSONObject json) {
        mBody = json.toString();
    }

    public void setBody(JSONArray json) {
        mBody = json.toString();
    }

    public String getUrl() {
        return mUrl;
    }

    public RequestMethod getMethod() {
        return mMethod;
    }

    public String getBody() {
        return mBody;
    }

    public HashMap<String, String> getHeaders() {
        // Returns a copy, so callers that change the map do not alter the stored headers.
        return new HashMap<String, String>(mHeaders);
    }
}
