/*
 * Shows the stored events as a tappable list and a contractor logo that opens the contractor's web
 * address when tapped. The events are read, sorted and pushed into the list on creation and again
 * on every restart; when there are none, an empty-state text is shown instead. The logo, its URL
 * and a loaded flag live on the ETApplication object and are shared by all screens. The logo is
 * downloaded only while the network is reachable and no earlier download has succeeded. Otherwise
 * it comes from a cached image file or the bundled default. Tapping an event opens either room
 * selection or the enter-event screen.
 */
package com.dranetra.activities.home;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dranetra.ETApplication;
import com.dranetra.R;
import com.dranetra.activities.EventsListActivity;
import com.dranetra.adapters.ShowGalleryAdapter;
import com.dranetra.entities.Event;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.network.NetworkClient;
import com.dranetra.tasks.ContractorLogoDownloaderTask;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.NetworkHelper;

import java.util.ArrayList;
import java.util.List;

public class HomeActivity extends EventsListActivity {
    private static final String TAG = "HomeActivity";

    /**
     * Starts as an empty list so the adapter built in initViews has a list to wrap; later results
     * reach the screen through updateEventListView, not through this field.
     */
    private List<Event> eventList = new ArrayList<Event>();
    private TextView noEventsText;
    private ListView showGallery;
    private ImageView contractorLogo;

    @Override
    protected String getTag() {
        return TAG;
    }

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.home_activity);
        initActionBar();
        // initViews must run before updateEventListView, because it creates the adapter and the
        // empty-state text that updateEventListView uses.
        initViews();

        eventList = getEventList();
        eventList = sortEvents(eventList);
        updateEventListView(eventList);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Reloads on return from another screen so changes made there show up, and reapplies the
        // shared logo, which may have been set while this screen was hidden.
        eventList = getEventList();
        eventList = sortEvents(eventList);
        updateEventListView(eventList);
        contractorLogo.setImageDrawable(((ETApplication) getApplication()).getContractorLogo());
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The action bar home is being clicked, so close this screen.
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // *************************** Events handling START ///////////////////////////////////

    private void initActionBar() {

        getSupportActionBar().setTitle(R.string.activity_home_action_bar_title);
        // The Up arrow shown here arrives as android.R.id.home and closes this screen in
        // onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        noEventsText = (TextView) findViewById(R.id.layout_home_no_shows);

        showGallery = (ListView) findViewById(R.id.layout_home_shows_gallery);
        showGallery.setOnItemClickListener(new ShowGalleryOnClickListener());
        // Assigns the inherited adapter field, which the click listener and updateEventListView
        // read later.
        adapter = new ShowGalleryAdapter(this, eventList, additionalDataBaseHelper);
        showGallery.setAdapter(adapter);

        // Only the logo download task uses this progress bar.
        ProgressBar progressBar = (ProgressBar) findViewById(R.id.layout_home_progress);

        contractorLogo = (ImageView) findViewById(R.id.layout_home_contractor_logo);

        // On Clicks
        contractorLogo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String contractorUrl = ((ETApplication) getApplication()).getContractorUrl();

                LoggerFactory.obtainLogger(TAG).d("eventLogo.onClick# url = " + contractorUrl);

                // A null or empty URL does nothing, so no view intent is ever fired without data.
                if (contractorUrl != null && !contractorUrl.equals("")) {
                    Intent mIntent = new Intent(Intent.ACTION_VIEW);
                    mIntent.setData(Uri.parse(contractorUrl));

                    startActivity(mIntent);
                }
            }
        });

        // The loaded flag becomes true only in onSuccess with a non-null result, so once a
        // download has succeeded, later screens skip it and use the shared logo.
        if (NetworkHelper.isNetworkReachable(this) && !((ETApplication) getApplication()).getContractorLogoLoaded()) {
            new ContractorLogoDownloaderTask(this, progressBar, contractorLogoDownloaderTaskCallback).execute(getUniqueDeviceId(), String.valueOf(NetworkClient.CONTRACTOR_LOGO_TYPE));
        } else {
            // Offline, or already loaded: prefer a cached image file, and fall back to the bundled
            // logo when that file yields no bitmap.
            Bitmap defaultLogoBitmap = IOUtils.findEventImageOnFileSystem(this, "active_event_image.cache");
            if (defaultLogoBitmap != null) {
                ((ETApplication) getApplication()).setContractorLogo(new BitmapDrawable(getResources(), defaultLogoBitmap));
                ((ETApplication) getApplication()).setContractorUrl(((ETApplication) getApplication()).getContractorUrl());
            } else {
                ((ETApplication) getApplication()).setContractorLogo(getResources().getDrawable(R.drawable.logo));
            }

            // In this branch the logo is shown at once; in the download branch the callback shows
            // it.
            contractorLogo.setImageDrawable(((ETApplication) getApplication()).getContractorLogo());
        }
    }

    private class ShowGalleryOnClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Event event = adapter.getItem(position);
            // Example: a session-scanning event with an empty room name goes to room selection,
            // while one with room "A1" goes straight to the enter-event screen, as does any event
            // without session scanning.
            if (event.isSessionScanning()) {
                if (event.getRoomName().isEmpty()) {
                    gotoRoomActivity(event, true);
                } else {
                    gotoEnterEventActivity(event, false, false, false);
                }
            } else {
                gotoEnterEventActivity(event, false, false, false);
            }
            // Records the tapped row in the inherited position field for use after the next screen
            // returns.
            HomeActivity.this.position = position;
        }
    }

    // *************************** Events handling END ///////////////////////////////////

    // fills the shows gallery with the given events
    @Override
    protected void updateEventListView(List<Event> eventsList) {
        // Clearing first keeps repeated calls from onRestart from duplicating rows.
        adapter.clear();
        // Example: null or an empty list leaves the adapter empty and shows the empty-state text;
        // three events add three rows and hide it.
        if (eventsList != null && !eventsList.isEmpty()) {
            for (Event event : eventsList) {
                adapter.add(event);
            }
            noEventsText.setVisibility(View.GONE);
        } else {
            noEventsText.setVisibility(View.VISIBLE);
        }
    }

    private ContractorLogoDownloaderTask.Callback contractorLogoDownloaderTaskCallback = new ContractorLogoDownloaderTask.Callback() {

        @Override
        public void onSuccess(ETApplication.BitmapHelper bitmapHelper) {
            // A null result counts as a failure: the default logo is shown and the loaded flag
            // stays false, so the next time this screen is created it tries again.
            if (bitmapHelper != null) {
                ((ETApplication) getApplication()).setContractorLogo(new BitmapDrawable(getCurrentActivity().getResources(), bitmapHelper.getBitmap()));
                ((ETApplication) getApplication()).setContractorUrl(bitmapHelper.getUrl());
                ((ETApplication) getApplication()).setContractorLogoLoaded(true);
            } else {
                ((ETApplication) getApplication()).setContractorLogo(getResources().getDrawable(R.drawable.logo));
            }

            contractorLogo.setImageDrawable(((ETApplication) getApplication()).getContractorLogo());
        }

        @Override
        public void onError(Exception exception) {
            ((ETApplication) getApplication()).setContractorLogo(getResources().getDrawable(R.drawable.logo));
            contractorLogo.setImageDrawable(((ETApplication) getApplication()).getContractorLogo());
        }
    };

}
