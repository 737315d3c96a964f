/*
 * Reads the id of the Z report, which is nested under "z_report" in a close-shift response.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.shifts;

import org.json.JSONObject;

import ua.com.telvolio.fp.connection.HttpConnection.ResponseData;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseResponse;

public class CloseShiftResponse extends BaseResponse {
    public CloseShiftResponse(ResponseData responseData) {
        super(responseData);
    }

    public String getZReportId(){
        JSONObject res = getJSON();
        // Each missing level (no body, no z_report object, no id) yields an empty string, so
        // {"z_report":{}} also gives "".
        if (res == null) return "";
        JSONObject zReport = res.optJSONObject("z_report");
        if (zReport == null) return "";
        return zReport.optString("id", "");
    }

}
