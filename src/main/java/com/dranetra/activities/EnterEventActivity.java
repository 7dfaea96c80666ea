/*
 * Runs the scanning screen of one event. onCreate reads the two boolean extras, which default to
 * false, and wires the buttons. Each onResume looks up the event database manager through
 * ETApplication by token and event key, then publishes the event's details to MiscUtils and
 * refreshes the lead count. A scan hands the typed code to GetRemoteLeadTask, whose callback shows
 * the new lead and reloads the count. The scan and email buttons use the dataBaseManager that the
 * last successful onResume set.
 */
package com.dranetra.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Registration;
import com.dranetra.exceptions.DataBaseException;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.GetRemoteLeadTask;
import com.dranetra.utils.MiscUtils;

/**
 * The event screen: scans badge codes into leads of the current event and leads to the other
 * screens of the event (new event, all shows, qualifiers, survey, email leads).
 */
public class EnterEventActivity extends DataBaseActivity {

    private static final String TAG = "EnterEventActivity";

    /**
     * boolean extra: the event database has just been downloaded.
     */
    public static final String EXTRA_IS_NEW_EVENT = "IsNewEvent";

    /**
     * boolean extra: the caller's resync flag (LaunchActivity passes whether the event list
     * refresh failed).
     */
    public static final String EXTRA_RESYNC_DB = "ResyncDB";

    private boolean isNewEvent;
    private boolean resyncDB;
    private EditText badgeCodeEditText;
    private TextView lastLeadTextView;
    private TextView leadCountTextView;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.enter_event_activity);

        // A missing extra reads as false, so a caller that never puts EXTRA_IS_NEW_EVENT or
        // EXTRA_RESYNC_DB gets the same result as one that passes false.
        isNewEvent = getIntent().getBooleanExtra(EXTRA_IS_NEW_EVENT, false);
        resyncDB = getIntent().getBooleanExtra(EXTRA_RESYNC_DB, false);
        LoggerFactory.obtainLogger(TAG).d("onCreate# token = " + dataBaseToken + ", isNewEvent = "
                + isNewEvent + ", resyncDB = " + resyncDB);

        initViews();
    }

    /**
     * The event and its database are looked up again on every resume, because the shared
     * dataBaseManager may have been switched to another event meanwhile.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Without an event, the screen closes before anything calls currentEvent.getKey or
        // getName, which would throw on null.
        if (currentEvent == null) {
            finish();
            return;
        }
        try {
            // getDBManager returns the manager cached for this token, or opens the token's file
            // with the event key and caches it. It throws FILE_NOT_FOUND when the file is absent
            // and INVALID_DATABASE when a needed table is missing.
            dataBaseManager = ((ETApplication) getApplication()).getDBManager(dataBaseToken,
                    currentEvent.getKey());
        } catch (DataBaseException e) {
            LoggerFactory.obtainLogger(TAG).e(e.getMessage(), e);
            // On failure the user can only confirm, and OK closes the screen. The return skips the
            // MiscUtils setup and the lead count, because dataBaseManager was not replaced and may
            // be null.
            MiscUtils.AlertModule(this, "", getString(R.string.alert_msg_error_loading_database), -1, 1,
                    getString(R.string.button_ok), "", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }, null);
            return;
        }
        // The lead log that GetRemoteLeadTask appends reads the event from MiscUtils.
        MiscUtils.SetDeviceID(getUniqueDeviceId());
        MiscUtils.SetEventToken(dataBaseToken);
        MiscUtils.SetEventName(currentEvent.getName());
        MiscUtils.SetDeviceNickname(additionalDataBaseHelper.getDeviceNickname(dataBaseToken));
        // Registration is built on the manager just looked up, so the consignment flag comes from
        // this event's database.
        MiscUtils.SetConsignmentExhibitor(new Registration(dataBaseManager).isConsignmentExhibitor());
        getSupportActionBar().setTitle(currentEvent.getName());
        // The count comes after the lookup because it queries dataBaseManager.
        updateLeadCount();
    }

    private void initViews() {
        badgeCodeEditText = (EditText) findViewById(R.id.enter_event_badge_code);
        lastLeadTextView = (TextView) findViewById(R.id.enter_event_last_lead);
        leadCountTextView = (TextView) findViewById(R.id.enter_event_lead_count);

        ((Button) findViewById(R.id.enter_event_scan_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                scan();
            }
        });
        ((Button) findViewById(R.id.enter_event_new_event_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen is not finished, so Back from the welcome screen returns here.
                ActivityNavigator.gotoWelcomeActivity(getCurrentActivity());
            }
        });
        ((Button) findViewById(R.id.enter_event_all_shows_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null token matches gotoHomeActivity's contract that the token may be null.
                ActivityNavigator.gotoHomeActivity(getCurrentActivity(), null);
            }
        });
        ((Button) findViewById(R.id.enter_event_edit_qualifiers_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.gotoEditQualifiersActivity(getCurrentActivity(), dataBaseToken);
            }
        });
        ((Button) findViewById(R.id.enter_event_edit_survey_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.gotoEditSurveyActivity(getCurrentActivity(), dataBaseToken);
            }
        });
        ((Button) findViewById(R.id.enter_event_email_leads_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The event and manager are read when the button is clicked, so a later onResume
                // that swaps the manager also changes what gets emailed.
                EmailLeads(currentEvent, dataBaseManager);
            }
        });
    }

    /**
     * Fetches the typed badge code from the server as a lead of the current event. An empty field
     * does nothing.
     */
    private void scan() {
        // The code is trimmed first, so a field holding only spaces counts as empty and starts no
        // request.
        String code = badgeCodeEditText.getText().toString().trim();
        if (code.isEmpty()) {
            return;
        }
        // The task receives the device id and event token when it runs, and reports back through
        // getRemoteLeadTaskCallback. The typed code stays in the field until a success clears it.
        new GetRemoteLeadTask(dataBaseManager, additionalDataBaseHelper, currentEvent,
                new Registration(dataBaseManager), code, code, true, this, getRemoteLeadTaskCallback)
                .execute(getUniqueDeviceId(), dataBaseToken);
    }

    private void updateLeadCount() {
        // The count is read from the database each time rather than kept in a field. For example,
        // 12 stored leads fill the string's format argument with 12.
        leadCountTextView.setText(String.format(getString(R.string.enter_event_lead_count),
                dataBaseManager.getLeadsCount()));
    }

    private GetRemoteLeadTask.Callback getRemoteLeadTaskCallback = new GetRemoteLeadTask.Callback() {
        @Override
        public void onSuccess(Lead lead) {
            // Badge id, first and last name, as the lead's own summary gives them.
            lastLeadTextView.setText(lead.getStringBaseViewFields(lead.getScanCode(), true));
            lastLeadTextView.setVisibility(View.VISIBLE);
            // The field is cleared only on success, so the next code starts from an empty field.
            badgeCodeEditText.setText("");
            updateLeadCount();
        }

        @Override
        public void onError(String scanCode, int errorCode) {
            // Both the failing code and the numeric error code fill the message. No listeners are
            // given, so OK only closes the dialog, and the code stays in the field for a retry.
            MiscUtils.AlertModule(getCurrentActivity(),
                    getString(R.string.alert_title_scan_error),
                    String.format(getString(R.string.alert_msg_scan_error), scanCode, errorCode),
                    -1,
                    1,
                    getString(R.string.button_ok), "", null, null);
        }
    };
}
