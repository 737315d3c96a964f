/*
 * Response for fake requests whose text is the raw response body, not re-serialized JSON, so plain
 * text is kept.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods;

import ua.com.telvolio.fp.connection.HttpConnection.ResponseData;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseResponse;

public class FakeResponse extends BaseResponse {
    public FakeResponse(ResponseData data) {
        super(data);
    }

    @Override
    public String getString() {
        return getResponseData().getResponse();
    }
}
