/*
 * Checks the data layer end to end. First, events saved to the additional database must appear on
 * the home screen's show list in a fixed order. Then a show is activated and its database
 * downloaded the way the app does it. The test reads its registration and settings from that
 * database and decrypts a badge to look up an attendee. It saves a lead with qualifiers, surveys,
 * note and tote bags, and checks that lead after reading it back and in both the leads CSV and the
 * lead log. Finally it inflates the LEAD table directly with SQLite to test large reads and a
 * limited search.
 */
package com.dranetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteDatabase;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dranetra.activities.BaseActivity;
import com.dranetra.activities.home.HomeActivity;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Event;
import com.dranetra.entities.EventSettings;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Registration;
import com.dranetra.entities.Tag;
import com.dranetra.entities.TagType;
import com.dranetra.network.NetworkClient;
import com.dranetra.tasks.GetDataBaseTask;
import com.dranetra.utils.Crypto;
import com.dranetra.utils.IOUtils;
import com.dranetra.utils.MiscUtils;
import com.opencsv.CSVReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileReader;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/** Event ordering, the event database the server builds, a saved lead and its CSV. */
@RunWith(RobolectricTestRunner.class)
public class DataBaseManagerTest {

    /**
     * Activates the code on the stand-in server, saves the event as the activation flow does and
     * downloads its database with GetDataBaseTask. Returns the activated event.
     */
    static Event activateAndDownload(BaseActivity activity, String code) throws Exception {
        // The device id passed to the server is the activity's own, so the event belongs to this
        // device as it would in the app.
        Event event = NetworkClient.activateEvent(activity, activity.getUniqueDeviceId(), code);
        // The event is saved before the download, as in the activation flow.
        activity.saveEvent(event);
        boolean[] done = {false};
        // Any error or cancel fails the test at once; progress and message callbacks are ignored.
        new GetDataBaseTask(activity, null, event.getKey(), new GetDataBaseTask.Callback() {
            public void onSuccess(int version) { done[0] = true; }
            public void onError(Exception e) { fail("download failed: " + e); }
            public void onCancel() { fail("download cancelled"); }
            public void onProgressMaxSize(int size) { }
            public void onUpdateProgress(int progress) { }
            public void onMessageUpdate(String message) { }
        }, 0, true, false).execute(activity.getUniqueDeviceId(), event.getToken(), event.getName());
        // The task reports back asynchronously, so the test polls until onSuccess sets the flag.
        TestSupport.waitUntil(() -> done[0]);
        return event;
    }

    static DataBaseManager database(BaseActivity activity, Event event) throws Exception {
        // The manager is looked up by token and key; the key is what the stored values are
        // encrypted with.
        return ((ETApplication) activity.getApplication()).getDBManager(event.getToken(), event.getKey());
    }

    private static Event event(String token, long start, long end) {
        // The token also serves as the name, so list rows can be identified by token.
        return new Event(token, token, new Date(start), new Date(end), "", "", "", "key", 0, 0, 0);
    }

