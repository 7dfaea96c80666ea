/*
 * Lets the user show or hide survey-question tags and open the screen for adding a new question.
 * Views are built in onResume, so the tag list is reloaded from the database on every resume.
 * hiddenSurveys and unhiddenSurveys last for the life of the activity and are reapplied to the
 * freshly loaded tags. The callback changes a tag's flag after OK in a confirm dialog and records
 * it in one of those two lists. Back or up runs the export, unhide and hide tasks in sequence,
 * each started from the prior success callback, and the activity finishes on the last success or
 * on any error.
 */
package com.dranetra.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.adapters.EditSurveyItemAdapter;
import com.dranetra.entities.Registration;
import com.dranetra.entities.Tag;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.ExportTagsTask;
import com.dranetra.tasks.HideTagsTask;
import com.dranetra.tasks.UnhideTagsTask;
import com.dranetra.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class EditSurveyActivity extends DataBaseActivity {
    /**
     * The flag changes only when OK is pressed. Each branch moves the tag between the two change
     * lists, so only the latest choice for a question during this activity is sent.
     */
    private EditSurveyItemAdapter.Callback editSurveyItemCallback = new EditSurveyItemAdapter.Callback() {

        @Override
        public void onHideUnHideSurvey(final Tag tag) {

            if (tag.getIsHidden()) {
                MiscUtils.AlertModule(getCurrentActivity(),
                        getString(R.string.alert_title_display_survey_question),
                        getString(R.string.alert_msg_display_survey_question),
                        -1,
                        2,
                        getString(R.string.button_ok),
                        getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // currentSurveys is the list built by the latest initViews, so the
                                // index is looked up in the list the current adapter was given.
                                int index = currentSurveys.indexOf(tag);
                                tag.setIsHidden(false);
                                currentSurveys.set(index, tag);
                                unhiddenSurveys.add(tag);
                                hiddenSurveys.remove(tag);
                                adapter.notifyDataSetChanged();
                            }
                        },
                        null
                );
            } else {
                MiscUtils.AlertModule(getCurrentActivity(),
                        getString(R.string.alert_title_hide_survey_question),
                        getString(R.string.alert_msg_hide_survey_question),
                        -1,
                        2,
                        getString(R.string.button_ok),
                        getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                int index = currentSurveys.indexOf(tag);
                                tag.setIsHidden(true);
                                currentSurveys.set(index, tag);
                                unhiddenSurveys.remove(tag);
                                hiddenSurveys.add(tag);
                                adapter.notifyDataSetChanged();

                            }
                        },
                        null
                );

            }
        }
    };
    private static final String TAG = "EditSurveyActivity"; // for log
    private List<Tag> currentSurveys;
    /**
     * Questions switched to hidden during this activity's lifetime; the list is created once and
     * kept across resumes.
     */
    private List<Tag> hiddenSurveys;
    /**
     * Questions switched to shown; created together with hiddenSurveys and kept alongside it.
     */
    private List<Tag> unhiddenSurveys;
    private TextView addSurveyQuestionText;
    private TextView noSurveysLabel;
    private ListView surveyList;
    private EditSurveyItemAdapter adapter;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_survey_activity);
        initActionBar();
    }

    /**
     * Views are rebuilt on every resume, so a question added in the new-survey screen shows up on
     * return. hiddenSurveys and unhiddenSurveys keep the choices made before leaving.
     */
    @Override
    protected void onResume() {
        super.onResume();
        initViews();
    }

    private void initActionBar() {
        getSupportActionBar().setTitle(R.string.activity_edit_survey_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        List<Tag> visibleSurveys = dataBaseManager.getSurveys(false);
        List<Tag> hiddenSurveys = dataBaseManager.getSurveys(true);
        currentSurveys = new ArrayList<Tag>();
        // The null check on hiddenSurveys guards both lists, because they are always created
        // together.
        if (this.hiddenSurveys == null) {
            this.hiddenSurveys = new ArrayList<Tag>();
            unhiddenSurveys = new ArrayList<Tag>();
        }
        // Reloaded tags show the choices not yet sent.
        for (Tag survey : visibleSurveys) {
            // Matching against the change lists uses Tag's equals. A question visible in the
            // database is marked hidden only if it was hidden here; one hidden in the database
            // stays hidden unless it was shown here. Example: a question stored as hidden, shown
            // before opening the new-survey screen, comes back with its flag false.
            survey.setIsHidden(this.hiddenSurveys.contains(survey));
            currentSurveys.add(survey);
        }
        for (Tag survey : hiddenSurveys) {
            survey.setIsHidden(!unhiddenSurveys.contains(survey));
            currentSurveys.add(survey);
        }

        // A new list and adapter are made on each resume, replacing the previous ones.
        adapter = new EditSurveyItemAdapter(this, currentSurveys,
                editSurveyItemCallback);
        surveyList = (ListView) findViewById(R.id.edit_survey_list);
        surveyList.setAdapter(adapter);

        addSurveyQuestionText = (TextView) findViewById(R.id.edit_survey_add_survey_text);
        noSurveysLabel = (TextView) findViewById(R.id.edit_survey_empty_label);

        Registration registration = new Registration(dataBaseManager);
        // When custom surveys are allowed, the add link shows and the empty label is hidden.
        // Otherwise the link is hidden and the empty label shows only when no questions exist.
        if (registration.getCustomSurveys()) {
            addSurveyQuestionText.setVisibility(View.VISIBLE);
            noSurveysLabel.setVisibility(View.GONE);
        } else {
            addSurveyQuestionText.setVisibility(View.GONE);
            if (currentSurveys.size() <= 0) {
                noSurveysLabel.setVisibility(View.VISIBLE);
            }
        }
        // The listener is set again on each resume, replacing the earlier one; it opens the same
        // screen as the menu's new-survey item.
        addSurveyQuestionText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActivityNavigator.gotoNewSurveyActivity(getCurrentActivity(), dataBaseToken);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_survey_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                doBack();
                return true;
            case R.id.action_edit_survey_new:
                ActivityNavigator.gotoNewSurveyActivity(getCurrentActivity(), dataBaseToken);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the leave chain; the activity closes from a task callback, not here.
     */
    private void doBack() {
        (new ExportTagsTask(getCurrentActivity(), dataBaseManager, dataBaseManager.getUnsyncedTags(), exportTagsTaskCallback, true)).execute(getUniqueDeviceId(), getEvent().getToken());
    }

    @Override
    public void onBackPressed() {
        doBack();
    }

    /**
     * First step. On success, the questions shown during this activity are sent; on error, the
     * chain stops and the screen closes.
     */
    private ExportTagsTask.Callback exportTagsTaskCallback = new ExportTagsTask.Callback() {
        @Override
        public void onSuccess(List<Tag> exportedTags) {
            (new UnhideTagsTask(getCurrentActivity(), dataBaseManager, unhiddenSurveys, unhideTagsTaskCallback)).execute(getUniqueDeviceId(), getEvent().getToken());
        }

        @Override
        public void onError(Exception exception) {
            finish();
        }
    };

    /**
     * Second step: the hidden questions are sent only after the shown ones succeed.
     */
    private UnhideTagsTask.Callback unhideTagsTaskCallback = new UnhideTagsTask.Callback() {
        @Override
        public void onSuccess(List<Tag> unhiddenTags) {
            (new HideTagsTask(getCurrentActivity(), dataBaseManager, hiddenSurveys, hideTagsTaskCallback)).execute(getUniqueDeviceId(), getEvent().getToken());
        }

        @Override
        public void onError(Exception exception) {
            finish();
        }
    };

    /**
     * End of the chain: either result closes the screen.
     */
    private HideTagsTask.Callback hideTagsTaskCallback = new HideTagsTask.Callback() {
        @Override
        public void onSuccess(List<Tag> hiddenTags) {
            finish();
        }

        @Override
        public void onError(Exception exception) {
            finish();
        }
    };
}
