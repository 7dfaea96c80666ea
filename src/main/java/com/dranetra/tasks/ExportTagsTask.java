/*
 * Uploads a list of tags through NetworkClient.exportTag and, on success, writes the tags the
 * server returns back through DataBaseManager.updateTagList. onPreExecute optionally shows a
 * spinner. doInBackground checks reachability and skips the request for an empty list.
 * onPostExecute dismisses the dialog, persists and logs the response, then calls onSuccess or
 * onError. Exceptions inside the dialog helpers are logged at debug and error level instead of
 * being discarded.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Tag;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.NetworkHelper;

import java.util.List;

/**
 * Class for handling tag export.
 *
 */
public class ExportTagsTask extends
        AsyncTask<String, Void, AsyncTaskResult<List<Tag>>> {

    public interface Callback {

        public void onSuccess(List<Tag> response);

        public void onError(Exception exception);

    }

    private static final String TAG = "ExportTagTask";
    private final Activity activity;
    private final Callback callback;
    private final DataBaseManager dataBaseManager;
    /**
     * Filled from the first argument in doInBackground, just as token is filled from the second.
     */
    private String deviceId;
    /**
     * When false, progress stays null, and the dismiss call in onPostExecute then throws inside
     * its try and is logged.
     */
    private boolean displayProgressDialog;
    private ProgressDialog progress;
    private List<Tag> tagList;
    private String token;


    /**
     * tagList is kept by reference and read in doInBackground. When dataBaseManager is null,
     * exported tags are not written back.
     */
    public ExportTagsTask(Activity activity,
                          DataBaseManager dataBaseManager, List<Tag> tagList, Callback callback, boolean displayProgressDialog) {
        this.activity = activity;
        this.dataBaseManager = dataBaseManager;
        this.tagList = tagList;
        this.callback = callback;
        this.displayProgressDialog = displayProgressDialog;
    }

    /**
     * The catch covers the case where no dialog was shown and progress is null, so the log lines
     * here appear after every export run without a dialog.
     */
    private void DismissProgressDialog() {
        try {
            this.progress.dismiss();
            this.progress = null;
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).d("DismissProgressDialog# " + "exception thrown while dismissing progress...");
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        }
    }

    /**
     * Only STYLE_HORIZONTAL gets a horizontal bar at 0; any other style becomes a spinner.
     */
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
        } catch (Exception e) {
            LoggerFactory.obtainLogger(TAG).d("DisplayProgressDialog# " + "exception thrown while displaying progress...");
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
        }
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        if (displayProgressDialog) {
            DisplayProgressDialog(activity,
                    activity.getString(R.string.task_export_tags_message),
                    ProgressDialog.STYLE_SPINNER, false);
        }
    }

    @Override
    protected AsyncTaskResult<List<Tag>> doInBackground(String... args) {
        deviceId = args[0];
        token = args[1];
        // Starts null so that an empty list is a success with no payload: for a list of size 0 no
        // request is sent, and onSuccess later receives null.
        List<Tag> result = null;
        // attempt to check network state
        if (NetworkHelper.isNetworkReachable(activity)) {
            try {
                // A null tagList throws here, and the exception is caught below and returned as an
                // error result.
                if (tagList.size() > 0) {
                    LoggerFactory.obtainLogger(TAG).appendLog(activity, "Exporting tags; size: " + tagList.size());
                    result = NetworkClient.exportTag(activity, deviceId, token, tagList);
                }
                return new AsyncTaskResult<List<Tag>>(result);
            } catch (Exception exception) {
                return new AsyncTaskResult<List<Tag>>(exception);
            }
        } else {
            // With no reachable network no request is made, and the failure reports error code 0.
            return new AsyncTaskResult<List<Tag>>(new ServerAccessException());
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<List<Tag>> result) {
        super.onPostExecute(result);
        DismissProgressDialog();
        if (result.getError() == null) {
            // The write-back needs both a non-null response and a database manager, and the
            // success log sits inside that check, so it is written only when the response is
            // persisted.
            if (result != null && result.getResult() != null) {
                if (dataBaseManager != null) {
                    LoggerFactory.obtainLogger(TAG).appendLog(
                            activity,
                            "Exporting tags success, " + "response: "
                                    + String.valueOf(result.getResult()));
                    // The list passed is the server's response, not the tagList that was sent.
                    dataBaseManager.updateTagList(result.getResult());
                }
            }
            // The callback receives the server's list, or null when the tag list was empty and
            // nothing was exported.
            if (callback != null) {
                callback.onSuccess(result.getResult());
            }
        } else {
            if (result.getError() instanceof ServerAccessException) {
                LoggerFactory.obtainLogger(TAG).appendLog(
                        activity,
                        "Exporting tags failed; " + "error code: "
                                + ((ServerAccessException) result.getError()).getErrorCode());
            } else {
                LoggerFactory.obtainLogger(TAG).appendLog(
                        activity,
                        "Exporting tags failed; " + "message:"
                                + result.getError().getMessage());
            }
            // Offline and server errors arrive here as ServerAccessException, and anything else
            // the export threw arrives unchanged.
            if (callback != null) {
                callback.onError(result.getError());
            }
        }
    }
}