    @Test
    public void allShowsListsCurrentThenFutureThenPastInComparatorOrder() {
        long now = System.currentTimeMillis();
        // One day in milliseconds, 24 × 60 × 60 × 1000.
        long day = 86_400_000L;
        ((ETApplication) RuntimeEnvironment.getApplication()).getAdditionalDataBaseHelper().saveEventList(Arrays.asList(
                event("past-10", now - 12 * day, now - 10 * day),
                event("future-5", now + 5 * day, now + 6 * day),
                event("current-3", now - 3 * day, now + 2 * day),
                event("past-3", now - 20 * day, now - 3 * day),
                event("future-2", now + 2 * day, now + 9 * day),
                event("current-1", now - day, now + day)));

        // Setting up the home screen loads the saved events into the shows list. They were saved
        // shuffled, so insertion order cannot produce the expected order.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();

        ListAdapter rows = ((ListView) home.findViewById(R.id.layout_home_shows_gallery)).getAdapter();
        List<String> order = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            order.add(((Event) rows.getItem(i)).getToken());
        }
        // Current shows come first, then future ones with the nearest start first (+2 days before
        // +5), then past ones with the most recent end first (−3 days before −10).
        assertEquals(Arrays.asList("current-1", "current-3", "future-2", "future-5", "past-3", "past-10"), order);
    }

    @Test
    public void downloadedEventDatabaseReadsSeedKeepsALeadAndWritesItsCsv() throws Exception {
        ServerSupport.start();
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // EXPOTEST is activated and downloaded, so every read below uses the server-built event
        // database.
        Event event = activateAndDownload(home, "EXPOTEST");
        DataBaseManager db = database(home, event);

        // EXPOTEST's flags all differ from the defaults, so each one is read from REGISTRATION_INFO.
        Registration registration = new Registration(db);
        assertEquals("EXPOTEST", registration.getRegCode());
        assertTrue(registration.isTestExhibitor() && registration.isConsignmentExhibitor());
        assertFalse(registration.getCustomQualifiers() || registration.getCustomSurveys()
                || registration.getAllowDuplicates());
        EventSettings settings = new EventSettings(db);
        // The Aztec flag reads false here, unlike its default, which shows it comes from the
        // database.
        assertFalse(settings.getSymbologyAztecEnabled());
        assertTrue(settings.getSymbologyQREnabled());

        // A TEA-encrypted badge made with the show's settings ('~' marker, 0x1F padding, '|'
        // fields, id in field 1) names an attendee whose values the server encrypted with the key.
        byte[] badge = new BigInteger("7e8e9f6bcd27072d21588e5ee7352e2daf5611523bab29aa8f", 16).toByteArray();
        // The last argument, 0, is passed as the decrypt pad; the encryption key, padding
        // character and marker all come from the event settings.
        String text = MiscUtils.decryptLeadData(badge, settings.getEncryptionKey(), settings.getPaddingChar(),
                settings.getEncryptChar(), 0);
        assertEquals("100004|Chlo\u00e9|Tremblay", text);
        // The id field index from settings picks the badge id from the split text, and that id
        // finds the attendee.
        Lead attendee = db.getAttendeeById(MiscUtils.getLeadID(
                MiscUtils.parseLeadIntoFields(text, settings.getDelimiter()), settings.getIdField()));
        assertEquals("Caf\u00e9 Soleil", attendee.getField("company"));
        assertEquals("Owner", attendee.getField("job title"));

        List<Tag> qualifiers = db.getQualifiers(false);
        List<Tag> surveys = db.getSurveys(false);
        assertEquals(Arrays.asList("Hot lead", "Needs follow-up", "Send catalogue"), names(qualifiers));
        assertEquals(Arrays.asList("Purchase timeframe", "Products of interest"), names(surveys));
        Tag timeframe = surveys.get(0);
        Tag products = surveys.get(1);
        // The third value of the timeframe question is an open comment, so text selected with it
        // is kept as a comment.
        assertEquals(TagType.OPEN_COMMENT, timeframe.getValues().get(2).getValueType());

        Lead lead = db.getAttendeeById("100001");
        lead.setScanTimeStamp(1768489445000L); // 2026-01-15 10:04:05 AM in Montreal
        lead.setNote("Wants a demo");
        lead.addToteBag("Bag A");
        lead.addToteBag("Bag B");
        lead.addQualifier(qualifiers.get(0));
        timeframe.selectTagValue(213, "Next year");
        // Values selected with an empty comment are plain choices; the CSV lists them by name.
        products.selectTagValue(221, "");
        products.selectTagValue(222, "");
        lead.addSurvey(timeframe);
        lead.addSurvey(products);
        // saveLead returns a positive number on success, which this checks rather than any exact
        // value.
        assertTrue(db.saveLead(lead) > 0);

        // Reading the lead back shows that note, tote bags, qualifier, survey comment and attendee
        // fields all survive storage.
        Lead back = db.getLeadById("100001");
        assertEquals("Wants a demo", back.getNote());
        assertEquals("Bag A, Bag B", back.getToteBagsForUi());
        assertTrue(back.isQualifierChecked(qualifiers.get(0).getId()));
        assertEquals("Next year", back.getSurveyComment(timeframe, timeframe.getValues().get(2)));
        assertEquals("Ann", back.getField("first_name"));
        assertEquals(" +15145550101", back.getField("phone")); // "+digits" is kept as text
        // Only one lead is saved, so each count is 1.
        assertEquals(Arrays.asList(1, 1, 1), Arrays.asList(db.getLeadsWithNotes(),
                db.getLeadsWithQualifiers(), db.getLeadsWithSurveys()));

        // Consignment exhibitors export only the badge id and name columns.
        assertTrue(MiscUtils.LeadsFileCreate(home, event.getName(), db, registration, settings.getTimezone()));
        // The CSV is named "Leads_" plus the event name and lives in the app log directory.
        List<String> csv = Files.readAllLines(new File(IOUtils.getAppLogDirectory(home), "Leads_Expo 2026.csv").toPath());
        // The expected header has seven fixed columns, then the badge id and two name columns,
        // then four empty columns. The row shows the date and time in the show's time zone, and
        // the survey answers as numbered questions separated by '|', with several answers joined
        // by ';'.
        assertEquals(Arrays.asList(
                "\"Scan No\",\"Date\",\"Time\",\"Qualifiers\",\"Notes\",\"Survey\",\"Scan Code\","
                        + "\"badge_id\",\"first_name\",\"last_name\",,,,",
                "\"1\",\"01/15/2026\",\"10:04:05 AM\",\"Hot lead\",\"Wants a demo\","
                        + "\"1.Next year|2.Scanners;Software\",\"100001\",\"100001\",\"Ann\",\"Lee\",,,,"), csv);

        // The lead log keeps the answers of each survey question apart too.
        MiscUtils.SetEventName(event.getName());
        // The event name is set first because the lead log read next carries the event's name in
        // its file name.
        MiscUtils.LeadLogAppend(back, home, ((ETApplication) home.getApplication()).getAdditionalDataBaseHelper());
        // CSVReader handles the quoting, and the Survey column is found by its header position
        // instead of a fixed index.
        List<String[]> log = new CSVReader(new FileReader(new File(IOUtils.getAppLogDirectory(home), "Leads_Log_Expo 2026.csv"))).readAll();
        assertEquals("1.Next year|2.Scanners;Software", log.get(1)[Arrays.asList(log.get(0)).indexOf("Survey")]);

        // 2048 leads with long notes fill more than one cursor window; every lead is read, and a
        // search stops at its limit.
        SQLiteDatabase raw = SQLiteDatabase.openDatabase(new File(home.getFilesDir(), event.getToken()).getPath(), null,
                SQLiteDatabase.OPEN_READWRITE);
        // The note is set before copying, so every copied row carries the long encrypted note.
        raw.execSQL("UPDATE LEAD SET _note = ?", new Object[]{Crypto.encrypt(String.join("", Collections.nCopies(100, "Wants a demo. ")), event.getKey())});
        List<String> columns = new ArrayList<>(Arrays.asList(raw.rawQuery("SELECT * FROM LEAD LIMIT 0", null).getColumnNames()));
        // _id is left for SQLite to assign, and _scan_code is rebuilt with the row id added so
        // each copy's scan code differs.
        columns.removeAll(Arrays.asList("_id", "_scan_code"));
        String copied = "\"" + String.join("\",\"", columns) + "\"";
        // Each pass copies every row, doubling the table: 1, 2, 4 and so on, reaching 2048 after
        // 11 passes.
        for (int i = 0; i < 11; i++) {
            raw.execSQL("INSERT INTO LEAD (_scan_code, " + copied + ") SELECT _scan_code || '-' || _id, " + copied + " FROM LEAD");
        }
        // The raw handle is closed before the manager reads, so the manager's queries see the
        // inserted rows.
        raw.close();
        assertEquals(2048, db.getAllLeads().size());
        // With the long note on every row, a search for "demo" could match all 2048 leads, so
        // getting 10 back shows the limit is applied.
        assertEquals(10, db.searchLeadsByPattern("demo", 10).size());
    }

    /**
     * Tag names, in list order, for comparing whole lists at once.
     */
    private static List<String> names(List<Tag> tags) {
        List<String> names = new ArrayList<>();
        for (Tag tag : tags) {
            names.add(tag.getName());
        }
        return names;
    }
}
