/*
 * Activates an event on the server for a device id and a registration code, and hands the Event
 * returned by NetworkClient.activateEvent to the callback. A spinner dialog is shown in
 * onPreExecute only when the constructor flag asks for it. doInBackground wraps either the event
 * or any thrown exception in an AsyncTaskResult, and onPostExecute dismisses the dialog, logs the
 * outcome and forwards it to the callback. There is no reachability check, so offline failures
 * arrive as whatever the network call throws.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.entities.Event;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;

public class EventActivationTask extends
        AsyncTask<String, String, AsyncTaskResult<Event>> {

    public interface Callback {

        public void onSuccess(Event event);

        public void onError(Exception exception);
    }

    private static final String TAG = "EventActivationTask";
    private Activity activity;
    private Callback callback;
    /**
     * Set from the arguments in doInBackground rather than in the constructor, as is regCode.
     */
    private String deviceId;
    /**
     * When false, no dialog is created, progress stays null and the dismiss helper's swallowed
     * exception absorbs this.
     */
    private boolean displayProgressDialog;
    private ProgressDialog progress;
    private String regCode;

    public EventActivationTask(Activity activity, Callback callback, boolean displayProgressDialog) {
        this.activity = activity;
        this.callback = callback;
        this.displayProgressDialog = displayProgressDialog;
    }

    /**
     * Called unconditionally in onPostExecute, so it must tolerate progress being null when no
     * dialog was shown.
     */
    private void DismissProgressDialog() {
        try {
            this.progress.dismiss();
            this.progress = null;
        } catch (Exception e) {
        }
    }

    /**
     * Only STYLE_HORIZONTAL gets a horizontal bar at 0; any other style becomes a spinner, and
     * failures are swallowed.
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
        super.onPreExecute();
        if (displayProgressDialog) {
            DisplayProgressDialog(activity,
                    activity.getString(R.string.task_event_activation_message),
                    ProgressDialog.STYLE_SPINNER, false);
        }
    }

    @Override
    protected AsyncTaskResult<Event> doInBackground(String... args) {
        // Every exception, checked or unchecked, is caught and returned, so onPostExecute always
        // receives a result object and decides between success and error from it.
        try {
            // Arguments are read by position: the device id first, then the registration code.
            deviceId = args[0];
            regCode = args[1];
            LoggerFactory.obtainLogger(TAG).appendLog(activity,
                    "Activating regCode; regCode: " + regCode);
            Event result = NetworkClient.activateEvent(activity, deviceId, regCode);
            return new AsyncTaskResult<Event>(result);
        } catch (Exception exception) {
            return new AsyncTaskResult<Event>(exception);
        }
    }

    @Override
    protected void onProgressUpdate(String... values) {
        super.onProgressUpdate(values);
        // runs on the UI thread; show the new progress message
        progress.setMessage(values[0]);
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Event> result) {
        super.onPostExecute(result);
        DismissProgressDialog();
        if (result.getError() == null) {
            Event event = result.getResult();
            LoggerFactory.obtainLogger(TAG).appendLog(
                    activity, "Event activation success, response: " + event);
            if (callback != null) {
                callback.onSuccess(event);
            }
        } else {
            if (result.getError() instanceof ServerAccessException) {
                LoggerFactory.obtainLogger(TAG).appendLog(
                        activity,
                        "Event activation failed; " + "error code: "
                                + ((ServerAccessException) result.getError()).getErrorCode());
            } else {
                LoggerFactory.obtainLogger(TAG).appendLog(
                        activity,
                        "Event activation failed; " + "message:"
                                + result.getError().getMessage());
            }
            // Non-server failures were logged by their message only, but the callback receives the
            // full exception in both cases.
            if (callback != null) {
                callback.onError(result.getError());
            }
        }
    }
}
