/*
 * Appends timestamped lines to a log file in the app's cache directory, one file per quarter hour,
 * and later sends the finished files to a server through Api. add writes on a new thread under the
 * class lock. It keeps one stream open in static state and reopens it when the quarter-hour name
 * changes or after close, which takes the same lock and nulls the stream. upload skips the file
 * add currently writes, and deletes a file only when its send reports success. It does nothing
 * while an earlier send is still pending, as tracked by the sending counter.
 */
package ua.com.telvolio.gscafe;

import android.content.Context;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Date;

public class Logging {
    /**
     * Full path of the open log file; empty at start so the first add opens one.
     */
    private static String fileName = "";
    private static File file;
    private static FileOutputStream stream;
    /**
     * Count of sends started by upload whose callbacks have not yet run.
     */
    private static int sending = 0;

    /**
     * Same directory choice as ImageLoader.getCacheDir, so logs and images share a folder; the
     * trailing slash lets a file name be appended.
     */
    public static String getFilePath(Context context) {
        File cacheDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            cacheDir = context.getExternalCacheDir();
        else
            cacheDir = context.getCacheDir();
        return cacheDir.getAbsolutePath() + "/";
    }

    /**
     * Rounds the current minute down to a quarter hour, e.g. 14:37 gives a name ending "
     * 14-30.log" and 14:05 one ending " 14-0.log", so all lines in one quarter hour go to the same
     * file. An unparsable minute falls back to 0.
     */
    public static String getFileName() {
        int minute = 0;
        Date date = new Date();
        try {
            minute = Integer.parseInt(Common.formatDate(date, "mm"));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            minute = 0;
        }
        if (minute < 15) {
            minute = 0;
        }  else if (minute < 30) {
            minute = 15;
        } else if (minute < 45) {
            minute = 30;
        } else {
            minute = 45;
        }
        return "logfile_" + Common.formatDate(date, "yyyy-MM-dd HH") + "-" + minute + ".log";
    }

    public static void add(final String text, final Context context) {
        // Each call gets its own thread, so lines from separate calls may reach the file in a
        // different order than the calls were made.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // One writer at a time, and close() waits for a write in progress.
                synchronized (Logging.class) {
                    // This local name shadows the static field; the two are compared below.
                    String fileName = getFilePath(context) + getFileName();
                    // The stream is reopened when the quarter-hour name changes or after close().
                    // Append mode lets a restart continue the same file.
                    if (!Logging.fileName.equals(fileName) || Logging.stream == null) {
                        // The field is set before opening, so if opening fails the stream stays
                        // null, this line is dropped, and the next call tries again through the
                        // null check.
                        Logging.fileName = fileName;
                        if (Logging.stream != null) {
                            try {
                                Logging.stream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            Logging.file = new File(Logging.fileName);
                            Logging.stream = new FileOutputStream(Logging.file, true);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    try {
                        if (Logging.stream != null) {
                            // Flushed after every line so the file on disk holds everything
                            // written so far when upload reads it.
                            Logging.stream.write((Common.getDateTime() + " - " + text + "\n").getBytes("UTF-8"));
                            Logging.stream.flush();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Nulling the stream makes the next add reopen the current quarter-hour file.
     */
    public static synchronized void close() {
        if (Logging.stream != null) {
            try {
                Logging.stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Logging.stream = null;
        }
    }

    /**
     * Returns at once while any send counted in sending has not reported back.
     */
    public static void upload(final Context context) {
        if (Logging.sending > 0) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Api api = null;
                final String filePath = getFilePath(context);
                File dir = new File(filePath);
                String[] files = dir.list(new FilenameFilter() {
                    public boolean accept(File dir, String name) {
                        if (name.startsWith("logfile_")) {
                            return true;
                        }
                        return false;
                    }
                });
                // list returns null when the directory cannot be read, leaving nothing to send.
                if (files == null) {
                    return;
                }

                for (String logfileName : files) {
                    // Api is created once, on the first file found, and reused for the rest.
                    if (api == null) {
                        api = new Api(context);
                    }
                    try {
                        // the log file currently being written is skipped
                        if (Logging.fileName.equals(filePath + logfileName)) {
                            continue;
                        }
                        final File logfile = new File(filePath + logfileName);
                        final FileInputStream logfileInputStream;
                        String inStr = "";
                        try {
                            logfileInputStream = new FileInputStream(logfile);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                            continue;
                        }
                        try {
                            // Reads one byte at a time up to the end, then decodes the bytes as
                            // the UTF-8 that add writes.
                            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                            do {
                                int i = logfileInputStream.read();
                                if (i == -1) {
                                    break;
                                }
                                bytes.write(i);
                            } while (true);
                            inStr = bytes.toString("UTF-8");
                            // The post carries the file's name and its whole text.
                            Api.PostData pd = api.makePostData();
                            pd.putValue("file", logfile.getName());
                            pd.putValue("value", inStr);
                            // Counted before sendData so a later upload call sees the pending
                            // send.
                            Logging.sending++;
                            api.sendData("log", pd, new Api.OnSendDataFinish() {
                                @Override
                                public void onSendDataFinish(Api.PostData postData, Api.Result result, boolean logic) {
                                    // Only a send reported as successful deletes the file;
                                    // otherwise it stays for the next upload.
                                    if (logic == true) {
                                        if (logfileInputStream != null) {
                                            try {
                                                logfileInputStream.close();
                                            } catch (IOException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                        if (logfile != null) {
                                            try {
                                                logfile.delete();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }
                                    // Decremented in every case, so a failed send does not block
                                    // later upload calls.
                                    Logging.sending--;
                                }
                            });
                        } finally {
                            // The stream is closed here once sendData returns, whatever the
                            // callback does.
                            if (logfileInputStream != null) {
                                try {
                                    logfileInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
}
