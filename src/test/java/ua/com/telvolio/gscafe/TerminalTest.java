/*
 * Runs the app against the local sync server and checks how the terminal object in its replies is
 * used. Its fields go into the ActivityMain statics and the printer preferences, and are saved as
 * last_terminal_info so an offline restart can restore them. A sync_url in the reply is normalised
 * and stored. A reply without perline leaves the printer fields alone, and a reply with
 * terminal_id 0 is ignored. With no stored sync_url the first request asks for the URL, and the
 * ivInternet indicator follows whether the server answers. Each test edits terminal() before the
 * request whose reply should carry the change.
 */
package ua.com.telvolio.gscafe;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ua.com.telvolio.gscafe.fragment.FragmentHome;
import ua.com.telvolio.gscafe.fragment.FragmentLogin;
import ua.com.telvolio.gscafe.fragment.FragmentNewShift;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Terminal settings from the replies, server URL discovery and the online indicator. */
public class TerminalTest extends AppHost {

    /**
     * Reads the app's default preference store, the same one the app writes, so the test can check
     * the keys it saves.
     */
    private SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * A live object inside the server's data, so a put here changes every reply sent after it.
     */
    private JSONObject terminal() throws Exception {
        return server.data().getJSONObject("terminal");
    }

    @Test
    public void terminalFromReplyAppliedSavedAndRestoredAtNextStart() throws Exception {
        // fiscal_provider is only checked after the restart, where it can come only from the saved
        // reply.
        terminal().put("name", "Terrace").put("fast_shift_close", 1).put("use_fiscal", 2).put("fiscal_provider", "checkbox")
                .put("charset", "CP866").put("printer_ip", "127.0.0.5").put("perline", 48);
        start();
        login("1234", FragmentNewShift.class);
        assertEquals("Terrace", ActivityMain.currentTerminalName);
        assertTrue(ActivityMain.fastShiftClose);
        assertEquals(2, ActivityMain.useFiscal);
        assertEquals("127.0.0.5", prefs().getString("setting_printer_ip_address_server", ""));
        assertEquals(48, prefs().getInt("setting_printer_per_line_server", 0));
        assertEquals("Terrace", new JSONObject(prefs().getString("last_terminal_info", "{}")).getString("name"));

        // Next start, offline: the statics start empty as in a new process and come from the saved reply.
        controller.pause().stop().destroy();
        controller = null;
        // Destroying the activity does not reset statics in the same JVM, so they are cleared by
        // hand; otherwise the asserts after the restart would pass on the old values.
        ActivityMain.currentTerminalName = "";
        ActivityMain.fastShiftClose = false;
        ActivityMain.useFiscal = 0;
        // Nothing listens on port 1 of loopback, so this start gets no reply and the values must
        // come from last_terminal_info.
        prefs().edit().putString("sync_url", "http://127.0.0.1:1/").commit();
        start();
        assertEquals("Terrace", ActivityMain.currentTerminalName);
        assertTrue(ActivityMain.fastShiftClose);
        assertEquals(2, ActivityMain.useFiscal);
        assertEquals("checkbox", ActivityMain.fiscalProvider);
    }

    @Test
    public void terminalRulesSyncUrlPrinterTrioAndTerminalId() throws Exception {
        String url = "http://127.0.0.1:" + server.getPort() + "/gscafe/";
        terminal().put("name", "A").put("sync_url", " 127.0.0.1:" + server.getPort() + "/gscafe ")
                .put("charset", "CP866").put("printer_ip", "127.0.0.5").put("perline", 48);
        start();
        login("1234", FragmentNewShift.class);
        assertEquals(url, new Setting(activity).getServerUrl());

        // Without perline the printer fields are left as they were.
        terminal().put("name", "B").put("printer_ip", "127.0.0.6").remove("perline");
        // Entering 500 and pressing OK opens the shift, and the reply to that request carries
        // terminal B without perline.
        type(screen().getView(), "500");
        click(screen().getView().findViewById(R.id.btnKeyboardOk));
        waitForScreen(FragmentHome.class);
        assertEquals("B", ActivityMain.currentTerminalName);
        assertEquals("127.0.0.5", prefs().getString("setting_printer_ip_address_server", ""));

        // A reply without a terminal id changes nothing.
        terminal().put("terminal_id", 0).put("name", "C");
        menu(R.string.menu_title_sync);
        waitForScreen(FragmentHome.class);
        // Confirms the sync request really went out, so the unchanged name and URL below show the
        // reply being ignored, not a missing request.
        assertTrue(server.requests().toString().contains("\"action\":\"sync\""));
        assertEquals("B", ActivityMain.currentTerminalName);
        assertEquals(url, new Setting(activity).getServerUrl());
    }

    @Test
    public void serverUrlDiscoveredThroughBuiltInHost() throws Exception {
        // The built-in host is never looked up: the JVM hands its requests to the stand-in as an HTTP proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getPort());
        // The proxy properties are JVM-wide, so finally clears them even when an assert fails;
        // otherwise later tests would be routed through the proxy too.
        try {
            // With no stored sync_url the app has to look its server up.
            prefs().edit().remove("sync_url").commit();
            start();
            waitUntil("sync_url stored", () -> server.url().equals(new Setting(activity).getServerUrl()));
            JSONArray requests = server.requests();
            // The first request the server saw must be the URL lookup, before any other action.
            assertEquals("url", requests.getJSONObject(0).getString("action"));
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }

    @Test
    public void onlineIndicatorFollowsHeadPoll() {
        // Points the app at a port where nothing listens, so the first poll fails.
        prefs().edit().putString("sync_url", "http://127.0.0.1:1/").commit();
        start();
        View indicator = activity.findViewById(R.id.ivInternet);
        waitUntil("offline", () -> !indicator.isEnabled());
        // Offline the poll repeats every 10 s.
        prefs().edit().putString("sync_url", server.url()).commit();
        // Once sync_url points at the server again, a later poll turns the indicator back on.
        waitUntil("online", indicator::isEnabled);
        // A failed request checks at once.
        prefs().edit().putString("sync_url", "http://127.0.0.1:1/").commit();
        // Entering the PIN sends a login request to the dead port; its failure turns the indicator
        // off at once instead of waiting for the next poll.
        type(screen().getView(), "1234");
        waitUntil("offline after failed login", () -> !indicator.isEnabled());
        // The failed login leaves the login screen in place.
        assertTrue(screen() instanceof FragmentLogin);
    }
}
