package ua.com.telvolio.gscafe;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.net.URI;

/**
 * App settings in the default SharedPreferences, the same store the preference screens write.
 * The int-key overloads look the key up with context.getString(id).
 */
public class Setting {

    private static final String DEFAULT_URL = "http://primary.sync-host.example/";
    private static final String TRIAL_URL = "http://trial.sync-host.example/";

    private Context context;
    private SharedPreferences prefs;

    public Setting(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String getServerUrl() {
        return prefs.getString("sync_url", DEFAULT_URL);
    }

    /**
     * Brings a server-sent URL to the form getServerUrl returns: trimmed, with a scheme and a
     * trailing "/". For example " host:8080/app " gives "http://host:8080/app/". Returns null for
     * empty input or a URL without a host.
     */
    public static String clearUrl(String url) {
        if (url == null || url.trim().isEmpty()) {
            return null;
        }
        url = url.trim();
        if (!url.contains("://")) {
            url = "http://" + url;
        }
        if (!url.endsWith("/")) {
            url += "/";
        }
        try {
            if (new URI(url).getHost() == null) {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
        return url;
    }

    // Demo mode = the terminal still talks to the built-in trial host named in Api.
    public boolean isDemo() {
        return getServerUrl().equals(TRIAL_URL);
    }

    public void remove(String key) {
        prefs.edit().remove(key).apply();
    }

    public long getLong(String key, long def) {
        return prefs.getLong(key, def);
    }

    public void setLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    public String getValue(String key, String def) {
        return prefs.getString(key, def);
    }

    public void setValue(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public String getValue(int id, String def) {
        return getValue(context.getString(id), def);
    }

    /**
     * A value stored under another type gives the default.
     */
    public boolean getValue(int id, boolean def) {
        try {
            return prefs.getBoolean(context.getString(id), def);
        } catch (ClassCastException e) {
            return def;
        }
    }

    public int getValue(int id, int def) {
        return prefs.getInt(context.getString(id), def);
    }

    public void setValue(int id, String value) {
        setValue(context.getString(id), value);
    }

    public void setValue(int id, int value) {
        prefs.edit().putInt(context.getString(id), value).apply();
    }
}
