package ua.com.telvolio.gscafe;

import android.app.Dialog;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.function.BooleanSupplier;

import stub.sync.SyncServer;
import ua.com.telvolio.gscafe.fragment.FragmentNewShift;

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

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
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
        start();
        login("1234", FragmentNewShift.class);
        type(screen().getView(), "500");
        click(screen().getView().findViewById(R.id.btnKeyboardOk));
        waitUntil("shift opened", () -> ActivityMain.currentShiftId > 0 && !(screen() instanceof FragmentNewShift));
    }

    protected Button button(View root, int id) {
        return root.findViewById(id);
    }
}
