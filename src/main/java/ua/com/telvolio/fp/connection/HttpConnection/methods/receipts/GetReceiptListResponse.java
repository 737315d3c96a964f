/*
 * Renders the receipt list response as fixed-width plain text, 42 characters per line.
 * getOrderList walks the "results" array and frames it with a centered title and rule lines,
 * calling order for each receipt. order in turn uses dt to reformat timestamps, decimal to turn
 * integer amounts into two-decimal text, and lr to place each label and amount at the two ends of
 * a line.
 */
package ua.com.telvolio.fp.connection.HttpConnection.methods.receipts;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import ua.com.telvolio.fp.connection.HttpConnection.ResponseData;
import ua.com.telvolio.fp.connection.HttpConnection.contracts.BaseResponse;

public class GetReceiptListResponse extends BaseResponse {

    public GetReceiptListResponse(ResponseData data) {
        super(data);
    }

    public String getOrderList() {

        JSONObject json = getJSON();

        // No JSON or no "results" array yields an empty string, not an empty framed list.
        if (json == null) {
            return "";
        }

        JSONArray result = json.optJSONArray("results");

        if (result == null) {
            return "";
        }

        StringBuilder builder = new StringBuilder();

        builder.append(center("\u0421\u043f\u0438\u0441\u043e\u043a \u0447\u0435\u043a\u0456\u0432"));
        builder.append("\n");
        builder.append(fill('='));
        builder.append("\n");

        for (int i = 0; i < result.length(); i++) {
            JSONObject item = result.optJSONObject(i);

            if (item == null) continue;

            // The check uses the index, so a dash rule comes before every non-null entry after
            // index 0, even when entry 0 was skipped.
            if (i > 0) {
                builder.append(fill('-'));
                builder.append("\n");
            }

            builder.append(order(item));
            builder.append("\n");
        }

        builder.append(fill('='))
        .append("\n\n");

        return builder.toString();
    }

    private String center(String text) {

        int width = 42;

        StringBuilder m = new StringBuilder(text);

        // Spaces are added on the right and then the left in turn, so an odd gap puts the extra
        // space on the right. A 39-character title gets one space on the left and two on the
        // right. Text of 42 or more characters is returned unchanged.
        while (m.length() < width) {
            m.append(" ");
            if (m.length() >= width) break;
            m.insert(0, " ");
        }

        return m.toString();
    }

    private String fill(char ch) {

        int width = 42;

        StringBuilder m = new StringBuilder();

        while (m.length() < width) {
            m.append(ch);
        }

        return m.toString();
    }

    private String order(JSONObject order) {

        StringBuilder builder = new StringBuilder("\u2116 \u043f/\u043f: ");
        JSONArray payments = order.optJSONArray("payments");

        builder.append(order.optString("serial"));
        builder.append("\n");
        builder.append("\u0414\u0430\u0442\u0430 \u0447\u0435\u043a\u0443: ");
        builder.append(dt(order.optString("created_at")));
        builder.append("\n");
        builder.append("\u0414\u0430\u0442\u0430 \u0444\u0456\u0441\u043a\u0430\u043b\u0456\u0437\u0430\u0446\u0456\u0457: ");
        builder.append(dt(order.optString("fiscal_date")));
        builder.append("\n");

        if (payments != null) {
            for (int i = 0; i < payments.length(); i++) {
                JSONObject p = payments.optJSONObject(i);
                if (p != null) {
                    builder.append(lr(p.optString("label"), decimal(p.optInt("value"))));
                    builder.append("\n");
                }
            }
        }

        builder.append(lr("\u0421\u0443\u043c\u0430 \u0447\u0435\u043a\u0443: ", decimal(order.optInt("total_sum"))));
        builder.append("\n");
        builder.append(lr("\u0421\u043f\u043b\u0430\u0447\u0435\u043d\u043e: ", decimal(order.optInt("total_payment"))));
        builder.append("\n");
        builder.append(lr("\u0420\u0435\u0448\u0442\u0430: ", decimal(order.optInt("total_rest"))));

        return builder.toString();
    }

    private String decimal(int value) {
        // Amounts are in hundredths, so 6150 prints as 61.50, using the decimal separator of the
        // default locale.
        return String.format("%.2f", 0.01 * value);
    }

    private String lr(String left, String right) {

        final int MAX_WIDTH = 42;

        StringBuilder m = new StringBuilder("  ");

        int width = left.length() + right.length();

        // When the two texts together exceed 40 characters, the left text goes on its own line and
        // the right text is right-aligned on the line below.
        if (width + 2 > MAX_WIDTH) {
            return left + "\n" + right(right);
        }

        // Pads so the line is exactly 42 characters; for a 12-character left and a 6-character
        // right, the gap grows from 2 to 24 spaces.
        while (m.length() + width < MAX_WIDTH) {
            m.append(" ");
        }

        return left + m.toString() + right;
    }

    private String right(String text) {

        if (text.length() >= 42) {
            return text;
        }

        while (text.length() < 42) {
            text = " " + text;
        }

        return text;
    }

    private String dt(String dts) {

        String ds = "yyyy-MM-dd";
        String ts = "HH:mm:ss";
        String result = "";

        if (dts == null) return "";

        // Expects a date and a time joined by "T"; anything else, including the empty string from
        // a missing field, is returned as given.
        String[] temp = dts.split("T");

        if (temp.length != 2) {
            return dts;
        }

        try {
            String date = temp[0];
            // Keeps the first eight characters of the time part; a shorter part throws, and the
            // catch returns the original string.
            String time = temp[1].substring(0, ts.length());
            SimpleDateFormat sdate = new SimpleDateFormat(ds);
            // The date part is rewritten from year-month-day order into day.month.year order.
            SimpleDateFormat rdate = new SimpleDateFormat("dd.MM.yyyy");
            Date d = sdate.parse(date);
            result = rdate.format(d) + " " + time;
        } catch (Exception e) {
            e.printStackTrace();
            return dts;
        }

        return result;
    }

}
