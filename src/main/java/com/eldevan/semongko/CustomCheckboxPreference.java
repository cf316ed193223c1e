/*
 * A checkbox preference whose title wraps onto several lines, because single-line mode is turned
 * off on the title view after the standard binding.
 */
package com.eldevan.semongko;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * CheckBoxPreference with custom layout adaption.
 * <p/>
 * Lets the title span more than one line.
 */
public class CustomCheckboxPreference extends CheckBoxPreference {
    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public CustomCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomCheckboxPreference(Context context) {
        super(context);
    }

    @Override
    public final void onBindViewHolder(PreferenceViewHolder viewHolder) {
        // The base class binds first, so the title view already holds its text when its line mode
        // changes.
        super.onBindViewHolder(viewHolder);
        // Turning off single line lets long titles wrap.
        final TextView titleView = (TextView) viewHolder.findViewById(android.R.id.title);
        // Layouts without a title view skip the change.
        if (titleView != null) {
            titleView.setSingleLine(false);
        }
    }
}
