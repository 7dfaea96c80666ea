/*
 * Exercises the EXPO2026 event screen, the room screen reached through a session code, the Email
 * leads dialog and the welcome screen's debug-log share, running Robolectric activities against
 * the local test server. Badge scans go through the scan button and are checked in the screen, the
 * lead database and the Leads_Log CSV. Navigation buttons are checked by the Intent they start.
 * Email leads validation and results are read from the latest alert, and a successful send is
 * checked in the server's outbox files. Helpers fill the badge field and the email dialog and poll
 * for an alert message.
 */
package com.dranetra;

import static com.dranetra.TestSupport.clickOpens;
import static com.dranetra.TestSupport.join;
import static com.dranetra.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.dranetra.activities.DataBaseActivity;
import com.dranetra.activities.EditQualifiersActivity;
import com.dranetra.activities.EditSurveyActivity;
import com.dranetra.activities.EnterEventActivity;
import com.dranetra.activities.JoinRoomActivity;
import com.dranetra.activities.WelcomeActivity;
import com.dranetra.activities.home.HomeActivity;
import com.dranetra.utils.IOUtils;
import com.opencsv.CSVReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;

/** The event screen, the room screen, email leads and the email debug log. */
@RunWith(RobolectricTestRunner.class)
public class EnterEventActivityTest {

    /**
     * Database token of the EXPO2026 show; it names the lead database and is expected in intents,
     * logs and sent mail.
     */
    private static final String EXPO = "EXPO2026-TKN-7F3A";

    @Test
    public void eventScreenScansBadgesAndOpensTheOtherScreens() throws Exception {
        ServerSupport.start();
        EnterEventActivity event = Robolectric.buildActivity(EnterEventActivity.class, join("EXPO2026")).setup().get();
        // The action bar shows the show name, not the activation code.
        assertEquals("Expo 2026", event.getSupportActionBar().getTitle());

        // The scan result arrives from background work, hence the wait for the last-lead text to
        // become visible.
        scan(event, "100001");
        TextView lastLead = (TextView) event.findViewById(R.id.enter_event_last_lead);
        waitUntil(() -> lastLead.getVisibility() == View.VISIBLE);
        // The text joins badge, first name and last name with a comma and a space.
        assertEquals("100001, Ann, Lee", lastLead.getText().toString());
        assertEquals("Leads: 1", ((TextView) event.findViewById(R.id.enter_event_lead_count)).getText().toString());
        assertEquals(1, ((ETApplication) event.getApplication()).getDBManager(EXPO, null).getLeadsCount());
        // One lead log file is expected, named after the show name.
        File[] leadLogs = IOUtils.getAppLogDirectory(event).listFiles((dir, name) -> name.startsWith("Leads_Log_"));
        assertEquals(1, leadLogs.length);
        assertEquals("Leads_Log_Expo 2026.csv", leadLogs[0].getName());
        // get(1) skips the header row to read the single scanned lead.
        String[] logRow = new CSVReader(new FileReader(leadLogs[0])).readAll().get(1);
        assertEquals(event.getUniqueDeviceId(), logRow[0]);
        assertEquals(EXPO, logRow[1]);
        // Columns 0, 1 and 5 hold the device id, the token and Booth 7; the badge only has to
        // appear somewhere in the row.
        assertEquals("Booth 7", logRow[5]);
        assertTrue(Arrays.asList(logRow).contains("100001"));

        // An unknown badge gets a 403, shown as the scan error text formatted with the badge and
        // the status.
        scan(event, "999999");
        waitForAlert(event.getString(R.string.alert_msg_scan_error, "999999", 403));

        // Each navigation button is checked by the class of the Intent it starts.
        assertEquals(WelcomeActivity.class.getName(), clickOpens(event, R.id.enter_event_new_event_btn).getComponent().getClassName());
        assertEquals(HomeActivity.class.getName(), clickOpens(event, R.id.enter_event_all_shows_btn).getComponent().getClassName());
        Intent qualifiers = clickOpens(event, R.id.enter_event_edit_qualifiers_btn);
        assertEquals(EditQualifiersActivity.class.getName(), qualifiers.getComponent().getClassName());
        // Both editors receive the token under EXTRA_DATABASE_TOKEN, which they need to open the
        // same database.
        assertEquals(EXPO, qualifiers.getStringExtra(DataBaseActivity.EXTRA_DATABASE_TOKEN));
        Intent survey = clickOpens(event, R.id.enter_event_edit_survey_btn);
        assertEquals(EditSurveyActivity.class.getName(), survey.getComponent().getClassName());
        assertEquals(EXPO, survey.getStringExtra(DataBaseActivity.EXTRA_DATABASE_TOKEN));
    }

