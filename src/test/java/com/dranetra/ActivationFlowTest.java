/*
 * Drives the activation screens through Robolectric against the test server that each test starts
 * with ServerSupport.start. A typed code goes from the welcome screen, and a scanned barcode goes
 * through ActivityNavigator, into JoinShowResultActivity. outcome then polls until that screen
 * shows a result or finishes. Each step after that opens the next screen from the intent the
 * previous one started, taken with nextStarted. So screens are chained by intent rather than by a
 * real activity stack.
 */
package com.dranetra;

import static com.dranetra.TestSupport.nextStarted;
import static com.dranetra.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dranetra.activities.EnterEventActivity;
import com.dranetra.activities.JoinShowProfileActivity;
import com.dranetra.activities.JoinShowResultActivity;
import com.dranetra.activities.WelcomeActivity;
import com.dranetra.entities.Event;
import com.dranetra.network.NetworkClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Activation by typed code and by command barcode, and the 409 path. */
@RunWith(RobolectricTestRunner.class)
public class ActivationFlowTest {

    /**
     * Token the server gives the Expo 2026 show; the saved event and the token extras of later
     * screens are compared with it.
     */
    static final String EXPO = "EXPO2026-TKN-7F3A";

    /**
     * setup runs the activity through create, start and resume with the given intent, so its views
     * are ready to use.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Types the code on the welcome screen, presses Activate and returns the result screen once it has an outcome. */
    static JoinShowResultActivity activate(String code) throws Exception {
        // Each call builds a fresh welcome screen, so repeated activations in one test do not
        // share screen state.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) welcome.findViewById(R.id.welcome_activation_code)).setText(code);
        welcome.findViewById(R.id.welcome_activate_btn).performClick();
        // The result screen is not started by Robolectric itself; it is rebuilt from the intent
        // the welcome screen fired.
        return outcome(open(JoinShowResultActivity.class, nextStarted(welcome)));
    }

    /** Waits until the result screen shows a result (success or error) or has finished. */
    static JoinShowResultActivity outcome(JoinShowResultActivity result) throws Exception {
        // The panel is looked up once, before waiting, and the lambda reads its visibility on each
        // poll.
        View panel = result.findViewById(R.id.join_show_result_activation_result_layout);
        // The outcome can arrive after setup returns, so this polls; a screen that goes straight
        // on to another activity finishes without ever showing the panel.
        waitUntil(() -> result.isFinishing() || panel.getVisibility() == View.VISIBLE);
        return result;
    }

    static String text(JoinShowResultActivity result) {
        return ((TextView) result.findViewById(R.id.join_show_result_activation_result_text)).getText().toString();
    }

    /** Fills the profile screen of the token with a nickname, accepts the terms, presses Done; returns the result screen's outcome. */
    static JoinShowResultActivity saveProfile(String token, String nickname) throws Exception {
        // The profile screen finds its event by the token extra, so the token must belong to an
        // event already saved on the device.
        JoinShowProfileActivity profile = open(JoinShowProfileActivity.class,
                new Intent().putExtra(JoinShowProfileActivity.INTENT_DATABASE_TOKEN, token));
        ((EditText) profile.findViewById(R.id.join_show_profile_device_nickname)).setText(nickname);
        profile.findViewById(R.id.join_show_profile_terms_checkbox).performClick();
        profile.findViewById(R.id.join_show_profile_done_btn).performClick();
        // Done hands over to a result screen too, which then decides where to go next.
        return outcome(open(JoinShowResultActivity.class, nextStarted(profile)));
    }

    static void assertOpens(Class<?> screen, String token, Intent started) {
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // The profile screen reads its token under INTENT_DATABASE_TOKEN, while other screens read
        // it under "DataBaseToken".
        String extra = screen == JoinShowProfileActivity.class ? JoinShowProfileActivity.INTENT_DATABASE_TOKEN : "DataBaseToken";
        assertEquals(token, started.getStringExtra(extra));
    }

