/*
 * Base for API requests: holds the endpoint path and a RequestData that builders fill with the
 * method, headers and body. The URL is assembled only when getRequestData is called. It is built
 * from the fiscal_url setting, with HOST as the default argument, plus the path and any query
 * parameters.
 */
package ua.com.telvolio.fp.connection.HttpConnection.contracts;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;

import ua.com.telvolio.fp.connection.HttpConnection.RequestData;
import ua.com.telvolio.fp.connection.HttpConnection.RequestMethod;
import ua.com.telvolio.gscafe.ActivityMain;

public abstract class BaseRequest {
    private static final String HOST = "https://api.checkbox.in.ua/api/v1/";
    private ArrayList<String> mQueryParams = new ArrayList<>();
    private final RequestData mRequestData = new RequestData();
    private String mQuery;

    protected BaseRequest(String query, RequestMethod method) {
        mQuery = query;
        mRequestData.setMethod(method);
    }

    protected final void addQueryParam(String key, String data) {
        mQueryParams.add(key + "=" + data);
    }

    protected final void setQueryParams(ArrayList<String> queryParams) {
        // Replaces rather than appends, so the builder's list overrides anything added earlier
        // through addQueryParam.
        mQueryParams.clear();
        mQueryParams.addAll(queryParams);
    }

    protected final void putHeader(String key, String data) {
        mRequestData.putHeader(key, data);
    }

    protected final void putHeaders(HashMap<String, String> headers) {
        for (String key : headers.keySet()) {
            putHeader(key, headers.get(key));
        }
    }

    protected final void setBody(String body) {
        mRequestData.setBody(body);
    }

    public RequestData getRequestData() {
        // The URL is recomputed on every call, so a changed fiscal_url setting applies to the next
        // call.
        mRequestData.setUrl(getUrl());
        return mRequestData;
    }

    private String getUrl() {
        String url = ActivityMain.getSetting().getValue("fiscal_url", HOST) + mQuery;
        if (mQueryParams.size() > 0) {
            // For example, path "cash-registers/info" with params a=1 and b=2 gives
            // "...cash-registers/info?a=1&b=2". If the URL already contains "?", "&" is used
            // instead.
            url += !url.contains("?") ? "?" : "&";
            url += TextUtils.join("&", mQueryParams);
        }
        return url;
    }
}
