/*
 * Fetches the account list from the server behind a non-cancelable spinner and always hands a list
 * to the Callback. doInBackground reads a device id and token from its first two arguments and
 * returns either the fetched list or the exception. onPostExecute dismisses the spinner. It saves
 * a fetched list through the activity, or falls back to the activity's stored list when the
 * request failed.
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

import java.util.List;

public class GetShareShowAccountsTask extends AsyncTask<String, Void, AsyncTaskResult<List<Account>>> {
	private static final String TAG = "GetShareShowAccountsTask";
	private DataBaseActivity activity;
	private Callback callback;
	private ProgressDialog progress;

	public GetShareShowAccountsTask(DataBaseActivity activity, Callback callback) {
		this.activity = activity;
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
	 * Dialog errors are swallowed, so a dialog that cannot be shown does not stop the fetch.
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
		DisplayProgressDialog(activity, activity.getString(R.string.task_get_share_show_accounts_message), ProgressDialog.STYLE_SPINNER, false);
	}

	@Override
	protected AsyncTaskResult<List<Account>> doInBackground(String... params) {
		try {
			String deviceId = params[0];
			String token = params[1];
			List<Account> result = NetworkClient.getMasters(activity, deviceId, token);
			return new AsyncTaskResult<List<Account>>(result);
		} catch (Exception e) {
			return new AsyncTaskResult<List<Account>>(e);
		}
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<List<Account>> result) {
		super.onPostExecute(result);
		DismissProgressDialog();
		List<Account> accounts = null;
		if(result.getError() != null) {
			if(result.getError() instanceof ServerAccessException) {
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Retrieving Accounts failed; error code: " + ((ServerAccessException) result.getError()).getErrorCode());
			} else {
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Retrieving Accounts failed; message:" + result.getError().getMessage());
			}
			// On failure nothing is saved and the previously stored accounts are passed on
			// instead.
			accounts = activity.getAccountList();
		} else {
			LoggerFactory.obtainLogger(TAG).appendLog(activity, "Retrieving Accounts success, response: " + result.getResult());
			accounts = result.getResult();
			activity.saveAccounts(accounts);
		}
		
		// onSuccess runs on both paths, so the stored fallback reaches the callback the same way
		// as a freshly fetched list.
		if(callback != null) {
			callback.onSuccess(accounts);
		}
		
	}

	/**
	 * There is only a success hook, since failures are turned into the stored list above.
	 */
	public interface Callback {
		public abstract void onSuccess(List<Account> accounts);
	}
}