    @Test
    public void codeActivatesShowAndDoneOpensProfile() throws Exception {
        ServerSupport.start();
        // A known code yields the activation message, the saved event's token and key, and a Done
        // button that leads to the profile.
        JoinShowResultActivity result = activate("EXPO2026");
        assertEquals("The show Expo 2026 has been activated.", text(result));
        Event saved = result.getEventList().get(0);
        assertEquals(EXPO, saved.getToken());
        assertEquals("expo-2026-key-5d21", saved.getKey());
        pressBack(result); // ignored once the show is activated
        assertFalse(result.isFinishing());
        result.findViewById(R.id.join_show_result_done_btn).performClick();
        assertOpens(JoinShowProfileActivity.class, EXPO, nextStarted(result));
    }

    @Test
    public void invalidCodeAndNonCommandBarcodeShowErrorsWithRetry() throws Exception {
        ServerSupport.start();
        // An unknown code shows the invalid-code message and a retry button; retry only closes the
        // result screen.
        JoinShowResultActivity result = activate("NOSUCHCODE");
        assertEquals(result.getString(R.string.alert_msg_reg_code_invalid), text(result));
        assertEquals(View.VISIBLE, result.findViewById(R.id.join_show_result_retry_btn).getVisibility());
        result.findViewById(R.id.join_show_result_retry_btn).performClick();
        assertTrue(result.isFinishing());

        // A scan holding just the code, without the command form, is rejected and saves no event.
        result = outcome(barcode("EXPO2026"));
        assertEquals(result.getString(R.string.alert_msg_command_barcode_error), text(result));
        assertTrue(result.getEventList().isEmpty());
        pressBack(result); // leaves an error result
        assertTrue(result.isFinishing());
    }

    @Test
    public void commandBarcodeSavesDefaultNicknameAndActivates() throws Exception {
        ServerSupport.start();
        // The PRFN and PRLN segments set a default profile name, which the profile screen then
        // offers as the nickname.
        JoinShowResultActivity result = outcome(barcode("ELMCMD]ACexpo2026b]PRFNAnn]PRLNLee"));
        assertEquals("The show Expo 2026 has been activated.", text(result));
        result.findViewById(R.id.join_show_result_done_btn).performClick();
        JoinShowProfileActivity profile = open(JoinShowProfileActivity.class, nextStarted(result));
        assertEquals("Ann Lee", ((EditText) profile.findViewById(R.id.join_show_profile_device_nickname)).getText().toString());
    }

    /** The 409 path, with its third outcome: a code another device used. */
    @Test
    public void usedCodeIsResolvedFromTheDevicesEvents() throws Exception {
        ServerSupport.start();
        // Finishing here leaves the show activated on the server but without a saved profile on
        // this device.
        JoinShowResultActivity first = activate("expo2026");
        first.finish(); // left before the profile was saved

        // The repeated activation takes the 409 path and still reports the show as activated,
        // because the profile was never saved.
        JoinShowResultActivity again = activate("expo2026");
        assertEquals("The show Expo 2026 has been activated.", text(again));
        again.findViewById(R.id.join_show_result_done_btn).performClick();
        assertOpens(JoinShowProfileActivity.class, EXPO, nextStarted(again));

        JoinShowResultActivity saved = saveProfile(EXPO, "Booth 12");
        assertOpens(EnterEventActivity.class, EXPO, nextStarted(saved));

        // Once the profile is saved, the same code in capitals goes straight to the event screen.
        // This shows the code is matched regardless of case.
        JoinShowResultActivity capitals = activate("EXPO2026");
        assertOpens(EnterEventActivity.class, EXPO, nextStarted(capitals));
        assertTrue(capitals.isFinishing());

        // Activating with another device id leaves the code used elsewhere, which gives the third
        // outcome.
        NetworkClient.activateEvent(capitals, "A-other-device", "FAIR2026");
        JoinShowResultActivity used = activate("FAIR2026");
        assertEquals(used.getString(R.string.alert_msg_reg_code_used), text(used));
    }

    private static void pressBack(Activity activity) {
        // Both key-down and key-up are sent because Back is acted on when the full key press is
        // dispatched.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    /** Opens the result screen with a scanned barcode, as ActivityNavigator does for the scanner. */
    private static JoinShowResultActivity barcode(String data) throws Exception {
        WelcomeActivity from = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // The barcode data is the only input set; the other arguments are left empty or null.
        ActivityNavigator.gotoJoinShowResultActivity(from, "", data, "", "", "", null);
        return open(JoinShowResultActivity.class, nextStarted(from));
    }
}
