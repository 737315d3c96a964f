/*
 * Talks to the sync server and to the update host on background AsyncTasks. Callers fill a
 * PostData and call sendData, which adds device and seller keys, pairs the body with the action in
 * a Request and runs a SendRequest. That task posts the body as one multipart field, parses the
 * reply into a Result, pushes the reply's terminal object into ActivityMain, and then hands the
 * Result to the caller's callback on the main thread. The server address lives in the shared
 * serverUrl field, which the constructor may replace from a server reply and every request rereads
 * from Setting. Two more tasks compare the installed version code with the one the update host
 * reports, and download, signature-check and open the installer for a new package.
 */
package ua.com.telvolio.gscafe;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import androidx.core.content.FileProvider;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance holds its own Setting and server address, and constructing one may already start a
 * network request.
 */
public class Api {

    /**
     * Name of the downloaded package inside the cache downloads folder; the download step writes
     * it and onPostExecute rebuilds the same path, so both depend on this one field.
     */
    private final String fileName = "gscafe.update.apk";
    private final String LOG_TAG = "dLog-Api";

    /**
     * Keys of the JSON request body; sendData writes R_USERID, R_UUID and R_INFO into every
     * request.
     */
    public static final String R_INFO = "info";
    public static final String R_USERNAME = "u";
    public static final String R_PASSWORD = "p";
    /**
     * These query fragments begin with an ampersand because they are appended after the
     * terminal.php?v=...&token=... prefix built by createToken.
     */
    public static final String R_ACTION = "&a=";
    public static final String R_GSCAFE = "&gscafe=1";
    public static final String R_UUID = "uuid";
    public static final String R_USERID = "uid";
    public static final String R_FBID = "fbid";

    private Setting setting;
    /**
     * Base address that requests go to; the constructor's callback can overwrite it, and it is
     * reread from Setting at the start of every SendRequest.
     */
    private String serverUrl;
    private JSONObject params;
    private Context context;

    /**
     * Reads the stored server address, and when it still equals one of the two built-in default
     * hosts, sends the url action to ask the server for a dedicated address. The reply is handled
     * asynchronously, after the constructor has returned.
     */
    public Api(Context context) {
        this.context = context;
        setting = new Setting(context);
        serverUrl = setting.getServerUrl();
        Log.d(LOG_TAG, "Current serverUrl = " + serverUrl);

        if (serverUrl.equals("http://primary.sync-host.example/") ||
            serverUrl.equals("http://trial.sync-host.example/")) {
            OnSendDataFinish onSendDataFinish = new OnSendDataFinish() {
                @Override
                public void onSendDataFinish(PostData postData, Result result, boolean requestStatus) {
                    // The empty default means that a missing or empty url in the reply leaves both
                    // the field and the stored setting unchanged.
                    String newServerUrl = result.getValue("url", "");
                    if (newServerUrl.length() > 0) {
                        serverUrl = newServerUrl;
                        Log.d(LOG_TAG, "New serverUrl = " + serverUrl);
                        // Persisted under sync_url so that the new address outlives this instance.
                        setting.setValue("sync_url", serverUrl);
                    }
                }
            };
            sendData("url", new PostData(), onSendDataFinish);
        }
    }

    /**
     * Called from each background request, so an address changed in Setting after this Api was
     * created is still picked up; it runs on the worker thread and overwrites the shared field.
     */
    private void refreshServerURL() {
        serverUrl = setting.getServerUrl();
        Log.d(LOG_TAG, "Current serverUrl = " + serverUrl);
    }

    /**
     * Request body builder around one JSONObject; toString gives the JSON text that SendRequest
     * compresses and posts. Each putValue replaces any earlier value under the same key. A failing
     * put, for example a NaN or infinite double, which JSONObject rejects, is printed and leaves
     * the key absent instead of throwing to the caller.
     */
    public class PostData {

        private JSONObject post;

        public PostData() {
            post = new JSONObject();
        }

        public String toString() {
            return post.toString();
        }

