package com.dranetra.activities;

import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.CommandProc;
import com.dranetra.entities.Event;
import com.dranetra.entities.Registration;
import com.dranetra.exceptions.DataBaseException;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.EventActivationTask;
import com.dranetra.tasks.GetDataBaseTask;
import com.dranetra.tasks.GetRemoteEventListTask;
import com.dranetra.tasks.SaveNewEventProfileTask;
import com.dranetra.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs one of three join flows chosen from the intent extras: a typed activation code, a scanned
 * command barcode, or scanned profile data. It shows progress while the flow runs and then a
 * success or error result.
 */
public class JoinShowResultActivity extends DataBaseActivity {

    private static final String TAG = "JoinShowResultActivity";

    public static final String INTENT_ACTIVATION_CODE = "intent_activation_code";

    public static final String INTENT_BARCODE_DATA = "intent_barcode_data";

    public static final String INTENT_PROFILE_DEVICE_NICKNAME = "intent_profile_device_nickname";

    public static final String INTENT_PROFILE_ACCOUNT_NAME = "intent_profile_account_nickname";

    public static final String INTENT_PROFILE_ACCOUNT_EMAIL = "intent_profile_account_email";

    private String regCode;

    private String barcodeData;

    private String profileDeviceNickname;

    private String profileAccountName;

    private String profileAccountEmail;

    private LinearLayout progressLayout;

    private ProgressBar progressBarIndeterminate;

    private ProgressBar progressBarDeterminate;

    private TextView progressText;

    private LinearLayout activationResultLayout;

    private ImageView activationResultIcon;

    private TextView activationResultTextView;

    private Button doneButton;

    private Button retryButton;

    private String activatedEventToken;

    private boolean eventActivated;

