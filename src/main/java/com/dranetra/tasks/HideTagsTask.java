/*
 * Asks the server to hide a given list of tags and, once that succeeds, hides the same tags in the
 * local database. doInBackground takes a device id and token as its first two arguments, checks
 * reachability and sends one request for the whole list. onPostExecute dismisses the spinner,
 * applies the local change tag by tag and then notifies the Callback. The local database is
 * touched only after the server call returned without an exception.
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

public class HideTagsTask extends AsyncTask<String, Void, AsyncTaskResult<List<Tag>>> {
	private static final String TAG = "HideTagTask";
	private final Activity activity;
	private final DataBaseManager dataBaseManager;
	/**
	 * Filled from the execute arguments in doInBackground, not by the constructor.
	 */
	private String deviceId;
	private String token;
	private List<Tag> tagList;
	private final Callback callback;
	private ProgressDialog progress;
	

	public HideTagsTask(Activity activity, DataBaseManager dataBaseManager, List<Tag> tagList, Callback callback) {
		this.activity = activity;
		this.dataBaseManager = dataBaseManager;
		this.tagList = tagList;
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

	private void DisplayProgressDialog(Activity activity, String desc, int progressType, boolean cancelable) {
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
		LoggerFactory.obtainLogger(TAG).appendLog(activity, "Hiding tags");
		super.onPreExecute();
		DisplayProgressDialog(activity, activity.getString(R.string.task_hide_tags_message), ProgressDialog.STYLE_SPINNER, false);
	}

	@Override
	protected AsyncTaskResult<List<Tag>> doInBackground(String... params) {
		// These reads sit before the reachability check and outside the try, so execute must be
		// given at least two arguments.
		deviceId = params[0];
		token = params[1];
		if(NetworkHelper.isNetworkReachable(activity)) {
			try {
				List<Tag> hiddenTags = null;
				// A null or empty list sends nothing and yields a null result, which onPostExecute
				// treats as a success with nothing to hide locally.
				if(tagList != null && tagList.size() > 0) {
					NetworkClient.hideTag(activity, deviceId, token, tagList);
					hiddenTags = tagList;
				}
				return new AsyncTaskResult<List<Tag>>(hiddenTags);
			} catch (Exception ex) {
				return new AsyncTaskResult<List<Tag>>(ex);
			}
		} else {
			return new AsyncTaskResult<List<Tag>>(new ServerAccessException());
		}
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<List<Tag>> result) {
		super.onPostExecute(result);
		DismissProgressDialog();
		if(result.getError() != null) {
			if(result.getError() instanceof ServerAccessException) {
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Hiding tags failed; error code: " + ((ServerAccessException) result.getError()).getErrorCode());
			} else {
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Hiding tags failed; message:" + result.getError().getMessage());
			}
			if(callback != null) {
				callback.onError(result.getError());
			}
		} else {
			// A null result or a null database manager skips the local step, but the callback
			// below still receives onSuccess.
			if(result.getResult() != null && dataBaseManager != null) {
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Hiding tags success, reponse: " + result.getResult());
				// Tags are hidden locally one at a time, in list order, on the UI thread.
				for (final Tag singleTag : result.getResult()) {
					dataBaseManager.hideTag(singleTag);
				}
			
			}
			if(callback != null) {
				callback.onSuccess(result.getResult());
			}
		}
	}

	/**
	 * onError receives the raw exception, including the ServerAccessException built when the
	 * network is unreachable.
	 */
	public interface Callback {
		public abstract void onSuccess(List<Tag> tagList);
		public abstract void onError(Exception error);
	}
}
