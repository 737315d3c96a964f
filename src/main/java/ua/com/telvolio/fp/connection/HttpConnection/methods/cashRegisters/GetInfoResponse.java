/*
 * Formats the cash register info JSON as Ukrainian labelled lines for display. Missing text fields
 * print as empty, and missing flags print as "Ні". Document numbers appear only when a
 * documents_state object is present. If the body is not a JSON object, the raw response text is
 * returned.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.cashRegisters;

import org.json.JSONObject;

import ua.com.telvolio.fp.connection.HttpConnection.ResponseData;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseResponse;

public class GetInfoResponse extends BaseResponse {
    public GetInfoResponse(ResponseData data) {
        super(data);
    }

    @Override
    public String getString() {
        StringBuilder result = new StringBuilder();

        JSONObject json = getResponseData().getResponseJSONObject();
        if (json != null) {
            // Absent flags default to false and so print "Ні".
            boolean isOffline = json.optBoolean("offline_mode", false);
            boolean isShiftOpened = json.optBoolean("has_shift", false);
            JSONObject documentState = json.optJSONObject("documents_state");

            result.append("Назва: ");
            result.append(json.optString("title", ""));

            result.append("\nФіскальний номер: ");
            result.append(json.optString("fiscal_number", ""));

            result.append("\nАдреса: ");
            result.append(json.optString("address", ""));

            result.append("\nОфлайн режим: ");
            result.append(isOffline ? "Так" : "Ні");


            result.append("\nЗміна відкрита: ");
            result.append(isShiftOpened ? "Так" : "Ні");

            // For example, {"title":"Каса 1","has_shift":true} stops before this block and gives
            // "Назва: Каса 1\nФіскальний номер: \nАдреса: \nОфлайн режим: Ні\nЗміна відкрита:
            // Так".
            if (documentState != null) {
                result.append("\nОстанній номер чеку: ");
                result.append(documentState.optString("last_receipt_code"));

                result.append("\nОстанній номер звіту: ");
                result.append(documentState.optString("last_report_code"));

                result.append("\nОстанній номер Z-звіту: ");
                result.append(documentState.optString("last_z_report_code"));
            }

        } else {
            // An unparseable body is shown unchanged, so error pages or plain text still reach the
            // user.
            result.append(getResponseData().getResponse());
        }

        return result.toString();
    }
}
