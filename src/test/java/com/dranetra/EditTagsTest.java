/*
 * Tests the qualifier and survey editors opened from the EXPO2026 event screen against the local
 * server, whose state file records what the app synced. Each test builds an editor from the Intent
 * an event-screen button starts, hides a row and confirms, leaves with Back, then checks both the
 * server's tag JSON and the local DataBaseManager's hidden list. It then reopens the editor, where
 * the hidden tag has moved to the end, and unhides it. The helpers lay out list rows, wait for the
 * editor to finish and find a tag by name in state.json.
 */
package com.dranetra;

import static com.dranetra.TestSupport.clickOpens;
import static com.dranetra.TestSupport.join;
import static com.dranetra.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.dranetra.activities.EditQualifiersActivity;
import com.dranetra.activities.EditSurveyActivity;
import com.dranetra.activities.EnterEventActivity;
import com.dranetra.activities.NewSurveyActivity;
import com.dranetra.db.DataBaseManager;
import com.dranetra.entities.Tag;
import com.dranetra.entities.TagValue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Edit qualifiers, and edit survey with its new survey question, opened from the event screen. */
@RunWith(RobolectricTestRunner.class)
public class EditTagsTest {

    /**
     * Database token of the EXPO2026 show, used to fetch its DataBaseManager and its Event record.
     */
    private static final String EXPO = "EXPO2026-TKN-7F3A";

