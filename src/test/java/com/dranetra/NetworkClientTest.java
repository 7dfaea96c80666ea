/*
 * Calls NetworkClient methods and the share-account tasks directly against a server started by
 * ServerSupport.start(). Each test checks a result twice: as the call returned it, and as the
 * server recorded it. table() parses state.json from the server's state directory, and received()
 * loads the fields.properties that the server writes for each received request, such as
 * received/updateUuid/1. Every test must call startServerAndHome first, because it sets the state,
 * home and device fields that the helpers and calls use. Server-side records are keyed by device +
 * "|" + TOKEN.
 */
package com.dranetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.dranetra.activities.home.HomeActivity;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Account;
import com.dranetra.entities.Event;
import com.dranetra.entities.Lead;
import com.dranetra.entities.Picture;
import com.dranetra.exceptions.ServerAccessException;
import com.dranetra.network.NetworkClient;
import com.dranetra.tasks.GetShareShowAccountsTask;
import com.dranetra.tasks.RemoveShareShowAccountTask;
import com.dranetra.utils.Crypto;
import com.dranetra.utils.IOUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

/** The server calls that have no screen in the project, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NetworkClientTest {

    /**
     * Event token sent with every call, and the second half of the server's record keys.
     */
    private static final String TOKEN = "EXPO2026-TKN-7F3A";

    /**
     * State directory of the server started for the current test; table and received read files
     * below it.
     */
    private File state;
    /**
     * Used as the Context for the NetworkClient calls; device holds its unique device id.
     */
    private HomeActivity home;
    private String device;

    private void startServerAndHome() throws Exception {
        state = ServerSupport.start();
        home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        device = home.getUniqueDeviceId();
    }

    private JSONObject table(String name) throws Exception {
        // Reads state.json again on every call, so the result includes every write the server has
        // made up to that moment; a missing table name makes getJSONObject throw JSONException.
        return new JSONObject(Files.readString(new File(state, "state.json").toPath())).getJSONObject(name);
    }

    private static Properties received(File dir) throws Exception {
        Properties p = new Properties();
        // The server writes this file into the per-request directory passed as dir.
        try (FileInputStream in = new FileInputStream(new File(dir, "fields.properties"))) {
            p.load(in);
        }
        return p;
    }

    private static List<String> logins(List<Account> accounts) {
        // Keeps the accounts' order, so the list equality checks below also check ordering.
        List<String> logins = new ArrayList<>();
        for (Account account : accounts) {
            logins.add(account.getLogin());
        }
        return logins;
    }

    @Test
    public void sharedAccountsAreListedStoredAndUnlinked() throws Exception {
        startServerAndHome();
        Event expo = NetworkClient.activateEvent(home, device, "EXPO2026");
        home.saveEvent(expo);
        // Two events are activated and saved, then two master accounts are linked under TOKEN
        // before the home screen opens.
        home.saveEvent(NetworkClient.activateEvent(home, device, "FAIR2026"));
        NetworkClient.linkMaster(home, device, TOKEN, new Account("Booth lead", "ana@acme.example"));
        NetworkClient.linkMaster(home, device, TOKEN, new Account("Sales", "raj@acme.example"));
        ActivityNavigator.gotoHomeActivity(home, TOKEN);
        // The HomeActivity under test is built from the intent that gotoHomeActivity started, not
        // from home itself.
        HomeActivity screen = Robolectric.buildActivity(HomeActivity.class, TestSupport.nextStarted(home)).setup().get();

        AtomicReference<List<Account>> listed = new AtomicReference<>();
        // The task hands its account list to listed::set; waitUntil runs the main looper so that
        // this result gets delivered.
        new GetShareShowAccountsTask(screen, listed::set).execute(device, TOKEN);
        TestSupport.waitUntil(() -> listed.get() != null);
        assertEquals(List.of("ana@acme.example", "raj@acme.example"), logins(listed.get()));
        assertEquals("Booth lead", listed.get().get(0).getAccountName());
        // The listing also stored both accounts on the device.
        assertEquals(2, screen.getAccountList().size());
        screen.saveEvent(expo); // saved again, as a refresh of the event list does
        // Saving the event again neither duplicates nor clears the stored accounts.
        assertEquals(2, screen.getAccountList().size());

        AtomicReference<Object> outcome = new AtomicReference<>();
        RemoveShareShowAccountTask.Callback callback = new RemoveShareShowAccountTask.Callback() {
            public void onSuccess() { outcome.set("unlinked"); }
            public void onError(Exception error) { outcome.set(error); }
        };
        // Unlinks the first listed account; onSuccess and onError record different values, so a
        // single reference tells the outcomes apart.
        new RemoveShareShowAccountTask(screen, listed.get().get(0), callback).execute(device, TOKEN);
        TestSupport.waitUntil(() -> outcome.get() != null);
        assertEquals("unlinked", outcome.get());
        // A successful unlink removes the account both from the device list and from the server's
        // accounts table.
        assertEquals(List.of("raj@acme.example"), logins(screen.getAccountList()));
        JSONArray onServer = table("accounts").getJSONArray(device + "|" + TOKEN);
        assertEquals(1, onServer.length());
        assertEquals("raj@acme.example", onServer.getJSONObject(0).getString("userName"));

        // Server gone: the unlink fails and keeps the account, the listing falls back to the stored ones.
        ServerSupport.stop();
        // Reset so that waitUntil waits for the new callback instead of returning at once on the
        // earlier "unlinked".
        outcome.set(null);
        new RemoveShareShowAccountTask(screen, listed.get().get(1), callback).execute(device, TOKEN);
        TestSupport.waitUntil(() -> outcome.get() != null);
        // With the server stopped, onError gets the exception.
        assertTrue(outcome.get() instanceof Exception);
        listed.set(null);
        new GetShareShowAccountsTask(screen, listed::set).execute(device, TOKEN);
        TestSupport.waitUntil(() -> listed.get() != null);
        // The listing falls back to the stored accounts, and raj is still among them, so the
        // failed unlink kept its account.
        assertEquals(List.of("raj@acme.example"), logins(listed.get()));
    }

    @Test
    public void saveLeadSendsLeadsReadFromTheEventDatabase() throws Exception {
        startServerAndHome();
        Event event = DataBaseManagerTest.activateAndDownload(home, "EXPO2026");
        // Opens the event database that activateAndDownload has just downloaded, keyed by the
        // event.
        DataBaseManager db = DataBaseManagerTest.database(home, event);
        Lead lead = db.getAttendeeById("100002");
        lead.setScanTimeStamp(1768489445000L);
        lead.setNote("Call back");
        // Adds the second qualifier returned by getQualifiers(false) to the lead before saving it.
        lead.addQualifier(db.getQualifiers(false).get(1));
        db.saveLead(lead);

        // All leads are read from the event database; one lead was saved, so the call returns 1.
        assertEquals(1, NetworkClient.saveLead(home, device, TOKEN, db.getAllLeads(), event.getKey()));

        JSONObject stored = table("leads").getJSONObject(device + "|" + TOKEN).getJSONObject("100002");
        JSONObject data = stored.getJSONObject("data");
        // The scan timestamp reaches the server as plain digits, while the note and attendee
        // fields arrive encrypted with the event key.
        assertEquals("1768489445000", data.getString("_scan_timestamp"));
        assertEquals("Call back", Crypto.decrypt(data.getString("_note"), event.getKey()));
        assertEquals("Bruno", Crypto.decrypt(data.getString("first_name"), event.getKey()));
        JSONObject tag = stored.getJSONArray("tagList").getJSONObject(0);
        // Joins the tag id and value so that a single assertion checks both.
        assertEquals("12 Needs follow-up", tag.getString("tagId") + " " + tag.getString("value"));
    }

    @Test
    public void leadImageIsSavedFetchedAndDeleted() throws Exception {
        startServerAndHome();
        NetworkClient.activateEvent(home, device, "EXPO2026");
        byte[] jpeg = new byte[1024];
        for (int i = 0; i < jpeg.length; i++) {
            // The cast wraps the values to byte, so the 1024 bytes repeat 0 to 255 four times; any
            // lost or moved byte fails the array comparisons below.
            jpeg[i] = (byte) i;
        }
        File photo = new File(home.getFilesDir(), "photo.jpg");
        Files.write(photo.toPath(), jpeg);

        // saveLeadImage returns the server's id for the upload, and the server stores the file as
        // images/<id>.jpg in its state directory.
        int id = NetworkClient.saveLeadImage(home, device, TOKEN, new Picture(-1, "100001", -1, photo.getPath()));
        File onServer = new File(state, "images/" + id + ".jpg");
        assertArrayEquals(jpeg, Files.readAllBytes(onServer.toPath()));
        assertEquals("100001", table("images").getJSONObject(String.valueOf(id)).getString("scanCode"));

        // The fetch writes the image under the app directory as images/<id>.jpg and returns a
        // Picture whose pic is that path.
        Picture fetched = NetworkClient.getLeadImage(home, device, TOKEN, new Picture(-1, "100001", id, null));
        assertEquals(new File(IOUtils.getAppDirectory(home), "images/" + id + ".jpg").getPath(), fetched.getPic());
        assertArrayEquals(jpeg, Files.readAllBytes(new File(fetched.getPic()).toPath()));

        assertTrue(NetworkClient.deleteLeadImage(home, device, TOKEN, fetched));
        assertFalse(onServer.exists());
        // A second delete of the same image returns false.
        assertFalse(NetworkClient.deleteLeadImage(home, device, TOKEN, fetched));
        ServerAccessException gone = assertThrows(ServerAccessException.class,
                () -> NetworkClient.getLeadImage(home, device, TOKEN, fetched));
        // Fetching the deleted image fails with error code 404.
        assertEquals(404, gone.getErrorCode());
    }

    @Test
    public void deviceUnlinkDebugInfoAndLeadsLogReachTheServer() throws Exception {
        startServerAndHome();
        assertTrue(NetworkClient.unlinkDevice(home, device, TOKEN));
        Properties unlink = received(new File(state, "received/updateUuid/1"));
        // The unlink request encrypts device ids with this key, taken from Base64 of a fixed
        // string, not with the event key.
        String key = new String(Base64.encode("POST_REQUEST_KEY_PLACEHOLDER".getBytes(), Base64.DEFAULT));
        assertEquals(TOKEN, unlink.getProperty("eventToken"));
        assertEquals(device, Crypto.decrypt(unlink.getProperty("currentDeviceId"), key));
        // The new device id is the current one with "X" in front.
        assertEquals("X" + device, Crypto.decrypt(unlink.getProperty("newDeviceId"), key));

        // The debug log is the app's own Log.txt; there is no cache file.
        File logs = IOUtils.getAppLogDirectory(home);
        File leadsLog = new File(logs, "Leads_Log_Expo 2026.csv");
        // Writes a one-row leads log CSV; its file name contains a space.
        Files.writeString(leadsLog.toPath(), "\"Device ID\",\"Scan Code\"\n\"Anull\",\"100001\"\n");
        NetworkClient.saveDebugInfo(home, new File(logs, "Log.txt").getPath(), "Log.txt",
                leadsLog.getPath(), leadsLog.getName(), new File(logs, "cache.bin").getPath(), "cache.bin", device, TOKEN);
        File debug = new File(state, "received/debugPhone/1");
        Properties flags = received(debug);
        assertEquals("1 1 0", flags.getProperty("hasDeviceDebugLog") + " " + flags.getProperty("hasLeadDebugLog")
                + " " + flags.getProperty("hasDeviceCacheFile"));
        assertEquals(device + " " + TOKEN, flags.getProperty("deviceId") + " " + flags.getProperty("token"));
        // The uploaded Log.txt already records the URL of this debugPhone request, so it is the
        // app's live log.
        assertTrue(Files.readString(new File(debug, "Log.txt").toPath()).contains("url: /app/debugPhone/"));
        // The server stores the attachment with the space in its name replaced by an underscore.
        assertEquals(Files.readString(leadsLog.toPath()), Files.readString(new File(debug, "Leads_Log_Expo_2026.csv").toPath()));
        assertNull(flags.getProperty("attachment.deviceCacheFile"));

        // Sends the same CSV on its own; the server records it under received/logsOnSync/1.
        NetworkClient.saveLeadsLogFile(home, leadsLog.getPath(), leadsLog.getName(), device, TOKEN);
        File sync = new File(state, "received/logsOnSync/1");
        assertEquals(device, received(sync).getProperty("deviceId"));
        assertEquals(Files.readString(leadsLog.toPath()), Files.readString(new File(sync, "Leads_Log_Expo_2026.csv").toPath()));
    }
}
