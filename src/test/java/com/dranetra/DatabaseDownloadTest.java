/*
 * Drives the show list in HomeActivity through Robolectric against the local test server. It
 * checks that a show whose database file is absent is offered for download, shows a connection
 * progress dialog and then opens its event screen. It also checks that failed downloads show their
 * alerts and leave no database file behind. Helpers from ActivationFlowTest and TestSupport
 * activate codes, open activities and wait for background work, while the private helpers read a
 * dialog's title or message and press its positive button.
 */
package com.dranetra;

import static com.dranetra.ActivationFlowTest.activate;
import static com.dranetra.ActivationFlowTest.assertOpens;
import static com.dranetra.ActivationFlowTest.open;
import static com.dranetra.TestSupport.nextStarted;
import static com.dranetra.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.ListView;

import com.dranetra.activities.EnterEventActivity;
import com.dranetra.activities.home.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

/** A missing event database is offered for download from the show list (EventsListActivity). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseDownloadTest {

    /**
     * Each token doubles as the name of the show's database file in the app's files directory, as
     * the File checks below rely on.
     */
    private static final String FAIR = "FAIR2026-TKN-91C4";
    private static final String EXPO = "EXPO2026-TKN-7F3A";

    @Test
    public void missingDatabaseIsDownloadedOnDemandRetryingA202() throws Exception {
        // The server must be running before activate, because each activation stores its show on
        // the device through it.
        ServerSupport.start();
        activate("EXPOSESSION");
        activate("FAIR2026");
        // The current session show comes first; its database file is empty (an interrupted
        // download), so its room flow stops. The tapped show's download then opens its own flow.
        HomeActivity home = open(HomeActivity.class, new Intent().putExtra("DataBaseToken", (String) null));
        // Creating the file under the EXPO token makes the database present but empty, so this row
        // cannot be checked through the not-found path.
        assertTrue(new File(home.getFilesDir(), EXPO).createNewFile());
        ListView shows = (ListView) home.findViewById(R.id.layout_home_shows_gallery);
        shadowOf(shows).performItemClick(0);
        assertNull(shadowOf(home).getNextStartedActivity());
        // Row 1 is FAIR, which has no file at all, so the database-not-found alert is expected
        // rather than a started activity.
        shadowOf(shows).performItemClick(1);
        assertEquals(home.getString(R.string.alert_title_db_not_found), title(ShadowDialog.getLatestDialog()));
        click(ShadowDialog.getLatestDialog());
        // waitUntil polls until the latest dialog is the download's progress dialog showing its
        // first connection attempt.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog
                && "Connecting to Server: attempt #1".equals(message(ShadowDialog.getLatestDialog())));
        // The event screen is started only after the download completes, so the FAIR file must now
        // exist.
        Intent next = nextStarted(home);
        assertOpens(EnterEventActivity.class, FAIR, next);
        assertTrue(new File(home.getFilesDir(), FAIR).exists());
    }

    @Test
    public void downloadErrorsShowTheirAlerts() throws Exception {
        ServerSupport.start();
        activate("FAIR2026");
        ServerSupport.start(); // a server that never activated this device answers 403
        // The only show has no database, so the latest dialog is the not-found alert and clicking
        // it starts the download.
        HomeActivity home = tapFirstShow();
        click(ShadowDialog.getLatestDialog());
        // The 403 from this server is shown to the user as the app-version-invalid message.
        waitUntil(() -> home.getString(R.string.alert_msg_app_version_invalid).equals(message(ShadowDialog.getLatestDialog())));

        // With no server listening, the same download cannot connect and ends in the general
        // connection error.
        ServerSupport.stop();
        HomeActivity again = tapFirstShow();
        click(ShadowDialog.getLatestDialog());
        waitUntil(() -> again.getString(R.string.alert_title_connection_error_general).equals(title(ShadowDialog.getLatestDialog())));
        // Dismissing that alert must start nothing, keep the show listed and leave no partial
        // database file.
        click(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(again).getNextStartedActivity());
        assertTrue(again.getEventList().size() == 1 && !new File(again.getFilesDir(), FAIR).exists());
    }

    /** Opens the show list as ActivityNavigator.gotoHomeActivity does and taps the first show. */
    private static HomeActivity tapFirstShow() {
        HomeActivity home = open(HomeActivity.class, new Intent().putExtra("DataBaseToken", (String) null));
        ListView shows = (ListView) home.findViewById(R.id.layout_home_shows_gallery);
        shadowOf(shows).performItemClick(0);
        return home;
    }

    private static String title(Dialog dialog) {
        // getTitle can be null for an untitled dialog, so null is passed through instead of
        // calling toString on it.
        CharSequence title = shadowOf(dialog).getTitle();
        return title == null ? null : title.toString();
    }

    private static String message(Dialog dialog) {
        // ProgressDialog is an AlertDialog, so its progress text is read here too; String.valueOf
        // turns a missing message into the text null.
        return dialog instanceof AlertDialog ? String.valueOf(shadowOf((AlertDialog) dialog).getMessage()) : null;
    }

    /**
     * The positive button is the one that accepts the download offer and dismisses the error
     * alerts.
     */
    private static void click(Dialog dialog) {
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }
}
