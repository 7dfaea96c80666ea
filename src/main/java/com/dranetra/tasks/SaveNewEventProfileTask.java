package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.entities.Account;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.NetworkHelper;

/**
 * Saves the device profile (its nickname) of an activated event on the server and, when account
 * info is given, links that account to the event and stores it locally as synced. execute needs a
 * device id, a token, the nickname, the account email and the account name, in that order.
 */
public class SaveNewEventProfileTask extends
        AsyncTask<String, Void, AsyncTaskResult<Void>> {

    public interface Callback {

        public void onSuccess();

        public void onError(Exception exception);
    }

    private static final String TAG = "SaveNewEventProfileTask";
    private final Activity activity;
    private final AdditionalDataBaseHelper additionalDataBaseHelper;
    private final boolean accountInfo;
    private final Callback callback;
    private final boolean displayProgressDialog;
    private ProgressDialog progress;

    /**
     * @param accountInfo when true, the account given to execute is linked and saved as well
     */
    public SaveNewEventProfileTask(Activity activity, AdditionalDataBaseHelper additionalDataBaseHelper,
                                   boolean accountInfo, Callback callback, boolean displayProgressDialog) {
        this.activity = activity;
        this.additionalDataBaseHelper = additionalDataBaseHelper;
        this.accountInfo = accountInfo;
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
        if (displayProgressDialog) {
            DisplayProgressDialog(activity,
                    activity.getString(R.string.task_save_profile_message),
                    ProgressDialog.STYLE_SPINNER, false);
        }
    }

    @Override
    protected AsyncTaskResult<Void> doInBackground(String... args) {
        // Expects args in the order device id, token, nickname, account email, account name.
        String deviceId = args[0];
        String token = args[1];
        String deviceNickname = args[2];
        String accountEmail = args[3];
        String accountName = args[4];
        if (NetworkHelper.isNetworkReachable(activity)) {
            try {
                LoggerFactory.obtainLogger(TAG).appendLog(activity,
                        "Saving profile; deviceNickname: " + deviceNickname);
                // A server error here, 409 included, stops the task before the account is linked.
                NetworkClient.saveActivationData(activity, deviceId, token, deviceNickname);
                if (accountInfo) {
                    Account account = new Account(accountName, accountEmail);
                    LoggerFactory.obtainLogger(TAG).appendLog(activity,
                            "Linking account; account: " + accountEmail);
                    NetworkClient.linkMaster(activity, deviceId, token, account);
                    // Stored only once the server has linked it, and so marked synced.
                    if (additionalDataBaseHelper != null) {
                        additionalDataBaseHelper.saveAccount(account, token);
                        additionalDataBaseHelper.setAccountSynced(account, token);
                    }
                }
                return new AsyncTaskResult<Void>();
            } catch (Exception exception) {
                return new AsyncTaskResult<Void>(exception);
            }
        } else {
            // An unreachable network is reported as a ServerAccessException with error code 0.
            return new AsyncTaskResult<Void>(new ServerAccessException());
        }
    }

    @Override
    protected void onPostExecute(AsyncTaskResult<Void> result) {
        super.onPostExecute(result);
        DismissProgressDialog();
        if (result.getError() == null) {
            LoggerFactory.obtainLogger(TAG).appendLog(activity, "Saving profile success");
            if (callback != null) {
                callback.onSuccess();
            }
        } else {
            // Server errors log their numeric code, and anything else logs its message. Both cases
            // then go to onError unchanged; the caller goes on after a 409.
            if (result.getError() instanceof ServerAccessException) {
                LoggerFactory.obtainLogger(TAG).appendLog(
                        activity,
                        "Saving profile failed; " + "error code: "
                                + ((ServerAccessException) result.getError()).getErrorCode());
            } else {
                LoggerFactory.obtainLogger(TAG).appendLog(
                        activity,
                        "Saving profile failed; " + "message:"
                                + result.getError().getMessage());
            }
            if (callback != null) {
                callback.onError(result.getError());
            }
        }
    }
}
