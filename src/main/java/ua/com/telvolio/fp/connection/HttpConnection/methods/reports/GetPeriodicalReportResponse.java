/*
 * getString returns the raw body held by ResponseData, so the periodical report text is handed on
 * as received, with no JSON parsing here.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.reports;

import ua.com.telvolio.fp.connection.HttpConnection.ResponseData;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseResponse;

public class GetPeriodicalReportResponse extends BaseResponse {
    public GetPeriodicalReportResponse(ResponseData responseData) {
        super(responseData);
    }

    @Override
    public String getString(){
        return getResponseData().getResponse();
    }
}
