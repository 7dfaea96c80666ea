/*
 * Takes an activation code and hands it to the join result screen; it can also email the debug
 * log. It extends BaseActivity rather than DataBaseActivity, so it works with no event database
 * open.
 */
package com.dranetra.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dranetra.ActivityNavigator;
import com.dranetra.R;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.utils.MiscUtils;

/**
 * Welcome screen, shown when there are no events: takes a show's activation code and offers to
 * email the debug log.
 */
public class WelcomeActivity extends BaseActivity {

    private static final String TAG = "WelcomeActivity";

    private EditText activationCodeEditText;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        getSupportActionBar().setTitle(R.string.activity_welcome_action_bar_title);

        activationCodeEditText = (EditText) findViewById(R.id.welcome_activation_code);

        ((Button) findViewById(R.id.welcome_activate_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activate();
            }
        });

        ((Button) findViewById(R.id.welcome_email_debug_log_btn)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MiscUtils.EmailDebugLog(WelcomeActivity.this);
            }
        });
    }

    /**
     * Opens the join result screen with the typed code. An empty field does nothing.
     */
    private void activate() {
        // Trimming makes an input of only spaces count as empty.
        String code = activationCodeEditText.getText().toString().trim();
        if (code.isEmpty()) {
            return;
        }
        // The barcode and profile fields are empty and the token is null. Because the code is
        // non-empty, the join result screen runs its activation-code flow. This screen is not
        // finished, so Back returns to it.
        ActivityNavigator.gotoJoinShowResultActivity(this, code, "", "", "", "", null);
    }
}