        public void putValue(String key, String value) {
            try {
                post.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void putValue(String key, int value) {
            try {
                post.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void putValue(String key, double value) {
            try {
                post.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void putValue(String key, boolean value) {
            try {
                post.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void putValue(String key, JSONArray value) {
            try {
                post.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public void putValue(String key, JSONObject value) {
            try {
                post.put(key, value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Lets code outside Api get a PostData without the qualified instance syntax that inner
     * classes otherwise need.
     */
    public PostData makePostData() {
        return new PostData();
    }

    public interface OnGetDataSuccess {
        void OnGetDataSuccess(Result result);
    }

    /**
     * Receives the same PostData that was passed to sendData, now also holding uid, uuid and info,
     * together with the parsed reply and its success flag; it is called on the main thread.
     */
    public interface OnSendDataFinish {
        void onSendDataFinish(PostData postData, Result result, boolean sendStatus);
    }

    /**
     * Writes the seller id (default 0), the device id and the device info into the caller's own
     * PostData, so a reused object keeps these keys and has them overwritten. For action sync the
     * query is &gscafe=1&a=sync, which doInBackground appends after the version and token part.
     * AsyncTask.execute runs tasks one after another on the shared serial executor, so a slow
     * request delays every later task, version checks included.
     */
    public void sendData(String action, PostData postData, OnSendDataFinish onSendDataFinish) {
        params = new JSONObject();
        String query = R_GSCAFE + R_ACTION + action;
        postData.putValue(R_USERID, setting.getLong("seller_id", 0));
        String uuid = Common.getAndroidID(context);
        String info = Common.getDeviceInfo();
        postData.putValue(R_UUID, uuid);
        postData.putValue(R_INFO, info);
        Request request = new Request(query, postData);
        new SendRequest(context) {

            @Override
            protected void onPostExecute(Result result) {
                super.onPostExecute(result);
                // A null callback is allowed; the reply still reaches ActivityMain through
                // initTerminal in the background step.
                if (onSendDataFinish != null) {
                    onSendDataFinish.onSendDataFinish(postData, result, result.getStatus());
                }
            }
        }.execute(request);
    }

    /**
     * Pairs the action query fragment with its body for one SendRequest.
     */
    private class Request {
        private String query;
        private PostData postData;

        public Request(String query, PostData postData) {
            this.query = query;
            this.postData = postData;
        }

        public Request(String query) {
            this.query = query;
            postData = new PostData();
        }

        public String getQuery() {
            return query;
        }

        public PostData getParams() {
            return postData;
        }
    }

    /**
     * Read-only view over a parsed reply. A reply that could not be fetched or parsed is an empty
     * JSONObject, which gives getStatus false and getError an empty string, so these two alone do
     * not separate a network failure from a refusal sent by the server.
     */
    public class Result {

        private JSONObject values;
        private boolean success;
        private String error;

        public Result(JSONObject json) {
            values = json;
            try {
                // A missing success key, or one that cannot be read as a boolean, counts as
                // failure.
                success = json.getBoolean("success");
            } catch (Exception e) {
                success = false;
            }

            try {
                error = json.getString("error");
            } catch (Exception e) {
                error = "";
            }
        }

        public boolean getStatus() {
            return success;
        }

        public String getError() {
            return error;
        }

        /**
         * The typed lookups delegate to Common.getValueFromJSON with the given default; the
         * overload is picked by the default's type, so getValue("url", "") reads a string.
         */
        public JSONObject getValue(String key, JSONObject def) {
            return Common.getValueFromJSON(values, key, def);
        }

        public JSONArray getValue(String key, JSONArray def) {
            return Common.getValueFromJSON(values, key, def);
        }

        public String getValue(String key, String def) {
            return Common.getValueFromJSON(values, key, def);
        }

        public int getValue(String key, int def) {
            return Common.getValueFromJSON(values, key, def);
        }

        public boolean getValue(String key, boolean def) {
            return Common.getValueFromJSON(values, key, def);
        }

        public double getValue(String key, double def) {
            return Common.getValueFromJSON(values, key, def);
        }

        public boolean hasKey(String key) {
            return values.has(key);
        }
    }

    /**
     * Posts one Request and builds a Result from the reply in the background, also handing the
     * reply's terminal data to ActivityMain before the caller's callback sees the Result.
     */
    private class SendRequest extends AsyncTask<Request, Void, Result> {

        private Context context;

        public SendRequest(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(LOG_TAG, "onPreExecute");
        }

        @Override
        protected Result doInBackground(Request... requests) {
            Log.d(LOG_TAG, "doInBackground");

            refreshServerURL();

            JSONObject json = new JSONObject();
            // Only the first request argument is sent; any further ones are ignored.
            Request request = (requests.length > 0) ? requests[0] : null;

            HttpURLConnection http = null;

            try {

                String json_request = request.getParams().toString();
                Log.d(LOG_TAG, json_request);

                // The full URL becomes serverUrl + terminal.php?v=41&token=<hash> +
                // &gscafe=1&a=sync for installed version 41 and action sync.
                String query = createToken(json_request) + request.getQuery();
                URL url = new URL(serverUrl + query);
                // The logged URL leaves out the version and token part.
                Log.d(LOG_TAG, "url = " + serverUrl + request.getQuery());
                http = (HttpURLConnection) url.openConnection();

                // 2 * 60 * 1000 = 120000 ms, so connecting and reading may each take up to two
                // minutes.
                int timeout = 2 * 60 * 1000;

                http.setReadTimeout(timeout);
                http.setConnectTimeout(timeout);

                http.setUseCaches(false);
                http.setDoInput(true);
                http.setDoOutput(true);

                http.setRequestMethod("POST");

                String lineEnd = "\r\n";
                String twoHyphens = "--";
                // Boundary of the single form part; the same string must appear in the header, the
                // opening line and the closing line.
                String boundary = "a*b*c*d*e*f";
                http.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
                http.setRequestProperty("User-Agent", "Android");
                http.setRequestProperty("Connection", "keep-alive");
                http.setRequestProperty("Cache-Control", "no-cache");
                http.setRequestProperty("Accept-Language", ActivityMain.currentLocale.getLanguage());

                // The body is a single multipart field, gzip-compressed when compression succeeds
                byte[] data = Common.compress(json_request, null);

                // The part name tells the server how the body is encoded: t_gzip for compressed
                // bytes, or t_json for plain UTF-8 JSON when compress returns null.
                String encodeType = "t_gzip";
                if (data == null) {
                    data = json_request.getBytes("UTF-8");
                    encodeType = "t_json";
                }

                // The body becomes --a*b*c*d*e*f CRLF, a Content-Disposition line naming t_gzip or
                // t_json, a blank line, the data, then CRLF --a*b*c*d*e*f-- CRLF.
                String fileHeader = twoHyphens + boundary + lineEnd;

                fileHeader += "Content-Disposition: form-data; name=\"" + encodeType + "\"" + lineEnd;
                fileHeader += lineEnd;

                String electronicFileEnd = lineEnd + twoHyphens + boundary + twoHyphens + lineEnd;

                // Chunked mode with 0 uses the default chunk size, so the body length does not
                // have to be known before writing.
                http.setChunkedStreamingMode(0);

                DataOutputStream wr = new DataOutputStream(http.getOutputStream());

                wr.write(fileHeader.getBytes("UTF-8"));
                wr.write(data);
                wr.write(electronicFileEnd.getBytes("UTF-8"));
                wr.flush();
                wr.close();

                int responseCode = http.getResponseCode();
                InputStream inputStream;

                // Any 2xx code reads the normal stream; other codes read the error stream and
                // still parse it as JSON, so an error body can carry success and error fields.
                if ((responseCode / 100) == 2) {
                    inputStream = http.getInputStream();
                } else {
                    // Replies outside 2xx also trigger a connectivity check.
                    ConnectionChecker.checkNow();
                    inputStream = http.getErrorStream();

                    Log.d(LOG_TAG, "Response code: " + http.getResponseCode());
                }

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(inputStream)
                );

                String tmp;
                StringBuilder response = new StringBuilder();
                int i = 0;
                while ((tmp = in.readLine()) != null) {
                    // readLine strips line endings, so the lines are rejoined with a carriage
                    // return, which the JSON parser treats as whitespace outside string values.
                    if (i > 0) {
                        response.append('\r');
                    }
                    response.append(tmp);
                    Log.d(LOG_TAG, "response line = " + tmp);
                    Log.d(LOG_TAG, "response line length = " + tmp.length());
                    i++;
                }
                in.close();
                // A body that is not a JSON object throws here and leaves json as the empty
                // object.
                json = new JSONObject(response.toString());

            } catch (Exception e) {
                // Any failure, including a null error stream, ends with an empty reply and a
                // connectivity check.
                Log.d(LOG_TAG, "Request error");
                ConnectionChecker.checkNow();

                if (e.getMessage() != null) {
                    Log.d(LOG_TAG, e.getMessage());
                }
            } finally {
                // The connection is released after both success and failure.
                if (http != null) {
                    http.disconnect();
                }
            }

            // Built on the worker thread, so the ActivityMain calls in initTerminal also run off
            // the main thread.
            Result result = new Result(json);
            initTerminal(result);
            return result;
        }

        protected Result doInBackground_OLD(Request... requests) {
            Log.d(LOG_TAG, "doInBackground");

            JSONObject json = new JSONObject();
            Request request = (requests.length > 0) ? requests[0] : null;

            HttpURLConnection http = null;
            BufferedOutputStream wr = null;
            try {

                String json_request = request.getParams().toString();
                String base64 = Base64.encodeToString(json_request.getBytes("UTF-8"), Base64.DEFAULT);
                String json_string = "base64=" + URLEncoder.encode(base64, "UTF-8");
                Log.d(LOG_TAG, json_string);

                String query = createToken(base64) + request.getQuery();
                URL url = new URL(serverUrl + query);
                Log.d(LOG_TAG, "url = " + serverUrl + request.getQuery());
                http = (HttpURLConnection) url.openConnection();

                int timeout = 2 * 60 * 1000;

                http.setReadTimeout(timeout);
                http.setConnectTimeout(timeout);

                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                http.setRequestProperty("User-Agent", "Android");
                http.setRequestProperty("Connection", "Keep-Alive");
                http.setRequestProperty("Cache-Control", "no-cache");
                http.setRequestProperty("Accept-Language", ActivityMain.currentLocale.getLanguage());

                http.setUseCaches(false);
                http.setDoInput(true);
                http.setDoOutput(true);

                http.setRequestMethod("POST");

                byte[] data = json_string.getBytes("UTF-8");

                String fileHeader = "--a*b*c*d*e*f\r\n";
                fileHeader += "Content-Disposition: form-data; name=\"base64\"\r\n\r\n" + base64;
                fileHeader += "\r\n";

                http.setFixedLengthStreamingMode(json_string.length());
                if (data.length > 2048) Log.d(LOG_TAG, "data.length = " + data.length);
                wr = new BufferedOutputStream(http.getOutputStream());
                BufferedWriter os = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
                os.write(json_string);
                os.flush();
                os.close();

                wr.close();

                int responseCode = http.getResponseCode();
                InputStream inputStream;

                if ((responseCode / 100) == 2) {
                    inputStream = http.getInputStream();
                } else {
                    ConnectionChecker.checkNow();
                    inputStream = http.getErrorStream();

                    Log.d(LOG_TAG, "Response code: " + http.getResponseCode());
                }

                BufferedReader in = new BufferedReader(
                        new InputStreamReader(inputStream)
                );

                String tmp;
                StringBuilder response = new StringBuilder();
                int i = 0;
                while ((tmp = in.readLine()) != null) {
                    if (i > 0) {
                        response.append('\r');
                    }
                    response.append(tmp);
                    Log.d(LOG_TAG, "response line = " + tmp);
                    Log.d(LOG_TAG, "response line length = " + tmp.length());
                    i++;
                }
                in.close();
                json = new JSONObject(response.toString());

            } catch (Exception e) {
                Log.d(LOG_TAG, "Request error");
                ConnectionChecker.checkNow();

                if (e.getMessage() != null) {
                    Log.d(LOG_TAG, e.getMessage());
                }
            } finally {
                if (http != null) {
                    http.disconnect();
                }
                if (wr != null) {
                    try {
                        wr.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            Result result = new Result(json);
            initTerminal(result);
            return result;
        }

        /**
         * Runs for every reply, failed ones included; a reply without terminal passes an empty
         * JSONObject to both ActivityMain terminal calls. The order is init, then save, then
         * runToDo with the whole Result.
         */
        private void initTerminal(Result result) {
            JSONObject terminal = result.getValue("terminal", new JSONObject());
            ActivityMain.initTerminal(terminal);
            ActivityMain.saveTerminal(terminal);
            ActivityMain.runToDo(result);
        }

        @Override
        protected void onPostExecute(Result result) {
            super.onPostExecute(result);
            Log.d(LOG_TAG, "onPostExecute");
        }
    }

    /**
     * Builds the leading path and query: terminal.php?v= followed by the installed versionCode, or
     * 0 if the package lookup fails, then &token= followed by the md5 of the md5 of the stored
     * seller password.
     */
    private String createToken(String data) {

        PackageManager pm = context.getPackageManager();
        int version = 0;
        try {
            version = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        String query = "terminal.php?v=" + version;

        String token = Common.md5(Common.md5(setting.getValue("seller_password", "")));
        query += "&token=" + token;
        return query;
    }

    /**
     * Accepts a downloaded package only when it can be parsed, declares this app's package name
     * and carries the same signature array as the installed app. Arrays.equals compares signatures
     * element by element and in order, so a package signed with a different or an extra
     * certificate is rejected, and an archive without signatures fails the length check.
     */
    private boolean isSignedLikeThisApp(File apk) {
        PackageManager pm = context.getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apk.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archive == null || !context.getPackageName().equals(archive.packageName)) {
            return false;
        }
        try {
            PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] expected = installed.signatures;
            return archive.signatures != null && archive.signatures.length > 0
                    && expected != null && Arrays.equals(archive.signatures, expected);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Shows or hides the given button once the background comparison finishes; with a null button
     * the UI stays unchanged.
     */
    public void checkNewVersion(FloatingActionButton btn) {
        CheckNewVersionTask task = new CheckNewVersionTask();
        task.setButton(btn);
        task.execute();
    }

    /**
     * Downloads the update in the background; the listener gets true only for a package that
     * passed the signature check, and the installer is opened right after that.
     */
    public void installNewVersion(OnInstallNewVersionListener onInstallNewVersionListener) {
        (new Api.InstallNewVersionTask(onInstallNewVersionListener)).execute();
    }

    public interface OnInstallNewVersionListener {
        void onInstallNewVersion(boolean result);
    }

    class InstallNewVersionTask extends AsyncTask<Void, String, Boolean> {

        private OnInstallNewVersionListener onInstallNewVersionListener;

        public InstallNewVersionTask(OnInstallNewVersionListener onInstallNewVersionListener) {
            this.onInstallNewVersionListener = onInstallNewVersionListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Log.d(LOG_TAG, "preExecute");
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            Boolean result = false;
            try {
                // The package address is update_url plus gscafe.apk; when update_url is not set, a
                // built-in default host is used.
                HttpURLConnection c = (HttpURLConnection) new URL(setting.getValue("update_url", "http://primary.sync-host.example/") + "gscafe.apk").openConnection();
                c.setRequestMethod("GET");
                c.setDoOutput(true);
                c.connect();

                // Stored in the cache directory's downloads folder; FileProvider.getUriForFile
                // throws for paths its configuration does not share, so this folder must stay one
                // the provider exposes.
                File downloadsDir = new File(context.getCacheDir(), "downloads");
                downloadsDir.mkdirs();
                File outputFile = new File(downloadsDir, fileName);
                try {
                    if (outputFile.exists()) {
                        outputFile.delete();
                    }
                    FileOutputStream fos = new FileOutputStream(outputFile);

                    InputStream is = c.getInputStream();

                    byte[] buffer = new byte[1024];
                    int len1 = 0;
                    // Copies the body in 1024-byte blocks until read returns -1 at end of stream.
                    while ((len1 = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, len1);
                    }
                    fos.close();
                    is.close();
                    // The result becomes true only after the signature check passes; a rejected
                    // file is deleted so it cannot be installed later.
                    result = isSignedLikeThisApp(outputFile);
                    if (!result) {
                        Log.d(LOG_TAG, "Downloaded package does not match the installed application");
                        outputFile.delete();
                    }
                } catch (IOException e) {
                    Log.d(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                }
            } catch (IOException e) {
                Log.d(LOG_TAG, e.getMessage());
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean downloaded) {
            super.onPostExecute(downloaded);
            if (onInstallNewVersionListener != null) {
                onInstallNewVersionListener.onInstallNewVersion(downloaded);
            }
            if (downloaded) {
                try {
                    File outputFile = new File(new File(context.getCacheDir(), "downloads"), fileName);
                    Uri requestUri;
                    Intent intent;
                    // From Android N, file URIs may not be handed to other apps, so a FileProvider
                    // content URI, with the package name as authority, is granted for reading.
                    // Older versions pass the file URI directly with the package MIME type.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        requestUri = FileProvider.getUriForFile(context, context.getPackageName(), outputFile);
                        intent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
                        intent.setData(requestUri);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } else {
                        requestUri = Uri.fromFile(outputFile);
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(requestUri, "application/vnd.android.package-archive");
                    }

                    // Tells the system installer that the package does not come from an unknown
                    // source.
                    intent.putExtra(Intent.EXTRA_NOT_UNKNOWN_SOURCE, true);
                    context.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks the update host for its version code and reports whether it is larger than the
     * installed one.
     */
    class CheckNewVersionTask extends AsyncTask<Void, String, Boolean> {

        private FloatingActionButton upgradeButton = null;

        public void setButton(FloatingActionButton button) {
            upgradeButton = button;
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            PackageManager pm = context.getPackageManager();
            // Stays 0 when the package lookup fails.
            int currentVersion = 0;
            try {
                currentVersion = pm.getPackageInfo(context.getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            HttpURLConnection http = null;
            int serverVersion = 0;


            try {
                // The version endpoint is update_url plus terminal.php?a=ver, posted with the form
                // body version=1 and 10-second connect and read timeouts.
                URL url = new URL(setting.getValue("update_url", "http://primary.sync-host.example/") + "terminal.php?a=ver");
                http = (HttpURLConnection) url.openConnection();
                http.setReadTimeout(10000);
                http.setConnectTimeout(10000);
                http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                http.setUseCaches(false);
                http.setDoInput(true);
                http.setDoOutput(true);
                http.setRequestMethod("POST");

                Log.d(LOG_TAG, "Sending request");
                DataOutputStream wr = new DataOutputStream(http.getOutputStream());
                wr.write("version=1".getBytes("UTF-8"));
                wr.flush();
                wr.close();
                Log.d(LOG_TAG, "Request sended");


                InputStream inputStream;
                // An error status makes getInputStream throw, and the catch turns that into
                // version 0.
                inputStream = http.getInputStream();
                BufferedReader in = new BufferedReader(
                        new InputStreamReader(inputStream)
                );
                String tmp;
                StringBuilder response = new StringBuilder();
                // Lines are joined without any separator, so the body must be only the decimal
                // version code: "42" parses to 42, while "42 " or any text fails parsing and gives
                // 0.
                while ((tmp = in.readLine()) != null) {
                    response.append(tmp);
                }
                in.close();

                serverVersion = Integer.parseInt(response.toString());

            } catch (Exception e) {
                // A version of 0 never exceeds an installed version code of 0 or more, so any
                // failure hides the button.
                serverVersion = 0;
                Log.d(LOG_TAG, "Check New Version Request Exception");
                e.printStackTrace();
            } finally {
                if (http != null) {
                    http.disconnect();
                }
            }

            Log.d(LOG_TAG, "serverVersion = " + serverVersion);

            // For example, installed 41 and server 42 gives true; an equal or lower server version
            // gives false.
            return serverVersion > currentVersion;
        }

        @Override
        protected void onPostExecute(Boolean hasNewVersion) {
            super.onPostExecute(hasNewVersion);
            Log.d(LOG_TAG, "hasUpgrade = " + upgradeButton);
            if (hasNewVersion && upgradeButton != null) {
                try {
                    upgradeButton.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    Log.d(LOG_TAG, e.getMessage());
                    e.printStackTrace();
                }
            } else if (upgradeButton != null) {
                upgradeButton.setVisibility(View.GONE);
            }
        }
    }
}
