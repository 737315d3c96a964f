/*
 * Reads the receipt id from the sell response, giving an empty string when there is no JSON or no
 * "id" field.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.receipts;

import org.json.JSONObject;

import ua.com.telvolio.fp.connection.HttpConnection.ResponseData;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseResponse;

public class CreateSellResponse extends BaseResponse {

    public CreateSellResponse(ResponseData data) {
        super(data);
    }

    public String getReceiptId() {

        JSONObject result = getJSON();
        if (result == null) return "";

        return result.optString("id", "");
    }
}
