/*
 * Base screen for lists of events that opens a chosen event in either the join-room flow or the
 * enter-event flow. Both flows store the event's token in the shared dataBaseToken field and ask
 * the application for a database manager. If that fails because the file is missing, a dialog
 * starts a GetDataBaseTask download. Its callback either reruns the flow that asked for it, using
 * the flags and adapter position held in fields, or shows an error alert; a 202 reply is retried
 * on a timer. sortEvents groups events as current, future or past relative to today.
 */
package com.dranetra.activities;

import android.content.DialogInterface;
import android.widget.ArrayAdapter;

import com.dranetra.ActivityNavigator;
import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.entities.Event;
import com.dranetra.exceptions.DataBaseException;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.GetDataBaseTask;
import com.dranetra.utils.DateUtils;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.MiscUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public abstract class EventsListActivity extends DataBaseActivity {

	/**
	 * Kept in a field so the download callback and the error listener know whether this screen
	 * should close. It also chooses between the one-button and two-button dialog.
	 */
	private boolean finishLaunchActivity = false;
	private boolean gotoRoomActivity = false;

	protected ArrayAdapter<Event> adapter;

	/**
	 * onSuccess reopens the event at this adapter index, so it has to point at the event whose
	 * database was downloaded.
	 */
	protected int position;

	@Override
	protected abstract String getTag();

	protected abstract void updateEventListView(List<Event> eventsList);

	/**
	 * Navigation and finish() run only if getDBManager returns without throwing. A
	 * DataBaseException of any other type than FILE_NOT_FOUND just records the version and leaves
	 * the user on this screen.
	 */
	protected void gotoRoomActivity(Event event, boolean finishThisActivityFlag) {
		finishLaunchActivity = finishThisActivityFlag;
		gotoRoomActivity = true;
		// Set before the lookup because the download dialog and the timer retry read this field,
		// not the event.
		dataBaseToken = event.getToken();
		try {
			dataBaseManager = ((ETApplication) getApplication()).getDBManager(dataBaseToken, getCurrentKey());
			ActivityNavigator.gotoJoinRoomActivity(this, event.getToken());
			if (finishLaunchActivity) {
				finish();
			}
		} catch (DataBaseException e) {
			// The stored version for this token is put in the shared field before the download
			// dialog is offered.
			version = additionalDataBaseHelper.getEventDBVersion(dataBaseToken);
			if (e.getType() == DataBaseException.Type.FILE_NOT_FOUND) {
				showDownloadDatabaseFileDialog();
			}
		}
	}

	/**
	 * Same pattern as the room flow, but it clears gotoRoomActivity so a later download resumes
	 * here. After a download, onSuccess calls this with isNewEvent and resyncDBFlag both false.
	 */
	protected void gotoEnterEventActivity(Event event, boolean isNewEvent, boolean resyncDBFlag,
			boolean finishThisActivityFlag) {
		finishLaunchActivity = finishThisActivityFlag;
		gotoRoomActivity = false;

		dataBaseToken = event.getToken();
		try {
			// Copy the data base file from old App folder to new one if it
			// exists
			File extFileOld = new File(IOUtils.getOldAppDirectory(), dataBaseToken);
			File extFileNew = new File(IOUtils.getAppDirectory(this), dataBaseToken);
			// The file is copied only when the new folder has none, so an existing copy is never
			// overwritten. A failed copy is ignored, and getDBManager then decides whether the
			// file counts as missing.
			if (extFileOld.exists() && !extFileNew.exists()) {
				try (FileInputStream in = new FileInputStream(extFileOld);
						FileOutputStream out = new FileOutputStream(extFileNew)) {
					IOUtils.copyFile(in, out);
				} catch (IOException e) {}
			}

			dataBaseManager = ((ETApplication) getApplication()).getDBManager(dataBaseToken, getCurrentKey());

			ActivityNavigator.gotoEnterEventActivity(this, dataBaseToken, isNewEvent, resyncDBFlag);

			if (finishLaunchActivity) {
				finish();
			}
		} catch (DataBaseException e) {
			version = additionalDataBaseHelper.getEventDBVersion(dataBaseToken);
			if (e.getType() == DataBaseException.Type.FILE_NOT_FOUND) {
				showDownloadDatabaseFileDialog();
			}
		}

	}

	/**
	 * Shows a dialog offering to download the missing event database
	 */
	private void showDownloadDatabaseFileDialog() {
		// When the flow would finish this screen, only an OK button (count 1) is offered;
		// otherwise OK and Cancel (count 2).
		if (finishLaunchActivity) {
			MiscUtils.AlertModule(this, getString(R.string.alert_title_db_not_found),
					getString(R.string.alert_msg_db_not_found), -1,
					1, getString(R.string.button_ok),
					"", getDbOnClickListener, null);
		} else {
			MiscUtils.AlertModule(this, getString(R.string.alert_title_db_not_found),
					getString(R.string.alert_msg_db_not_found), -1,
					2, getString(R.string.button_ok),
					getString(R.string.button_cancel), getDbOnClickListener, null);
		}
	}

	private DialogInterface.OnClickListener getDbOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Resetting the counter gives each user-started download its own retry budget for 202
			// replies.
			retryCount = 0;
			new GetDataBaseTask(EventsListActivity.this, null, getCurrentKey(), getDataBaseTaskCallback, 0, true, true)
					.execute(getUniqueDeviceId(), dataBaseToken, getEvent().getName());
		}
	};

	private DialogInterface.OnClickListener downloadDbErrorOnClickListener = new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Error alerts return to the home screen only when the flow was meant to close this
			// screen. Otherwise the user stays on the list.
			if (finishLaunchActivity) {
				ActivityNavigator.gotoHomeActivity(getCurrentActivity(), null);
				finish();
			}
		}
	};

	private GetDataBaseTask.Callback getDataBaseTaskCallback = new GetDataBaseTask.Callback() {

		@Override
		public void onError(Exception ex) {
			if (ex instanceof ServerAccessException) {
				int errorCode = ((ServerAccessException) ex).getErrorCode();
				switch (errorCode) {
				case SERVER_ERROR_CODE_403:
					// AppVersion not valid
					MiscUtils.AlertModule(getCurrentActivity(),
							"",
							getString(R.string.alert_msg_app_version_invalid),
							-1, 1, getString(R.string.button_ok),
							"", downloadDbErrorOnClickListener, null);
					break;
				case SERVER_ERROR_CODE_204:
					// No database
					MiscUtils.AlertModule(getCurrentActivity(),
							getString(R.string.alert_title_db_none),
							getString(R.string.alert_msg_db_none),
							-1, 1, getString(R.string.button_ok),
							"", downloadDbErrorOnClickListener, null);
					break;
				case SERVER_ERROR_CODE_405:
					// DB Re-Synch error
					MiscUtils.AlertModule(getCurrentActivity(),
							getString(R.string.alert_title_db_re_sync_error),
							getString(R.string.alert_msg_db_re_sync_error),
							-1, 1, getString(R.string.button_ok),
							"", downloadDbErrorOnClickListener, null);
					break;
				case SERVER_ERROR_CODE_406:
					// DB Synch error
					MiscUtils.AlertModule(getCurrentActivity(),
							getString(R.string.alert_title_db_sync_error),
							getString(R.string.alert_msg_db_sync_error),
							-1, 1, getString(R.string.button_ok),
							"", downloadDbErrorOnClickListener, null);
					break;
				case SERVER_ERROR_CODE_202:
					// DB not ready yet, retry after a delay
					retryCount++;
					if (retryCount > 3) {
						MiscUtils.AlertModule(getCurrentActivity(),
								getString(R.string.alert_title_server_unavailable),
								getString(R.string.alert_msg_db_not_prepared),
								-1, 1, getString(R.string.button_ok),
								"", downloadDbErrorOnClickListener, null);
					} else {
						// A daemon timer, so its thread does not keep the process alive. Its task
						// runs off the UI thread, which is why TimerTimeout posts back with
						// runOnUiThread.
						retryTimer = new Timer(true);
						retryTimer.schedule(new TimerTimeout(), RETRY_WAIT_TIME);
						showRetryingProgress();
					}
					break;
				default:
					MiscUtils.AlertModule(getCurrentActivity(),
							getString(R.string.alert_title_connection_error_general),
							getString(R.string.alert_msg_connection_error_general),
							-1, 1, getString(R.string.button_ok),
							"", downloadDbErrorOnClickListener, null);
					break;
				}
			} else {
				MiscUtils.AlertModule(getCurrentActivity(),
						getString(R.string.alert_title_connection_error_general),
						getString(R.string.alert_msg_connection_error_general),
						-1, 1, getString(R.string.button_ok),
						"", downloadDbErrorOnClickListener, null);
			}
		}

		@Override
		public void onSuccess(int result) {
			// If reopening fails, the error is only logged and navigation still goes ahead. That
			// flow calls getDBManager again and offers the download dialog again if the file is
			// still missing.
			try {
				EventsListActivity.this.dataBaseManager = ((ETApplication) EventsListActivity.this
						.getApplication()).getDBManager(EventsListActivity.this.dataBaseToken,
						EventsListActivity.this.getCurrentKey());
				EventsListActivity.this.updateEventInfo(result);
			} catch (DataBaseException e) {
				LoggerFactory.obtainLogger(getTag()).e(e.getMessage(), e);
			}
			Event event = adapter.getItem(position);
			// This flag is set by the room flow and cleared by the enter-event flow, so a download
			// returns to the flow that asked for it.
			if (gotoRoomActivity) {
				gotoRoomActivity(event, finishLaunchActivity);
			} else {
				gotoEnterEventActivity(event, false, false, finishLaunchActivity);
			}

		}

		@Override
		public void onCancel() {
		}

		@Override
		public void onProgressMaxSize(int size) {
		}

		@Override
		public void onUpdateProgress(int progress) {
		}

		@Override
		public void onMessageUpdate(String message) {
		}

	};

	/**
	 * Builds a new list and sets each event's type in place. Today spans startDay to endDay. An
	 * event that starts and ends before startDay is past, and one that starts and ends after
	 * endDay is future. Anything else is current, including one that runs from yesterday to
	 * tomorrow. An empty input gives an empty list.
	 */
	protected List<Event> sortEvents(List<Event> eventList) {
		List<Event> pastEventList = new ArrayList<Event>();
		List<Event> currentEventList = new ArrayList<Event>();
		List<Event> futureEventList = new ArrayList<Event>();

		Date nowDate = new Date(System.currentTimeMillis());
		long startDay = DateUtils.startOfDay(nowDate).getTime();
		long endDay = DateUtils.endOfDay(nowDate).getTime();

		for (Event ev : eventList) {
			
			if (ev.getStartDate().getTime() < startDay && ev.getEndDate().getTime() < startDay) {
				// Past event
				ev.setType(Event.Type.PAST);
				pastEventList.add(ev);
			} else if (ev.getStartDate().getTime() > endDay && ev.getEndDate().getTime() > endDay) {
				// Future event
				ev.setType(Event.Type.FUTURE);
				futureEventList.add(ev);
			} else {
				// Current event
				ev.setType(Event.Type.CURRENT);
				currentEventList.add(ev);
			}
		}

		// Each group has its own comparator, so order within a group is defined by Event, not
		// here.
		Collections.sort(pastEventList, new Event.PastComparator());
		Collections.sort(currentEventList, new Event.CurrentComparator());
		Collections.sort(futureEventList, new Event.FutureComparator());

		// Current events come first, then future ones, then past ones.
		List<Event> allEventsList = new ArrayList<Event>();
		allEventsList.addAll(currentEventList);
		allEventsList.addAll(futureEventList);
		allEventsList.addAll(pastEventList);

		return allEventsList;
	}

	/**
	 * Fires once per scheduled retry. It hides the retry progress and starts the same download as
	 * the dialog, without resetting retryCount, so the retry limit adds up across timer retries.
	 */
	private class TimerTimeout extends TimerTask {

		@Override
		public void run() {

			getCurrentActivity().runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dismissRetryingProgress();
					new GetDataBaseTask(EventsListActivity.this, null, getCurrentKey(), getDataBaseTaskCallback, 0,
							true, true)
							.execute(getUniqueDeviceId(), dataBaseToken,
									getEvent().getName());
				}
			});

		}
		
	}
}
