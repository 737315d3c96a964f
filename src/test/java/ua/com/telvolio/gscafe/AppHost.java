package ua.com.telvolio.gscafe;

import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import stub.sync.SyncServer;
import ua.com.telvolio.gscafe.comp.BtnOrderMenu;
import ua.com.telvolio.gscafe.fragment.FragmentNewShift;
import ua.com.telvolio.gscafe.fragment.FragmentPayment;
import ua.com.telvolio.gscafe.fragment.FragmentPayments;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part for the job tests: the sync server stand-in on loopback with the sample data, the app's settings
 * pointed at it, ActivityMain started as the launcher starts it, and the user's taps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1024dp-h768dp-land")
public abstract class AppHost {
    protected SyncServer server;
    protected ActivityController<ActivityMain> controller;
    protected ActivityMain activity;

    @Before
    public void startServer() throws Exception {
        server = SyncServer.start(0, new File("stubs/sync-server/data.json"));
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sync_url", server.url()).putString("update_url", server.url()).commit();
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
                "5a17e0c0de000001");
    }

    @After
    public void stopServer() {
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    protected ActivityMain start() {
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        activity = controller.get();
        idle();
        return activity;
    }

    /**
     * When set, frames run only as the clock moves, and each idle moves it by this much: the order screen's menu
     * fragment animations end instead of asking for frames without end at one instant.
     */
    protected Duration framesByClock;

    protected void idle() {
        if (framesByClock == null) {
            shadowOf(Looper.getMainLooper()).idle();
        } else {
            ShadowChoreographer.setPaused(true);
            shadowOf(Looper.getMainLooper()).idleFor(framesByClock);
        }
    }

    /** Runs the main looper until the condition holds; background requests run on their own threads meanwhile. */
    protected void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { return; }
        }
        fail("timed out waiting for " + what);
    }

    /** Opens a shift, then Payments and the new payment screen of this button. */
    protected View newPayment(int button) {
        startWithOpenShift();
        menu(R.string.menu_title_payments);
        waitForScreen(FragmentPayments.class);
        click(activity.findViewById(button));
        waitForScreen(FragmentPayment.class);
        return screen().getView();
    }

    protected Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.frMain);
    }

    protected void waitForScreen(Class<?> type) {
        waitUntil(type.getSimpleName(), () -> type.isInstance(screen()));
    }

    /** Presses the digit keys btnKeyboard0..9 of the given view (a screen or a dialog) for each character. */
    protected void type(View root, String digits) {
        for (char c : digits.toCharArray()) {
            String name = c == '.' ? "btnKeyboardPoint" : "btnKeyboard" + c;
            click(root.findViewById(activity.getResources().getIdentifier(name, "id", activity.getPackageName())));
        }
    }

    protected void click(View view) {
        view.performClick();
        idle();
    }

    protected Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Logs in with the PIN and waits for the sync that follows to land on the given screen. */
    protected void login(String pin, Class<?> then) {
        type(screen().getView(), pin);
        waitForScreen(then);
    }

    /** Starts the app, logs in as the admin of the sample data and opens a shift with the last closing balance. */
    protected void startWithOpenShift() {
        startWithOpenShift("1234");
    }

    /** Starts the app, logs in with the PIN and opens a shift with the last closing balance. */
    protected void startWithOpenShift(String pin) {
        start();
        login(pin, FragmentNewShift.class);
        type(screen().getView(), "500");
        click(screen().getView().findViewById(R.id.btnKeyboardOk));
        waitUntil("shift opened", () -> ActivityMain.currentShiftId > 0 && !(screen() instanceof FragmentNewShift));
    }

    protected Button button(View root, int id) {
        return root.findViewById(id);
    }

    /** Opens the main menu (ibtnMenu) and taps the entry with this title. */
    protected void menu(int title) {
        click(activity.findViewById(R.id.ibtnMenu));
        View content = shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = (ListView) (content instanceof ListView ? content : ((ViewGroup) content).getChildAt(0));
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getTitle().equals(activity.getString(title))) {
                list.performItemClick(list.getChildAt(i), i, i);
                idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + activity.getString(title));
    }

    /** The body of the last request with this action. */
    protected JSONObject sent(String action) {
        JSONObject found = null;
        for (int i = 0; i < server.requests().length(); i++)
            if (server.requests().optJSONObject(i).optString("action").equals(action)) found = server.requests().optJSONObject(i);
        return found.optJSONObject("body");
    }

    /** The root view of the latest dialog, for type() and findViewById. */
    protected View dialogView() {
        return dialog().getWindow().getDecorView();
    }

    /** How many requests with this action the server has received. */
    protected int countSent(String action) {
        int n = 0;
        for (int i = 0; i < server.requests().length(); i++)
            if (server.requests().optJSONObject(i).optString("action").equals(action)) n++;
        return n;
    }

    /** How many rows the query finds in the app's database. */
    protected int rows(String sql) {
        Cursor c = ActivityMain.getDB().rawQuery(sql);
        int n = c.getCount();
        c.close();
        return n;
    }

    /** The first view under root (depth first) of this type that passes the test, or null. */
    protected <T extends View> T find(View root, Class<T> type, Predicate<T> test) {
        if (type.isInstance(root) && test.test(type.cast(root))) return type.cast(root);
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected TextView withText(View root, String text) {
        return find(root, TextView.class, v -> text.equals(v.getText().toString()));
    }

    /** Taps the first entry whose title starts with this text in the popup menu shown last (an AppCompat PopupMenu). */
    protected String popupItem(String title) {
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = find(content, ListView.class, v -> true);
        for (int i = 0; i < list.getCount(); i++) {
            String item = list.getItemAtPosition(i).toString();
            if (item.startsWith(title)) {
                list.performItemClick(null, i, list.getItemIdAtPosition(i));
                idle();
                return item;
            }
        }
        fail("no popup entry " + title);
        return null;
    }

    /** Taps the category or product of this name in the order screen's menu, once the menu shows it. */
    protected void tapMenu(String name) {
        waitUntil(name, () -> find(screen().getView(), BtnOrderMenu.class, b -> name.equals(
                b.getProduct() != null ? b.getProduct().getName() : b.getCategory() != null ? b.getCategory().getName() : null)) != null);
        click(find(screen().getView(), BtnOrderMenu.class, b -> name.equals(
                b.getProduct() != null ? b.getProduct().getName() : b.getCategory() != null ? b.getCategory().getName() : null)));
    }

    /**
     * Adds the product from the order screen's menu: home breadcrumb or category, then the product. The app drops a tap
     * made while its menu is still reloading (FragmentOrder.ReloadMenu), so the tap is repeated every 2 s until the product
     * shows.
     */
    protected void addFromMenu(String category, String product) {
        Predicate<BtnOrderMenu> isProduct = b -> b.getProduct() != null && b.getProduct().getName().equals(product);
        Predicate<BtnOrderMenu> isCategory = b -> b.getCategory() != null && b.getCategory().getName().equals(category);
        long[] tapped = {0};
        waitUntil(product, () -> {
            if (find(screen().getView(), BtnOrderMenu.class, isProduct) != null) return true;
            if (System.currentTimeMillis() - tapped[0] < 2000) return false;
            tapped[0] = System.currentTimeMillis();
            View next = find(screen().getView(), BtnOrderMenu.class, isCategory);
            if (next == null) next = find(screen().getView(), View.class,
                    v -> v.getId() == R.id.btnBreadcrumb && Long.valueOf(0).equals(v.getTag()));
            if (next != null) next.performClick();
            return false;
        });
        click(find(screen().getView(), BtnOrderMenu.class, isProduct));
    }
}
