package com.dranetra.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the app keeps its files, and small stream and cursor helpers. The app directory holds one
 * event database per event token, the downloads in progress (token + ".download") and the images
 * folder; the log directory holds Log.txt and the leads CSV files.
 */
public class IOUtils {

    private static final String TAG = "IOUtils";

    private static final String LOG_DIRECTORY_NAME = "logs";

    private static final String IMAGES_DIRECTORY_NAME = "images";

    private static final String OLD_APP_DIRECTORY_NAME = "dranetra";

    private static final String TEMP_DB_SUFFIX = ".download";

    /**
     * @param ctx - context of the app
     * @return - the app's private files directory
     */
    public static File getAppDirectory(Context ctx) {
        return ctx.getFilesDir();
    }

    /**
     * @return - the directory an older version of the app kept its event databases in, on external
     * storage
     */
    public static File getOldAppDirectory() {
        return new File(Environment.getExternalStorageDirectory(), OLD_APP_DIRECTORY_NAME);
    }

    /**
     * @param ctx - context of the app
     * @return - the log directory in the app's files directory, created if missing
     */
    public static File getAppLogDirectory(Context ctx) {
        File dir = new File(ctx.getFilesDir(), LOG_DIRECTORY_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * @param ctx - context of the app
     * @return - the log directory in the app's external files directory, created if missing
     */
    public static File getAppExtLogDirectory(Context ctx) {
        File dir = new File(ctx.getExternalFilesDir(null), LOG_DIRECTORY_NAME);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * @param ctx - context of the app
     * @return - the app's external files directory, or null when there is none
     */
    public static File getExtStorageFile(Context ctx) {
        return ctx.getExternalFilesDir(null);
    }

    /**
     * @return - true when external storage is mounted read-write
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * @param ctx   - context of the app
     * @param token - event token
     * @return - the file an event database download is written to before it is installed
     */
    public static File getTempDbFile(Context ctx, String token) {
        return new File(getAppDirectory(ctx), token + TEMP_DB_SUFFIX);
    }

    /**
     * Read an image stored in the images folder of the app directory.
     *
     * @param ctx  - context of the app
     * @param name - file name in the images folder
     * @return - the decoded bitmap, or null when the file is missing or cannot be decoded
     */
    public static Bitmap findEventImageOnFileSystem(Context ctx, String name) {
        File file = new File(new File(getAppDirectory(ctx), IMAGES_DIRECTORY_NAME), name);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }

    /**
     * Copy a stream to another until its end. Neither stream is closed.
     *
     * @param in  - source
     * @param out - destination
     * @throws IOException - on read or write failure
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        out.flush();
    }

    /**
     * Close a cursor; null and already closed cursors are allowed.
     *
     * @param cursor - cursor, may be null
     */
    public static void safeCursorClose(Cursor cursor) {
        if (null != cursor && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
