/*
 * Checks the About screen, the upload of finished log files, the crash handler's report and the
 * unconfirmed-movement reminder against the local test server. Tests that need the built-in host
 * wrap their steps in throughBuiltInHost. It routes HTTP through the test server by setting JVM
 * proxy properties, and clears them afterwards. Private state is reached by reflection: the
 * Logging upload flag is reset, and ActivityMain's checkMovement is run on a worker thread the way
 * the reminder thread runs it. read and count are small helpers for log files and for the server's
 * request list.
 */
package ua.com.telvolio.gscafe;

import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import ua.com.telvolio.gscafe.fragment.FragmentAbout;
import ua.com.telvolio.gscafe.fragment.FragmentLogin;
import ua.com.telvolio.gscafe.fragment.FragmentNewShift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** About, the activity log upload, the crash report and the unconfirmed-movement reminder. */
public class HousekeepingTest extends AppHost {

    private String text(int id) {
        // Text of a TextView on the current screen, found by id.
        return ((TextView) screen().getView().findViewById(id)).getText().toString();
    }

    /** About drops sync_url, so the app rediscovers it through the built-in host: handed to the stand-in as an HTTP proxy, never looked up. */
    private void throughBuiltInHost(Runnable steps) {
        // The JVM-wide proxy makes requests to the built-in host land on the test server's port;
        // the finally block clears both properties so later tests connect directly.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
        try {
            steps.run();
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void aboutShowsVersionDeviceAndRegistrationToken() {
        throughBuiltInHost(() -> {
            start();
            menu(R.string.menu_title_about);
            waitForScreen(FragmentAbout.class);
            // Version and device ID show at once; the registration token arrives later from the
            // server.
            assertEquals("1.99.2", text(R.id.tvVersion));
            assertEquals("5a17e0c0de000001", text(R.id.tvUID));
            // The token the server issued for this device ID must be the one shown.
            waitUntil("token shown", () -> server.data().has("tokens") && server.data().optJSONObject("tokens")
                    .optString("5a17e0c0de000001").equals(text(R.id.tvRegToken)));
            // After tapping the token, sync_url must come back as the test server's URL.
            click(screen().getView().findViewById(R.id.tvRegToken));
            waitUntil("sync_url rediscovered", () -> server.url().equals(new Setting(activity).getServerUrl()));
        });
    }

    @Test
    public void aboutLeftBeforeTheTokenAnswers() {
        throughBuiltInHost(() -> {
            start();
            // The stand-in answers only once this block ends, so About is left before the answer comes.
            synchronized (server) {
                menu(R.string.menu_title_about);
                waitForScreen(FragmentAbout.class);
                activity.onBackPressed();
                idle();
            }
            // Requests run one after another: this one runs once the token answer is posted to the main thread.
            AtomicBoolean answered = new AtomicBoolean();
            // The serial executor runs its tasks in order, so this marker runs only after the
            // token request has finished.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> answered.set(true));
            waitUntil("token answered", answered::get);
            idle();
            // One token request was made, and the late answer left the login screen in place.
            assertEquals(1, countSent("token"));
            assertTrue(screen() instanceof FragmentLogin);
        });
    }

    @Test
    public void finishedLogFileUploadedAndDeletedCurrentOneKept() throws Exception {
        File dir = new File(Logging.getFilePath(RuntimeEnvironment.getApplication()));
        // Its name differs from the current log file's, so it counts as finished and is due for
        // upload.
        File old = new File(dir, "logfile_2020-01-31 21-45.log");
        // a crash report line, in UTF-8 as Logging writes every line
        Files.write(old.toPath(), "2020-01-31 21:50:00 - java.lang.IllegalStateException: смена закрыта\n".getBytes(StandardCharsets.UTF_8));
        // A new process has no upload pending.
        Field sending = Logging.class.getDeclaredField("sending");
        // Logging keeps a static upload flag that outlives a test in the same JVM; zero lets this
        // start upload.
        sending.setAccessible(true);
        sending.setInt(null, 0);
        start();
        // The file is deleted only after a successful upload.
        waitUntil("old log uploaded", () -> !old.exists());
        JSONObject log = server.data().getJSONArray("logs").getJSONObject(0);
        assertEquals(old.getName(), log.getString("file"));
        // The Cyrillic text must arrive unchanged, so the file's UTF-8 bytes and the upload
        // encoding have to agree.
        assertEquals("2020-01-31 21:50:00 - java.lang.IllegalStateException: смена закрыта\n", log.getString("value"));
        assertEquals(log.getString("value"), sent("log").getString("value"));
        // Only the old file is uploaded, and the current log stays on disk.
        assertEquals(1, server.data().getJSONArray("logs").length());
        assertTrue(new File(dir, Logging.getFileName()).exists());
    }

    @Test
    public void logKeepsItsLinesWhenTheAppStartsAgain() throws Exception {
        start();
        // Tears the activity down completely, so the second start is a fresh launch writing to the
        // same file.
        controller.pause().stop().destroy();
        start();
        File log = new File(Logging.getFilePath(activity) + Logging.getFileName());
        // Two " - Start" lines split the text into three pieces, e.g. "a - Start\nb - Start\n"
        // gives ["a", "b", ""]. The -1 limit keeps the empty tail, so a log overwritten with a
        // single start gives 2.
        waitUntil("second start logged", () -> read(log).split(" - Start\n", -1).length == 3);
    }

    @Test
    public void crashReportWrittenToLogAndPassedOn() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        AtomicReference<Throwable> passedOn = new AtomicReference<>();
        // A new process starts with the platform's handler.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.set(e));
        try {
            start();
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("crash under test");
            });
            // An exception thrown on a new thread goes to the default handler, which the app has
            // replaced.
            crash.start();
            crash.join();
            File log = new File(Logging.getFilePath(activity) + Logging.getFileName());
            waitUntil("report logged", () -> read(log).contains("crash under test"));
            String report = read(log);
            // The report header holds the device ID, version code and version name, each on its
            // own line.
            assertTrue(report, report.contains("Android ID: 5a17e0c0de000001\nVersion Code: 1099002\nVersion Name: 1.99.2\n"));
            // The stack trace, which includes this class's frames.
            assertTrue(report, report.contains("at " + getClass().getName()));
            // After logging, the app's handler passes the exception on to the handler it replaced.
            assertEquals("crash under test", passedOn.get().getMessage());
        } finally {
            // Restores the JVM-wide handler for later tests.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    private static String read(File f) {
        try {
            // A missing or unreadable file gives "", so waitUntil keeps polling instead of
            // failing.
            return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /** The reminder thread's check, which it runs every 60 s. */
    private void movementCheck() throws Exception {
        // Private, so it is reached by reflection.
        Method check = ActivityMain.class.getDeclaredMethod("checkMovement");
        check.setAccessible(true);
        // Run off the main thread, as the reminder thread does, and joined so the check has
        // finished before the test goes on.
        Thread poll = new Thread(() -> {
            try {
                check.invoke(activity);
            } catch (Exception e) {
                // Wraps reflection errors, which a Runnable cannot throw.
                throw new IllegalStateException(e);
            }
        });
        poll.start();
        poll.join();
    }

    @Test
    public void unconfirmedMovementReminder() throws Exception {
        start();
        login("1234", FragmentNewShift.class);
        movementCheck();
        waitUntil("reminder", () -> "у вас есть незакрытые перемещения!".equals(ShadowToast.getTextOfLatestToast()));
        // Each check makes exactly one gettotalmovementnotconfirmed request.
        assertEquals(1, count(server.requests(), "gettotalmovementnotconfirmed"));
    }

    @Test
    public void noReminderWhenAllReceivedOrLoggedOut() throws Exception {
        // Status 1 marks the sample movement as received, so nothing is left unconfirmed and no
        // toast may show.
        server.data().getJSONArray("movements").getJSONObject(0).put("status", 1);
        start();
        login("1234", FragmentNewShift.class);
        movementCheck();
        waitUntil("checked", () -> count(server.requests(), "gettotalmovementnotconfirmed") == 1);
        // idle lets any toast posted from the answer appear before asserting that there is none.
        idle();
        assertNull(ShadowToast.getTextOfLatestToast());

        // seller_id 0 means nobody is logged in, and the check must then skip the server.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("seller_id", 0).commit();
        movementCheck();
        // Half a second for a request that must not come; the count stays at 1.
        Thread.sleep(500);
        assertEquals(1, count(server.requests(), "gettotalmovementnotconfirmed"));
    }

    /**
     * Counts the requests whose action equals the given one.
     */
    private static int count(JSONArray requests, String action) {
        int n = 0;
        for (int i = 0; i < requests.length(); i++) {
            if (action.equals(requests.optJSONObject(i).optString("action"))) n++;
        }
        return n;
    }
}
