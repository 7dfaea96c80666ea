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
 * Rows of the qualifier editor (and, through EditSurveyItemAdapter, the survey editor): the name,
 * greyed when hidden, and a Hide/Show button.
 * The adapter works on the caller's list, so the caller changes it and calls
 * notifyDataSetChanged.
 */
public class EditQualifiersItemAdapter extends ArrayAdapter<Tag> {

    private static final float HIDDEN_ALPHA = 0.4f;

    private final Callback callback;

    /**
     * Receives the Hide/Show button clicks.
     */
    public interface Callback {
        void onHideUnHideQualifier(Tag tag);
    }

    /**
     * @param context Context of the list.
     * @param qualifiers Qualifiers to show; kept by reference.
     * @param callback Receives the Hide/Show clicks.
     */
    public EditQualifiersItemAdapter(Context context, List<Tag> qualifiers, Callback callback) {
        super(context, R.layout.edit_qualifiers_item, qualifiers);
        this.callback = callback;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(getContext()).inflate(R.layout.edit_qualifiers_item, parent, false);
        }
        final Tag tag = getItem(position);

        TextView name = (TextView) row.findViewById(R.id.edit_qualifiers_item_name);
        Button hideButton = (Button) row.findViewById(R.id.edit_qualifiers_item_hide_btn);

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
                    callback.onHideUnHideQualifier(tag);
                }
            }
        });

        return row;
    }
}
