/*
 * Turns the cashier shift response into display text: the parsed JSON is pretty-printed, and a
 * fixed message stands in when there is none.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.cashier;

import org.json.JSONException;
import org.json.JSONObject;

import ua.com.telvolio.fp.connection.HttpConnection.ResponseData;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseResponse;

public class GetCashierShiftResponse extends BaseResponse {

    public GetCashierShiftResponse(ResponseData data) {
        super(data);
    }

    public String getShiftInfo() {
        // A null from getJSON returns the fixed message below without building any text.
        JSONObject shift = getJSON();

        if (shift == null) {
            return "\u0412\u0456\u0434\u0441\u0443\u0442\u043d\u0456 \u0434\u0430\u043d\u0456!";
        }

        StringBuilder builder = new StringBuilder();
        try {
            // Indents nested levels by four spaces; if that throws JSONException, the compact
            // single-line form is used instead.
            builder.append(shift.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
            builder.append(shift.toString());
        }

        return builder.toString();
    }
}
