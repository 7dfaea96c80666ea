package com.dranetra.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.dranetra.R;
import com.dranetra.entities.Tag;

import java.util.List;

/**
 * Rows of the survey editor: the question, greyed when hidden, and a Hide/Show button.
 * The adapter works on the caller's list, so the caller changes it and calls
 * notifyDataSetChanged.
 */
public class EditSurveyItemAdapter extends ArrayAdapter<Tag> {

    private static final float HIDDEN_ALPHA = 0.4f;

    private final Callback callback;

    /**
     * Receives the Hide/Show button clicks.
     */
    public interface Callback {
        void onHideUnHideSurvey(Tag tag);
    }

    /**
     * @param context Context of the list.
     * @param surveys Survey questions to show; kept by reference.
     * @param callback Receives the Hide/Show clicks.
     */
    public EditSurveyItemAdapter(Context context, List<Tag> surveys, Callback callback) {
        super(context, R.layout.edit_survey_item, surveys);
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.edit_survey_item, parent, false);
        }
        final Tag tag = getItem(position);

        TextView name = (TextView) row.findViewById(R.id.edit_survey_item_name);
        Button hideButton = (Button) row.findViewById(R.id.edit_survey_item_hide_btn);

        name.setText(tag.getName());
        if (tag.getIsHidden()) {
            name.setAlpha(HIDDEN_ALPHA);
            hideButton.setText(R.string.button_show);
        } else {
            name.setAlpha(1f);
            hideButton.setText(R.string.button_hide);
        }
        hideButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onHideUnHideSurvey(tag);
                }
            }
        });

        return row;
    }
}
