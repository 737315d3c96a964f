/*
 * Checks PIN login and the ways back to the login screen. A right PIN stores the seller and syncs;
 * a wrong PIN or an unreachable server clears the entry. Logout from the menu or a logout reply
 * from the server resets seller_id to 0. assertCleared checks that the login screen shows an empty
 * password and four hidden PIN dots.
 */
package ua.com.telvolio.gscafe;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ua.com.telvolio.gscafe.fragment.FragmentLogin;
import ua.com.telvolio.gscafe.fragment.FragmentNewShift;
import ua.com.telvolio.gscafe.obj.Seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class LoginLogoutTest extends AppHost {
    @Test
    public void rightPinStoresSellerAndSyncs() {
        start();
        assertTrue(screen() instanceof FragmentLogin);
        login("1234", FragmentNewShift.class);
        assertEquals(1L, new Setting(activity).getLong("seller_id", 0));
        assertEquals("Anna", new Seller(activity, ActivityMain.getDB(), 1).getFirstName());
        // The PIN is sent as the md5 of its md5, the same form the sample's terminal_password
        // takes.
        assertEquals(Common.md5(Common.md5("1234")), sent("auth").optString("p"));
        assertEquals(1L, sent("sync").optLong("uid"));
    }

    @Test
    public void wrongPinShowsErrorAndClearsDots() {
        start();
        // Four digits submit at once; the server rejects 9999 with its own message.
        type(screen().getView(), "9999");
        waitUntil("error", () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertCleared();
        // no answer at all: the app's own text
        server.stop();
        type(screen().getView(), "1234");
        waitUntil("error", () -> activity.getString(R.string.text_login_or_password_incorrect).equals(ShadowToast.getTextOfLatestToast()));
        assertCleared();
        assertEquals(0L, new Setting(activity).getLong("seller_id", 0));
    }

    @Test
    public void menuLogoutGoesBackToLogin() {
        startWithOpenShift();
        menu(R.string.menu_title_logout);
        waitForScreen(FragmentLogin.class);
        assertEquals(0L, new Setting(activity).getLong("seller_id", 0));
    }

    @Test
    public void serverLogoutTodoGoesBackToLogin() throws Exception {
        startWithOpenShift();
        // the back office gives the seller a new PIN: the next reply to the old token says "logout"
        server.data().getJSONArray("sellers").getJSONObject(0).put("terminal_password", Common.md5(Common.md5("4321")));
        menu(R.string.menu_title_sync);
        waitForScreen(FragmentLogin.class);
        assertEquals(0L, new Setting(activity).getLong("seller_id", 0));
        assertEquals("The seller is not signed in on this terminal", ShadowToast.getTextOfLatestToast());
    }

    private void assertCleared() {
        View v = screen().getView();
        assertTrue(screen() instanceof FragmentLogin);
        assertEquals("", ((EditText) v.findViewById(R.id.etPassword)).getText().toString());
        // Each of the four dots is hidden again.
        for (int id : new int[]{R.id.pchar0, R.id.pchar1, R.id.pchar2, R.id.pchar3})
            assertEquals(View.INVISIBLE, v.findViewById(id).getVisibility());
    }
}
