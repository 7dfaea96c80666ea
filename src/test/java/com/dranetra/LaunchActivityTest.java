/*
 * Drives LaunchActivity under Robolectric and checks which screen it opens, taken from the intent
 * that nextStarted returns. Each test first starts a new server with ServerSupport.start(). It
 * then builds device and server state through the ActivationFlowTest helpers (activate,
 * saveProfile) and through activatedBefore, which links a code on the server without storing it on
 * the device. That difference shows whether a start used the stored events or the server's list.
 * The last test covers the offline-mode dialog, which is driven by the "offline_mode" preference.
 */
package com.dranetra;

import static com.dranetra.ActivationFlowTest.EXPO;
import static com.dranetra.ActivationFlowTest.activate;
import static com.dranetra.ActivationFlowTest.assertOpens;
import static com.dranetra.ActivationFlowTest.open;
import static com.dranetra.ActivationFlowTest.saveProfile;
import static com.dranetra.TestSupport.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.dranetra.activities.EnterEventActivity;
import com.dranetra.activities.JoinRoomActivity;
import com.dranetra.activities.JoinShowProfileActivity;
import com.dranetra.activities.WelcomeActivity;
import com.dranetra.activities.home.LaunchActivity;
import com.dranetra.network.NetworkClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The launcher screen refreshes the event list and opens the right screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /**
     * Event token that the tests expect assertOpens to find for the event activated with code
     * SUMMIT2025, in the same way EXPO serves the EXPO codes.
     */
    private static final String SUMMIT = "SUMMIT2025-TKN-C0DE";

    @Test
    public void launcherOnEmptyInstallOpensWelcome() throws Exception {
        // Each test gets a server with an empty state directory, so no server data carries over
        // from another test.
        ServerSupport.start();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, main).setup().get();
        // With no event activated, the launcher opens WelcomeActivity; nextStarted idles the main
        // looper until an activity start is recorded.
        assertEquals(WelcomeActivity.class.getName(), nextStarted(launch).getComponent().getClassName());
    }

    @Test
    public void launcherRefreshesEventsAndOpensFirstSortedEvent() throws Exception {
        ServerSupport.start();
        // SUMMIT is activated and saved with profile "Booth 4", so EXPO2026, linked afterwards
        // through activatedBefore, exists on the server but not on the device.
        activate("SUMMIT2025");
        assertOpens(EnterEventActivity.class, SUMMIT, nextStarted(saveProfile(SUMMIT, "Booth 4")));
        activatedBefore("EXPO2026");

        // A start without ACTION_MAIN uses the stored events only.
        assertOpens(EnterEventActivity.class, SUMMIT, launch(new Intent()));
        // The launcher loads the server's list: the current show comes first and has no profile yet.
        assertOpens(JoinShowProfileActivity.class, EXPO, launch(main()));
        // An ACTION_MAIN start that names the summit event in db_update opens that event, not the
        // first sorted one, and marks it with EXTRA_IS_NEW_EVENT.
        Intent update = launch(main().putExtra("db_update", "Retail Summit 2025"));
        assertOpens(EnterEventActivity.class, SUMMIT, update);
        assertTrue(update.getBooleanExtra(EnterEventActivity.EXTRA_IS_NEW_EVENT, false));
    }

    @Test
    public void launcherSendsUnknownUserToProfileAndSessionEventWithoutRoomToRoom() throws Exception {
        ServerSupport.start();
        activate("EXPOSESSION");
        // Saving the nickname "Unknown Mobile User" leads on to the room screen, yet the next
        // launch treats that nickname as no profile.
        assertOpens(JoinRoomActivity.class, EXPO, nextStarted(saveProfile(EXPO, "Unknown Mobile User")));
        assertOpens(JoinShowProfileActivity.class, EXPO, launch(new Intent())); // stored nickname, no refresh
        assertOpens(JoinRoomActivity.class, EXPO, nextStarted(saveProfile(EXPO, "Booth 12")));

        // After the refresh, the session event still has no room, so the launcher opens
        // JoinRoomActivity.
        Intent room = launch(main());
        assertOpens(JoinRoomActivity.class, EXPO, room);
        JoinRoomActivity join = open(JoinRoomActivity.class, room);
        ((EditText) join.findViewById(R.id.join_room_name)).setText("Room 5");
        // Saving a room name opens the event itself.
        join.findViewById(R.id.join_room_save_btn).performClick();
        assertOpens(EnterEventActivity.class, EXPO, nextStarted(join));
        // The refresh from the server keeps the room chosen on this device.
        assertOpens(EnterEventActivity.class, EXPO, launch(main()));
    }

    @Test
    public void offlineModeDialogChoosesStoredOrServerEvents() throws Exception {
        ServerSupport.start();
        activatedBefore("EXPO2026");
        // commit() writes the preference at once, so the activity built below reads offline_mode
        // as true when it is created.
        RuntimeEnvironment.getApplication().getSharedPreferences("expo_tools_preferences", Context.MODE_PRIVATE)
                .edit().putBoolean("offline_mode", true).commit();

        LaunchActivity offline = Robolectric.buildActivity(LaunchActivity.class, main()).setup().get();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(offline.getString(R.string.alert_title_offline_mode), shadowOf(dialog).getTitle().toString());
        // The negative button keeps the stored events; the device stored none, because EXPO2026
        // was linked only on the server, so WelcomeActivity opens.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertOpens(WelcomeActivity.class, null, nextStarted(offline));

        LaunchActivity online = Robolectric.buildActivity(LaunchActivity.class, main()).setup().get();
        // The positive button loads the server's list, which contains EXPO2026 with no profile
        // yet.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertOpens(JoinShowProfileActivity.class, EXPO, nextStarted(online));
        // The default is true, so the check passes only if the positive button stored false.
        assertFalse(online.getSharedPreferences("expo_tools_preferences", Context.MODE_PRIVATE).getBoolean("offline_mode", true));
    }

    /**
     * Builds a new intent on each call, because callers such as the db_update start add extras to
     * the one they get.
     */
    private static Intent main() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Starts the launcher screen with the intent and returns the intent of the screen it opens. */
    private static Intent launch(Intent intent) throws Exception {
        return nextStarted(Robolectric.buildActivity(LaunchActivity.class, intent).setup().get());
    }

    /** Activates a code for this device on the server only, as an earlier install of the app did. */
    private static void activatedBefore(String code) throws Exception {
        // Any built WelcomeActivity gives a Context and this device's id; the returned Event is
        // discarded, so nothing is stored on the device.
        WelcomeActivity any = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        NetworkClient.activateEvent(any, any.getUniqueDeviceId(), code);
    }
}
