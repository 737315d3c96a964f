/*
 * Stands in for the cloud fiscal (PRRO) HTTP API that fp/driver/checkbox/CHECKBOX_KASSA talks to through
 * fp/connection/FPHttpConnection and the request classes under fp/connection/HttpConnection/methods. It serves the
 * same paths under http://127.0.0.1:<port>/api/v1/, checks "Authorization: Bearer <token>" on every call and
 * "X-License-Key" where the app sends it, and keeps shifts, receipts and reports in memory. Receipt and report texts
 * are built from what it holds. Amounts are in kopecks, quantities in thousandths, as the app sends them.
 */
package stub.fiscal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class FiscalHttpService {
    private static final String BASE = "/api/v1/";
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    private final String token;
    private final String licenceKey;
    private final HttpServer server;
    private final List<JSONObject> shifts = new ArrayList<>();
    private final List<JSONObject> receipts = new ArrayList<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private JSONObject shift; // the open shift, or null
    private int receiptSerial;
    private int reportSerial;
    private int zReportSerial;

    public String title = "Test cash register";
    public String address = "Test address";
    public String fiscalNumber = "4000000001";
    /** How many receipt text lookups to refuse before answering them. */
    public int textFailures;

    /** Port 0 picks a free one. */
    public static FiscalHttpService start(int port, String token, String licenceKey) throws IOException {
        return new FiscalHttpService(port, token, licenceKey);
    }

    private FiscalHttpService(int port, String token, String licenceKey) throws IOException {
        this.token = token;
        this.licenceKey = licenceKey;
        // Binds plain HTTP on the loopback address only, whereas the real cloud API is reached
        // over HTTPS on a remote host. All shifts, receipts and reports live in this object and
        // are lost when it stops.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(BASE, this::handle);
        server.start();
    }

    /** The base the app's request paths are appended to (ends in "/"). */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JSONObject> shifts() {
        return new ArrayList<>(shifts);
    }

    /** Sell, return and service receipts in creation order. */
    public synchronized List<JSONObject> receipts() {
        return new ArrayList<>(receipts);
    }

    /** X and Z reports in creation order. */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    public synchronized JSONObject currentShift() {
        return shift;
    }

    private static class Reply {
        final int code;
        final String type;
        final String body;

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private static Reply json(int code, Object body) {
        return new Reply(code, "application/json; charset=utf-8", String.valueOf(body));
    }

    private static Reply text(String body) {
        return new Reply(200, "text/plain; charset=utf-8", body);
    }

    /** The error body AbstractHttpRequestListener reads: message, then detail[].loc/msg (a 401 has a plain detail). */
    private static Reply error(int code, String message, String loc) throws JSONException {
        JSONObject body = new JSONObject().put("message", message);
        if (loc != null) {
            body.put("detail", new JSONArray().put(new JSONObject()
                    .put("loc", new JSONArray().put("body").put(loc)).put("msg", message)));
        }
        return json(code, body);
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    query.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : pair.substring(eq + 1));
                }
            }
            String path = ex.getRequestURI().getPath().substring(BASE.length());
            synchronized (this) {
                reply = route(ex.getRequestMethod() + " " + path, query, body,
                        ex.getRequestHeaders().getFirst("Authorization"),
                        ex.getRequestHeaders().getFirst("X-License-Key"));
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e));
        }
        byte[] bytes = reply.body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Reply route(String call, Map<String, String> query, String body, String auth, String licence)
            throws JSONException {
        // Only the one token given at start is accepted, and no route hands out tokens, so the app
        // must already hold that token rather than obtain one by cashier sign-in as it would
        // against the real service.
        if (!("Bearer " + token).equals(auth)) {
            return json(401, new JSONObject().put("detail", "Invalid bearer token"));
        }
        boolean licensed = licenceKey.equals(licence);
        int width = query.containsKey("width") ? Integer.parseInt(query.get("width")) : 32;
        String[] p = call.split(" ", 2)[1].split("/");
        switch (call) {
            case "GET cash-registers/info":
                return licensed ? json(200, info()) : error(403, "Invalid licence key", null);
            case "POST shifts":
                return licensed ? openShift() : error(403, "Invalid licence key", null);
            case "POST shifts/close":
                return licensed ? closeShift() : error(403, "Invalid licence key", null);
            case "GET cashier/shift":
                return json(200, shift == null ? JSONObject.NULL : shift);
            case "GET receipts":
                return receiptList(query);
            case "POST receipts/sell":
                return sell(new JSONObject(body));
            case "POST receipts/service":
                return service(new JSONObject(body));
            case "POST reports":
                return shift == null ? error(400, "Shift is not opened", null) : json(200, report(false));
            case "GET reports/periodical":
                return licensed ? text(periodical(query.get("from_date"), query.get("to_date"), width))
                        : error(403, "Invalid licence key", null);
        }
        if (call.startsWith("GET shifts/") && p.length == 2) {
            JSONObject s = find(shifts, p[1]);
            return s == null ? error(404, "Shift not found", null) : json(200, s);
        }
        if (call.startsWith("GET receipts/") && p.length == 3 && p[2].equals("text")) {
            if (textFailures > 0) {
                textFailures--;
                return error(400, "Receipt text is not ready", null);
            }
            JSONObject r = find(receipts, p[1]);
            return r == null ? error(404, "Receipt not found", null) : text(receiptText(r, width));
        }
        if (call.startsWith("GET reports/") && p.length == 3 && p[2].equals("text")) {
            JSONObject r = find(reports, p[1]);
            return r == null ? error(404, "Report not found", null) : text(reportText(r, width));
        }
        return error(404, "Not found", null);
    }

    private static JSONObject find(List<JSONObject> list, String id) {
        for (JSONObject o : list) {
            if (o.optString("id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    private static String now() {
        return OffsetDateTime.now().format(TIME);
    }

    private JSONObject info() throws JSONException {
        // offline_mode is always false here, so the app never sees the register working offline, a
        // state the real service can report.
        return new JSONObject()
                .put("title", title)
                .put("fiscal_number", fiscalNumber)
                .put("address", address)
                .put("offline_mode", false)
                .put("has_shift", shift != null)
                .put("documents_state", new JSONObject()
                        .put("last_receipt_code", receiptSerial)
                        .put("last_report_code", reportSerial)
                        .put("last_z_report_code", zReportSerial));
    }

    /** Opens a shift as "POST shifts" does: a test's starting state. */
    public synchronized void openShiftNow() throws JSONException {
        openShift();
    }

    private Reply openShift() throws JSONException {
        if (shift != null) {
            return error(400, "Cashier already has an opened shift", null);
        }
        shift = new JSONObject()
                .put("id", UUID.randomUUID().toString())
                .put("serial", shifts.size() + 1)
                .put("status", "OPENED")
                .put("opened_at", now())
                .put("closed_at", JSONObject.NULL)
                .put("z_report", JSONObject.NULL);
        shifts.add(shift);
        return json(202, shift);
    }

    private Reply closeShift() throws JSONException {
        if (shift == null) {
            return error(400, "Shift is not opened", null);
        }
        JSONObject z = report(true);
        JSONObject closed = shift.put("status", "CLOSED").put("closed_at", now()).put("z_report", z);
        shift = null;
        return json(202, closed);
    }

    private Reply receiptList(Map<String, String> query) throws JSONException {
        int limit = query.containsKey("limit") ? Integer.parseInt(query.get("limit")) : 25;
        boolean desc = "true".equals(query.get("desc"));
        JSONArray results = new JSONArray();
        for (int i = 0; i < receipts.size() && results.length() < limit; i++) {
            JSONObject r = receipts.get(desc ? receipts.size() - 1 - i : i);
            // the open shift's receipts; with no shift open, the last ones of any shift
            if (shift == null || r.getString("shift_id").equals(shift.getString("id"))) {
                results.put(r);
            }
        }
        return json(200, new JSONObject().put("results", results));
    }

    private JSONObject newReceipt(String id, String type, JSONArray goods, JSONArray payments, long total)
            throws JSONException {
        long paid = 0;
        for (int i = 0; i < payments.length(); i++) {
            paid += payments.getJSONObject(i).getLong("value");
        }
        String time = now();
        // The fiscal code and fiscal date are made up locally from the fiscal number, the receipt
        // serial and this machine's clock. No tax authority server is contacted, as it is for real
        // receipts.
        JSONObject r = new JSONObject()
                .put("id", id == null || id.isEmpty() ? UUID.randomUUID().toString() : id)
                .put("serial", ++receiptSerial)
                .put("type", type)
                .put("shift_id", shift.getString("id"))
                .put("created_at", time)
                .put("fiscal_date", time)
                .put("fiscal_code", "TEST-" + fiscalNumber + "-" + receiptSerial)
                .put("goods", goods)
                .put("payments", payments)
                .put("total_sum", total)
                .put("total_payment", paid)
                .put("total_rest", Math.max(0, paid - total));
        receipts.add(r);
        return r;
    }

    private Reply sell(JSONObject body) throws JSONException {
        if (shift == null) {
            return error(400, "Shift is not opened", null);
        }
        String id = body.optString("id");
        if (!id.isEmpty() && find(receipts, id) != null) {
            return error(400, "Receipt " + id + " already exists", null);
        }
        JSONArray goods = body.optJSONArray("goods");
        if (goods == null || goods.length() == 0) {
            return error(422, "Receipt has no goods", "goods");
        }
        boolean isReturn = false;
        long total = 0;
        for (int i = 0; i < goods.length(); i++) {
            JSONObject g = goods.getJSONObject(i);
            long sum = Math.round(g.getJSONObject("good").getLong("price") * g.getLong("quantity") / 1000.0);
            g.put("sum", sum);
            total += sum;
            isReturn |= g.optBoolean("is_return");
        }
        JSONArray payments = body.optJSONArray("payments");
        return json(201, newReceipt(id, isReturn ? "RETURN" : "SELL", goods,
                payments == null ? new JSONArray() : payments, total));
    }

    private Reply service(JSONObject body) throws JSONException {
        if (shift == null) {
            return error(400, "Shift is not opened", null);
        }
        JSONObject payment = body.getJSONObject("payment");
        long value = payment.getLong("value");
        if (value < 0 && summary(shift.getString("id")).getLong("balance") + value < 0) {
            return error(400, "Not enough cash in the register", "payment");
        }
        return json(201, newReceipt(body.optString("id"), value < 0 ? "SERVICE_OUT" : "SERVICE_IN",
                new JSONArray(), new JSONArray().put(payment), Math.abs(value)));
    }

    /** Totals of one shift's receipts: per payment type and per tax code, sells and returns apart, plus cash. */
    private JSONObject summary(String shiftId) throws JSONException {
        JSONObject payments = new JSONObject();
        JSONObject taxes = new JSONObject();
        long sells = 0, returns = 0, serviceIn = 0, serviceOut = 0, balance = 0;
        for (JSONObject r : receipts) {
            if (!r.getString("shift_id").equals(shiftId)) {
                continue;
            }
            String type = r.getString("type");
            boolean ret = type.equals("RETURN");
            if (type.startsWith("SERVICE")) {
                long v = r.getLong("total_sum");
                if (type.equals("SERVICE_IN")) {
                    serviceIn += v;
                    balance += v;
                } else {
                    serviceOut += v;
                    balance -= v;
                }
                continue;
            }
            if (ret) {
                returns++;
            } else {
                sells++;
            }
            JSONArray pays = r.getJSONArray("payments");
            long rest = r.getLong("total_rest");
            for (int i = 0; i < pays.length(); i++) {
                JSONObject pay = pays.getJSONObject(i);
                String key = pay.optString("label", pay.optString("type"));
                // change is given in cash and comes off the first payment
                long v = pay.getLong("value") - (i == 0 ? rest : 0);
                add(payments, key, ret ? "return" : "sell", v);
                if (pay.optString("type").equals("CASH")) {
                    balance += ret ? -v : v;
                }
            }
            JSONArray goods = r.getJSONArray("goods");
            for (int i = 0; i < goods.length(); i++) {
                JSONObject g = goods.getJSONObject(i);
                JSONArray tax = g.getJSONObject("good").optJSONArray("tax");
                String letter = tax == null || tax.length() == 0 ? "-" : "" + (char) ('A' + tax.getInt(0) - 1);
                add(taxes, letter, ret ? "return" : "sell", g.getLong("sum"));
            }
        }
        return new JSONObject().put("sell_receipts_count", sells).put("return_receipts_count", returns)
                .put("payments", payments).put("taxes", taxes)
                .put("service_in", serviceIn).put("service_out", serviceOut).put("balance", balance);
    }

    private static void add(JSONObject table, String key, String column, long value) throws JSONException {
        JSONObject row = table.optJSONObject(key);
        if (row == null) {
            row = new JSONObject().put("sell", 0L).put("return", 0L);
            table.put(key, row);
        }
        row.put(column, row.getLong(column) + value);
    }

    private JSONObject report(boolean z) throws JSONException {
        JSONObject r = summary(shift.getString("id"))
                .put("id", UUID.randomUUID().toString())
                .put("serial", ++reportSerial)
                .put("is_z_report", z)
                .put("shift_id", shift.getString("id"))
                .put("shift_serial", shift.getInt("serial"))
                .put("created_at", now());
        if (z) {
            r.put("z_serial", ++zReportSerial);
        }
        reports.add(r);
        return r;
    }

    private static String money(long kopecks) {
        return String.format("%s%d.%02d", kopecks < 0 ? "-" : "", Math.abs(kopecks) / 100, Math.abs(kopecks) % 100);
    }

    private static String lr(String left, String right, int width) {
        StringBuilder s = new StringBuilder(left);
        while (s.length() + right.length() < width) {
            s.append(' ');
        }
        return s.append(s.length() + right.length() > width ? "\n" : "").append(right).append('\n').toString();
    }

    private static String center(String text, int width) {
        StringBuilder s = new StringBuilder();
        while (s.length() < (width - text.length()) / 2) {
            s.append(' ');
        }
        return s.append(text).append('\n').toString();
    }

    private static String rule(int width) {
        return "-".repeat(width) + "\n";
    }

    private String head(int width) {
        return center(title, width) + center(address, width) + "FN " + fiscalNumber + "\n";
    }

    private String receiptText(JSONObject r, int width) throws JSONException {
        StringBuilder s = new StringBuilder(head(width));
        s.append(lr(r.getString("type").replace('_', ' '), "#" + r.getInt("serial"), width)).append(rule(width));
        JSONArray goods = r.getJSONArray("goods");
        for (int i = 0; i < goods.length(); i++) {
            JSONObject g = goods.getJSONObject(i);
            JSONObject good = g.getJSONObject("good");
            JSONArray tax = good.optJSONArray("tax");
            long q = g.getLong("quantity");
            s.append(good.optString("uktzed").isEmpty() ? "" : good.getString("uktzed") + " ")
                    .append(good.optString("name")).append('\n')
                    .append(lr(String.format("  %d.%03d x %s", q / 1000, q % 1000, money(good.getLong("price"))),
                            money(g.getLong("sum")) + (tax == null || tax.length() == 0 ? "" :
                                    " " + (char) ('A' + tax.getInt(0) - 1)), width));
            JSONArray stamps = good.optJSONArray("excise_barcodes");
            for (int j = 0; stamps != null && j < stamps.length(); j++) {
                s.append("  ").append(stamps.getString(j)).append('\n');
            }
        }
        if (goods.length() > 0) {
            s.append(rule(width));
        }
        s.append(lr("TOTAL", money(r.getLong("total_sum")), width));
        JSONArray payments = r.getJSONArray("payments");
        for (int i = 0; i < payments.length(); i++) {
            JSONObject pay = payments.getJSONObject(i);
            s.append(lr(pay.optString("label", pay.optString("type")), money(pay.getLong("value")), width));
        }
        if (r.getLong("total_rest") > 0) {
            s.append(lr("Change", money(r.getLong("total_rest")), width));
        }
        return s.append(rule(width)).append("Fiscal code ").append(r.getString("fiscal_code")).append('\n')
                .append(r.getString("fiscal_date").substring(0, 19).replace('T', ' ')).append('\n').toString();
    }

    private String totals(JSONObject r, int width) throws JSONException {
        StringBuilder s = new StringBuilder();
        s.append(lr("Sales, receipts", "" + r.getLong("sell_receipts_count"), width));
        s.append(lr("Returns, receipts", "" + r.getLong("return_receipts_count"), width));
        for (String section : new String[]{"payments", "taxes"}) {
            JSONObject table = r.getJSONObject(section);
            for (java.util.Iterator<String> it = table.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONObject row = table.getJSONObject(key);
                s.append(section.equals("taxes") ? "Tax " : "").append(key).append('\n')
                        .append(lr("  sales", money(row.getLong("sell")), width))
                        .append(lr("  returns", money(row.getLong("return")), width));
            }
        }
        return s.append(lr("Service in", money(r.getLong("service_in")), width))
                .append(lr("Service out", money(r.getLong("service_out")), width))
                .append(lr("Cash in register", money(r.getLong("balance")), width)).toString();
    }

    private String reportText(JSONObject r, int width) throws JSONException {
        boolean z = r.getBoolean("is_z_report");
        return head(width) + center(z ? "Z-REPORT #" + r.getInt("z_serial") : "X-REPORT #" + r.getInt("serial"), width)
                + lr("Shift", "#" + r.getInt("shift_serial"), width) + rule(width) + totals(r, width) + rule(width)
                + r.getString("created_at").substring(0, 19).replace('T', ' ') + "\n";
    }

    /** Z-reports whose date falls between the dates of from and to ("yyyy-MM-ddT..."), each with its totals. */
    private String periodical(String from, String to, int width) throws JSONException {
        String f = from == null ? "" : from.substring(0, Math.min(10, from.length()));
        String t = to == null ? "9999" : to.substring(0, Math.min(10, to.length()));
        StringBuilder s = new StringBuilder(head(width)).append(center("PERIODICAL REPORT", width))
                .append(f).append(" - ").append(t).append('\n').append(rule(width));
        int count = 0;
        for (JSONObject r : reports) {
            String day = r.getString("created_at").substring(0, 10);
            if (r.getBoolean("is_z_report") && day.compareTo(f) >= 0 && day.compareTo(t) <= 0) {
                s.append(lr("Z-report #" + r.getInt("z_serial"), day, width)).append(totals(r, width))
                        .append(rule(width));
                count++;
            }
        }
        return s.append(lr("Z-reports", "" + count, width)).toString();
    }

    /** Arguments: [port, default 8090] [token, default "test-token"] [licence key, default "test-licence"]. */
    public static void main(String[] args) throws Exception {
        FiscalHttpService service = start(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? args[1] : "test-token", args.length > 2 ? args[2] : "test-licence");
        System.out.println("Fiscal HTTP service at " + service.url() + " (token " + service.token
                + ", licence key " + service.licenceKey + ")");
    }
}
