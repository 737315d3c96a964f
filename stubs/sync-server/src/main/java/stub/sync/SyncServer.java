/*
 * Stand-in for the app's own back-office sync server, the one ua.com.telvolio.gscafe.Api.sendData posts to:
 * POST {sync_url}terminal.php?v=..&token=..&gscafe=1&a=ACTION with one multipart field "t_gzip" (gzipped JSON,
 * or "t_json" plain); the reply is one JSON object with success, error, terminal, todo and the action's data.
 * It also answers the HEAD reachability poll (ConnectionChecker) with 200 and "terminal.php?a=ver" with a bare
 * integer, and serves the upgrade package file named by "apk_file" as "gscafe.apk". Every answer is worked out
 * from the data loaded at start (see README.md) and from what the app sent.
 * Plain JDK plus org.json; binds to 127.0.0.1 only.
 */
package stub.sync;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.zip.GZIPInputStream;

public class SyncServer {

    /** Actions answered without a signed-in seller. */
    private static final List<String> OPEN = Arrays.asList("url", "auth", "log", "token");
    /** Reference tables sent by "sync" as they are held. */
    private static final String[] SYNC_TABLES = {"sellers", "zones", "seats", "categories", "products",
            "product_categories", "product_prices", "prices", "product_features", "product_options", "customers",
            "discounts", "product_barcodes", "payment_methods", "payment_reasons", "fiscal"};
    private static final String[] CUSTOMER_TEXT = {"name", "organization_name", "firstname", "lastname", "inn", "vat",
            "email", "telephone", "card_number"};
    private static final String[] CUSTOMER_NUM = {"customer_id", "jur_fiz", "price_id", "customer_group_id"};

    private final HttpServer server;
    private final JSONObject data;
    private final JSONArray requests = new JSONArray();
    private final Random random = new Random();

