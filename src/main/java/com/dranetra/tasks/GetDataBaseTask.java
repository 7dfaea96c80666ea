package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ProgressBar;

import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.NetworkHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Downloads the database of an event and installs it as the file named by the event token in the
 * app directory. execute needs a device id, a token and the event name, in that order. On success
 * the callback receives the version of the downloaded database. Download progress (sizes in Kb)
 * and messages reach the callback on the UI thread, and the horizontal progress dialog when it is
 * displayed. A cancelled download installs nothing and ends in onCancel.
 */
public class GetDataBaseTask extends
        AsyncTask<String, Object, AsyncTaskResult<Integer>> {

    public interface Callback {

        public void onSuccess(int result);

        public void onError(Exception exception);

        public void onCancel();

        public void onProgressMaxSize(int size);

        public void onUpdateProgress(int progress);

        public void onMessageUpdate(String message);
    }

    /**
     * Receives the download progress from NetworkClient.importDataBase, on the background thread.
     */
    public interface OnDownloadSizeListener {

        public void onUpdateMaxSize(int size);

        public void onUpdateMessage(String message);

        public void onUpdateSize(int size);
    }

    private static final String TAG = "GetDataBaseTask";
    // Kinds of progress passed through publishProgress as the first value.
    private static final int PROGRESS_MAX_SIZE = 0;
    private static final int PROGRESS_SIZE = 1;
    private static final int PROGRESS_MESSAGE = 2;
    private final Activity activity;
    private final ProgressBar progressBar;
    private final Callback callback;
    private final boolean displayProgressDialog;
    private ProgressDialog progress;
    private String deviceId;
    private String token;
    private String eventName;

    /**
     * Handed to importDataBase. It is called on the background thread, so each value goes through
     * publishProgress to the UI thread. (A class cannot implement its own nested interface, hence
     * the separate instance.)
     */
    private final OnDownloadSizeListener downloadSizeListener = new OnDownloadSizeListener() {
        @Override
        public void onUpdateMaxSize(int size) {
            publishProgress(PROGRESS_MAX_SIZE, size);
        }

        @Override
        public void onUpdateMessage(String message) {
            publishProgress(PROGRESS_MESSAGE, message);
        }

        @Override
        public void onUpdateSize(int size) {
            publishProgress(PROGRESS_SIZE, size);
        }
    };

    /**
     * @param activity              the activity the task reports to
     * @param progressBar           shown while the task runs; may be null (all callers pass null)
     * @param key                   the event database key. The caller opens the installed file
     *                              with it, so the task does not use it.
     * @param callback              receives the outcome and the progress; may be null
     * @param currentVersion        the locally stored database version (the callers pass 0). Not
     *                              used: the request asks for the server's current version.
     * @param fullDownload          always true at the call sites; every download is a whole file,
     *                              so it changes nothing
     * @param displayProgressDialog when true, a horizontal progress dialog follows the download
     *                              and cancelling it cancels the download
     */
    public GetDataBaseTask(Activity activity, ProgressBar progressBar, String key, Callback callback,
                           int currentVersion, boolean fullDownload, boolean displayProgressDialog) {
        this.activity = activity;
        this.progressBar = progressBar;
        this.callback = callback;
        this.displayProgressDialog = displayProgressDialog;
    }

    /**
     * Any exception thrown while dismissing, including one on a dialog that was never shown, is
     * swallowed.
     */
    private void DismissProgressDialog() {
        try {
            this.progress.dismiss();
            this.progress = null;
        } catch (Exception e) {
        }
    }

    private void DisplayProgressDialog(Activity activity, String message,
                                       int progressStyle, boolean cancelable) {
        try {
            this.progress = new ProgressDialog(activity);
            switch (progressStyle) {
                case ProgressDialog.STYLE_HORIZONTAL:
                    this.progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    this.progress.setProgress(0);
                    break;
                default:
                    this.progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    break;
            }
            this.progress.setMessage(message);
            this.progress.setCancelable(cancelable);
            this.progress.show();
        } catch (Exception exception) {
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (this.progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (displayProgressDialog) {
            DisplayProgressDialog(activity,
                    activity.getString(R.string.task_synching_db_message),
                    ProgressDialog.STYLE_HORIZONTAL, true);
            if (progress != null) {
                // Back cancels the download; a stray touch outside the dialog does not. The task
                // is not interrupted: the copy loop sees isCancelled() and stops.
                progress.setCanceledOnTouchOutside(false);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancel(false);
                    }
                });
            }
        }
    }

    @Override
    protected AsyncTaskResult<Integer> doInBackground(String... args) {
        // Expects args in the order device id, token, event name.
        deviceId = args[0];
        token = args[1];
        eventName = args[2];
        if (NetworkHelper.isNetworkReachable(activity)) {
            try {
                int serverVersion = NetworkClient.getDataBaseVersion(activity, deviceId, token);
                LoggerFactory.obtainLogger(TAG).appendLog(activity,
                        "Downloading database; event: " + eventName + ", version: " + serverVersion);
                // The request asks for the version the server reported just now (/db/version),
                // not the locally stored one: the download is always the server's current file.
                // The returned version is the one the server actually sent (Content-Disposition).
                int version = NetworkClient.importDataBase(activity, deviceId, token, serverVersion,
                        downloadSizeListener, this);
                File tempFile = IOUtils.getTempDbFile(activity, token);
                // importDataBase swallows the cancellation and still returns, so the partial file
                // must not be installed. onCancelled runs instead of onPostExecute.
                if (isCancelled()) {
                    tempFile.delete();
                    return new AsyncTaskResult<Integer>(version);
                }
                installDataBase(tempFile, new File(IOUtils.getAppDirectory(activity), token));
                return new AsyncTaskResult<Integer>(version);
            } catch (Exception exception) {
                // A reply without Content-Length fails with NumberFormatException, so every
                // exception is caught, not only server errors.
                return new AsyncTaskResult<Integer>(exception);
            }
        } else {
            // An unreachable network is reported as a ServerAccessException with error code 0.
            return new AsyncTaskResult<Integer>(new ServerAccessException());
        }
    }

    /**
     * Moves the downloaded file over the event database. Both files are in the app directory, so
     * a rename normally does it; if the rename fails the file is copied and the temp file removed.
     */
    private void installDataBase(File tempFile, File dbFile) throws IOException {
        if (tempFile.renameTo(dbFile)) {
            return;
        }
        FileInputStream in = new FileInputStream(tempFile);
        try {
            FileOutputStream out = new FileOutputStream(dbFile);
            try {
                IOUtils.copyFile(in, out);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        tempFile.delete();
    }

    /**
     * Runs on the UI thread with the kind of progress first and its value second.
     */
    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);
        switch ((Integer) values[0]) {
            case PROGRESS_MAX_SIZE:
                if (progress != null) {
                    progress.setMax((Integer) values[1]);
                }
                if (callback != null) {
                    callback.onProgressMaxSize((Integer) values[1]);
                }
                break;
            case PROGRESS_SIZE:
                if (progress != null) {
                    progress.setProgress((Integer) values[1]);
                }
                if (callback != null) {
                    callback.onUpdateProgress((Integer) values[1]);
                }
                break;
            default:
                if (progress != null) {
                    progress.setMessage((String) values[1]);
                }
                if (callback != null) {
                    callback.onMessageUpdate((String) values[1]);
                }
                break;
        }
    }

    @Override
    protected void onCancelled(AsyncTaskResult<Integer> result) {
        super.onCancelled(result);
        DismissProgressDialog();
        if (this.progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        LoggerFactory.obtainLogger(TAG).appendLog(activity, "Downloading database cancelled");
        if (callback != null) {
            callback.onCancel();
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Integer> result) {
        super.onPostExecute(result);
        DismissProgressDialog();
        if (this.progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
        if (result.getError() == null) {
            LoggerFactory.obtainLogger(TAG).appendLog(activity,
                    "Downloading database success, version: " + result.getResult());
            // A manager cached for this token still points at the replaced file, so it is
            // dropped before the caller asks for the database again.
            ((ETApplication) activity.getApplication()).dropDBManager(token);
            if (callback != null) {
                callback.onSuccess(result.getResult());
            }
        } else {
            // Server errors log their numeric code, and anything else logs its message. Both cases
            // then go to onError unchanged.
            if (result.getError() instanceof ServerAccessException) {
                LoggerFactory.obtainLogger(TAG).appendLog(
                        activity,
                        "Downloading database failed; " + "error code: "
                                + ((ServerAccessException) result.getError()).getErrorCode());
            } else {
                LoggerFactory.obtainLogger(TAG).appendLog(
                        activity,
                        "Downloading database failed; " + "message:"
                                + result.getError().getMessage());
            }
            if (callback != null) {
                callback.onError(result.getError());
            }
        }
    }
}
