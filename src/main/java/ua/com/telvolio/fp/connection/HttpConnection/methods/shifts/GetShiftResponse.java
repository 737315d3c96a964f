/*
 * Reads a shift response. Three checks compare the "status" field with OPENED, CLOSED or CREATED,
 * and two accessors read the nested "initial_transaction" object and its error message.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.shifts;

import org.json.JSONObject;

import ua.com.telvolio.fp.connection.HttpConnection.ResponseData;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseResponse;

public class GetShiftResponse extends BaseResponse {
    public GetShiftResponse(ResponseData responseData) {
        super(responseData);
    }

    public boolean isOpened(){
        JSONObject json = getJSON();
        // With no body or no status, each of the three checks returns false. An unrecognised
        // status also makes all three false at once.
        if (json == null) return false;
        return json.optString("status", "").equals("OPENED");
    }

    public boolean isClosed(){
        JSONObject json = getJSON();
        if (json == null) return false;
        return json.optString("status", "").equals("CLOSED");
    }

    public boolean isCreated(){
        JSONObject json = getJSON();
        if (json == null) return false;
        return json.optString("status", "").equals("CREATED");
    }

    public String getInitialTransactionError(){
        JSONObject res = getInitialTransaction();
        // The same default message is returned when the body or the initial transaction is missing
        // and when the transaction has no response_error_message.
        if (res == null) return "Помилка відкриття нової зміни!\nПеревірте статус поточної зміни";
        return res.optString("response_error_message", "Помилка відкриття нової зміни!\nПеревірте статус поточної зміни");
    }

    public JSONObject getInitialTransaction(){
        JSONObject json = getJSON();
        if (json == null) return null;
        // Returns null, not an empty object, when the body is missing or initial_transaction is
        // absent or not an object.
        return json.optJSONObject("initial_transaction");
    }

}