    private List<Event> localEventList;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.join_show_result_activity);

        // Obtaining Registration Code passed from previous activity
        regCode = getIntent().getStringExtra(INTENT_ACTIVATION_CODE);
        barcodeData = getIntent().getStringExtra(INTENT_BARCODE_DATA);
        profileDeviceNickname = getIntent().getStringExtra(INTENT_PROFILE_DEVICE_NICKNAME);
        profileAccountName = getIntent().getStringExtra(INTENT_PROFILE_ACCOUNT_NAME);
        profileAccountEmail = getIntent().getStringExtra(INTENT_PROFILE_ACCOUNT_EMAIL);

        initActionBar();

        initViews();

        // Precedence is activation code, then barcode, then profile nickname. If all three are
        // null or empty, no task starts and the screen stays blank, because initViews hides every
        // panel and button.
        if ((regCode != null) && (!regCode.isEmpty())) {
            // Processing activation code entered on previous activity
            processActivationCode(regCode);
        } else if ((barcodeData != null) && (!barcodeData.isEmpty())){
            // Processing barcode data scanned on previous activity
            processBarcodeData(barcodeData);
        } else if ((profileDeviceNickname != null) && (!profileDeviceNickname.isEmpty())){
            // Processing profile data scanned on previous activity
            processShowProfile(profileDeviceNickname, profileAccountName, profileAccountEmail);
        }
    }

    /**
     * Initializing Action Bar.
     */
    private void initActionBar() {
        getSupportActionBar().setTitle(R.string.activity_join_show_result_action_bar_title);
        getSupportActionBar().setLogo(R.drawable.expoleads_x_white);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    /**
     * Initializing views of Main Screen.
     */
    private void initViews() {
        progressLayout = (LinearLayout) findViewById(R.id.join_show_result_progress_layout);
        progressBarIndeterminate = (ProgressBar) findViewById(R.id.join_show_result_progress_bar);
        progressBarDeterminate = (ProgressBar) findViewById(R.id.join_show_result_progress_bar_horizontal);
        progressText = (TextView) findViewById(R.id.join_show_result_progress_text);
        activationResultLayout = (LinearLayout) findViewById(R.id.join_show_result_activation_result_layout);
        activationResultIcon = (ImageView) findViewById(R.id.join_show_result_activation_result_icon);
        activationResultTextView = (TextView) findViewById(R.id.join_show_result_activation_result_text);
        doneButton = (Button) findViewById(R.id.join_show_result_done_btn);
        retryButton = (Button) findViewById(R.id.join_show_result_retry_btn);
        progressLayout.setVisibility(View.GONE);
        // The result panel is made INVISIBLE, not GONE, so it keeps its layout space while the
        // progress panel above it is GONE.
        activationResultLayout.setVisibility(View.INVISIBLE);
        doneButton.setVisibility(View.GONE);
        retryButton.setVisibility(View.GONE);

        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Going to ShowProfile Screen
                ActivityNavigator.gotoJoinShowProfileActivity(getCurrentActivity(), activatedEventToken);
                finish();
            }
        });

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returning back to previous screen
                finish();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Disbling "back" button if event has been activated
                return eventActivated || super.onKeyDown(keyCode, event);
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Setting progress bar maximum
     */
    private void SetMaxProgress(final int max) {
        // Progress and result helpers post through runOnUiThread so task callbacks on any thread
        // can call them. On the UI thread the Runnable runs at once, so calls made in sequence
        // keep their order.
        runOnUiThread(new Runnable() {
            public void run() {
                progressBarDeterminate.setMax(max);
            }
        });
    }

    /**
     * Updating progress bar
     */
    private void UpdateProgress(final int progress) {
        runOnUiThread(new Runnable() {
            public void run() {
                progressLayout.setVisibility(View.VISIBLE);
                // Shows the determinate bar and hides the spinner. DisplayProgress does the
                // reverse.
                progressBarIndeterminate.setVisibility(View.INVISIBLE);
                progressBarDeterminate.setVisibility(View.VISIBLE);
                progressBarDeterminate.setProgress(progress);
            }
        });
    }

    /**
     * Displaying Progress Indicator.
     *
     * @param msg message to put to progress bar
     */
    private void DisplayProgress(final String msg) {
        runOnUiThread(new Runnable() {
            public void run() {
                progressLayout.setVisibility(View.VISIBLE);
                progressBarIndeterminate.setVisibility(View.VISIBLE);
                progressBarDeterminate.setVisibility(View.INVISIBLE);
                progressText.setTextColor(getResources().getColor(R.color.ColorWhite));
                progressText.setText(msg);
            }
        });
    }

    /**
     * Displaying Activation Result as a success with a message.
     *
     * @param successMsg success message
     */
    private void DisplaySuccess(final String successMsg) {
        runOnUiThread(new Runnable() {
            public void run() {
                progressLayout.setVisibility(View.GONE);
                activationResultLayout.setVisibility(View.VISIBLE);
                activationResultIcon.setImageDrawable(ContextCompat.getDrawable(getCurrentActivity(), R.drawable.green_check_big));
                activationResultTextView.setTextColor(getResources().getColor(R.color.ColorSuccessGreen));
                activationResultTextView.setText(successMsg);
            }
        });
    }

    /**
     * Displaying Activation Result as an error with a message.
     *
     * @param errorMsg error message
     */
    private void DisplayError(final String errorMsg) {
        runOnUiThread(new Runnable() {
            public void run() {
                progressLayout.setVisibility(View.GONE);
                activationResultLayout.setVisibility(View.VISIBLE);
                activationResultIcon.setImageDrawable(ContextCompat.getDrawable(getCurrentActivity(), R.drawable.red_x_big));
                activationResultTextView.setTextColor(getResources().getColor(R.color.ColorWhite));
                activationResultTextView.setText(errorMsg);
            }
        });
    }

    /**
     * Processing Show Profil received on previous activity
     */
    private void processShowProfile(String deviceNickname, String accountName, String accountEmail) {

        // Both extras must be non-null, because equals is called on them. Account info counts as
        // present only when the email and the name are both non-empty.
        boolean accountInfo = ((!accountEmail.equals("")) && (!accountName.equals("")));

        // Saving default profile to the device
        DisplayProgress(getString(R.string.task_save_profile_message));
        // The nickname is stored under dataBaseToken before the task starts, so it is saved even
        // if the task later fails.
        additionalDataBaseHelper.saveDeviceNickname(deviceNickname, dataBaseToken);
        // Arguments go in the order device id, token, nickname, email, name. The outcome continues
        // in saveNewEventProfileDataTaskCallback.
        new SaveNewEventProfileTask(this, additionalDataBaseHelper, accountInfo,
                saveNewEventProfileDataTaskCallback, false)
                .execute(getUniqueDeviceId(), dataBaseToken, deviceNickname, accountEmail, accountName);
    }

    /**
     * Processing Activation Code received on previous activity
     */
    private void processActivationCode(String activationCode) {
        // Starting Activation Task
        DisplayProgress(getString(R.string.task_event_activation_message));
        new EventActivationTask(this, eventActivationTaskCallback, false).execute(
                getUniqueDeviceId(), activationCode);
    }

    /**
     * Processing Barcode Data recieved on previous activity
     */
    private void processBarcodeData(String barcodeData) {
        // Only barcodes with the "ELMCMD]" prefix are commands, and their fields are split on ']'.
        // The code is lowercased here and kept in regCode so the 409 path can compare it with
        // lowercased stored codes.
        if (barcodeData.startsWith(CommandProc.SST_CMD_PREFIX)) {
            CommandProc cmdProc = new CommandProc();
            cmdProc.processCmdBarcode(barcodeData, CommandProc.SST_CMD_DELIMITER);
            regCode = cmdProc.getRegCode().toLowerCase();

            // Saving user's name if exists
            String userFirstName = cmdProc.getDefaultProfileFirstName();
            String userLastName = cmdProc.getDefaultProfileLastName();
            // The nickname is saved only when both parts are non-empty. For example, "Ann" and
            // "Lee" become "Ann Lee".
            if ((!userFirstName.equals("")) && (!userLastName.equals(""))) {
                saveDefaultDeviceNickname(userFirstName + " " + userLastName);
            }

            // Processing activation from command scanned
            processActivationCode(regCode);
        } else {
            DisplayError(getString(R.string.alert_msg_command_barcode_error));
            retryButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Downloading Event's Database from the Server
     */
    private void DownloadDatabase() {
        // Setting number of retries to"0"
        retryCount = 0;

        DisplayProgress(getString(R.string.task_synching_db_message));
        new GetDataBaseTask(this, null, getCurrentKey(), getDataBaseTaskCallback, 0, true, false).execute(
                getUniqueDeviceId(), dataBaseToken, getEvent().getName());
    }

    /**
     * Sorting events: making current events on the top of the list, past events on the bottom and
     * future events in between.
     * @param events list of events to process
     * @return sorted list of events
     */
    private List<Event> sortEvents(List<Event> events) {
        // Creating lists of different events types
        List<Event> pastEvents = new ArrayList<>();
        List<Event> currentEvents = new ArrayList<>();
        List<Event> futureEvents = new ArrayList<>();
        Date now = new Date(System.currentTimeMillis());

        // Today's start date in long
        long todayStart = DateUtils.startOfDay(now).getTime();

        // Today's end date in long
        long todayEnd = DateUtils.endOfDay(now).getTime();

        for (Event event : events) {
            // An event is PAST only when both its start and its end fall before today's start. It
            // is FUTURE only when both fall after today's end. Anything else, such as an event
            // that runs from yesterday to tomorrow, is CURRENT. The passed events are changed in
            // place by setType.
            if ((event.getStartDate().getTime() < todayStart) &&
                    (event.getEndDate().getTime() < todayStart)) {
                // Past event
                event.setType(Event.Type.PAST);
                pastEvents.add(event);
            } else if ((event.getStartDate().getTime() > todayEnd) &&
                    (event.getEndDate().getTime() > todayEnd)) {
                // Future event
                event.setType(Event.Type.FUTURE);
                futureEvents.add(event);
            } else {
                // Today's (current) event
                event.setType(Event.Type.CURRENT);
                currentEvents.add(event);
            }
        }

        // Ordering every groups separately
        Collections.sort(pastEvents, new Event.PastComparator());
        Collections.sort(currentEvents, new Event.CurrentComparator());
        Collections.sort(futureEvents, new Event.FutureComparator());

        // Merging event's back to new list
        List<Event> sortedEvents = new ArrayList<>();
        // The result order is current, then future, then past, so later first-match searches
        // prefer today's events.
        sortedEvents.addAll(currentEvents);
        sortedEvents.addAll(futureEvents);
        sortedEvents.addAll(pastEvents);

        return sortedEvents;
    }

    /**
     * Callback implementation for SaveNewEventProfileTask executions.
     */
    private SaveNewEventProfileTask.Callback saveNewEventProfileDataTaskCallback =
            new SaveNewEventProfileTask.Callback() {
                @Override
                public void onSuccess() {

                    // Saving default profile to the device
                    LoggerFactory.obtainLogger(TAG).appendLog(
                            getCurrentActivity(), "Setting Default Profile; deviceNickname: " +
                                    profileDeviceNickname);
                    // The default nickname is saved only on this path. A 409 below goes to the
                    // download without saving it.
                    saveDefaultDeviceNickname(profileDeviceNickname);

                    // NEXT STEP - downloading event's Database to the device
                    DownloadDatabase();
                }

                @Override
                public void onError(Exception exception) {
                    if (exception instanceof ServerAccessException) {
                        switch (((ServerAccessException) exception).getErrorCode()) {
                            // A 409 is not treated as an error: the flow goes on to download the
                            // database as if the save had succeeded.
                            case SERVER_ERROR_CODE_409:
                                // NEXT STEP - downloading event's Database to the device
                                DownloadDatabase();
                                break;
                            default:
                                DisplayError(getString(R.string.alert_msg_connection_error_general));
                                retryButton.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Error in technical communication to the server
                        DisplayError(getString(R.string.alert_msg_connection_error_general));
                        retryButton.setVisibility(View.VISIBLE);
                    }
                }
            };

    /**
     * Callback implementation for EventActivationTask executions.
     */
    private EventActivationTask.Callback eventActivationTaskCallback = new EventActivationTask.Callback() {
        @Override
        public void onSuccess(Event event) {
            // Marking event for session scanning if it has rental type 4
            if ((event.getRegistration() != null) && (event.getRegistration().getRentalType() == Registration.RENTAL_TYPE_SESSION_TRACKING)) {
                event.setSessionScanning(true);
            } else {
                event.setSessionScanning(false);
            }

            // Saving new event to local list of events
            saveEvent(event);
            activatedEventToken = event.getToken();
            // Set before the success is shown, so from here on Back is consumed.
            eventActivated = true;

            // Activation finished
            DisplaySuccess(String.format(getString(R.string.activity_join_show_result_activated_message),
                    event.getName()));
            doneButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onError(Exception exception) {
            if (exception instanceof ServerAccessException) {
                switch (((ServerAccessException) exception).getErrorCode()) {
                    case SERVER_ERROR_CODE_403:
                        // Access forbidden - registration code is invalid
                        DisplayError(getString(R.string.alert_msg_reg_code_invalid));
                        retryButton.setVisibility(View.VISIBLE);
                        break;
                    case SERVER_ERROR_CODE_409:
                        // Registration code has been used
                        // Getting list of event from local database and from the server,
                        // so it is possible to identify that the event is already activated
                        // locally on the device, cooresponding profile has been applied to the
                        // event and it is ready to use
                        localEventList = getEventList();
                        DisplayProgress(getString(R.string.task_get_event_list_message));
                        new GetRemoteEventListTask(JoinShowResultActivity.this, false,
                                getRemoteEventListTaskCallback).execute(new String[]{getUniqueDeviceId()});
                        break;
                    default:
                        DisplayError(getString(R.string.alert_msg_connection_error_general));
                        retryButton.setVisibility(View.VISIBLE);
                }
            } else {
                // Error in technical communication to the server
                DisplayError(getString(R.string.alert_msg_connection_error_general));
                retryButton.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Callback implementation for GetRemoteEventListTask executions.
     */
    private GetRemoteEventListTask.Callback getRemoteEventListTaskCallback = new GetRemoteEventListTask.Callback() {

        @Override
        public void onSuccess() {
            // Taking sample events from server
            List<Event> events = getEventList();
            List<Event> sortedEvents = sortEvents(events);
            boolean found = false;
            Event foundEvent = null;

            // Searching for event that is new on the device or has no applied profile
            for (Event event : sortedEvents) {
                // Checking if event is in the list of local events
                boolean eventFound = false;
                // The events are matched by token only.
                for (Event localEvent : localEventList) {
                    if (event.getToken().equals(localEvent.getToken())) {
                        eventFound = true;
                        break;
                    }
                }

                // Event is new on the device, or its profile is not applied yet
                // (no nickname, or the default "unknown mobile user", as LaunchActivity treats it)
                String deviceName = additionalDataBaseHelper.getDeviceNickname(event.getToken());
                if (!eventFound || deviceName == null || deviceName.toLowerCase().equals("unknown mobile user")) {
                    foundEvent = event;
                    found = true;
                    break;
                }
            }

            if (found) {
                // Profile should be applied to the registration
                activatedEventToken = foundEvent.getToken();
                eventActivated = true;

                // Activation finished
                DisplaySuccess(String.format(getString(R.string.activity_join_show_result_activated_message),
                        foundEvent.getName()));
                doneButton.setVisibility(View.VISIBLE);
            } else {
                // Registation code is used for some another device
                for (Event event : sortedEvents) {
                    try {
                        // Events whose database cannot be opened are skipped, not reported.
                        DataBaseManager dbManager = ((ETApplication) getApplication()).getDBManager(event.getToken(), event.getKey());
                        Registration registration = new Registration(dbManager);

                        // Both sides are lowercased, so a typed code matches in any letter case.
                        if (registration.getRegCode().toLowerCase().equals(regCode.toLowerCase())) {
                            found = true;
                            activatedEventToken = event.getToken();
                            break;
                        }
                    } catch (DataBaseException ex) {
                        continue;
                    }
                }

                if (found) {
                    // Verification successful, profile is applied to the device
                    // Continuing event enter process
                    ActivityNavigator.gotoEnterEventActivity(getCurrentActivity(), activatedEventToken);

                    // Terminating this activity
                    finish();
                } else {
                    // Registation code is used on another registation
                    DisplayError(getString(R.string.alert_msg_reg_code_used));
                    retryButton.setVisibility(View.VISIBLE);
                }
            }
        }

        @Override
        public void onError(Exception exception) {
            // Error in technical communication to the server
            DisplayError(getString(R.string.alert_msg_connection_error_general));
            retryButton.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Callback implementation for GetDataBaseTask executions.
     */
    private GetDataBaseTask.Callback getDataBaseTaskCallback = new GetDataBaseTask.Callback() {
        @Override
        public void onSuccess(int infoId) {
            try {
                // Downloading finished with success, initializing DataBaseManager
                dataBaseManager = ((ETApplication)getApplication()).getDBManager(dataBaseToken, getCurrentKey());

                // Updating event information
                updateEventInfo(infoId);

                // "Enter" activity can be started
                if (getEvent().isSessionScanning()) {
                    ActivityNavigator.gotoJoinRoomActivity(getCurrentActivity(), dataBaseToken);
                } else {
                    ActivityNavigator.gotoEnterEventActivity(getCurrentActivity(), dataBaseToken, true);
                }

                // Current activity should be killed
                finish();

            } catch (DataBaseException ex) {
                // Likely Corrup Database - informing user about error
                LoggerFactory.obtainLogger(getTag()).e(ex.getMessage(), ex);

                DisplayError(getString(R.string.alert_msg_error_loading_database));
                retryButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onError(Exception exception) {
            if (exception instanceof ServerAccessException) {
                switch (((ServerAccessException) exception).getErrorCode()) {
                    case SERVER_ERROR_CODE_403:
                        // Application version is invalid - not possible to proceed further
                        DisplayError(getString(R.string.alert_msg_app_version_invalid));
                        retryButton.setVisibility(View.VISIBLE);
                        break;
                    case SERVER_ERROR_CODE_204:
                        // Database is not found
                        DisplayError(getString(R.string.alert_msg_db_none));
                        retryButton.setVisibility(View.VISIBLE);
                        break;
                    case SERVER_ERROR_CODE_202:
                        // Database is not prepared yet
                        retryCount++;

                        // Informing user about continuing download
                        if (retryCount > 3) {
                            // Database is not prepared after 3 attempts to download
                            // Error must be reported to user
                            DisplayError(getString(R.string.alert_msg_db_not_prepared));
                            retryButton.setVisibility(View.VISIBLE);
                        } else {
                            // Trying to DL DataBase one more time in 3 sec (retryCount = 1,2,3)
                            DisplayProgress("Connecting to Server: attempt #" +
                                    String.valueOf(retryCount));
                            // Called after DisplayProgress, so the attempt text stays but the
                            // spinner is swapped for the determinate bar at 0.
                            UpdateProgress(0);
                            // A daemon timer, so a pending retry does not keep the process alive.
                            // The task runs on the timer's thread after 3000 ms.
                            retryTimer = new Timer(true);
                            retryTimer.schedule(new TimerTimeout(), RETRY_WAIT_TIME);
                        }
                        break;
                    case SERVER_ERROR_CODE_406:
                        // DataBase synching error
                        DisplayError(getString(R.string.alert_msg_db_sync_error));
                        retryButton.setVisibility(View.VISIBLE);
                        break;
                    case SERVER_ERROR_CODE_405:
                        // DataBase re-synching error
                        DisplayError(getString(R.string.alert_msg_db_re_sync_error));
                        retryButton.setVisibility(View.VISIBLE);
                        break;
                    default:
                        // Error in technical communication to the server
                        DisplayError(getString(R.string.alert_msg_connection_error_general));
                        retryButton.setVisibility(View.VISIBLE);
                }
            } else {
                // Error in technical communication to the server
                DisplayError(getString(R.string.alert_msg_connection_error_general));
                retryButton.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onCancel() {
            // A cancelled download is shown like a connection error, with Retry.
            DisplayError(getString(R.string.alert_msg_connection_error_general));
            retryButton.setVisibility(View.VISIBLE);
        }

        @Override
        public void onProgressMaxSize(int maxSize) {
            SetMaxProgress(maxSize);
        }

        @Override
        public void onUpdateProgress(int progress) {
            UpdateProgress(progress);
        }

        @Override
        public void onMessageUpdate(String message) {
            DisplayProgress(message);
        }
    };

    /**
     * Private class responsible for reset timeout while trying to re-DL DB
     */
    private class TimerTimeout extends TimerTask {

        @Override
        public void run() {
            // Trying one more time to DL DB
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Repeats DownloadDatabase's request without resetting retryCount, so the
                    // retry budget carries across attempts.
                    new GetDataBaseTask(JoinShowResultActivity.this, null,
                            getCurrentKey(), getDataBaseTaskCallback, 0, true, false).execute(
                            getUniqueDeviceId(), dataBaseToken, getEvent().getName());
                }
            });
        }
    }
}
