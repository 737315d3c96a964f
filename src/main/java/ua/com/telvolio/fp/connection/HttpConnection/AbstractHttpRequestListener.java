/*
 * Turns a failed HTTP response into a Package carrying readable error text and hands it to the
 * subclass through onError. error() first tries to parse the error body as a JSON object. If that
 * works, the "message" field is written first and the "detail" lines follow it. Otherwise the raw
 * error string is used as the text. Subclasses still implement prepareSend, success and complete
 * from OnHttpRequestListener.
 */
package ua.com.telvolio.fp.connection.HttpConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.com.telvolio.fp.Package;

public abstract class AbstractHttpRequestListener implements OnHttpRequestListener {

    @Override
    public void error(ResponseData responseData) {
        Package errorPackage = new Package();
        JSONObject errorJson = responseData.getErrorJSONObject();
        if (errorJson != null) {
            StringBuilder error = new StringBuilder();
            // Message goes before detail lines, so the summary appears first and the per-field
            // errors follow it, each on its own line.
            parseErrorMessage(error, errorJson);
            parseErrorDetail(error, errorJson);
            errorPackage.setError(error.toString());
        } else {
            errorPackage.setError(responseData.getError());
        }

        onError(errorPackage);
    }

    private void parseErrorMessage(StringBuilder error, JSONObject jsonObject) {
        String message = "message";

        if (jsonObject.has(message)) {
            error.append(jsonObject.optString(message));
            error.append("\n");
        }
    }

    private void parseErrorDetail(StringBuilder error, JSONObject jsonObject) {
        String detail = "detail";
        String loc = "loc";
        String msg = "msg";
        if (jsonObject.has(detail)) {
            JSONArray detailArray = jsonObject.optJSONArray(detail);
            if (detailArray == null) {
                // A plain detail, e.g. {"detail":"Not authenticated"}, is the error text itself.
                error.append(jsonObject.optString(detail));
                error.append("\n");
                return;
            }
            // Each object entry becomes one line. For example,
            // {"detail":[{"loc":["body","amount"],"msg":"field required"}]} appends "body.amount:
            // field required\n".
            for (int i = 0; i < detailArray.length(); i++) {
                JSONObject entry = detailArray.optJSONObject(i);
                // Entries that are not JSON objects are skipped without adding a line.
                if (entry == null) {
                    continue;
                }
                JSONArray locArray = entry.optJSONArray(loc);
                // An entry without a loc array prints only its msg, with no "path: " prefix.
                if (locArray != null) {
                    for (int j = 0; j < locArray.length(); j++) {
                        if (j > 0) {
                            error.append(".");
                        }
                        error.append(locArray.optString(j, ""));
                    }
                    error.append(": ");
                }
                error.append(entry.optString(msg));
                error.append("\n");
            }
        }
    }

    public abstract void onError(Package error);
}
