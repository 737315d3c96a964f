/*
 * Gives the receipt text response unchanged: getString returns the raw response held in the
 * response data, overriding the base class version.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.receipts;

import ua.com.telvolio.fp.connection.HttpConnection.ResponseData;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseResponse;

public class GetReceiptTextResponse extends BaseResponse {

    public GetReceiptTextResponse(ResponseData data) {
        super(data);
    }

    @Override
    public String getString() {
        return getResponseData().getResponse();
    }
}
