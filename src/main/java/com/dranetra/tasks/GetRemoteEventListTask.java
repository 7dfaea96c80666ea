package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.entities.Event;
import com.dranetra.entities.Registration;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.NetworkHelper;

import java.util.List;

/**
 * Fetches the events activated for the device and stores them, with their profiles' nicknames, in
 * the additional database, so the caller reads them back with getEventList(). execute needs a
 * device id.
 */
public class GetRemoteEventListTask extends
        AsyncTask<String, Void, AsyncTaskResult<List<Event>>> {

    public interface Callback {

        public void onSuccess();

        public void onError(Exception exception);
    }

    private static final String TAG = "GetRemoteEventListTask";
    private final Activity activity;
    private final Callback callback;
    private final boolean displayProgressDialog;
    private ProgressDialog progress;
    private String deviceId;

    public GetRemoteEventListTask(Activity activity, boolean displayProgressDialog, Callback callback) {
        this.activity = activity;
        this.displayProgressDialog = displayProgressDialog;
        this.callback = callback;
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
        if (displayProgressDialog) {
            DisplayProgressDialog(activity,
                    activity.getString(R.string.task_get_event_list_message),
                    ProgressDialog.STYLE_SPINNER, false);
        }
    }

    @Override
    protected AsyncTaskResult<List<Event>> doInBackground(String... args) {
        // Expects args in the order device id.
        deviceId = args[0];
        if (NetworkHelper.isNetworkReachable(activity)) {
            try {
                LoggerFactory.obtainLogger(TAG).appendLog(activity, "Getting event list");
                List<Event> events = NetworkClient.getEventActivationList(activity, deviceId);
                if (events != null) {
                    AdditionalDataBaseHelper additionalDataBaseHelper =
                            ((ETApplication) activity.getApplication()).getAdditionalDataBaseHelper();
                    // As after an activation, an event is marked for session scanning when its
                    // registration has the session-tracking rental type, so the stored flag
                    // matches the server's registration.
                    for (Event event : events) {
                        event.setSessionScanning((event.getRegistration() != null)
                                && (event.getRegistration().getRentalType() == Registration.RENTAL_TYPE_SESSION_TRACKING));
                        // The room and the persistent-qualifiers flag are chosen on the device
                        // and unknown to the server, so the stored event's values are kept.
                        Event stored = additionalDataBaseHelper.getEvent(event.getToken());
                        if (stored != null) {
                            event.setRoomName(stored.getRoomName());
                            event.setPersistentQualifiers(stored.isPersistentQualifiers());
                        }
                    }
                    // Each event replaces the stored row with the same token, and a profile's
                    // "first last" becomes the event's device nickname.
                    additionalDataBaseHelper.saveEventList(events);
                }
                return new AsyncTaskResult<List<Event>>(events);
            } catch (Exception exception) {
                return new AsyncTaskResult<List<Event>>(exception);
            }
        } else {
            // An unreachable network is reported as a ServerAccessException with error code 0.
            return new AsyncTaskResult<List<Event>>(new ServerAccessException());
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<List<Event>> result) {
        super.onPostExecute(result);
        DismissProgressDialog();
        if (result.getError() == null) {
            LoggerFactory.obtainLogger(TAG).appendLog(activity,
                    "Getting event list success, response: " + result.getResult());
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            // Server errors log their numeric code (204 when the device has no events), and
            // anything else logs its message. Both cases then go to onError.
            if (result.getError() instanceof ServerAccessException) {
                LoggerFactory.obtainLogger(TAG).appendLog(
                        activity,
                        "Getting event list failed; " + "error code: "
                                + ((ServerAccessException) result.getError()).getErrorCode());
            } else {
                LoggerFactory.obtainLogger(TAG).appendLog(
                        activity,
                        "Getting event list failed; " + "message:"
                                + result.getError().getMessage());
            }
            if (callback != null) {
                callback.onError(result.getError());
            }
        }
    }
}