    @Test
    public void editQualifiersHidesAddsUnhidesAndSendsTheChangesOnLeaving() throws Exception {
        // start returns the server's state directory, which serverTag reads after each editor is
        // left.
        File state = ServerSupport.start();
        EnterEventActivity event = Robolectric.buildActivity(EnterEventActivity.class, join("EXPO2026")).setup().get();
        // clickOpens returns the Intent the button started, so the editor receives the same
        // database token the event screen passes.
        EditQualifiersActivity editor = Robolectric.buildActivity(EditQualifiersActivity.class,
                clickOpens(event, R.id.enter_event_edit_qualifiers_btn)).setup().get();
        ListView list = (ListView) editor.findViewById(R.id.edit_qualifiers_list);
        // The expected initial qualifiers, in list order.
        assertEquals(List.of("Hot lead", "Needs follow-up", "Send catalogue"), names(list));
        // Hiding only changes local state here; the server sees it once the editor is left.
        toggle(list, 0, R.id.edit_qualifiers_item_hide_btn);

        EditText input = (EditText) editor.findViewById(R.id.edit_qualifiers_new_qualifier);
        // 251 characters is one over the limit: the too-long alert appears and the list stays at
        // three rows.
        input.setText("Q".repeat(251));
        editor.findViewById(R.id.edit_qualifiers_new_qualifier_btn).performClick();
        assertEquals(editor.getString(R.string.alert_msg_qualifier_too_long),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(3, list.getCount());
        // Exactly 250 characters is accepted and appended as the fourth row.
        String longest = "Q".repeat(250);
        input.setText(longest);
        editor.findViewById(R.id.edit_qualifiers_new_qualifier_btn).performClick();
        assertEquals(List.of("Hot lead", "Needs follow-up", "Send catalogue", longest), names(list));

        // The checkbox is stored on the event at once, before the editor is left.
        editor.findViewById(R.id.edit_qualifiers_persistent_qualifiers_checkbox).performClick();
        ETApplication app = (ETApplication) editor.getApplication();
        assertTrue(app.getAdditionalDataBaseHelper().getEvent(EXPO).isPersistentQualifiers());

        // Leaving sends hidden 1 for Hot lead and hidden 0 for the new qualifier, and afterwards
        // no tag remains unsynced locally.
        leave(editor);
        assertEquals(1, serverTag(state, "Hot lead").getInt("hidden"));
        assertEquals(0, serverTag(state, longest).getInt("hidden"));
        DataBaseManager db = app.getDBManager(EXPO, null);
        assertEquals(List.of("Hot lead"), names(db.getQualifiers(true)));
        assertTrue(db.getUnsyncedTags().isEmpty());

        // On reopening, hidden Hot lead sorts after the visible qualifiers, so it becomes row 3.
        editor = Robolectric.buildActivity(EditQualifiersActivity.class,
                clickOpens(event, R.id.enter_event_edit_qualifiers_btn)).setup().get();
        list = (ListView) editor.findViewById(R.id.edit_qualifiers_list);
        assertEquals(List.of("Needs follow-up", "Send catalogue", longest, "Hot lead"), names(list));
        toggle(list, 3, R.id.edit_qualifiers_item_hide_btn);
        leave(editor);
        // Unhiding reports hidden 0 to the server and leaves the local hidden list empty.
        assertEquals(0, serverTag(state, "Hot lead").getInt("hidden"));
        assertTrue(db.getQualifiers(true).isEmpty());
    }

    @Test
    public void editSurveyAddsAQuestionThroughNewSurveyAndHidesUnhides() throws Exception {
        File state = ServerSupport.start();
        EnterEventActivity event = Robolectric.buildActivity(EnterEventActivity.class, join("EXPO2026")).setup().get();
        // The controller is kept so the editor can be paused and resumed after the question screen
        // saves.
        ActivityController<EditSurveyActivity> screen = Robolectric.buildActivity(EditSurveyActivity.class,
                clickOpens(event, R.id.enter_event_edit_survey_btn)).setup();
        EditSurveyActivity editor = screen.get();
        ListView list = (ListView) editor.findViewById(R.id.edit_survey_list);
        assertEquals(List.of("Purchase timeframe", "Products of interest"), names(list));

        // The action bar item and the add link both open the new question screen.
        assertEquals(NewSurveyActivity.class.getName(),
                clickOpens(editor, R.id.action_edit_survey_new).getComponent().getClassName());
        NewSurveyActivity question = Robolectric.buildActivity(NewSurveyActivity.class,
                clickOpens(editor, R.id.edit_survey_add_survey_text)).setup().get();
        ((EditText) question.findViewById(R.id.new_survey_question)).setText("Booth budget");
        ((EditText) question.findViewById(R.id.new_survey_answers)).setText("Under 10k\n\nOver 10k\n");
        // The blank line and the trailing newline in the answers are dropped, leaving two values.
        question.findViewById(R.id.new_survey_save_btn).performClick();
        assertTrue(question.isFinishing());
        // The list is checked only after pause and resume, which picks up the question saved by
        // the other screen.
        screen.pause().resume();
        // Single-choice questions come before multiple-choice ones.
        assertEquals(List.of("Purchase timeframe", "Booth budget", "Products of interest"), names(list));
        List<String> answers = new ArrayList<>();
        for (TagValue value : ((Tag) list.getItemAtPosition(1)).getValues()) answers.add(value.getValue());
        assertEquals(List.of("Under 10k", "Over 10k"), answers);

        // Survey rows reuse the qualifier row's hide button id.
        toggle(list, 0, R.id.edit_qualifiers_item_hide_btn);
        leave(editor);
        assertEquals(1, serverTag(state, "Purchase timeframe").getInt("hidden"));
        // The new question reached the server with both of its answers.
        assertEquals(2, serverTag(state, "Booth budget").getJSONArray("values").length());
        DataBaseManager db = ((ETApplication) editor.getApplication()).getDBManager(EXPO, null);
        assertEquals(List.of("Purchase timeframe"), names(db.getSurveys(true)));

        // Reopened, hidden Purchase timeframe has moved to the end, row 2.
        editor = Robolectric.buildActivity(EditSurveyActivity.class,
                clickOpens(event, R.id.enter_event_edit_survey_btn)).setup().get();
        list = (ListView) editor.findViewById(R.id.edit_survey_list);
        assertEquals(List.of("Booth budget", "Products of interest", "Purchase timeframe"), names(list));
        toggle(list, 2, R.id.edit_qualifiers_item_hide_btn);
        leave(editor);
        assertEquals(0, serverTag(state, "Purchase timeframe").getInt("hidden"));
        assertTrue(db.getSurveys(true).isEmpty());
    }

    /** Presses the Hide/Show button of a row and confirms. */
    private static void toggle(ListView list, int row, int buttonId) {
        // populateItems creates the row views so that getChildAt returns a row to click.
        shadowOf(list).populateItems();
        list.getChildAt(row).findViewById(buttonId).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Leaves an editor with Back and waits until its export, unhide and hide steps have closed it. */
    private static void leave(Activity editor) throws Exception {
        editor.onBackPressed();
        // The finish comes from background steps, so checking right after onBackPressed would race
        // them.
        waitUntil(editor::isFinishing);
    }

    private static List<String> names(ListView list) {
        List<Tag> tags = new ArrayList<>();
        // Reads adapter items rather than child views, so rows need not be laid out.
        for (int i = 0; i < list.getCount(); i++) tags.add((Tag) list.getItemAtPosition(i));
        return names(tags);
    }

    private static List<String> names(List<Tag> tags) {
        return tags.stream().map(Tag::getName).toList();
    }

    /** The tag of that name in the server's state for the EXPO2026 registration. */
    private static JSONObject serverTag(File state, String name) throws Exception {
        // state.json groups tags by activation code, not by token, so EXPO2026 is the key.
        JSONArray tags = new JSONObject(Files.readString(new File(state, "state.json").toPath()))
                .getJSONObject("tags").getJSONArray("EXPO2026");
        for (int i = 0; i < tags.length(); i++) {
            if (name.equals(tags.getJSONObject(i).getString("name"))) return tags.getJSONObject(i);
        }
        // Fails the test naming the missing tag instead of returning null.
        throw new AssertionError(name + " is not on the server");
    }
}
