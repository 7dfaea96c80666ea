/*
 * Lets the user review the qualifier tags, add new ones, mark each one hidden or shown, and toggle
 * whether the current event keeps qualifiers persistently. initViews loads visible and then hidden
 * tags from the database into one list that backs the adapter. The callback passed to the adapter
 * flips a tag's hidden flag after a confirm dialog and records the change in hiddenQualifiers or
 * unhiddenQualifiers. New qualifiers and the persistent setting are written to the database
 * immediately. Leaving the screen runs three tasks in order (export unsynced tags, send the
 * unhidden list, send the hidden list), each started from the previous one's success callback; any
 * error or the last success finishes the activity.
 */
package com.dranetra.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.adapters.EditQualifiersItemAdapter;
import com.dranetra.entities.Registration;
import com.dranetra.entities.Tag;
import com.dranetra.logging.LoggerFactory;
import com.dranetra.tasks.ExportTagsTask;
import com.dranetra.tasks.HideTagsTask;
import com.dranetra.tasks.UnhideTagsTask;
import com.dranetra.utils.MiscUtils;

import java.util.ArrayList;
import java.util.List;

public class EditQualifiersActivity extends DataBaseActivity {
    /**
     * The prompt depends on the tag's current flag, and the change applies only when OK is
     * pressed. Each branch moves the tag between the two change lists, so a tag hidden and then
     * shown again in one visit ends up only in unhiddenQualifiers.
     */
    private EditQualifiersItemAdapter.Callback editQualifiersItemAdapterCallback = new EditQualifiersItemAdapter.Callback() {
        @Override
        public void onHideUnHideQualifier(final Tag tag) {
            if (tag.getIsHidden()) {
                MiscUtils.AlertModule(getCurrentActivity(),
                        getString(R.string.alert_title_display_qualifier),
                        getString(R.string.alert_msg_display_qualifier),
                        -1,
                        2,
                        getString(R.string.button_ok),
                        getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // set writes the same instance back at its own position, and
                                // notifyDataSetChanged redraws the rows so the new flag shows.
                                int index = currentQualifiers.indexOf(tag);
                                tag.setIsHidden(false);
                                currentQualifiers.set(index, tag);
                                unhiddenQualifiers.add(tag);
                                hiddenQualifiers.remove(tag);
                                adapter.notifyDataSetChanged();
                            }
                        },
                        null
                );
            } else {
                MiscUtils.AlertModule(getCurrentActivity(),
                        getString(R.string.alert_title_hide_qualifier),
                        getString(R.string.alert_msg_hide_qualifier),
                        -1,
                        2,
                        getString(R.string.button_ok),
                        getString(R.string.button_cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                int index = currentQualifiers.indexOf(tag);
                                tag.setIsHidden(true);
                                currentQualifiers.set(index, tag);
                                unhiddenQualifiers.remove(tag);
                                hiddenQualifiers.add(tag);
                                adapter.notifyDataSetChanged();
                            }
                        },
                        null
                );
            }
        }
    };
    private static final String TAG = "EditQualifiersActivity"; // for log
    private RelativeLayout editQualifiersLayout;
    private TextView newQualifierText;
    private EditText qualifierText;
    private Button newQualifierBtn;
    private EditQualifiersItemAdapter adapter;
    private ListView qualifiersList;
    /**
     * Every qualifier shown in the list, in this order: visible ones, hidden ones, then any added
     * during this visit. The adapter is built on this list.
     */
    private List<Tag> currentQualifiers;
    private LinearLayout persistentQualifiersLayout;
    private CheckBox persistentQualifiersCheckbox;
    private TextView currentQualifiersText;
    private TextView noQualifiersLabel;
    /**
     * Tags switched to hidden during this visit; they are sent to HideTagsTask when the screen is
     * left.
     */
    private List<Tag> hiddenQualifiers;
    /**
     * Tags switched to shown during this visit; they are sent to UnhideTagsTask before the hidden
     * list is sent.
     */
    private List<Tag> unhiddenQualifiers;

    @Override
    protected String getTag() {
        return TAG;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "onCreate Start");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_qualifiers_activity);
        initActionBar();
        initViews();
    }

    private void initActionBar() {
        getSupportActionBar().setTitle(R.string.activity_edit_qualifiers_action_bar_title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
    }

    private void initViews() {
        // The local hiddenQualifiers shadows the field of the same name, which is why the field is
        // reached through this below. The field starts empty because it records only changes made
        // on this screen.
        List<Tag> visibleQualifiers = dataBaseManager.getQualifiers(false);
        List<Tag> hiddenQualifiers = dataBaseManager.getQualifiers(true);
        currentQualifiers = new ArrayList<Tag>();
        this.hiddenQualifiers = new ArrayList<Tag>();
        unhiddenQualifiers = new ArrayList<Tag>();
        for (Tag qualifier : visibleQualifiers) {
            currentQualifiers.add(qualifier);
        }
        for (Tag qualifier : hiddenQualifiers) {
            currentQualifiers.add(qualifier);
        }

        editQualifiersLayout = (RelativeLayout) findViewById(R.id.edit_qualifiers_layout);

        newQualifierText = (TextView) findViewById(R.id.edit_qualifiers_new_qualifier_txt);

        qualifierText = (EditText) findViewById(R.id.edit_qualifiers_new_qualifier);
        qualifierText.setOnEditorActionListener(qualifierTextOnEditorActionListener);
        newQualifierBtn = (Button) findViewById(R.id.edit_qualifiers_new_qualifier_btn);
        newQualifierBtn.setOnClickListener(newQualifierBtnOnClickListener);

        adapter = new EditQualifiersItemAdapter(this,
                currentQualifiers, editQualifiersItemAdapterCallback);
        qualifiersList = (ListView) findViewById(R.id.edit_qualifiers_list);
        qualifiersList.setAdapter(adapter);

        persistentQualifiersLayout = (LinearLayout) findViewById(R.id.edit_qualifiers_persistent_qualifiers_layout);
        persistentQualifiersLayout.setOnClickListener(persistentQualifiersOnClickListener);
        persistentQualifiersCheckbox = (CheckBox) findViewById(R.id.edit_qualifiers_persistent_qualifiers_checkbox);
        persistentQualifiersCheckbox.setOnClickListener(persistentQualifiersOnClickListener);

        currentQualifiersText = (TextView) findViewById(R.id.edit_qualifiers_current_qualifiers_txt);

        noQualifiersLabel = (TextView) findViewById(R.id.edit_qualifiers_empty_label);

        // The box starts unchecked and is checked only when the current event has persistent
        // qualifiers, so it mirrors the saved event setting.
        persistentQualifiersCheckbox.setChecked(false);
        if (currentEvent.isPersistentQualifiers()) {
            persistentQualifiersCheckbox.setChecked(true);
        }

        Registration registration = new Registration(dataBaseManager);
        // When custom qualifiers are allowed, the add row stays and the empty label is hidden.
        // Otherwise the add row is hidden, and if there are no qualifiers at all, the persistent
        // toggle and heading are replaced by the empty label.
        if (registration.getCustomQualifiers()) {
            noQualifiersLabel.setVisibility(View.GONE);
        } else {
            newQualifierText.setVisibility(View.GONE);
            qualifierText.setVisibility(View.GONE);
            newQualifierBtn.setVisibility(View.GONE);

            if (currentQualifiers.size() <= 0) {
                persistentQualifiersLayout.setVisibility(View.GONE);
                currentQualifiersText.setVisibility(View.GONE);
                noQualifiersLabel.setVisibility(View.VISIBLE);
            }
        }

    }

    /**
     * Runs for every editor action, whatever the actionId. It saves the typed text, hides the
     * keyboard, and returns true to consume the action.
     */
    private TextView.OnEditorActionListener qualifierTextOnEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            saveNewQualifier();
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);
            return true;
        }
    };

    /**
     * Shared by the checkbox and the row around it. A CheckBox toggles itself before its click
     * listener runs, so on a checkbox click the first block undoes that toggle; the second block
     * then flips the box exactly once for either kind of click. Example: an unchecked box clicked
     * directly becomes checked, is reset to unchecked, then is set checked and saved as
     * persistent.
     */
    private View.OnClickListener persistentQualifiersOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == persistentQualifiersCheckbox) {
                persistentQualifiersCheckbox.setChecked(!persistentQualifiersCheckbox.isChecked());
            }

            if (persistentQualifiersCheckbox.isChecked()) {
                persistentQualifiersCheckbox.setChecked(false);
                currentEvent.setPersistentQualifiers(false);
            } else {
                persistentQualifiersCheckbox.setChecked(true);
                currentEvent.setPersistentQualifiers(true);
            }
            // The event is saved on every toggle, not when the screen is left.
            additionalDataBaseHelper.saveEvent(currentEvent);
        }
    };

    private View.OnClickListener newQualifierBtnOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            saveNewQualifier();
        }
    };

    /**
     * The text is trimmed first, so "  Gold  " is stored as "Gold" and a field holding only spaces
     * counts as empty.
     */
    private void saveNewQualifier() {
        String newQualifier = qualifierText.getText().toString().trim();

        // The limit applies to the trimmed text, so surrounding spaces do not count toward it.
        if (newQualifier.length() > MAX_QUALIFIER_LENGTH) {
            MiscUtils.AlertModule(this,
                    getString(R.string.alert_title_qualifier_too_long),
                    getString(R.string.alert_msg_qualifier_too_long),
                    -1,
                    1,
                    getString(R.string.button_ok),
                    "",
                    null,
                    null);
            return;
        } else if (newQualifier.equals("")) {
            return;
        }
        // The button stays disabled until saveTag has stored the tag and re-enabled it.
        newQualifierBtn.setClickable(false);
        Tag qualifier = new Tag(-1L, -1, 1, newQualifier, -1, 0);
        saveTag(qualifier);
    }

    /**
     * Writes the tag to the database, appends it to the end of the list after the hidden
     * qualifiers, and clears the input for the next entry. The new tag is not added to either
     * change list.
     */
    private void saveTag(Tag tag) {
        LoggerFactory.obtainLogger(TAG).appendLog(this, "Adding New Qualifier; tag: " + tag.toString());
        dataBaseManager.saveTag(tag);
        currentQualifiers.add(tag);
        adapter.notifyDataSetChanged();
        qualifierText.setText("");
        newQualifierBtn.setClickable(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The action bar's up arrow takes the same path as the back key, so both run the sync
            // chain before closing.
            case android.R.id.home:
                doBack();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        doBack();
    }

    /**
     * Does not close the screen itself: it hides the keyboard and starts the export, and the
     * activity finishes from one of the task callbacks below. The export receives the tags the
     * database reports as unsynced, with the device id and the event token as execute arguments.
     */
    private void doBack() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editQualifiersLayout.getWindowToken(), InputMethodManager.RESULT_UNCHANGED_SHOWN);

        (new ExportTagsTask(getCurrentActivity(), dataBaseManager, dataBaseManager.getUnsyncedTags(), exportTagsTaskCallback, true)).execute(getUniqueDeviceId(), getEvent().getToken());
    }

    /**
     * First step of the leave chain. The unhidden qualifiers are sent only if this step succeeds;
     * on error the later steps are skipped and the screen closes.
     */
    private ExportTagsTask.Callback exportTagsTaskCallback = new ExportTagsTask.Callback() {
        @Override
        public void onSuccess(List<Tag> exportedTags) {
            (new UnhideTagsTask(getCurrentActivity(), dataBaseManager, unhiddenQualifiers, unhideTagsTaskCallback)).execute(getUniqueDeviceId(), getEvent().getToken());
        }

        @Override
        public void onError(Exception exception) {
            finish();
        }
    };

    /**
     * Second step. Hidden qualifiers are sent only after the unhidden ones succeed, and an error
     * here skips that step.
     */
    private UnhideTagsTask.Callback unhideTagsTaskCallback = new UnhideTagsTask.Callback() {
        @Override
        public void onSuccess(List<Tag> unhiddenTags) {
            (new HideTagsTask(getCurrentActivity(), dataBaseManager, hiddenQualifiers, hideTagsTaskCallback)).execute(getUniqueDeviceId(), getEvent().getToken());
        }

        @Override
        public void onError(Exception exception) {
            finish();
        }
    };

    /**
     * Last step: success and error both close the screen.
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
