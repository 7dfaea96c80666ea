package com.dranetra.adapters;

import android.content.Context;

import com.dranetra.entities.Tag;

import java.util.List;

/**
 * Rows of the survey editor: the same rows as the qualifier editor's (the question, greyed when
 * hidden, and a Hide/Show button), reporting the clicks through this adapter's Callback.
 */
public class EditSurveyItemAdapter extends EditQualifiersItemAdapter {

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
    public EditSurveyItemAdapter(Context context, List<Tag> surveys, final Callback callback) {
        super(context, surveys, new EditQualifiersItemAdapter.Callback() {
            @Override
            public void onHideUnHideQualifier(Tag tag) {
                if (callback != null) {
                    callback.onHideUnHideSurvey(tag);
                }
            }
        });
    }
}
