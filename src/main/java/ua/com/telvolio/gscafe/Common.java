/*
 * Static helpers with no shared state: MD5 hex digests, gzip compression of strings, date
 * formatting and parsing, rounding, JSON put/get wrappers that swallow exceptions and return a
 * success flag or a fallback, dp and colour conversions that build pressed/normal backgrounds, and
 * device details and view snapshots. Each call builds its own digest, stream, formatter or
 * drawable. The String, int, double, boolean and long getters and the String putter lower-case the
 * key. The JSONObject and JSONArray accessors and the other putters use the key as given, so a key
 * written with capitals by those putters is not found by the lower-casing getters.
 */
package ua.com.telvolio.gscafe;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class Common{

    /**
     * Digests the string's bytes in the platform default charset and renders each of the 16 digest
     * bytes as two lowercase hex digits, giving a 32-character string; an empty string comes back
     * only if the MD5 algorithm is unavailable.
     */
    public static String md5(String s) {
        try {
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, giving "ff" instead
                // of the sign-extended "ffffffff".
                String h = Integer.toHexString(0xFF & aMessageDigest);
                // Pads one-digit values, e.g. 0x0a gives "a" and becomes "0a", so each byte always
                // takes exactly two characters.
                while (h.length() < 2){
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String randomUUID(){
        return UUID.randomUUID().toString();
    }

    /**
     * Gzips the string's default-charset bytes; the buffer is presized to the string length and
     * grows if the output needs more.
     */
    public static byte[] compress(String string) throws IOException {
        ByteArrayOutputStream os = new ByteArrayOutputStream(string.length());
        GZIPOutputStream gos = new GZIPOutputStream(os);
        gos.write(string.getBytes());
        // Closing the gzip stream flushes the deflater and writes the trailer, so os must be read
        // only after this call or the data would be cut short.
        gos.close();
        byte[] compressed = os.toByteArray();
        os.close();
        return compressed;
    }

    /**
     * Same compression as the one-argument form, but every exception is caught and printed and ret
     * comes back unchanged, so the caller's argument is the fallback value on failure.
     */
    public static byte[] compress(String str, byte[] ret) {
        GZIPOutputStream gzip = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream(str.length());
        try {
            gzip = new GZIPOutputStream(out);
            gzip.write(str.getBytes());
            gzip.close();
            // ret is replaced only once the gzip stream has closed without error.
            ret = out.toByteArray();
            out.close();
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            // Both streams are closed again here whatever happened above, and any error from this
            // second close is printed, not thrown.
            if (gzip != null){
                try {
                    gzip.close();
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
            try {
                out.close();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        return ret;
    }

    public static String getDateTime(){
        // A new SimpleDateFormat per call avoids sharing that class, which is not thread-safe,
        // between callers.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    public static String getDateTimeLocale(){
        // Same current time in day-first dotted form, dd.MM.yyyy HH:mm:ss.
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    public static String getDateTimeLocale(Date date){
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss", Locale.getDefault());
        return dateFormat.format(date);
    }

    public static String getDate(){
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = new Date();
        return dateFormat.format(date);
    }

    public static String getDate(Date date){
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Formats with any caller-supplied pattern in the default locale; an invalid pattern makes the
     * SimpleDateFormat constructor throw IllegalArgumentException.
     */
    public static String formatDate(Date date, String format){
        DateFormat dateFormat = new SimpleDateFormat(format, Locale.getDefault());
        return dateFormat.format(date);
    }

    public static String getDateTime(Date date){
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * HH is the 24-hour hour, 0 to 23, as in every time pattern in this class.
     */
    public static String getTime(Date date){
        DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
        return dateFormat.format(date);
    }

    /**
     * Parses a slash-separated dd/MM/yyyy HH:mm:ss string; on any failure, including null or
     * unparseable input, the exception is dropped and def is returned as passed.
     */
    public static Date strToDate(String date, Date def){
        SimpleDateFormat sdfSource = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        try {
            def = sdfSource.parse(date);
        } catch (Exception e){
        }
        return def;
    }

    /**
     * Same fallback rule for the yyyy-MM-dd HH:mm:ss form that getDateTime produces, so output of
     * getDateTime parses back here.
     */
    public static Date strMySQLToDate(String date, Date def){
        SimpleDateFormat sdfSource = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            def = sdfSource.parse(date);
        } catch (Exception e){
        }
        return def;
    }

    /**
     * Builds a pattern such as "%.2f" from count, so numFormat(3.14159, 2) gives "3.14"; the
     * default locale decides the decimal separator, which may be a comma.
     */
    public static String numFormat(double num, int count){
        return String.format("%."+count+"f", num);
    }

    /**
     * Scales, rounds half up with Math.round and scales back: round(1.25, 1) computes 12.5, then
     * 13, then 1.3; binary doubles can fall just below a half, e.g. 1.005 * 100 is
     * 100.49999999999999, so round(1.005, 2) gives 1.0.
     */
    public static double round(double value, int places) {
        double factor = Math.pow(10, places);
        return Math.round(value * factor) / factor;
    }

    public static int getScreenSize(Context context) {
        // The mask isolates the size bits, because screenLayout also packs other flags; xlarge
        // maps to 4, large to 3, normal to 2, and small or undefined to 1.
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE)
            return 4;
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE)
            return 3;
        if ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL)
            return 2;
        return 1;
    }

    //работа с JSONObject//////////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean putValueToJSON(JSONObject json, String key, String value){
        // Returns true on success and false when the put throws, for example on a null key.
        boolean ret = false;
        try {
            json.put(key.toLowerCase(), value);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean putValueToJSON(JSONObject json, String key, JSONObject value){
        boolean ret = false;
        try {
            json.put(key, value);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean putValueToJSON(JSONObject json, String key, JSONArray value){
        boolean ret = false;
        try {
            json.put(key, value);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean putValueToJSON(JSONObject json, String key, int value){
        boolean ret = false;
        try {
            json.put(key, value);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean putValueToJSON(JSONObject json, String key, double value){
        boolean ret = false;
        try {
            // JSONObject.put rejects NaN and infinite doubles with a JSONException, which turns
            // into a false return here.
            json.put(key, value);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean putLongToJSON(JSONObject json, String key, long value){
        boolean ret = false;
        try {
            json.put(key, value);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static boolean putValueToJSON(JSONArray json, JSONObject value){
        boolean ret = false;
        try {
            json.put(value);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static JSONObject getValueFromJSON(JSONObject json, String key, JSONObject defaultValue){
        // Returns defaultValue when the key is absent or its value is not a JSONObject, since
        // getJSONObject throws in that case.
        if (!json.has(key)) return defaultValue;
        JSONObject ret = defaultValue;
        try {
            ret = json.getJSONObject(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static JSONArray getValueFromJSON(JSONObject json, String key, JSONArray defaultValue){
        if (!json.has(key)) return defaultValue;
        JSONArray ret = defaultValue;
        try {
            ret = json.getJSONArray(key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    public static String getValueFromJSON(JSONObject json, String key, String defaultValue){
        // getString coerces numbers and booleans to text, e.g. 5 becomes "5"; defaultValue is used
        // only when the key is missing or getString throws.
        if (!json.has(key.toLowerCase())) return defaultValue;
        String ret = "";
        try {
            ret = json.getString(key.toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
            ret = defaultValue;
        }
        return ret;
    }

    public static int getValueFromJSON(JSONObject json, String key, int defaultValue){
        // getInt truncates fractions and also parses numeric strings, so 3.9 or "3.9" yields 3;
        // non-numeric text throws and defaultValue is returned.
        if (!json.has(key.toLowerCase())) return defaultValue;
        int ret = 0;
        try {
            ret = json.getInt(key.toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
            ret = defaultValue;
        }
        return ret;
    }

    public static double getValueFromJSON(JSONObject json, String key, double defaultValue){
        if (!json.has(key.toLowerCase())) return defaultValue;
        double ret = 0;
        try {
            ret = json.getDouble(key.toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
            ret = defaultValue;
        }
        return ret;
    }

    public static boolean getValueFromJSON(JSONObject json, String key, boolean defaultValue){
        // getBoolean accepts true or false values and the strings "true" or "false" in any case;
        // anything else falls back to defaultValue.
        if (!json.has(key.toLowerCase())) return defaultValue;
        boolean ret = false;
        try {
            ret = json.getBoolean(key.toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
            ret = defaultValue;
        }
        return ret;
    }

    public static long getLongFromJSON(JSONObject json, String key, long defaultValue){
        if (!json.has(key.toLowerCase())) return defaultValue;
        long ret = 0;
        try {
            ret = json.getLong(key.toLowerCase());
        } catch (Exception e) {
            e.printStackTrace();
            ret = defaultValue;
        }
        return ret;
    }

    /**
     * Copies each column of the cursor's current row into json under its column name as text; the
     * caller must have moved the cursor onto a row, and a column whose read or put fails is
     * skipped.
     */
    public static void cursorToJson(JSONObject json, Cursor c){
        for (int i = 0; i < c.getColumnCount(); i++) {
            try {
                // A SQL NULL column reads as null, and org.json put with a null value removes the
                // key instead of storing it.
                json.put(c.getColumnName(i), c.getString(i));
            } catch (Exception e) {

            }
        }
    }
////////////////////////////////////////////////////////////////////////////////////////////////////

    public static int dp2px(Context context, int dp){
        // Converts dp to pixels with the display density and truncates toward zero: at density
        // 1.5, 1 dp becomes 1.5 and then 1 px, and 3 dp becomes 4.5 and then 4 px.
        Resources r = context.getResources();
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics());
    }

    /**
     * Halves each RGB channel and keeps alpha, darkening the colour: 0xFFC86432 (200, 100, 50)
     * becomes 0xFF643219 (100, 50, 25).
     */
    public static int colorD2(int color){
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(Color.alpha(color), r / 2, g / 2, b / 2);
    }

    /**
     * Keeps RGB and halves alpha by integer division, so 255 becomes 127 (0x7F).
     */
    public static int colorA2(int color){
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(Color.alpha(color)/2, r, g, b);
    }

    public static void setLLDrawable(LinearLayout ll, Integer color){
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        List<Integer> rCol = new ArrayList<>();
        List<Integer> gCol = new ArrayList<>();
        List<Integer> bCol = new ArrayList<>();
        rCol.add(r); gCol.add(g); bCol.add(b);
        rCol.add(r/2); gCol.add(g/2); bCol.add(b/2);

        // The normal colour has alpha 255 and the pressed colour alpha 180, both from the original
        // channels, so any alpha in the input is discarded.
        Integer c1A = Color.argb(255, rCol.get(0), gCol.get(0), bCol.get(0));
        Integer c2A = Color.argb(180, rCol.get(0), gCol.get(0), bCol.get(0));

        StateListDrawable states = new StateListDrawable();
        GradientDrawable grad1 = new GradientDrawable();
        grad1.setColor(c1A);
        GradientDrawable grad2 = new GradientDrawable();
        grad2.setColor(c2A);

        // The pressed entry must come before WILD_CARD because StateListDrawable uses the first
        // entry that matches, and the wildcard matches every state.
        states.addState(new int[] {android.R.attr.state_pressed}, grad2);
        states.addState(StateSet.WILD_CARD, grad1);
        ll.setBackgroundDrawable(states);
    }

    /**
     * Same two-state background as setLLDrawable, plus a 1 dp outline in the half-intensity shade
     * (index 1 of the channel lists) drawn in both states.
     */
    public static void setBtnDrawable(Button btn, Integer color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        List<Integer> rCol = new ArrayList<>();
        List<Integer> gCol = new ArrayList<>();
        List<Integer> bCol = new ArrayList<>();
        rCol.add(r); gCol.add(g); bCol.add(b);
        rCol.add(r/2); gCol.add(g/2); bCol.add(b/2);

        Integer c1A = Color.argb(255, rCol.get(0), gCol.get(0), bCol.get(0));
        Integer c1S = Color.argb(255, rCol.get(1), gCol.get(1), bCol.get(1));

        Integer c2A = Color.argb(180, rCol.get(0), gCol.get(0), bCol.get(0));

        StateListDrawable states = new StateListDrawable();
        GradientDrawable grad1 = new GradientDrawable();
        grad1.setColor(c1A);
        grad1.setStroke(dp2px(btn.getContext(), 1), c1S);
        GradientDrawable grad2 = new GradientDrawable();
        grad2.setColor(c2A);
        grad2.setStroke(dp2px(btn.getContext(), 1), c1S);

        states.addState(new int[] {android.R.attr.state_pressed}, grad2);
        states.addState(StateSet.WILD_CARD, grad1);
        btn.setBackgroundDrawable(states);
    }

    /**
     * Reads the Settings.Secure ANDROID_ID through the content resolver; CustomExceptionHandler
     * writes this value into crash reports.
     */
    public static String getAndroidID(Context context){
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Builds multi-line text with model and product, device, kernel version from os.version plus
     * the build incremental, and the API level.
     */
    public static String getDeviceInfo() {
        String model = "Model (Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        String device = "\n Device: " + Build.DEVICE;
        String release = "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
        String sdk = "\n OS API Level: " + Build.VERSION.SDK_INT;
        return model + device + release + sdk;
    }

    /**
     * Lays the view out at full display size and draws it onto a new ARGB_8888 bitmap of its
     * measured size; raw pixel counts passed to measure are read as MeasureSpecs with mode bits
     * zero (UNSPECIFIED), so the measured size can differ from the screen, and a zero width or
     * height makes createBitmap throw.
     */
    public static Bitmap loadBitmapFromView(Activity activity, View v) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        v.measure(dm.widthPixels, dm.heightPixels);
        v.layout(0, 0, dm.widthPixels, dm.heightPixels);
        v.buildDrawingCache();
        Bitmap bitmap = Bitmap.createBitmap(v.getMeasuredWidth(), v.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        v.draw(canvas);
        return bitmap;
    }

    public static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";
    /**
     * Compiles the pattern on every call and uses matches(), so the whole input must match, not
     * just a part of it.
     */
    public static boolean pregMatch(final String pattern,  final String input) {
        return Pattern.compile(pattern).matcher(input).matches();
    }
}
