package ua.com.telvolio.gscafe;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowInputEvent;

import java.time.Duration;
import java.util.function.Predicate;

import static org.robolectric.Shadows.shadowOf;

import stub.escpos.EscPosPrinter;
import ua.com.telvolio.gscafe.comp.BtnOrderMenu;
import ua.com.telvolio.gscafe.comp.ItemOrderProduct;
import ua.com.telvolio.gscafe.fragment.FragmentHome;
import ua.com.telvolio.gscafe.fragment.FragmentOrder;

/** Order screen helpers: a new order from a seat popup, products from the menu grid, taps in popups and dialogs. */
public abstract class OrderHost extends AppHost {
    protected EscPosPrinter receipt, bar, kitchen;

    /** Receipt, bar and kitchen printers on 127.0.0.1/.2/.3:9100, and the settings that point the app at them. */
    protected void printers() throws Exception {
        receipt = printer("127.0.0.1");
        bar = printer("127.0.0.2");
        kitchen = printer("127.0.0.3");
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("setting_printer_use_local", true).putString("setting_printer_connection_type", "IP")
                .putString("setting_printer_ip_address", "127.0.0.1").putString("setting_printer_charset", "WINDOWS-1251")
                .putString("setting_bar_printer_ip_address", "127.0.0.2")
                .putString("setting_kitchen_printer_ip_address", "127.0.0.3").commit();
    }

