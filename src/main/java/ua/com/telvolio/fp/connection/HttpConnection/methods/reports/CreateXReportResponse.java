/*
 * Reads the id of the created report from the JSON body of the response.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.reports;

import org.json.JSONObject;

import ua.com.telvolio.fp.connection.HttpConnection.ResponseData;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseResponse;

public class CreateXReportResponse extends BaseResponse {
    public CreateXReportResponse(ResponseData responseData) {
        super(responseData);
    }

    public String getReportId(){
        JSONObject res = getJSON();
        // With no JSON body or no "id" key the result is an empty string, never null.
        if (res == null) return "";
        return res.optString("id", "");
    }
}
