/*
 * Unlinks one account on the server and then removes it from the activity's local store behind a
 * non-cancelable spinner, reporting to a Callback. doInBackground takes a device id and token as
 * its first two arguments. The result carries no value, so success is simply the absence of an
 * error. onPostExecute dismisses the spinner, logs the outcome and calls the matching callback
 * method.
 */
package com.dranetra.tasks;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.activities.DataBaseActivity;
import com.dranetra.entities.Account;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;

public class RemoveShareShowAccountTask extends AsyncTask<String, Void, AsyncTaskResult<Void>> {
	private static final String TAG = "RemoveShareShowAccountTask";
	private DataBaseActivity activity;
	private Account account;
	private Callback callback;
	private ProgressDialog progress;
	
	public RemoveShareShowAccountTask(DataBaseActivity activity, Account account, Callback callback) {
		this.activity = activity;
		this.account = account;
		this.callback = callback;
	}

	private void DismissProgressDialog() {
		if(progress != null) {
			try {
				progress.dismiss();
				progress = null;
			} catch(Exception ex) {
				/* ignore */
			}
		}
	}

	/**
	 * Dialog errors are swallowed, so a dialog that cannot be shown does not stop the unlink.
	 */
	private void DisplayProgressDialog(DataBaseActivity activity, String desc, int progressType, boolean cancelable) {
		try {
			progress = new ProgressDialog(activity);
			if(progressType == ProgressDialog.STYLE_HORIZONTAL) {
				progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				progress.setProgress(0);
			} else {
				progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			}
			progress.setMessage(desc);
			progress.setCancelable(cancelable);
			progress.show();
		} catch(Exception ex) {
			/* ignore */
		}
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		DisplayProgressDialog(activity, activity.getString(R.string.task_remove_share_show_account_message), ProgressDialog.STYLE_SPINNER, false);
	}

	@Override
	protected AsyncTaskResult<Void> doInBackground(String... params) {
		try {
			String deviceId = params[0];
			String token = params[1];
			NetworkClient.unlinkMaster(activity, deviceId, token, account);
			// Reached only after unlinkMaster returned without throwing, so a failed server call
			// leaves the local account in place; the removal runs on the background thread.
			activity.removeAccount(account);
			// The no-argument result holds neither value nor error, which onPostExecute reads as
			// success.
			return new AsyncTaskResult<Void>();
		} catch (Exception e) {
			return new AsyncTaskResult<Void>(e);
		}
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<Void> result) {
		super.onPostExecute(result);
		DismissProgressDialog();
		if(result.getError() != null) {
			if(result.getError() instanceof ServerAccessException) {
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Unlinking Account failed; error code: " + ((ServerAccessException) result.getError()).getErrorCode());
			} else {
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Unlinking Account failed; message:" + result.getError().getMessage());
			}
			if(callback != null) {
				callback.onError(result.getError());
			}
		} else {
			LoggerFactory.obtainLogger(TAG).appendLog(activity, "Unlinking Account success");
			if(callback != null) {
				callback.onSuccess();
			}
		}
	}

	/**
	 * onError receives whatever exception the server call or the local removal threw.
	 */
	public interface Callback {
		public abstract void onSuccess();
		public abstract void onError(Exception error);
	}
}
