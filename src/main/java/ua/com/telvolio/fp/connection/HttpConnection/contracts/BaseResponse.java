/*
 * Wraps a ResponseData and turns its body into a successful Package. getString yields the body
 * re-serialized as a JSON object, or an empty string when the body is not one. Subclasses override
 * getString to change the text that getPackage stores.
 */
package ua.com.telvolio.fp.connection.HttpConnection.contracts;

import org.json.JSONObject;

import ua.com.telvolio.fp.Package;
import ua.com.telvolio.fp.connection.HttpConnection.ResponseData;

public abstract class BaseResponse {

    private ResponseData mResponseData;

    public BaseResponse(ResponseData data) {
        mResponseData = data;
    }

    public ResponseData getResponseData() {
        return mResponseData;
    }

    public String getString() {
        JSONObject json = getJSON();
        return json == null ? "" : json.toString();
    }

    public Package getPackage() {
        Package result = new Package();
        result.setSend();
        result.setSuccess(getString());
        return result;
    }

    public JSONObject getJSON() {
        return mResponseData.getResponseJSONObject();
    }
}
