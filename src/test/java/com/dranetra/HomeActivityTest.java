/*
 * Checks the All shows screen: the order of activated shows, how row logos and the contractor logo
 * are downloaded, cached and reused, what tapping a show without its database does, and the
 * fallback when the device has no show. Shows are activated through the welcome screen and
 * JoinShowResultActivity against the local test server. HomeActivity is then built fresh and its
 * gallery rows are laid out by hand. Background logo work is awaited with waitUntil on cache files
 * or the application's loaded flag.
 */
package com.dranetra;

import static com.dranetra.TestSupport.nextStarted;
import static com.dranetra.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.dranetra.activities.DataBaseActivity;
import com.dranetra.activities.EnterEventActivity;
import com.dranetra.activities.JoinShowResultActivity;
import com.dranetra.activities.WelcomeActivity;
import com.dranetra.activities.home.HomeActivity;
import com.dranetra.entities.Event;
import com.dranetra.exceptions.CancelAsyncTaskException;
import com.dranetra.tasks.EventLogoDownloaderTask;
import com.dranetra.utils.IOUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The All shows screen. */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void allShowsListsCurrentFuturePastWithLogosAndOpensAnEvent() throws Exception {
        ServerSupport.start();
        // The three codes give a past, a future and a current show.
        activate("SUMMIT2025");
        activate("FAIR2026");
        activate("EXPO2026");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView gallery = (ListView) home.findViewById(R.id.layout_home_shows_gallery);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < gallery.getCount(); i++) names.add(((Event) gallery.getItemAtPosition(i)).getName());
        // The current show comes first, then the future one, then the past one.
        assertEquals(List.of("Expo 2026", "Future Fair 2026", "Retail Summit 2025"), names);

        // Each row's logo is downloaded once (/image) into the image cache and then shown from it.
        File images = new File(IOUtils.getAppDirectory(home), "images");
        // populateItems creates the row views, which start their logo downloads.
        shadowOf(gallery).populateItems();
        waitUntil(() -> new File(images, "EXPO2026-TKN-7F3A1").exists() && new File(images, "FAIR2026-TKN-91C41").exists()
                && new File(images, "SUMMIT2025-TKN-C0DE1").exists());
        // A second populate binds the rows again so they read the now-cached files.
        shadowOf(gallery).populateItems();
        BitmapDrawable rowLogo = (BitmapDrawable) ((ImageView) gallery.getChildAt(0).findViewById(R.id.show_gallery_item_logo)).getDrawable();
        assertTrue(shadowOf(rowLogo.getBitmap()).getCreatedFromPath().endsWith("images/EXPO2026-TKN-7F3A1"));

        // The contractor logo (/active/image) of the current event links to its contractor URL.
        ETApplication app = (ETApplication) home.getApplication();
        // getContractorLogoLoaded turns true once the contractor logo has been fetched and written
        // to the cache.
        waitUntil(app::getContractorLogoLoaded);
        assertTrue(new File(images, "active_event_image.cache").exists());
        Intent view = clickOpens(home.findViewById(R.id.layout_home_contractor_logo), home);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://contractor.example/expo2026", view.getDataString());

        // Once loaded, the next All shows screen takes the contractor logo from the cached file.
        HomeActivity again = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The contractor logo here is decoded from the cache file, not downloaded again.
        BitmapDrawable cached = (BitmapDrawable) ((ImageView) again.findViewById(R.id.layout_home_contractor_logo)).getDrawable();
        assertTrue(shadowOf(cached.getBitmap()).getCreatedFromPath().endsWith("images/active_event_image.cache"));

        // Tapping the event without its database offers the download (/db), then opens the event.
        gallery.performItemClick(gallery.getChildAt(0), 0, 0);
        // Confirming the not-found alert starts the download; nextStarted then waits for the event
        // screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent event = nextStarted(home);
        assertEquals(EnterEventActivity.class.getName(), event.getComponent().getClassName());
        assertEquals("EXPO2026-TKN-7F3A", event.getStringExtra(DataBaseActivity.EXTRA_DATABASE_TOKEN));
    }

    @Test
    public void allShowsWithoutEventsShowsTheBundledLogo() throws Exception {
        ServerSupport.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // With no activated show, the empty-list view is shown.
        assertEquals(View.VISIBLE, home.findViewById(R.id.layout_home_no_shows).getVisibility());
        ImageView logo = (ImageView) home.findViewById(R.id.layout_home_contractor_logo);
        // The device has no event, so /active/image answers 204 and the bundled logo is shown.
        waitUntil(() -> logo.getDrawable() != null);
        // The bundled drawable carries no contractor URL, so clicking it starts nothing.
        assertEquals(R.drawable.logo, shadowOf(logo.getDrawable()).getCreatedFromResId());
        logo.performClick();
        assertNull(shadowOf(home).getNextStartedActivity());

        // A row logo download cancelled before it runs reports the cancel as its error.
        AtomicReference<Exception> error = new AtomicReference<>();
        // The callback only records the error, so the test can wait on it from outside the task.
        EventLogoDownloaderTask download = new EventLogoDownloaderTask(home, null, new EventLogoDownloaderTask.Callback() {
            public void onSuccess(ETApplication.BitmapHelper bitmap) { }
            public void onError(Exception exception) { error.set(exception); }
        });
        // Cancelling before execute means onError receives the cancel instead of a download
        // result.
        download.cancel(true);
        download.execute(home.getUniqueDeviceId(), "EXPO2026-TKN-7F3A", "1");
        waitUntil(() -> error.get() != null);
        assertTrue(error.get() instanceof CancelAsyncTaskException);
    }

    /** Activates a code on the welcome screen (JoinShowResultActivity, /activate), which stores the event. */
    private static void activate(String code) throws Exception {
        // A fresh welcome screen is built for each code.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ((EditText) welcome.findViewById(R.id.welcome_activation_code)).setText(code);
        JoinShowResultActivity activation = Robolectric.buildActivity(JoinShowResultActivity.class,
                clickOpens(welcome.findViewById(R.id.welcome_activate_btn), welcome)).setup().get();
        // The done button appears only once activation has finished, so its visibility marks the
        // event as stored.
        waitUntil(() -> activation.findViewById(R.id.join_show_result_done_btn).getVisibility() == View.VISIBLE);
    }

    /**
     * Local variant that takes the clicked view first, unlike TestSupport.clickOpens, which takes
     * an activity and a view id.
     */
    private static Intent clickOpens(View view, android.app.Activity activity) throws Exception {
        view.performClick();
        return nextStarted(activity);
    }
}