    private SyncServer(int port, JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static SyncServer start(int port, File dataFile) throws IOException, JSONException {
        return start(port, new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8)));
    }

    public static SyncServer start(int port, JSONObject data) throws IOException {
        return new SyncServer(port, data);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The value for the app's "sync_url" setting. */
    public String url() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The live data (reference tables plus orders, payments, shifts, movements, stocks, logs, tokens). */
    public synchronized JSONObject data() {
        return data;
    }

    /** Every request received: {action, token, body} with the decoded JSON body. */
    public synchronized JSONArray requests() {
        return requests;
    }

    public static void main(String[] args) throws Exception {
        SyncServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 0,
                new File(args.length > 1 ? args[1] : "data.json"));
        System.out.println("sync_url = " + s.url());
    }

    // ---------------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange ex) throws IOException {
        try {
            if ("HEAD".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(200, -1);
                return;
            }
            Map<String, String> q = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            for (String kv : raw == null ? new String[0] : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), "UTF-8"));
            }
            String action = q.getOrDefault("a", "");
            byte[] out;
            String type = "application/json; charset=utf-8";
            File apk = new File(data().optString("apk_file", ""));
            if (ex.getRequestURI().getPath().endsWith("/gscafe.apk") && apk.isFile()) {
                out = Files.readAllBytes(apk.toPath());
                type = "application/vnd.android.package-archive";
            } else if (!ex.getRequestURI().getPath().endsWith("/terminal.php")) {
                ex.sendResponseHeaders(404, -1);
                return;
            } else if (action.equals("ver")) {
                out = String.valueOf(data().optInt("app_version", 0)).getBytes(StandardCharsets.UTF_8);
                type = "text/plain";
            } else {
                JSONObject reply;
                try {
                    JSONObject body = readBody(ex);
                    synchronized (this) {
                        requests.put(new JSONObject().put("action", action).put("token", q.getOrDefault("token", ""))
                                .put("body", new JSONObject(body.toString())));
                        reply = answer(action, q.getOrDefault("token", ""), body);
                    }
                } catch (Exception e) {
                    reply = fail(new JSONObject(), "Bad request: " + e);
                }
                out = reply.toString().getBytes(StandardCharsets.UTF_8);
            }
            ex.getResponseHeaders().set("Content-Type", type);
            ex.sendResponseHeaders(200, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        } finally {
            ex.close();
        }
    }

    /** Takes the single multipart part; "t_gzip" is gunzipped, "t_json" read as it is. */
    private static JSONObject readBody(HttpExchange ex) throws IOException, JSONException {
        byte[] raw = ex.getRequestBody().readAllBytes();
        String ct = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] end = ("\r\n--" + ct.substring(ct.indexOf("boundary=") + 9).trim()).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), 0) + 4;
        int stop = raw.length - end.length;
        while (stop >= start && indexOf(raw, end, stop) != stop) stop--;
        byte[] part = Arrays.copyOfRange(raw, start, stop);
        if (new String(raw, 0, start, StandardCharsets.ISO_8859_1).contains("name=\"t_gzip\"")) {
            part = new GZIPInputStream(new ByteArrayInputStream(part)).readAllBytes();
        }
        return new JSONObject(new String(part, StandardCharsets.UTF_8));
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        for (int i = from; i <= a.length - b.length; i++) {
            int j = 0;
            while (j < b.length && a[i + j] == b[j]) j++;
            if (j == b.length) return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------------
    // Actions

    private JSONObject answer(String action, String token, JSONObject body) throws JSONException {
        JSONObject r = new JSONObject().put("success", true);
        r.put("terminal", data.optJSONObject("terminal") == null ? new JSONObject() : data.getJSONObject("terminal"));
        JSONObject seller = null;
        if (!OPEN.contains(action)) {
            long uid = body.optLong("uid", 0);
            seller = uid > 0 ? find(arr("sellers"), "seller_id", uid) : findText(arr("sellers"), "terminal_password", token);
            if (seller == null || seller.optInt("status", 0) != 1 || !token.equals(seller.optString("terminal_password"))) {
                if (uid > 0) r.put("todo", "logout");
                return fail(r, uid > 0 ? "The seller is not signed in on this terminal" : "Sign in first");
            }
        }
        switch (action) {
            case "url":
                return r.put("url", url());
            case "auth":
                return auth(r, body);
            case "sync":
                return sync(r);
            case "upd":
                return upd(r, body);
            case "openshift":
                return openShift(r, body, seller);
            case "closeshift":
                return closeShift(r, body);
            case "findcustomer":
                return findCustomer(r, body);
            case "addcustomer":
                return addCustomer(r, body);
            case "stocks":
                return stocks(r, body);
            case "getmovementlist":
            case "gettotalmovementnotconfirmed":
                return movements(r, action, body);
            case "getmovement":
                return getMovement(r, body);
            case "editmovement":
                return editMovement(r, body, seller);
            case "token":
                return token(r, body);
            case "log":
                arr("logs").put(new JSONObject().put("uuid", body.optString("uuid")).put("file", body.optString("file"))
                        .put("value", body.optString("value").replace("\uFFFF", "")).put("date", now()));
                return r;
            default:
                return fail(r, "Unknown action: " + action);
        }
    }

    /** p = md5(md5(PIN)) must equal an active seller's terminal_password on this terminal (or terminal_id 0). */
    private JSONObject auth(JSONObject r, JSONObject body) throws JSONException {
        JSONObject s = findText(arr("sellers"), "terminal_password", body.optString("p"));
        long terminalId = terminal().optLong("terminal_id", 0);
        if (s == null || s.optInt("status", 0) != 1
                || (s.optLong("terminal_id", 0) != 0 && s.optLong("terminal_id", 0) != terminalId)) {
            return fail(r.put("auth", false), "Wrong PIN");
        }
        return r.put("auth", true).put("seller", s);
    }

    /** Reference tables, the orders and payments of the open shift (plus open preorders), all shifts. */
    private JSONObject sync(JSONObject r) throws JSONException {
        for (String key : SYNC_TABLES) {
            if (data.has(key)) r.put(key, data.get(key));
        }
        long shiftId = openShiftId();
        JSONArray orders = new JSONArray();
        for (JSONObject o : list(arr("orders"))) {
            if (o.optLong("shift_id", 0) == shiftId || o.optInt("status", 0) == 2) orders.put(o);
        }
        JSONArray payments = new JSONArray();
        for (JSONObject p : list(arr("payments"))) {
            if (p.optLong("shift_id", 0) == shiftId) payments.put(p);
        }
        return r.put("orders", orders).put("payments", payments).put("shifts", arr("shifts"));
    }

    /**
     * Queue items {"order"|"payment": {...}, "_id": queue id}. Orders and payments are upserted by their uuid;
     * new ones get a server id. Every processed queue id is echoed in _ids.
     */
    private JSONObject upd(JSONObject r, JSONObject body) throws JSONException {
        JSONArray ids = new JSONArray(), orders = new JSONArray(), payments = new JSONArray(), warnings = new JSONArray();
        for (JSONObject item : list(body.optJSONArray("data"))) {
            JSONObject o = item.optJSONObject("order"), p = item.optJSONObject("payment");
            if (o != null) {
                long id = store(arr("orders"), o, "order_id");
                orders.put(new JSONObject().put("_id", o.optLong("_id", 0)).put("order_id", id));
                if (find(arr("shifts"), "shift_id", o.optLong("shift_id", 0)) == null) {
                    warnings.put("Order " + o.optString("doc_number") + ": unknown shift " + o.optLong("shift_id", 0));
                }
            } else if (p != null) {
                long id = store(arr("payments"), p, "payment_id");
                JSONObject stored = findText(arr("payments"), "uuid", p.optString("uuid"));
                if (stored.optString("doc_number").isEmpty()) stored.put("doc_number", "P-" + id);
                payments.put(new JSONObject().put("_id", p.optLong("_id", 0)).put("payment_id", id)
                        .put("doc_number", stored.getString("doc_number")));
            } else {
                warnings.put("Queue item " + item.optLong("_id", 0) + " holds neither an order nor a payment");
            }
            ids.put(item.optLong("_id", 0));
        }
        r.put("_ids", ids).put("data", new JSONObject().put("orders", orders).put("payments", payments));
        return warnings.length() > 0 ? r.put("warning", warnings) : r;
    }

    /** Replaces or appends obj (matched by uuid), keeping or assigning idKey; returns that id. */
    private long store(JSONArray table, JSONObject obj, String idKey) throws JSONException {
        JSONObject copy = new JSONObject(obj.toString());
        for (int i = 0; i < table.length(); i++) {
            JSONObject old = table.getJSONObject(i);
            if (old.optString("uuid").equals(obj.optString("uuid"))) {
                copy.put(idKey, old.optLong(idKey, 0));
                if (!copy.has("doc_number")) copy.put("doc_number", old.optString("doc_number"));
                table.put(i, copy);
                return old.optLong(idKey, 0);
            }
        }
        long id = nextId(table, idKey);
        table.put(copy.put(idKey, id));
        return id;
    }

    private JSONObject openShift(JSONObject r, JSONObject body, JSONObject seller) throws JSONException {
        long open = openShiftId();
        if (open > 0) return fail(r, "Shift " + open + " is already open; run Sync");
        JSONArray shifts = arr("shifts");
        shifts.put(new JSONObject().put("shift_id", nextId(shifts, "shift_id")).put("status", 0)
                .put("terminal_id", terminal().optLong("terminal_id", 0)).put("seller_id", seller.optLong("seller_id", 0))
                .put("balance_in", body.optDouble("initialBalance", 0)).put("balance_in_last", body.optDouble("balanceLast", 0))
                .put("balance_out", 0).put("date_added", body.optString("dateAdded", now())).put("date_closed", ""));
        return r.put("shifts", shifts);
    }

    /** Fields sent by Shift.finishShift: shiftId, userId, comment, balanceIn, balanceOut, difference, dateClosed, totals. */
    private JSONObject closeShift(JSONObject r, JSONObject body) throws JSONException {
        JSONObject s = find(arr("shifts"), "shift_id", body.optLong("shiftId", 0));
        if (s == null || s.optInt("status", 0) != 0) return fail(r, "Shift " + body.optLong("shiftId", 0) + " is not open");
        s.put("status", 1).put("balance_out", body.optDouble("balanceOut", 0)).put("date_closed", body.optString("dateClosed", now()))
                .put("difference", body.optDouble("difference", 0)).put("comment", body.optString("comment"))
                .put("closed_by", body.optLong("userId", 0)).put("totals", body.optJSONArray("totals"));
        return r.put("shifts", arr("shifts"));
    }

    /** Customers whose name, phone, e-mail or card number contains the search text. */
    private JSONObject findCustomer(JSONObject r, JSONObject body) throws JSONException {
        String search = body.optString("search").trim().toLowerCase();
        JSONArray found = new JSONArray();
        for (JSONObject c : list(arr("customers"))) {
            for (String key : new String[]{"name", "firstname", "lastname", "telephone", "email", "card_number"}) {
                if (!search.isEmpty() && c.optString(key).toLowerCase().contains(search)) {
                    found.put(complete(c));
                    break;
                }
            }
        }
        return r.put("findcustomers", found);
    }

    private JSONObject addCustomer(JSONObject r, JSONObject body) throws JSONException {
        JSONObject c = body.optJSONObject("customer");
        if (c == null || c.optString("name").trim().isEmpty()) return fail(r, "Enter the customer's name");
        String card = c.optString("card_number").trim();
        if (!card.isEmpty() && findText(arr("customers"), "card_number", card) != null) {
            return fail(r, "Card number " + card + " is already in use");
        }
        c.put("name", c.getString("name").trim()).put("customer_id", nextId(arr("customers"), "customer_id"));
        arr("customers").put(complete(c));
        return r.put("addcustomer", c);
    }

    /** Fills the 13 keys Customer.load requires. */
    private static JSONObject complete(JSONObject c) throws JSONException {
        for (String key : CUSTOMER_TEXT) if (!c.has(key)) c.put(key, "");
        for (String key : CUSTOMER_NUM) if (!c.has(key)) c.put(key, 0);
        return c;
    }

    /** Stock rows of a product, sorted by warehouse. */
    private JSONObject stocks(JSONObject r, JSONObject body) throws JSONException {
        long productId = body.optLong("product_id", 0);
        JSONObject product = find(arr("products"), "product_id", productId);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject s : list(arr("stocks"))) {
            if (s.optLong("product_id", 0) != productId) continue;
            JSONObject w = find(arr("warehouses"), "warehouse_id", s.optLong("warehouse_id", 0));
            JSONObject f = find(arr("product_features"), "product_feature_id", s.optLong("product_feature_id", 0));
            rows.add(new JSONObject().put("warehouse_id", s.optLong("warehouse_id", 0))
                    .put("warehouse", w == null ? "" : w.optString("name")).put("product", product == null ? "" : product.optString("name"))
                    .put("feature", f == null ? "" : f.optString("name")).put("quantity", s.optDouble("quantity", 0)));
        }
        rows.sort(Comparator.comparingLong(o -> o.optLong("warehouse_id", 0)));
        return r.put("stocks", new JSONArray(rows));
    }

    // Movements: a document moves products from warehouse_id to alt_warehouse_id. "in" is true for the
    // terminal's cafe (terminal.cafe_id) when the target warehouse is its own and the source is another cafe's
    // or the document was sent. Flow: save -> send (confirm_send 1) -> receive by the target side (status 1,
    // stocks moved); delete sets status -1.

    private JSONObject movements(JSONObject r, String action, JSONObject body) throws JSONException {
        JSONArray rows = new JSONArray();
        int total = 0;
        for (JSONObject m : list(arr("movements"))) {
            if (!isOwn(m.optLong("warehouse_id", 0)) && !isOwn(m.optLong("alt_warehouse_id", 0))) continue;
            if (m.optInt("status", 0) == 0 && m.optInt("confirm_send", 0) > 0 && isIn(m)) total++;
            if (body.optInt("show_not_confirmed", 0) == 0 || m.optInt("status", 0) == 0) rows.put(info(m));
        }
        return action.equals("gettotalmovementnotconfirmed") ? r.put("total", total) : r.put("movement_list", rows);
    }

    private JSONObject getMovement(JSONObject r, JSONObject body) throws JSONException {
        long id = body.optLong("document_id", 0);
        JSONObject m = find(arr("movements"), "document_id", id);
        if (id == 0) {
            long from = 0, to = 0;
            for (JSONObject w : list(arr("warehouses"))) {
                if (from == 0 && isOwn(w.optLong("warehouse_id", 0))) from = w.optLong("warehouse_id", 0);
            }
            for (JSONObject w : list(arr("warehouses"))) {
                if (to == 0 && w.optLong("warehouse_id", 0) != from) to = w.optLong("warehouse_id", 0);
            }
            m = new JSONObject().put("document_id", 0).put("status", 0).put("confirm_send", 0).put("comment", "")
                    .put("warehouse_id", from).put("alt_warehouse_id", to).put("send_user", "").put("receive_user", "")
                    .put("document", "New movement").put("products", new JSONArray());
        } else if (m == null) {
            return fail(r, "Movement " + id + " not found");
        }
        return r.put("movement_info", info(m)).put("warehouses", arr("warehouses"));
    }

    private JSONObject editMovement(JSONObject r, JSONObject body, JSONObject seller) throws JSONException {
        String act = body.optString("action");
        long id = body.optLong("document_id", 0);
        JSONObject doc = body.optJSONObject("document") == null ? new JSONObject() : body.getJSONObject("document");
        JSONObject m = find(arr("movements"), "document_id", id);
        JSONArray products = doc.optJSONArray("products");
        long from = doc.optLong("warehouse_id", 0), to = doc.optLong("alt_warehouse_id", 0);
        String warning = null;
        if (id > 0 && m == null) {
            return fail(r, "Movement " + id + " not found");
        } else if (m != null && m.optInt("status", 0) != 0) {
            warning = "This movement is already closed";
        } else if (act.equals("delete")) {
            if (m == null) warning = "The movement is not saved yet";
            else m.put("status", -1);
        } else if (!Arrays.asList("save", "send", "receive").contains(act)) {
            warning = "Unknown movement action: " + act;
        } else if (products == null || products.length() == 0) {
            warning = "Add products first";
        } else if (from == to || find(arr("warehouses"), "warehouse_id", from) == null
                || find(arr("warehouses"), "warehouse_id", to) == null) {
            warning = "Pick two different warehouses";
        } else if (act.equals("send") && !isOwn(from)) {
            warning = "Only the sending cafe can send this movement";
        } else if (act.equals("receive") && (m == null || !isIn(m) || m.optInt("confirm_send", 0) == 0)) {
            warning = "This movement is not waiting to be received here";
        } else {
            if (m == null) {
                id = nextId(arr("movements"), "document_id");
                m = new JSONObject().put("document_id", id).put("status", 0).put("confirm_send", 0).put("send_user", "")
                        .put("receive_user", "").put("document", "Movement No. " + id).put("date_added", now());
                arr("movements").put(m);
            }
            m.put("comment", doc.optString("comment")).put("warehouse_id", from).put("alt_warehouse_id", to).put("products", products);
            String name = (seller.optString("firstname") + " " + seller.optString("lastname")).trim();
            if (act.equals("send")) m.put("confirm_send", 1).put("send_user", name);
            if (act.equals("receive")) {
                m.put("status", 1).put("receive_user", name);
                for (JSONObject p : list(products)) {
                    addStock(from, p, -p.optDouble("quantity", 0));
                    addStock(to, p, p.optDouble("quantity", 0));
                }
            }
        }
        if (warning != null) return r.put("warning", warning);
        return r.put("movement_info", info(m)).put("warehouses", arr("warehouses"));
    }

    private void addStock(long warehouseId, JSONObject p, double quantity) throws JSONException {
        for (JSONObject s : list(arr("stocks"))) {
            if (s.optLong("warehouse_id", 0) == warehouseId && s.optLong("product_id", 0) == p.optLong("product_id", 0)
                    && s.optLong("product_feature_id", 0) == p.optLong("product_feature_id", 0)) {
                s.put("quantity", s.optDouble("quantity", 0) + quantity);
                return;
            }
        }
        arr("stocks").put(new JSONObject().put("warehouse_id", warehouseId).put("product_id", p.optLong("product_id", 0))
                .put("product_feature_id", p.optLong("product_feature_id", 0)).put("quantity", quantity));
    }

    /** A copy of the movement with the terminal-relative "in" flag and the cafe and warehouse names. */
    private JSONObject info(JSONObject m) throws JSONException {
        JSONObject o = new JSONObject(m.toString()).put("in", isIn(m));
        JSONObject w = find(arr("warehouses"), "warehouse_id", m.optLong("warehouse_id", 0));
        JSONObject a = find(arr("warehouses"), "warehouse_id", m.optLong("alt_warehouse_id", 0));
        return o.put("cafe", w == null ? "" : w.optString("cafe")).put("warehouse", w == null ? "" : w.optString("name"))
                .put("alt_cafe", a == null ? "" : a.optString("cafe")).put("alt_warehouse", a == null ? "" : a.optString("name"));
    }

    private boolean isIn(JSONObject m) {
        return isOwn(m.optLong("alt_warehouse_id", 0))
                && (!isOwn(m.optLong("warehouse_id", 0)) || m.optInt("confirm_send", 0) > 0);
    }

    private boolean isOwn(long warehouseId) {
        JSONObject w = find(arr("warehouses"), "warehouse_id", warehouseId);
        return w != null && w.optLong("cafe_id", 0) == terminal().optLong("cafe_id", 0);
    }

    /** A registration code per device (uuid), issued on first request and kept in "tokens". */
    private JSONObject token(JSONObject r, JSONObject body) throws JSONException {
        JSONObject tokens = data.optJSONObject("tokens");
        if (tokens == null) data.put("tokens", tokens = new JSONObject());
        String uuid = body.optString("uuid");
        if (tokens.optString(uuid).isEmpty()) tokens.put(uuid, String.format("%06d", random.nextInt(1000000)));
        return r.put("newtoken", tokens.getString(uuid));
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    private JSONObject fail(JSONObject r, String error) {
        try {
            if (!r.has("terminal")) r.put("terminal", terminal());
            return r.put("success", false).put("error", error);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private JSONObject terminal() {
        return data.optJSONObject("terminal") == null ? new JSONObject() : data.optJSONObject("terminal");
    }

    private long openShiftId() {
        for (JSONObject s : list(arr("shifts"))) {
            if (s.optInt("status", 0) == 0) return s.optLong("shift_id", 0);
        }
        return 0;
    }

    private JSONArray arr(String key) {
        JSONArray a = data.optJSONArray(key);
        if (a == null) {
            a = new JSONArray();
            try {
                data.put(key, a);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return a;
    }

    private static List<JSONObject> list(JSONArray a) {
        List<JSONObject> l = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            if (a.optJSONObject(i) != null) l.add(a.optJSONObject(i));
        }
        return l;
    }

    private static JSONObject find(JSONArray a, String key, long value) {
        for (JSONObject o : list(a)) if (o.has(key) && o.optLong(key, 0) == value) return o;
        return null;
    }

    private static JSONObject findText(JSONArray a, String key, String value) {
        for (JSONObject o : list(a)) if (o.has(key) && o.optString(key).equals(value)) return o;
        return null;
    }

    private static long nextId(JSONArray a, String key) {
        long max = 0;
        for (JSONObject o : list(a)) max = Math.max(max, o.optLong(key, 0));
        return max + 1;
    }

    private static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
}
