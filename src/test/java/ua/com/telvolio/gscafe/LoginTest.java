package ua.com.telvolio.gscafe;

import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import ua.com.telvolio.gscafe.fragment.FragmentLogin;
import ua.com.telvolio.gscafe.fragment.FragmentNewShift;
import ua.com.telvolio.gscafe.obj.Seller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class LoginTest extends AppHost {
    @Test
    public void rightPinStoresSellerAndSyncs() {
        start();
        assertTrue(screen() instanceof FragmentLogin);
        login("1234", FragmentNewShift.class);
        assertEquals(1L, new Setting(activity).getLong("seller_id", 0));
        assertEquals("Anna", new Seller(activity, ActivityMain.getDB(), 1).getFirstName());
        assertEquals(Common.md5(Common.md5("1234")), sent("auth").optString("p"));
    }

    @Test
    public void wrongPinShowsErrorAndClearsDots() {
        start();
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

    /** Opens the main menu (ibtnMenu) and taps the entry with this title. */
    private void menu(int title) {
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
    private JSONObject sent(String action) {
        JSONObject found = null;
        for (int i = 0; i < server.requests().length(); i++)
            if (server.requests().optJSONObject(i).optString("action").equals(action)) found = server.requests().optJSONObject(i);
        return found.optJSONObject("body");
    }

    private void assertCleared() {
        View v = screen().getView();
        assertTrue(screen() instanceof FragmentLogin);
        assertEquals("", ((EditText) v.findViewById(R.id.etPassword)).getText().toString());
        for (int id : new int[]{R.id.pchar0, R.id.pchar1, R.id.pchar2, R.id.pchar3})
            assertEquals(View.INVISIBLE, v.findViewById(id).getVisibility());
    }
}
