/*
 * Loads images from URLs into ImageViews, scaling each to fit a fixed width and height on a white
 * background and caching both the downloaded original and the scaled copy as PNG files in the
 * app's cache directory. getImage shows the resized placeholder at once. It then either decodes a
 * cached copy on a new thread and hands it back through a main-looper Handler, or queues the view
 * and URL. The queue is served one download at a time: loadNext starts a DownloadImageTask only
 * while status is false, and onPostExecute pops the head and calls loadNext again. The view's tag
 * holds the last URL asked for, so a late result for an older URL is not shown. Static methods
 * delete cached files by prefix or by age.
 */
package ua.com.telvolio.gscafe;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class ImageLoader {
    private static final String LOG_TAG = "dLog-Image";
    private Context context;
    private int width;
    private int height;
    private Bitmap placeholder;
    /**
     * True while a DownloadImageTask is running; loadNext starts a new one only when it is false,
     * and onPostExecute resets it.
     */
    private Boolean status = false;
    /**
     * Pending requests kept as two parallel lists: index 0 of each is the request being
     * downloaded, so both must be added and removed together.
     */
    private List<ImageView> listImageView = new ArrayList<>();
    private List<String> listUrl = new ArrayList<>();

    /**
     * Prefix of every file this loader writes, which is what clearImages() matches on.
     */
    private final String FILE_PREFIX = "upload_img";

    /**
     * Default size is 128 by 72. The placeholder is scaled once here and, through resize, cached
     * under the prefix plus "placeholder", so later loaders of the same size decode it from disk.
     */
    public ImageLoader(Context context) {
        this.width = 128;
        this.height = 72;
        this.context = context;
        this.placeholder = resize(BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder), this.width, this.height, true, this.getCacheDir() + FILE_PREFIX + "placeholder");
    }

    /**
     * Same as the default constructor but with a chosen target size; width and height also go into
     * every cache file name, so loaders of different sizes keep separate copies.
     */
    public ImageLoader(Context context, int width, int height) {
        this.context = context;
        this.width = width;
        this.height = height;
        this.placeholder = resize(BitmapFactory.decodeResource(context.getResources(), R.drawable.placeholder), this.width, this.height, true, this.getCacheDir() + FILE_PREFIX + "placeholder");
    }

    /**
     * Deletes every file in the cache directory whose name starts with the loader's prefix:
     * downloaded originals, scaled copies and the cached placeholder. Delete failures are logged
     * and the loop goes on.
     */
    public void clearImages() {
        String path = this.getCacheDir();
        File dirImages = new File(path);
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.startsWith(FILE_PREFIX)) {
                    return true;
                }
                return false;
            }
        };
        Log.d(LOG_TAG, "clearImages");

        // path ends with "/", so path + name is the full file path.
        for (String name: dirImages.list(filter)) {
            try {
                (new File(path + name)).delete();
            } catch (Exception ex) {
                Log.d(LOG_TAG, ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Same as clearImages() but with a caller-given name prefix, which is matched against bare
     * file names without the directory.
     */
    public void clearImages(final String startWith) {
        String path = this.getCacheDir();
        File dirImages = new File(path);
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.startsWith(startWith)) {
                    return true;
                }
                return false;
            }
        };
        Log.d(LOG_TAG, "clearImages startWith");
        for (String name: dirImages.list(filter)) {
            try {
                (new File(path + name)).delete();
            } catch (Exception ex) {
                Log.d(LOG_TAG, ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Static form of clearImages(String) for callers without a loader; it resolves the directory
     * from the given context.
     */
    public static void clearImages(Context context, final String startWith) {
        String path = getCacheDir(context);
        File dirImages = new File(path);
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                if (name.startsWith(startWith)) {
                    return true;
                }
                return false;
            }
        };
        Log.d(LOG_TAG, "clearImages startWith Static");
        for (String name: dirImages.list(filter)) {
            try {
                (new File(path + name)).delete();
            } catch (Exception ex) {
                Log.d(LOG_TAG, ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Removes files older than a week that either look like images by extension or carry the
     * loader's prefix, so the scaled copies and originals, which have no extension, are covered
     * too.
     */
    public static void clearOldImages(Context context) {
        String path = getCacheDir(context);
        File dirImages = new File(path);
        final Date dt = new Date();
        FilenameFilter filter = new FilenameFilter() {
            public boolean accept(File dir, String name) {
                // The whole name lower-cased, so the extension checks ignore case; the prefix
                // check also uses it, which matches because the prefix is lower case.
                String extension = name.toLowerCase();
                File lm = new File(dir.toString() + "/" + name);
                // For example, a file named upload_img6162_128_72 last changed eight days ago
                // passes both tests and is deleted, while a photo.jpg changed yesterday fails the
                // age test and stays.
                if ((lm.lastModified()   < dt.getTime() - 604_800_000) &&  //Старше 1 недели 24 * 60 * 60 * 1000 * 7 = 604 800 000
                        (extension.endsWith(".bmp")  ||
                                extension.endsWith(".png")  ||
                                extension.endsWith(".jpg")  ||
                                extension.endsWith(".jpeg") ||
                                extension.endsWith(".gif")  ||
                                extension.startsWith("upload_img"))) {
                    return true;
                }
                return false;
            }
        };
        Log.d(LOG_TAG, "clearOldImages Static");
        for (String name: dirImages.list(filter)) {
            try {
                File file = new File(path + name);
                Log.d(LOG_TAG, "remove file " + file.getAbsolutePath());
                file.delete();
            } catch (Exception ex) {
                Log.d(LOG_TAG, ex.getMessage());
                ex.printStackTrace();
            }
        }
    }

    /**
     * Shows the placeholder first and the real image later; it must run on the main thread, since
     * it sets the bitmap and tag directly and may start an AsyncTask.
     */
    public void getImage(ImageView bmImage, String url) {
        String fileNameAbs = this.getFilePath(url);
        String fileNameCache = this.cacheFileName(fileNameAbs);
        // The view shows only the image it asked for last; an earlier request that ends later is
        // dropped.
        bmImage.setTag(url);
        try {
            // A failure to show the placeholder is only printed and does not stop the load.
            bmImage.setImageBitmap(this.placeholder);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Only the scaled copy counts here; when just the original is on disk, the request goes
        // through the queue, where the task rescales it.
        if (this.cacheExists(fileNameCache)) {
            // Создание Handler в главном потоке
            Handler h = new Handler(Looper.getMainLooper()) {
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Bundle data = msg.getData(); // Получаем данные из сообщения
                    try {
                        if (url.equals(bmImage.getTag()))
                            bmImage.setImageBitmap(data.getParcelable("img"));
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            };
            // Запускаем поток
            new SetFromCache(fileNameCache, h);
            // Returning here keeps cached images out of the download queue.
            return;
        }

        // Both lists grow together so the same index refers to one request.
        listImageView.add(bmImage);
        listUrl.add(url);
        loadNext();
    }

    /**
     * Starts the head request only when no task runs; otherwise the running task's onPostExecute
     * calls back here, so the queue drains in order, one download at a time.
     */
    public void loadNext() {
        if ((this.status == false)&&(listImageView.size() > 0)) {
            this.status = true;
            ImageView bmImage = listImageView.get(0);
            String url = listUrl.get(0);
            new DownloadImageTask(bmImage).execute(url);
        }
    }

    /**
     * Scales a bitmap to fit inside width by height while keeping its aspect ratio, centres it on
     * a white canvas of that size, and saves the result as PNG to fileName plus the size suffix.
     * If that file already exists, it is decoded and returned, and originalBitmap is not used.
     */
    public Bitmap resize(Bitmap originalBitmap, float width, float height, boolean filter, String fileName) {
        Bitmap scaledBitmap = null;
        Bitmap tempScaledBitmap = null;
        String fileNameCache = this.cacheFileName(fileName);
        if (this.cacheExists(fileNameCache)) {
            return BitmapFactory.decodeFile(fileNameCache);
        }
        try {

            // Измерим картинку и вычислим соотношение сторон
            double ratio = Math.min(width / (float) originalBitmap.getWidth(), height / (float) originalBitmap.getHeight());
            int newWidth = Math.round((float) ratio * (float) originalBitmap.getWidth());
            int newHeight = Math.round((float) ratio * (float) originalBitmap.getHeight());
            scaledBitmap = Bitmap.createScaledBitmap(originalBitmap, newWidth, newHeight, filter);

            Bitmap.Config conf = Bitmap.Config.ARGB_8888;
            int[] pixels = new int[(int) width * (int) height];
            // White fills the bars left where the source's aspect ratio differs from the target.
            Arrays.fill(pixels, 0, pixels.length, Color.WHITE);

            // The mutable copy is needed because a Canvas can only draw into a mutable bitmap, and
            // createBitmap from a pixel array gives an immutable one.
            tempScaledBitmap = Bitmap.createBitmap(pixels, Math.round(width), Math.round(height), conf).copy(
                    Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(tempScaledBitmap);
            canvas.drawBitmap(scaledBitmap, Math.round((width - newWidth) / 2), Math.round((height - newHeight) / 2), null);
            FileOutputStream out = null;
            // A failed write is only printed; the scaled bitmap is still returned so the caller
            // gets the image.
            try {
                out = new FileOutputStream(fileNameCache);
                tempScaledBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            return tempScaledBitmap;
        } catch (Exception ex) {
            if (ex.getMessage() != null) {
                Log.d(LOG_TAG, ex.getMessage());
            }
            ex.printStackTrace();
        }
        return tempScaledBitmap;
    }

    /**
     * Проверяет есть-ли изображение в кеше
     */
    private boolean cacheExists(String fileName) {
        File f = new File(fileName);
        return f.exists();
    }

    /**
     * Appends the target size, e.g. a path ending upload_img6162 becomes one ending
     * upload_img6162_128_72, so each size of the same source has its own file.
     */
    private String cacheFileName(String fileName) {
        return fileName + "_" + this.width + "_" + this.height;
    }

    /**
     * Возвращает имя файла
     */
    private String getFilePath(String url) {
        // The file name is the URL's bytes in hex, so "ab" becomes "6162" and the name is twice
        // the URL's byte length. The bytes use the platform default charset. A URL over 100 bytes
        // takes its MD5 instead, so the name stays within the file system's 255-byte limit.
        StringBuilder sb = new StringBuilder();
        for (byte b : url.getBytes()) {
            sb.append(String.format("%02x", b));
        }
        String fileName = sb.length() > 200 ? Common.md5(url) : sb + "";
        return this.getCacheDir() + FILE_PREFIX + fileName;
    }

    public String getCacheDir() {
        return getCacheDir(this.context);
    }

    /**
     * Uses external cache storage when it is mounted and internal cache storage otherwise, so the
     * directory can differ between calls if the storage state changes.
     */
    public static String getCacheDir(Context context) {
        File cacheDir;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            cacheDir = context.getExternalCacheDir();
        else
            cacheDir = context.getCacheDir();
        // Every path + name concatenation relies on this trailing "/".
        return cacheDir.getAbsolutePath() + "/";
    }

    /**
     * Runs one queued request, checking the scaled cache, then a previously downloaded original,
     * and only then the network. It is started only by loadNext, so at most one runs at a time and
     * its request sits at index 0 of both lists.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            // Spaces are escaped before the URL is used both for the download and for the file
            // name.
            String urldisplay = urls[0].replace(" ", "%20");
            String fileNameAbs = getFilePath(urldisplay);
            File fileAbs = new File(fileNameAbs);
            String fileNameCache = cacheFileName(fileNameAbs);
            Bitmap bitmap = null;

            if (cacheExists(fileNameCache)) {
                return BitmapFactory.decodeFile(fileNameCache);
            }

            // The original is left from an earlier download, possibly at another size, so only
            // rescaling is needed; resize also writes the scaled cache file.
            if (fileAbs.exists()) {
                bitmap = BitmapFactory.decodeFile(fileNameAbs);
                bitmap = resize(bitmap, width, height, true, fileNameAbs);
                return bitmap;
            }

            FileOutputStream out = null;
            int i = 0;
            InputStream in = null;
            try {
                in = new URL(urldisplay).openStream();
                // The first pass only counts reads of up to 1024 bytes each; the data is thrown
                // away.
                byte[] buffer = new byte[1024];
                while (in.read(buffer) > 0) {
                    if (++i > 400) {
                        break;
                    }
                }
                // Once 400 reads have returned data, the image is skipped and null is returned, so
                // onPostExecute keeps the placeholder; the finally block still closes the stream.
                if (i >= 400) {
                    Log.d(LOG_TAG, "i = " + i);
                    return  bitmap;
                }
                in.close();
                in = new URL(urldisplay).openStream();
                bitmap = BitmapFactory.decodeStream(in);
                // The full-size original is saved before scaling so a later request at another
                // size finds it through the fileAbs check above without downloading again.
                out = new FileOutputStream(fileNameAbs);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                bitmap = resize(bitmap, width, height, true, fileNameAbs);
            } catch (Exception e) {
                Log.d(LOG_TAG, "Image Exception");
                Log.d(LOG_TAG, "urldisplay = " + urldisplay);
                if (e.getMessage() != null) {
                    Log.d(LOG_TAG, e.getMessage());
                }
                e.printStackTrace();
                return null;
            } finally {
                try{
                    if (out != null){
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try{
                    if (in != null){
                        in.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            return bitmap;
        }

        /**
         * Runs on the main thread. The result is shown only if the view's tag still equals this
         * request's URL. The head is popped and status cleared whether or not the load worked, so
         * one failed URL does not stall the queue.
         */
        protected void onPostExecute(Bitmap result) {
            if (result != null && listUrl.get(0).equals(bmImage.getTag())) {
                try {
                    bmImage.setImageBitmap(result);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            listImageView.remove(0);
            listUrl.remove(0);
            status = false;
            loadNext();
        }
    }

    /**
     * Decodes a cached scaled file off the main thread and passes the bitmap to the handler in a
     * Bundle under the key img, which handleMessage in getImage reads back.
     */
    class SetFromCache implements Runnable {
        // Создаем свой конструктор, который принимает имя файла,
        // по которому будем читать из кеша и handler,
        // с помощью которого передадим полученный рисунок в UI поток
        private Handler h;
        private String fileNameCache;

        public SetFromCache(String fileNameCache, Handler h) {
            this.fileNameCache = fileNameCache;
            this.h = h;
            new Thread(this).start(); // запускаем поток
        }

        public void run() {
            Bundle bun = new Bundle(); // упаковка
            bun.putParcelable("img", BitmapFactory.decodeFile(this.fileNameCache)); // получаем рисунок из кеша
            Message msg = new Message();
            msg.setData(bun); // кладем данные в сообщение
            h.sendMessage(msg); // отправляем в UI поток через handler
        }
    }
}
