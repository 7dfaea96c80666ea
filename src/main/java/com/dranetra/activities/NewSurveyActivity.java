package com.dranetra.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dranetra.R;
import com.dranetra.entities.Tag;
import com.dranetra.entities.TagValue;
import com.dranetra.logging.LoggerFactory;

/**
 * New survey question screen: a question and its answers, one per line. Saving stores the
 * question in the event database and returns to the survey editor, which lists it.
 */
public class NewSurveyActivity extends DataBaseActivity {

    private static final String TAG = "NewSurveyActivity";

    /**
     * Tag.type code of a single-choice survey question.
     */
    private static final int TAG_TYPE_SURVEY_SINGLE = 2;

    /**
     * TagValue.type code of a check box answer.
     */
    private static final int TAG_VALUE_TYPE_CHECK_BOX = 1;

    private EditText questionEditText;
    private EditText answersEditText;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.new_survey_activity);
        getSupportActionBar().setTitle(R.string.activity_new_survey_action_bar_title);

        questionEditText = (EditText) findViewById(R.id.new_survey_question);
        answersEditText = (EditText) findViewById(R.id.new_survey_answers);

        ((Button) findViewById(R.id.new_survey_save_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSurvey();
            }
        });
    }

    /**
     * Stores the question with one answer per non-empty line and closes the screen. An empty
     * question does nothing.
     */
    private void saveSurvey() {
        String question = questionEditText.getText().toString().trim();
        if (question.isEmpty()) {
            return;
        }
        Tag survey = new Tag(-1L, -1, TAG_TYPE_SURVEY_SINGLE, question, -1, 0);
        for (String line : answersEditText.getText().toString().split("\n")) {
            String answer = line.trim();
            if (!answer.isEmpty()) {
                survey.addValue(new TagValue(-1, -1, TAG_VALUE_TYPE_CHECK_BOX, answer));
            }
        }
        LoggerFactory.obtainLogger(TAG).appendLog(this, "Adding New Survey; tag: " + survey.toString());
        dataBaseManager.saveTag(survey);
        finish();
    }
}
