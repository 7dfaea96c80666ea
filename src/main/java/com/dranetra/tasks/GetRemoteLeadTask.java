/*
 * Scans one attendee against the server on a background thread, stores the reply as a local lead
 * and reports the outcome to a Callback on the UI thread. onPreExecute can show a blocking
 * spinner. doInBackground fetches the lead, adjusts its scan code, timestamp, count, session stats
 * and qualifiers, then saves and logs it. onPostExecute dismisses the spinner and maps any failure
 * to an error code. Counts and lookups are read before the new lead is saved, so they see the
 * database without it.
 */
package com.dranetra.tasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.dranetra.R;
import com.dranetra.activities.BaseActivity;
import com.dranetra.db.AdditionalDataBaseHelper;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Event;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Registration;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.utils.MiscUtils;
import com.dranetra.utils.NetworkHelper;

import java.io.IOException;
import java.util.Calendar;
import java.util.List;

public class GetRemoteLeadTask extends AsyncTask<String, Void, AsyncTaskResult<Lead>> {
	private static final String TAG = "GetRemoteLeadTask";
	private final Activity activity;
	private final DataBaseManager dataBaseManager;
	private final Event event;
	private final Registration registration;
	private final String scanCode;
    private final String scanData;
	private final boolean displayProgressDialog;
	private final Callback callback;
	private final AdditionalDataBaseHelper dbHelper;
	/**
	 * Set only when displayProgressDialog is true; otherwise it stays null and the dismiss does
	 * nothing.
	 */
	private ProgressDialog progress;

	public GetRemoteLeadTask(DataBaseManager dataBaseManager, AdditionalDataBaseHelper dbHelper, Event event, Registration registration, String scanCode, String scanData, 
			boolean displayProgressDialog, Activity activity, Callback callback) {
		this.dataBaseManager = dataBaseManager;
		this.dbHelper = dbHelper;
		this.event = event;
		this.registration = registration;
		this.scanCode = scanCode;
        this.scanData = scanData;
		this.displayProgressDialog = displayProgressDialog;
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
	 * Any style other than STYLE_HORIZONTAL gives a spinner; errors while building or showing the
	 * dialog are swallowed, so a dialog that fails does not stop the task.
	 */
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
		super.onPreExecute();
		if(displayProgressDialog) {
			DisplayProgressDialog(activity, activity.getString(R.string.task_get_remote_lead_message), ProgressDialog.STYLE_SPINNER, false);
		}
	}

	/**
	 * The lead is written to the database first; a failure to append it to the lead log is only
	 * printed, so the lead stays saved.
	 */
	private void saveLead(Lead lead) {
		dataBaseManager.saveLead(lead);
		try {
			MiscUtils.LeadLogAppend(lead, activity, dbHelper);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected AsyncTaskResult<Lead> doInBackground(String... params) {
		if(NetworkHelper.isNetworkReachable(activity)) {
			try {
				// The first two execute arguments are passed straight through; with fewer than
				// two, this index throws and the catch below turns it into the task's error.
				Lead lead = NetworkClient.scanAttendee(activity, params[0], params[1], scanCode, dataBaseManager.getDbKey(), 
						dataBaseManager.getBaseViewFields(), dataBaseManager.getExtendedViewFields());
				
				// When repeats are allowed, a matching stored lead gives the new one a numbered
				// suffix: with two stored leads matching ABC, the scan code becomes ABC_3.
				if (event.isSessionScanning() || registration.getAllowDuplicates()) {
					List<Lead> leads = dataBaseManager.getLeadsByIdPattern(lead.getScanCode());
					if (leads.size() > 0) {
						LoggerFactory.obtainLogger(TAG).appendLog(activity, String.format("Duplicate Lead, original badgeId: %s, new badgeId: %s", 
								lead.getScanCode(), leads.size() + 1));
						lead.setScanCode(String.format("%s_%d", lead.getScanCode(), leads.size() + 1));
					}
				}
				
				lead.setScanTimeStamp(Calendar.getInstance().getTimeInMillis());
				// One past the stored total, read before this lead is saved.
				lead.setCount(dataBaseManager.getLeadsCount()+1);
				if(event.isSessionScanning()) {
					String inOutSub = "";
					// The pipe is escaped because split takes a regex; Hall A|Keynote gives room
					// Hall A and sub Keynote, while a name without a pipe is used whole with an
					// empty sub.
					String regex = String.format("\\%c", '|');
					String[] roomAndSession = event.getRoomName().split(regex);
					String inOutRoom = event.getRoomName();
					if(roomAndSession.length >= 2) {
						inOutRoom = roomAndSession[0];
						inOutSub = roomAndSession[1];
					}
					lead.setInOutStats("IN", inOutRoom, inOutSub);
				}
				
				if(event.isPersistentQualifiers()) {
					if(dataBaseManager.getLeadsCount() > 0) {
						// Copies qualifiers from the lead whose id equals the current count,
						// looked up before the new lead is saved.
						Lead lastLead = dataBaseManager.selectLeadByLeadId(dataBaseManager.getLeadsCount());
						lead.setQualifiers(lastLead.getQualifiers());
					}
				}
				
				saveLead(lead);
				return new AsyncTaskResult<Lead>(lead);
			} catch (Exception ex) {
				return new AsyncTaskResult<Lead>(ex);
			}
		} else {
			// Without a reachable network no request is made, and a default ServerAccessException
			// becomes the error.
			return new AsyncTaskResult<Lead>(new ServerAccessException());
		}
	}

	@Override
	protected void onPostExecute(AsyncTaskResult<Lead> result) {
		super.onPostExecute(result);
		DismissProgressDialog();
		if(result.getError() != null) {
			if(result.getError() instanceof ServerAccessException) {
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Retrieving remote lead failed; error code: " + ((ServerAccessException) result.getError()).getErrorCode());
			} else {
				LoggerFactory.obtainLogger(TAG).appendLog(activity, "Retrieving remote lead failed; message:" + result.getError().getMessage());
			}
			if(callback != null) {
				// With no scanData, scanCode is reported with code 100; with scanData, a
				// ServerAccessException carrying 403 reports scanCode with that code, and every
				// other error reports scanData with code 101.
				if(scanData == null || scanData.equals("")) {
					callback.onError(scanCode, 100);
				} else {
					if (result.getError() instanceof ServerAccessException) {
						if (((ServerAccessException) result.getError()).getErrorCode() != BaseActivity.SERVER_ERROR_CODE_403)
							callback.onError(scanData, 101);
						else
							callback.onError(scanCode, BaseActivity.SERVER_ERROR_CODE_403);
					}
					else
						callback.onError(scanData, 101);
				}

			}
		} else {
			LoggerFactory.obtainLogger(TAG).appendLog(activity, "Retrieving remote lead success, response: " + result.getResult());
			if(callback != null) {
				callback.onSuccess(result.getResult());
			}
		}
	}

	public interface Callback {
		public abstract void onSuccess(Lead lead);
		public abstract void onError(final String scanCode, int errorCode);
	}
}
