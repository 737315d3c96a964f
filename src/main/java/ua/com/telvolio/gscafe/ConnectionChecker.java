/*
 * Polls the configured server with an HTTP HEAD request on a background thread and reports
 * reachability to the listener, waiting 60 s after a success and 10 s after a failure. The
 * constructor starts the polling thread and installs a static Handler so checkNow can trigger an
 * extra check at once. checkInternetRequestSended marks a request in flight, so execute returns
 * without reporting while another check runs, and the loop waits in 1 s steps while it is set.
 * stop only ends the loop once its current sleep is over.
 */
package ua.com.telvolio.gscafe;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

public class ConnectionChecker implements Runnable {
    public interface OnCheckInternetConnectionListener {
        void onCheckInternetConnection(boolean result);
    }

    private OnCheckInternetConnectionListener onCheckInternetConnectionListener = null;
    private boolean checkInternetRequestSended = false;
    /**
     * Volatile so that a stop call made from another thread is seen by the polling loop.
     */
    private volatile boolean active = true;

    private final int maxTimeout = 60000;
    private final int minTimeout = 10000;
    /**
     * Written by every completed execute, including checks started by checkNow, so an on-demand
     * check also sets the next polling interval.
     */
    private int timeout = 0;

    private static Handler checkNowHandler;

    public ConnectionChecker(OnCheckInternetConnectionListener onCheckInternetConnectionListener){
        this.onCheckInternetConnectionListener = onCheckInternetConnectionListener;
        new Thread(this).start();
        // The Handler binds to the constructing thread's Looper, and each checkNow runs execute on
        // a thread of its own, off that Looper. The field is static, so the most recently built
        // checker receives checkNow.
        checkNowHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                Log.d("dLog", "checkNow");
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        execute();
                    }
                }).start();
            }
        };
    }

    /**
     * Does nothing until a checker has been built; handleMessage ignores the message code 1.
     */
    public static void checkNow(){
        if (checkNowHandler != null){
            checkNowHandler.sendEmptyMessage(1);
        }
    }

    public void stop() {
        active = false;
    }

    private void execute() {
        Boolean isInternet = false;
        // A skipped check calls no listener, so a checkNow that overlaps a running request
        // produces no callback.
        if (checkInternetRequestSended) return;
        isInternet = checkInternetConnection();

        if (isInternet){
            timeout = maxTimeout;
        } else {
            timeout = minTimeout;
        }
        // The listener runs on the polling thread or a checkNow thread and never on the main
        // thread, so UI updates must be posted.
        onCheckInternetConnectionListener.onCheckInternetConnection(isInternet);
    }

    @Override
    public void run() {
        while (active) {
            if (!checkInternetRequestSended){
                execute();
                try {
                    TimeUnit.MILLISECONDS.sleep(timeout);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    TimeUnit.MILLISECONDS.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends a HEAD request to the server URL from the app settings with 15 s connect and read
     * timeouts; only a 200 response counts as connected, and any exception (bad URL, timeout, no
     * network) gives false.
     */
    private boolean checkInternetConnection() {
        Boolean isInternet = false;
        checkInternetRequestSended = true;
        HttpURLConnection urlc = null;
        try {
            urlc = (HttpURLConnection)(new URL(ActivityMain.getSetting().getServerUrl()).openConnection());
            urlc.setRequestMethod("HEAD");
            urlc.setConnectTimeout(15000);
            urlc.setReadTimeout(15000);
            urlc.setRequestProperty("Accept-Encoding", "");
            isInternet = (urlc.getResponseCode() == HttpURLConnection.HTTP_OK);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (urlc != null) {
                try {
                    urlc.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on every path because all exceptions are caught above, so the flag is always
        // cleared and later checks can run.
        checkInternetRequestSended = false;
        return isInternet;
    }
}
