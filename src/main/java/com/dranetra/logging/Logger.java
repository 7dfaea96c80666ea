package com.dranetra.logging;

import android.content.Context;
import android.util.Log;

import com.dranetra.utils.IOUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logger for one tag: d and e go to android.util.Log; appendLog also appends a timestamped line to
 * the device debug log, Log.txt in IOUtils.getAppLogDirectory. A null message is logged as "null".
 * Safe to use from any thread; failures to write the file are ignored.
 */
public class Logger {

    private static final String TAG = "Logger";

    /**
     * Name of the device debug log file.
     */
    public static final String LOG_FILE_NAME = "Log.txt";

    /**
     * Guards Log.txt across all loggers.
     */
    private static final Object FILE_LOCK = new Object();

    private final String tag;

    Logger(String tag) {
        this.tag = tag;
    }

    /**
     * Log a debug message.
     *
     * @param msg - message, may be null
     */
    public void d(String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    /**
     * Log an error message.
     *
     * @param msg - message, may be null
     */
    public void e(String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /**
     * Log an error message with its exception.
     *
     * @param msg - message, may be null
     * @param t   - exception
     */
    public void e(String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    /**
     * Log a debug message and append it, with a timestamp and the tag, to Log.txt.
     *
     * @param ctx - context of the app
     * @param msg - message, may be null
     */
    public void appendLog(Context ctx, String msg) {
        d(msg);
        String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + tag + ": " + msg + "\n";
        synchronized (FILE_LOCK) {
            Writer writer = null;
            try {
                File logFile = new File(IOUtils.getAppLogDirectory(ctx), LOG_FILE_NAME);
                writer = new FileWriter(logFile, true);
                writer.write(line);
            } catch (IOException ex) {
                Log.e(TAG, "appendLog# cannot write " + LOG_FILE_NAME, ex);
            } finally {
                if (null != writer) {
                    try {
                        writer.close();
                    } catch (IOException ex) {
                        // nothing more to do
                    }
                }
            }
        }
    }
}
