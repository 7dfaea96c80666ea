/*
 * Sends a leads file and a message to a recipient through NetworkClient.saveLeadsFile on a
 * background thread while a non-cancelable spinner dialog covers the activity. onPreExecute logs
 * and shows the dialog. doInBackground checks reachability, makes the call, and turns an
 * IOException or ServerAccessException into an error-carrying AsyncTaskResult. onPostExecute
 * dismisses the dialog, logs the outcome and picks one of three callback methods. The progress
 * field is the state shared between the UI-thread methods: the display helper sets it and the
 * dismiss helper clears it.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.NetworkHelper;

import java.io.IOException;
import java.net.SocketTimeoutException;

public class EmailLeadsTask extends
        AsyncTask<String, Void, AsyncTaskResult<Void>> {

    /**
     * onTimeout is chosen only for a SocketTimeoutException; every other failure goes to onError.
     */
    public interface Callback {

        public void onSuccess();

        public void onTimeout();

        public void onError(Exception exception);

    }

    private static final String TAG = "EmailLeadsTask";
    private Activity activity;

    private Callback callback;

    private ProgressDialog progress;

    public EmailLeadsTask(Activity activity, Callback callback) {
        this.activity = activity;
        this.callback = callback;
    }

    /**
     * Any exception during dismissal, such as progress being null because showing the dialog
     * failed, is swallowed so that onPostExecute still reaches the callback.
     */
    private void DismissProgressDialog() {
        try {
            this.progress.dismiss();
            this.progress = null;
        } catch (Exception e) {
        }
    }

    /**
     * Only STYLE_HORIZONTAL gets a horizontal bar starting at 0, and any other style value falls
     * back to a spinner. An exception while building or showing the dialog is swallowed, and the
     * task then runs without a dialog.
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
        } catch (Exception exception) {
        }
    }

    @Override
    protected void onPreExecute() {
        LoggerFactory.obtainLogger(TAG).appendLog(activity,
                "Emailing leads");
        super.onPreExecute();
        DisplayProgressDialog(activity,
                activity.getString(R.string.task_email_leads_message),
                ProgressDialog.STYLE_SPINNER, false);
    }

    @Override
    protected AsyncTaskResult<Void> doInBackground(String... args) {
        // Expects at least seven arguments in this fixed order: device id, token, recipient,
        // message, inline flag, leads file path, leads file name.
        String deviceId = args[0];
        String token = args[1];
        String mailTo = args[2];
        String message = args[3];
        String inline = args[4];
        String leadFilePath = args[5];
        String leadFileName = args[6];

        // attempt to check network state
        if (NetworkHelper.isNetworkReachable(activity)) {
            try {
                NetworkClient.saveLeadsFile(activity, mailTo, message, inline,
                        leadFilePath, leadFileName, deviceId, token);
            } catch (IOException exception) {
                return new AsyncTaskResult<Void>(exception);
            } catch (ServerAccessException e) {
                return new AsyncTaskResult<Void>(e);
            }
            // Reached only when saveLeadsFile returns normally; a result with no error is what
            // onPostExecute treats as success.
            return new AsyncTaskResult<Void>();
        } else {
            return new AsyncTaskResult<Void>(new ServerAccessException());
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Void> result) {
        super.onPostExecute(result);
        DismissProgressDialog();
        // A null error means success; there is no payload because the result type is Void.
        if (result.getError() == null) {
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            if (result.getError() instanceof ServerAccessException) {
                // For the offline case built in doInBackground, this logs error code 0.
                LoggerFactory.obtainLogger(TAG).appendLog(
                        activity,
                        "Emailing leads failed; " + "error code: "
                                + ((ServerAccessException) result.getError()).getErrorCode());
            } else if (result.getError() instanceof SocketTimeoutException) {
                LoggerFactory.obtainLogger(TAG).appendLog(
                        activity,
                        "Emailing leads timed out");
            } else {
                LoggerFactory.obtainLogger(TAG).appendLog(
                        activity,
                        "Emailing leads failed; "
                                + "message:" + result.getError().getMessage());
            }
            if (callback != null) {
                // SocketTimeoutException is a subclass of IOException, so a timeout is caught in
                // doInBackground by the IOException branch and ends up here, where it goes to
                // onTimeout instead of onError.
                if (result.getError() instanceof SocketTimeoutException) {
                    callback.onTimeout();
                } else {
                    callback.onError(result.getError());
                }
            }
        }
    }
}