    /** Port 9100 is fixed in the app, so a run elsewhere on this machine may hold it for a while: wait for it. */
    private static EscPosPrinter printer(String host) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return EscPosPrinter.start(host, 9100);
            } catch (java.net.BindException e) {
                if (i == 300) throw e;
                Thread.sleep(1000);
            }
        }
    }

    @After
    public void stopPrinters() {
        for (EscPosPrinter p : new EscPosPrinter[]{receipt, bar, kitchen}) if (p != null) p.stop();
    }

    /** The menu's fragment animations and the seller spinner's slide end as the clock moves (AppHost.idle). */
    @Before
    public void framesFollowTheClock() {
        framesByClock = Duration.ofMillis(50);
    }

    /** Starts the app with the seller of the PIN logged in and a shift open. */
    protected void startAs(String pin) {
        startWithOpenShift(pin);
        waitForScreen(FragmentHome.class);
    }

    /** Home → tap the first seat → "new order" in its popup → the order screen. */
    protected FragmentOrder newOrder() {
        waitForScreen(FragmentHome.class);
        waitUntil("seats", () -> activity.findViewById(R.id.btnPlace) != null);
        click(activity.findViewById(R.id.btnPlace));
        tapItem(activity.getString(R.string.menu_title_new_order));
        waitForScreen(FragmentOrder.class);
        return (FragmentOrder) screen();
    }

    /** Home → tap the first seat → its first saved order in the popup → the order screen. */
    protected void openSeatOrder() {
        waitForScreen(FragmentHome.class);
        waitUntil("seats", () -> activity.findViewById(R.id.btnPlace) != null);
        click(activity.findViewById(R.id.btnPlace));
        tapItem(activity.getString(R.string.title_order_n));
        waitForScreen(FragmentOrder.class);
    }

    /** Menu → Orders → closed orders shown → the order with this number. */
    protected void openFromOrders(String number) {
        click(activity.findViewById(R.id.ibtnMenu));
        tapItem(activity.getString(R.string.menu_title_orders));
        pickClosed(number);
    }

    /** In the Orders list: closed orders shown → the order with this number. */
    protected void pickClosed(String number) {
        waitForScreen(ua.com.telvolio.gscafe.fragment.FragmentOrders.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the screen left behind ends its exit
        if (!((android.widget.ToggleButton) activity.findViewById(R.id.btnGetClosedOrders)).isChecked()) {
            click(activity.findViewById(R.id.btnGetClosedOrders));
        }
        tapItem(number);
        waitForScreen(FragmentOrder.class);
    }

    /** The rows of the order's line list, once laid out. */
    protected ItemOrderProduct line(int i) {
        ListView lv = screen().getView().findViewById(R.id.lvOrderProducts);
        waitUntil("order line", () -> lv.getChildCount() > i);
        return (ItemOrderProduct) lv.getChildAt(i);
    }

    protected String total() {
        return ((TextView) screen().getView().findViewById(R.id.tvOrderTotal)).getText().toString();
    }

    protected View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    /** Clears the newest dialog's keypad, types the value and presses its OK. */
    protected void calc(String value) {
        click(dialogView().findViewById(R.id.btnKeyboardClear));
        type(dialogView(), value);
        click(dialogView().findViewById(R.id.btnOk));
    }

    /** A scan from the input device "Scanner", sent whole as one ACTION_MULTIPLE key event, into the dialog. */
    protected void scan(Dialog into, String code) {
        KeyEvent event = new KeyEvent(SystemClock.uptimeMillis(), code, 1, 0);
        ((ShadowInputEvent) Shadow.extract(event)).setDevice(ShadowInputDevice.makeInputDeviceNamed("Scanner"));
        into.dispatchKeyEvent(event);
        idle();
    }

    /** First column of the first row of a query on the app's database. */
    protected String sql(String query) {
        try (Cursor c = ActivityMain.getDB().rawQuery(query)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    /** Taps the product in the order screen's menu grid, going through Home and its category when not shown. */
    protected void add(String category, String product) {
        addFromMenu(category, product);
        idle();
    }

    protected BtnOrderMenu menuButton(Predicate<BtnOrderMenu> which) {
        waitUntil("menu button", () -> menuButtonNow(which) != null);
        return menuButtonNow(which);
    }

    private BtnOrderMenu menuButtonNow(Predicate<BtnOrderMenu> which) {
        return (BtnOrderMenu) find(screen().getView(), v -> v instanceof BtnOrderMenu && which.test((BtnOrderMenu) v));
    }

    /** The shown view with this id in the newest window that has one (popup windows and dialogs included). */
    protected View shown(int id) {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View v = find(WindowManagerGlobal.getInstance().getRootView(names[i]), x -> x.getId() == id && x.isShown());
            if (v != null) return v;
        }
        return null;
    }

    protected void tap(int id) {
        click(shown(id));
    }

    /** Taps the shown view whose text is the given one, in the newest window that has it. */
    protected void tap(String text) {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int i = names.length - 1; i >= 0; i--) {
            View v = find(WindowManagerGlobal.getInstance().getRootView(names[i]),
                    x -> x instanceof TextView && text.contentEquals(((TextView) x).getText()) && x.isShown());
            if (v != null) { click(v); return; }
        }
        throw new AssertionError("no view shows " + text);
    }

    /** Taps the row showing the given text in the newest shown list (popup menus, list dialogs). */
    protected void tapItem(String text) {
        String[] names = WindowManagerGlobal.getInstance().getViewRootNames();
        for (int n = names.length - 1; n >= 0; n--) {
            View[] row = new View[1];
            int[] at = new int[1];
            AdapterView<?> list = (AdapterView<?>) find(WindowManagerGlobal.getInstance().getRootView(names[n]), x -> {
                if (!(x instanceof AdapterView) || !x.isShown() || x instanceof android.widget.Spinner) return false;
                AdapterView<?> l = (AdapterView<?>) x;
                for (at[0] = 0; at[0] < l.getAdapter().getCount(); at[0]++) {
                    row[0] = l.getAdapter().getView(at[0], null, l);
                    if (find(row[0], t -> t instanceof TextView && ((TextView) t).getText().toString().startsWith(text)) != null) return true;
                }
                return false;
            });
            if (list != null) {
                list.performItemClick(row[0], at[0], list.getAdapter().getItemId(at[0]));
                idle();
                return;
            }
        }
        throw new AssertionError("no list row shows " + text);
    }

    protected static View find(View root, Predicate<View> which) {
        if (root == null) return null;
        if (which.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View v = find(((ViewGroup) root).getChildAt(i), which);
                if (v != null) return v;
            }
        }
        return null;
    }
}
