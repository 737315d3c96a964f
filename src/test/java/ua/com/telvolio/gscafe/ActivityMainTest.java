/*
 * Robolectric test: a start with local preferences only shows the login screen in the main frame,
 * with its keypad visible.
 */
package ua.com.telvolio.gscafe;

import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.com.telvolio.gscafe.fragment.FragmentLogin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {
    @Test
    public void startWithoutSellerShowsLogin() {
        // Nothing listens there: the app's server and update host point at this machine.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sync_url", "http://127.0.0.1:9/").putString("update_url", "http://127.0.0.1:9/").commit();
        // setup() takes the activity through create, start and resume.
        ActivityMain activity = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Runs main-looper tasks still queued, such as posted fragment transactions, before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        // The fragment in frMain decides the screen shown.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.frMain) instanceof FragmentLogin);
        assertTrue(activity.findViewById(R.id.btnKeyboard0).isShown());
    }
}
