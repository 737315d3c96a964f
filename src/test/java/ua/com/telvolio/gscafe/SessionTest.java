/*
 * Checks that a login, the sync and opening a shift end on the home screen, with seller id 1
 * stored in the settings.
 */
package ua.com.telvolio.gscafe;

import org.junit.Test;

import ua.com.telvolio.gscafe.fragment.FragmentHome;

import static org.junit.Assert.assertEquals;

public class SessionTest extends AppHost {
    @Test
    public void loginSyncAndOpenShift() {
        startWithOpenShift();
        waitForScreen(FragmentHome.class);
        assertEquals(1L, new Setting(activity).getLong("seller_id", 0));
    }
}
