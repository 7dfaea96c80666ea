/*
 * Runs JoinShowProfileActivity through the app's own screens. The first test activates FAIR2026,
 * fills in the profile with the share option checked, and follows JoinShowResultActivity until the
 * next screen opens. It then checks the saved event, its database and the account on the device
 * against the server's state.json. The second test opens the profile screen with only a token and
 * checks the validation alerts in order, the empty account extras sent when sharing is unchecked,
 * and the Retry path once the server has stopped.
 */
package com.dranetra;

import static com.dranetra.ActivationFlowTest.EXPO;
import static com.dranetra.ActivationFlowTest.activate;
import static com.dranetra.ActivationFlowTest.assertOpens;
import static com.dranetra.ActivationFlowTest.open;
import static com.dranetra.ActivationFlowTest.outcome;
import static com.dranetra.ActivationFlowTest.text;
import static com.dranetra.TestSupport.nextStarted;
import static com.dranetra.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dranetra.activities.EnterEventActivity;
import com.dranetra.activities.JoinShowProfileActivity;
import com.dranetra.activities.JoinShowResultActivity;
import com.dranetra.entities.Account;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The profile screen, then the profile save and the event database download. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFlowTest {

    /**
     * Token that the tests expect to get back for code FAIR2026; the server keys records by device
     * id + "|" + FAIR, and the event database file is named after it.
     */
    private static final String FAIR = "FAIR2026-TKN-91C4";

    @Test
    public void profileAndAccountAreSavedThenDatabaseDownloadsAfter202() throws Exception {
        File server = ServerSupport.start();
        JoinShowResultActivity activated = activate("FAIR2026");
        activated.findViewById(R.id.join_show_result_done_btn).performClick();
        // The done button on the activation result opens the profile screen for the new event.
        JoinShowProfileActivity profile = open(JoinShowProfileActivity.class, nextStarted(activated));
        type(profile, R.id.join_show_profile_device_nickname, "Ann");
        // Checks the share option, so the email and name typed next are sent as the master
        // account.
        profile.findViewById(R.id.join_show_profile_share_show_option_checkbox).performClick();
        type(profile, R.id.join_show_profile_account_email, "ann@boxworks.example");
        type(profile, R.id.join_show_profile_account_name, "Boxworks team");
        // The done button stays disabled until terms are checked.
        profile.findViewById(R.id.join_show_profile_terms_checkbox).performClick();
        profile.findViewById(R.id.join_show_profile_done_btn).performClick();

        JoinShowResultActivity result = open(JoinShowResultActivity.class, nextStarted(profile));
        TextView progress = (TextView) result.findViewById(R.id.join_show_result_progress_text);
        // waitUntil keeps running the main looper while it waits for an exact match on the
        // progress text; nextStarted then waits for the screen the save opens.
        waitUntil(() -> progress.getText().toString().equals("Connecting to Server: attempt #1"));
        Intent next = nextStarted(result);
        assertOpens(EnterEventActivity.class, FAIR, next);
        assertTrue(next.getBooleanExtra(EnterEventActivity.EXTRA_IS_NEW_EVENT, false));
        // The downloaded event database is a file named after the token in the files directory,
        // and the stored event reports database version 3.
        assertTrue(new File(result.getFilesDir(), FAIR).exists());
        assertEquals(3, result.getEventList().get(0).getDbVersion());

        List<Account> accounts = result.getAccountList();
        assertEquals(1, accounts.size());
        assertEquals("ann@boxworks.example", accounts.get(0).getLogin());
        // The account is stored on the device and marked as synced with the server.
        assertTrue(accounts.get(0).isSynced());
        JSONObject state = new JSONObject(new String(Files.readAllBytes(new File(server, "state.json").toPath()), "UTF-8"));
        String device = result.getUniqueDeviceId() + "|" + FAIR;
        assertEquals("Ann", state.getJSONObject("profiles").getJSONObject(device).getString("firstName"));
        JSONObject linked = state.getJSONObject("accounts").getJSONArray(device).getJSONObject(0);
        assertEquals("ann@boxworks.example", linked.getString("userName"));
        // The server keeps the account name in its "note" field.
        assertEquals("Boxworks team", linked.getString("note"));
    }

    @Test
    public void profileFormRulesAndFailedSave() throws Exception {
        // Opened directly with a token extra, without going through activation.
        JoinShowProfileActivity profile = open(JoinShowProfileActivity.class,
                new Intent().putExtra(JoinShowProfileActivity.INTENT_DATABASE_TOKEN, EXPO));
        View done = profile.findViewById(R.id.join_show_profile_done_btn);
        assertFalse(done.isEnabled());
        profile.findViewById(R.id.join_show_profile_terms_checkbox).performClick();
        assertTrue(done.isEnabled());

        done.performClick();
        // An empty nickname is the first rule checked.
        assertAlert(profile, R.string.alert_title_registration_name_error);
        type(profile, R.id.join_show_profile_device_nickname, "Ann");
        type(profile, R.id.join_show_profile_account_email, "ann@boxworks.example");
        done.performClick();
        // An email without an account name is rejected as an invalid master account.
        assertAlert(profile, R.string.alert_title_master_account_invalid);
        type(profile, R.id.join_show_profile_account_name, "Boxworks team");
        type(profile, R.id.join_show_profile_account_email, "ann-at-boxworks");
        done.performClick();
        // A malformed email gets the same alert; none of these failed checks starts a screen.
        assertAlert(profile, R.string.alert_title_master_account_invalid);
        assertNull(shadowOf(profile).getNextStartedActivity());
        // A valid account is not sent while the share option is unchecked.
        type(profile, R.id.join_show_profile_account_email, "ann@boxworks.example");
        done.performClick();
        // Sharing is unchecked, so a valid account still goes out as empty email and name extras.
        Intent unshared = nextStarted(profile);
        assertEquals("", unshared.getStringExtra(JoinShowResultActivity.INTENT_PROFILE_ACCOUNT_EMAIL));
        assertEquals("", unshared.getStringExtra(JoinShowResultActivity.INTENT_PROFILE_ACCOUNT_NAME));

        // Without a server the save ends in a connection error with Retry.
        ServerSupport.stop();
        type(profile, R.id.join_show_profile_account_email, "");
        type(profile, R.id.join_show_profile_account_name, "");
        done.performClick();
        // With the server stopped, the result screen shows the general connection error and makes
        // Retry visible.
        JoinShowResultActivity result = outcome(open(JoinShowResultActivity.class, nextStarted(profile)));
        assertEquals(result.getString(R.string.alert_msg_connection_error_general), text(result));
        assertEquals(View.VISIBLE, result.findViewById(R.id.join_show_result_retry_btn).getVisibility());
    }

    private static void type(JoinShowProfileActivity profile, int id, String text) {
        ((EditText) profile.findViewById(id)).setText(text);
    }

    private static void assertAlert(JoinShowProfileActivity profile, int title) {
        // Compares the newest dialog's title with the string resource, then dismisses that dialog.
        assertEquals(profile.getString(title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
    }
}
