package ua.com.telvolio.gscafe;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The settings screens as a user reaches them: the main menu, the headers, taps on preferences and their dialogs. */
public abstract class SettingsHost extends AppHost {
    protected ActivitySetting settings;
    private ActivityController<ActivitySetting> settingsController;

    /** Menu Settings, then a tap on the header with the given title; returns the screen it opens. */
    protected PreferenceFragment openSettings(int headerTitle) {
        closeSettings();
        menu(R.string.menu_title_settings);
        settingsController = Robolectric.buildActivity(ActivitySetting.class, startedIntent(activity, ActivitySetting.class));
        settings = settingsController.setup().get();
        idle();
        return header(headerTitle);
    }

    /** Leaves the settings screen (Back). */
    protected void closeSettings() {
        if (settingsController != null) settingsController.pause().stop().destroy();
        settingsController = null;
        idle();
    }

    protected PreferenceFragment header(int headerTitle) {
        ListView headers = settings.getListView();
        for (int i = 0; i < headers.getCount(); i++) {
            if (((PreferenceActivity.Header) headers.getItemAtPosition(i)).titleRes == headerTitle) {
                headers.performItemClick(null, i, i);
            }
        }
        idle();
        PreferenceFragment screen = null;
        for (Fragment f : settings.getFragmentManager().getFragments()) {
            if (f instanceof PreferenceFragment) screen = (PreferenceFragment) f;
        }
        return screen;
    }

    /** The intent of the activity that the app last asked to start from the given activity. */
    protected Intent startedIntent(Activity from, Class<? extends Activity> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null || !type.getName().equals(intent.getComponent().getClassName())) fail("not started: " + type);
        return intent;
    }

    protected Preference pref(PreferenceFragment screen, int key) {
        return screen.findPreference(screen.getString(key));
    }

    /** Taps the preference's row in the screen's list (a disabled one ignores it). */
    protected void tap(PreferenceFragment screen, int key) {
        Preference p = pref(screen, key);
        ListView list = screen.getView().findViewById(android.R.id.list);
        ListAdapter rows = screen.getPreferenceScreen().getRootAdapter();
        for (int i = 0; i < rows.getCount(); i++) {
            if (rows.getItem(i) == p) list.performItemClick(null, i, i);
        }
        idle();
    }

    /** Picks the entry with the given label in the open list dialog. */
    protected void pick(String entry) {
        ListView list = ((AlertDialog) dialog()).getListView();
        for (int i = 0; i < list.getCount(); i++) {
            if (entry.equals(String.valueOf(list.getItemAtPosition(i)))) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail("no entry " + entry);
    }

    /** Types the text into the open text dialog and presses OK. */
    protected void enter(String text) {
        AlertDialog d = (AlertDialog) dialog();
        ((EditText) d.findViewById(android.R.id.edit)).setText(text);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }
}
