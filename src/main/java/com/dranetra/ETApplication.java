package com.dranetra;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.db.DataBaseManager;
import com.dranetra.exceptions.DataBaseException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.IOUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Application class: holds the state shared by every activity of the process, that is the
 * additional database helper, one event database manager per event token, the activity transition
 * timer and the contractor logo.
 */
public class ETApplication extends Application {

    private static final String TAG = "ETApplication";

    /**
     * If no activity resumes within this time after another one paused, the application is taken
     * to be in the background.
     */
    private static final long MAX_ACTIVITY_TRANSITION_TIME_MS = 2000;

    private AdditionalDataBaseHelper additionalDataBaseHelper;

    /**
     * Opened event databases, by event token.
     */
    private final Map<String, DataBaseManager> dataBaseManagers = new HashMap<String, DataBaseManager>();

    private Timer activityTransitionTimer;

    /**
     * Set by the transition timer when no activity resumed in time.
     */
    private volatile boolean wasInBackground;

    private Drawable contractorLogo;

    private String contractorUrl;

    private boolean contractorLogoLoaded;

    @Override
    public void onCreate() {
        super.onCreate();
        additionalDataBaseHelper = new AdditionalDataBaseHelper(this);
    }

    /**
     * Returns the additional database helper shared by the whole process.
     *
     * @return The additional database helper.
     */
    public AdditionalDataBaseHelper getAdditionalDataBaseHelper() {
        return additionalDataBaseHelper;
    }

    /**
     * Returns the manager of the event database of the given token, opening it on first use. The
     * database file is {@code new File(IOUtils.getAppDirectory(this), token)}.
     *
     * @param token Event token, the name of the database file.
     * @param key Event database key.
     * @return The manager of the event database.
     * @throws DataBaseException FILE_NOT_FOUND when the file is missing, INVALID_DATABASE when the
     * file lacks a table the app needs.
     */
    public synchronized DataBaseManager getDBManager(String token, String key) throws DataBaseException {
        DataBaseManager dataBaseManager = dataBaseManagers.get(token);
        if (dataBaseManager != null) {
            return dataBaseManager;
        }

        File dbFile = new File(IOUtils.getAppDirectory(this), token);
        if (!dbFile.exists()) {
            LoggerFactory.obtainLogger(TAG).d("getDBManager# no database file for token " + token);
            throw new DataBaseException(DataBaseException.Type.FILE_NOT_FOUND,
                    "Database file not found: " + dbFile.getPath());
        }

        dataBaseManager = new DataBaseManager();
        dataBaseManager.attach(this, dbFile, key);
        if (!dataBaseManager.isDatabaseValid()) {
            LoggerFactory.obtainLogger(TAG).e("getDBManager# invalid database for token " + token);
            throw new DataBaseException(DataBaseException.Type.INVALID_DATABASE,
                    "Invalid database: " + dbFile.getPath());
        }

        dataBaseManagers.put(token, dataBaseManager);
        return dataBaseManager;
    }

    /**
     * Forgets the cached manager of the given token, so the next getDBManager opens the file
     * again.
     *
     * @param token Event token.
     */
    public synchronized void dropDBManager(String token) {
        dataBaseManagers.remove(token);
    }

    /**
     * Starts the activity transition timer. Called when an activity pauses; the next activity
     * stops it when it resumes.
     */
    public void startActivityTransitionTimer() {
        stopTimer();
        activityTransitionTimer = new Timer(true);
        activityTransitionTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                wasInBackground = true;
            }
        }, MAX_ACTIVITY_TRANSITION_TIME_MS);
    }

    /**
     * Stops the activity transition timer. Called when an activity resumes.
     */
    public void stopActivityTransitionTimer() {
        stopTimer();
        wasInBackground = false;
    }

    private void stopTimer() {
        if (activityTransitionTimer != null) {
            activityTransitionTimer.cancel();
            activityTransitionTimer = null;
        }
    }

    /**
     * Returns the contractor logo.
     *
     * @return The contractor logo, or null when none was set.
     */
    public Drawable getContractorLogo() {
        return contractorLogo;
    }

    /**
     * Sets the contractor logo.
     *
     * @param contractorLogo The contractor logo.
     */
    public void setContractorLogo(Drawable contractorLogo) {
        this.contractorLogo = contractorLogo;
    }

    /**
     * Returns the URL the contractor logo links to.
     *
     * @return The contractor URL, or null.
     */
    public String getContractorUrl() {
        return contractorUrl;
    }

    /**
     * Sets the URL the contractor logo links to.
     *
     * @param contractorUrl The contractor URL.
     */
    public void setContractorUrl(String contractorUrl) {
        this.contractorUrl = contractorUrl;
    }

    /**
     * Tells whether the contractor logo was downloaded in this process.
     *
     * @return true once the logo was downloaded.
     */
    public boolean getContractorLogoLoaded() {
        return contractorLogoLoaded;
    }

    /**
     * Records whether the contractor logo was downloaded in this process.
     *
     * @param contractorLogoLoaded true once the logo was downloaded.
     */
    public void setContractorLogoLoaded(boolean contractorLogoLoaded) {
        this.contractorLogoLoaded = contractorLogoLoaded;
    }

    /**
     * A downloaded image together with the URL (or token) the server sent with it.
     */
    public static class BitmapHelper {

        private final Bitmap bitmap;

        private final String url;

        /**
         * @param bitmap The image.
         * @param url The URL or token sent with the image; may be null.
         */
        public BitmapHelper(Bitmap bitmap, String url) {
            this.bitmap = bitmap;
            this.url = url;
        }

        /**
         * @return The image.
         */
        public Bitmap getBitmap() {
            return bitmap;
        }

        /**
         * @return The URL or token sent with the image; may be null.
         */
        public String getUrl() {
            return url;
        }
    }
}
