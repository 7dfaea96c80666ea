/*
 * Acts as the splash screen that picks the first screen to open and displays no list. When the
 * offline-mode preference is set, a dialog lets the user choose: going online clears the
 * preference and tries a remote refresh, while staying offline reads local data only. A remote
 * refresh runs only for a main-launcher intent with the network reachable. Both its success and
 * its error end in GetLocalEventList, which reads and sorts the local events. That method then
 * opens the event named by a db_update extra, else the first event, and shows the welcome screen
 * when there are none. remoteEventListError records a failed refresh and is handed on to the
 * enter-event screen.
 */
package com.dranetra.activities.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.activities.EventsListActivity;
import com.dranetra.adapters.ShowGalleryAdapter;
import com.dranetra.entities.Event;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.GetRemoteEventListTask;
import com.dranetra.utils.MiscUtils;
import com.dranetra.utils.NetworkHelper;

import java.net.HttpURLConnection;
import java.util.List;

public class LaunchActivity extends EventsListActivity {

    private static final String TAG = "LaunchActivity";
    private List<Event> eventList;
    /**
     * Set only when the remote fetch fails with something other than HTTP 204; it never resets
     * while this activity lives.
     */
    private boolean remoteEventListError = false;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this,
                "App Launch, App Version: " + MiscUtils.getAppVersion(this) + ", OS Version: " + MiscUtils.getAndroidVersion());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing preference counts as online mode.
        boolean isOfflineMode = sharedPreferences.getBoolean(OFFLINE_MODE, false);
        if (isOfflineMode) {
            MiscUtils.AlertModule(this, getString(R.string.alert_title_offline_mode), getString(R.string.alert_msg_offline_mode), android.R.drawable.ic_dialog_alert,
                    2, getString(R.string.button_online), getString(R.string.button_offline), onlineOnClickListener, offlineOnClickListener);
        } else {
            GetRemoteEventList(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    private DialogInterface.OnClickListener onlineOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            SharedPreferences sharedPreferences = getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // Clears offline mode so later launches skip this dialog; commit writes before the
            // refresh begins.
            editor.putBoolean(OFFLINE_MODE, false);
            editor.commit();

            GetRemoteEventList(true);
            dialog.dismiss();
        }
    };

    private DialogInterface.OnClickListener offlineOnClickListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            // Leaves the preference set, so the dialog appears again on the next launch.
            GetRemoteEventList(false);
            dialog.dismiss();
        }
    };

    // entry point the code - begin to download list of shows
    private void GetRemoteEventList(boolean reload) {
        
        if (reload) {
            boolean networkReachable = NetworkHelper.isNetworkReachable(this);
            Intent intent = getIntent();
            // Example: an intent with any action other than ACTION_MAIN, a null intent, or no
            // reachable network reads the local list without trying the server.
            if (intent == null || !Intent.ACTION_MAIN.equals(intent.getAction()) || networkReachable == false) {
                GetLocalEventList(true);
            } else {

                new GetRemoteEventListTask(this, false, getRemoteEventListTaskCallback).execute(getUniqueDeviceId());
            }
        } else {
            GetLocalEventList(true);
        }
    }

    // entry point the code - callbacks for Remote Event Downloader
    private GetRemoteEventListTask.Callback getRemoteEventListTaskCallback = new GetRemoteEventListTask.Callback() {

        @Override
        public void onSuccess() {
            // After a successful download the local list is read with notReloadLogo false, so
            // event images keep their reload flags.
            GetLocalEventList(false);
        }

        @Override
        public void onError(Exception exception) {
            if (exception instanceof ServerAccessException) {
                // HTTP 204 means the server has no content and is not treated as a failure; an
                // error code such as 500, or any other exception type, sets the flag.
                if (((ServerAccessException) exception).getErrorCode() != HttpURLConnection.HTTP_NO_CONTENT) {
                    remoteEventListError = true;
                }
            } else {
                remoteEventListError = true;
            }

            // The error flag doubles as notReloadLogo, so after a real failure no event image is
            // marked for reload.
            GetLocalEventList(remoteEventListError);
        }

    };

    private void LoadMostRecentEvent() {
        if (eventList != null && eventList.size() > 0) {
            // Opens the first event of the sorted list and stores index 0 in the inherited
            // position field.
            position = 0;

            Event event = eventList.get(position);

            String deviceName = additionalDataBaseHelper.getDeviceNickname(event.getToken());

            // A null nickname or "unknown mobile user" in any letter case sends the user to the
            // profile screen with the event's token first.
            if (deviceName == null || deviceName.toLowerCase().equals("unknown mobile user")) {
                ActivityNavigator.gotoJoinShowProfileActivity(this, event.getToken());
                finish();
            } else {
                // Uses the same routing as a tap in the home list, but also passes the remote
                // error flag on.
                if (event.isSessionScanning()) {
                    if (event.getRoomName().isEmpty()) {
                        gotoRoomActivity(event, true);
                    } else {
                        gotoEnterEventActivity(event, false, remoteEventListError, true);
                    }
                } else {
                    gotoEnterEventActivity(event, false, remoteEventListError, true);
                }
            }
        } else {
            ActivityNavigator.gotoWelcomeActivity(this);
            finish();
        }
    }

    /**
     * Left empty because this screen has no list view; the events are used only to choose the next
     * screen.
     */
    @Override
    protected void updateEventListView(List<Event> eventList) {
    }

    // entry point the code - events fulfilment
    private void GetEventList() {

        eventList = getEventList();
        eventList = sortEvents(eventList);

        // This adapter is not attached to any view; it only fills the inherited adapter field.
        adapter = new ShowGalleryAdapter(LaunchActivity.this, eventList, additionalDataBaseHelper);
    }

    private void GetLocalEventList(boolean notReloadLogo) {
        GetEventList();

        if (notReloadLogo) {
            // Clears the reload flag on every event so no image is fetched again.
            for (Event event : eventList) {
                event.setReloadImage(false);
            }
        }

        // check if we have been launched from db update notification
        Intent intent = getIntent();
        // A non-empty db_update extra opens the first event with that name. When no event has that
        // name, and for extras without db_update, the first event is opened.
        if (intent != null && intent.getExtras() != null) {

            String updateEventName = intent.getStringExtra("db_update");
            if (updateEventName != null && !updateEventName.equals("")) {

                for (Event event : eventList) {
                    // The name match is case-sensitive; finish and return stop LoadMostRecentEvent
                    // from opening a second screen.
                    if (event.getName().equals(updateEventName)) {
                        LoggerFactory.obtainLogger(TAG).appendLog(this, "DB Update Notification, Event: " + updateEventName);
                        gotoEnterEventActivity(event, true, remoteEventListError, true);
                        finish();
                        return;
                    }
                }
            }
        }
        LoadMostRecentEvent();
    }
}
