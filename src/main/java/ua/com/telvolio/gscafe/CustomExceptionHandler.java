/*
 * Records an uncaught exception before the app dies. It builds a report with the current time,
 * ANDROID_ID, version code and name, a separator and the stack trace, and stores it through
 * Logging.add. It then passes the exception to whichever handler was the default when this object
 * was built.
 */
package ua.com.telvolio.gscafe;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class CustomExceptionHandler implements java.lang.Thread.UncaughtExceptionHandler {

    private java.lang.Thread.UncaughtExceptionHandler defaultUEH;
    private DB db;
    private Context context;

    public CustomExceptionHandler(Context context, DB db) {
        this.context = context;
        this.db = db;
        // Captured at construction so the crash still reaches the previous handler, which on
        // Android normally shows the crash and ends the process.
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        String dateTime = Common.getDateTime();
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();

        PackageManager pm = context.getPackageManager();
        String pkName = context.getPackageName();
        PackageInfo pInfo;
        String version="";
        int code=0;
        // If the package lookup fails, the report shows an empty version name and code 0.
        try {
            pInfo = pm.getPackageInfo(pkName, 0);
            version = pInfo.versionName;
            code = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }

        String error = "";
        error += dateTime;
        error += "\nAndroid ID: " + Common.getAndroidID(context);
        error += "\nVersion Code: " + code;
        error += "\nVersion Name: " + version;
        error += "\n" + "======================================================================" + "\n";
        error += stacktrace;

        // Logging errors are caught so they cannot prevent the hand-off to the previous handler
        // below.
        try {
            Logging.add(error, context);
        } catch (Exception ee){
            ee.printStackTrace();
        }

        defaultUEH.uncaughtException(t, e);
    }
}