    @Test
    public void roomScreenSavesTheRoomAndOpensTheEvent() throws Exception {
        ServerSupport.start();
        // A session code makes join route to the room screen instead of the event screen.
        Intent intent = join("EXPOSESSION");
        assertEquals(JoinRoomActivity.class.getName(), intent.getComponent().getClassName());
        JoinRoomActivity room = Robolectric.buildActivity(JoinRoomActivity.class, intent).setup().get();
        ((EditText) room.findViewById(R.id.join_room_name)).setText("Hall A|S2");
        // Saving opens the event screen for the same token and stores the room name exactly as
        // typed, pipe included.
        Intent next = clickOpens(room, R.id.join_room_save_btn);
        assertEquals(EnterEventActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(EXPO, next.getStringExtra(DataBaseActivity.EXTRA_DATABASE_TOKEN));
        assertEquals("Hall A|S2", ((ETApplication) room.getApplication()).getAdditionalDataBaseHelper().getEvent(EXPO).getRoomName());
        EnterEventActivity event = Robolectric.buildActivity(EnterEventActivity.class, next).setup().get();
        assertEquals("Expo 2026", event.getSupportActionBar().getTitle());
    }

    @Test
    public void emailLeadsUploadsTheLeadsFileAndShowsEachAlert() throws Exception {
        File state = ServerSupport.start();
        EnterEventActivity event = Robolectric.buildActivity(EnterEventActivity.class, join("EXPO2026")).setup().get();
        // Before any scan the send is refused with the no-leads alert, whatever the recipient.
        emailLeads(event, "sales@booth.example", "", R.id.email_leads_alert_attachment);
        waitForAlert(event.getString(R.string.alert_msg_email_leads_none_error));

        scan(event, "100001");
        waitUntil(() -> event.findViewById(R.id.enter_event_last_lead).getVisibility() == View.VISIBLE);
        // A malformed recipient is rejected before anything is sent.
        emailLeads(event, "not-an-address", "", R.id.email_leads_alert_attachment);
        waitForAlert(event.getString(R.string.alert_msg_email_leads_invalid_email_error));
        // View.NO_ID leaves both output choices unchecked, which gives the no-output-selected
        // alert.
        emailLeads(event, "sales@booth.example", "", View.NO_ID);
        waitForAlert(event.getString(R.string.alert_msg_email_leads_no_output_selected_error));

        emailLeads(event, "sales@booth.example", "Leads from booth 7", R.id.email_leads_alert_attachment);
        waitForAlert(event.getString(R.string.alert_msg_email_leads_sent));
        // The leads file is written to the app's log directory under the show name; its header and
        // the attendee row are checked next.
        String csv = Files.readString(new File(IOUtils.getAppLogDirectory(event), "Leads_Expo 2026.csv").toPath());
        assertTrue(csv, csv.startsWith("\"Scan No\",\"Date\",\"Time\",\"Qualifiers\",\"Notes\",\"Survey\",\"Scan Code\""));
        assertTrue(csv, csv.contains("\"100001\",\"Ann\",\"Lee\",\"Northwind Retail\""));
        // The server keeps each received mail in a numbered outbox folder, and this is the first.
        File mail = new File(state, "outbox/1");
        Properties fields = new Properties();
        try (FileInputStream in = new FileInputStream(new File(mail, "fields.properties"))) {
            fields.load(in);
        }
        assertEquals("sales@booth.example", fields.getProperty("emailTo"));
        assertEquals("Leads from booth 7", fields.getProperty("customText"));
        // inline 0 matches the attachment option chosen in the dialog.
        assertEquals("0", fields.getProperty("inline"));
        assertEquals(EXPO, fields.getProperty("token"));
        // The uploaded attachment must equal the local CSV exactly.
        assertEquals(csv, Files.readString(new File(mail, fields.getProperty("attachment.file")).toPath()));

        // With the server stopped, the inline send fails and shows the failure alert.
        ServerSupport.stop();
        emailLeads(event, "sales@booth.example", "", R.id.email_leads_alert_inline);
        waitForAlert(event.getString(R.string.alert_msg_email_leads_failed));
    }

    @Test
    public void welcomeScreenSharesTheDebugLog() throws Exception {
        // No server is started, since sharing the log needs none.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent send = clickOpens(welcome, R.id.welcome_email_debug_log_btn);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri log = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The Uri goes through the FileProvider authority rather than a file path.
        assertEquals("content://com.dranetra.provider/logs/Log.txt", log.toString());
        // The FileProvider serves the log file, which holds the welcome screen's own entry.
        String text = new String(welcome.getContentResolver().openInputStream(log).readAllBytes());
        assertTrue(text, text.contains("WelcomeActivity: onCreate"));
    }

    private static void scan(EnterEventActivity event, String badge) {
        ((EditText) event.findViewById(R.id.enter_event_badge_code)).setText(badge);
        // The badge code is read from the text field when the button is pressed.
        event.findViewById(R.id.enter_event_scan_btn).performClick();
    }

    /** Fills the Email leads dialog of the event screen and presses Send. */
    private static void emailLeads(EnterEventActivity event, String to, String message, int output) {
        // Each press builds a new dialog, so the latest alert is the one to fill.
        event.findViewById(R.id.enter_event_email_leads_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.email_leads_alert_recipient)).setText(to);
        ((EditText) dialog.findViewById(R.id.email_leads_alert_message)).setText(message);
        // The radio button is left unchecked only for the no-output case.
        if (output != View.NO_ID) ((RadioButton) dialog.findViewById(output)).setChecked(true);
        // Send is the negative button of this dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }

    private static void waitForAlert(String message) throws Exception {
        // The null check comes first, since no alert may exist yet; String.valueOf also copes with
        // a null message.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }
}
