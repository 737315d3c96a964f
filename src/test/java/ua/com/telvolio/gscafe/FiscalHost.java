package ua.com.telvolio.gscafe;

import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import stub.escpos.EscPosPrinter;
import ua.com.telvolio.gscafe.fragment.FragmentFiscal;

import static org.junit.Assert.assertTrue;


/** The fiscal jobs' part of the host: the terminal's fiscal fields in the sync data, the receipt printer, the Fiscal screen. */
public abstract class FiscalHost extends AppHost {
    protected EscPosPrinter printer;

    /** Before start(): the terminal uses fiscal (useFiscal) with the provider, and prints to a printer stand-in. */
    protected JSONObject fiscalTerminal(int useFiscal, String provider) throws Exception {
        printer = EscPosPrinter.start("127.0.0.6", 9100);
        return server.data().getJSONObject("terminal").put("use_fiscal", useFiscal).put("fiscal_provider", provider)
                .put("printer_ip", "127.0.0.6").put("charset", "UTF-8").put("perline", 32);
    }

    /**
     * Android's HttpURLConnection streams a chunked body only when one is written; the JDK's, which Robolectric runs
     * on, turns every streamed request into an upload and refuses a GET or an empty POST. For the fiscal service's
     * paths (/api/v1/) the chunked mode is applied only once the app asks for output, as on Android.
     */
    protected static void androidStreaming() {
        try {
            URL base = new URL("http://127.0.0.1/");
            URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("http") ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL u) throws IOException {
                    HttpURLConnection c = (HttpURLConnection) new URL(base, u.toString()).openConnection();
                    return u.getPath().startsWith("/api/v1/") ? new AndroidStreaming(c) : c;
                }
            });
        } catch (Error | IOException alreadySet) {
            // set once per JVM
        }
    }

    private static class AndroidStreaming extends HttpURLConnection {
        private final HttpURLConnection c;
        private int chunk = -1;

        AndroidStreaming(HttpURLConnection c) {
            super(c.getURL());
            this.c = c;
        }

        @Override public void setChunkedStreamingMode(int n) { chunk = n; }
        @Override public void setDoOutput(boolean on) { c.setDoOutput(on); if (on && chunk >= 0) c.setChunkedStreamingMode(chunk); }
        @Override public void setReadTimeout(int t) { c.setReadTimeout(t); }
        @Override public void setConnectTimeout(int t) { c.setConnectTimeout(t); }
        @Override public void setUseCaches(boolean on) { c.setUseCaches(on); }
        @Override public void setDoInput(boolean on) { c.setDoInput(on); }
        @Override public void setRequestMethod(String m) throws ProtocolException { c.setRequestMethod(m); }
        @Override public void setRequestProperty(String k, String v) { c.setRequestProperty(k, v); }
        @Override public OutputStream getOutputStream() throws IOException { return c.getOutputStream(); }
        @Override public int getResponseCode() throws IOException { return c.getResponseCode(); }
        @Override public InputStream getInputStream() throws IOException { return c.getInputStream(); }
        @Override public InputStream getErrorStream() { return c.getErrorStream(); }
        @Override public void connect() throws IOException { c.connect(); }
        @Override public void disconnect() { c.disconnect(); }
        @Override public boolean usingProxy() { return c.usingProxy(); }
    }

    /** Before start(): Home is a new order (quick-sale mode). */
    protected void quickSale() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(activityString(R.string.setting_general_use_quick_sale_mode), true).commit();
    }

    private static String activityString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    protected void addProduct(String category, String product) {
        addFromMenu(category, product);
    }

    /** Closes the order on screen with the payment method at the position of the list (0 Cash, 1 Card). */
    protected void closeOrder(int method) {
        click(screen().getView().findViewById(R.id.btnOrderFinish));
        ListView methods = dialog().findViewById(R.id.lvPaymentMethods);
        methods.performItemClick(null, method, 0);
        idle();
    }

    /** status and fiscal_status of the last order stored. */
    protected String lastOrder() {
        try (Cursor c = ActivityMain.getDB().rawQuery("SELECT status, fiscal_status FROM table_order ORDER BY _id DESC LIMIT 1")) {
            return c.moveToFirst() ? c.getInt(0) + "/" + c.getInt(1) : "none";
        }
    }

    @After
    public void stopPrinter() {
        if (printer != null) printer.stop();
    }

    /** Menu → Fiscal → (AuthRole passes for the admin) → FragmentFiscal. */
    protected void openFiscal() {
        menu(R.string.menu_title_fiscal_printer);
        waitForScreen(FragmentFiscal.class);
    }

    /** The order screen's action menu entry (btnOrderAction → popup). */
    protected void orderAction(int buttonId) {
        click(screen().getView().findViewById(R.id.btnOrderAction));
        PopupWindow popup = ReflectionHelpers.getField(screen(), "popupWindow");
        click(popup.getContentView().findViewById(buttonId));
    }

    protected void tap(int buttonId) {
        click(screen().getView().findViewById(buttonId));
    }

    /** The lines FragmentFiscal shows in llStatus. */
    protected String status() {
        LinearLayout ll = screen().getView().findViewById(R.id.llStatus);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ll.getChildCount(); i++) s.append(((TextView) ll.getChildAt(i)).getText()).append('\n');
        return s.toString();
    }

    /** Runs the steps and fails if meanwhile a task posted to the main thread waited there 1.5 s or more: the screen froze. */
    protected void responsive(Runnable steps) {
        Handler main = new Handler(Looper.getMainLooper());
        long[] held = {0};
        ScheduledExecutorService probe = Executors.newSingleThreadScheduledExecutor();
        probe.scheduleAtFixedRate(() -> {
            long posted = System.currentTimeMillis();
            main.post(() -> held[0] = Math.max(held[0], System.currentTimeMillis() - posted));
        }, 0, 100, TimeUnit.MILLISECONDS);
        try {
            steps.run();
        } finally {
            probe.shutdownNow();
        }
        assertTrue("main thread held for " + held[0] + " ms", held[0] < 1500);
    }

    protected void waitForStatus(String part) {
        waitUntil("status " + part, () -> status().contains(part));
    }

    /** Presses a button of the latest dialog (btnYes, btnNo, btnOk, ...). */
    protected void dialogButton(int id) {
        View v = dialog().findViewById(id);
        click(v);
    }
}
