/*
 * Binds the calendar settings views to the activity's fields and wires two click targets to its
 * handlers. The slots row is both stored in a field and given a listener, while the
 * default-calendar row gets a listener only.
 */
package com.belnera.activities.pins;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belnera.R;

public class CalendarSettingsActivity$$ViewInjector {
    /**
     * Each id is required; a missing view or a widget of the wrong type fails here.
     */
    public static void inject(ButterKnife.Finder finder, final com.belnera.activities.pins.CalendarSettingsActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
        target.mToolbar = (Toolbar) view;
        // The one lookup serves both the field and the click listener. The clicked view is passed
        // to onSlotsClick, which casts it back to CheckedTextView.
        view = finder.findRequiredView(source, R.id.slotsModeCheckedTextView, "field 'slotsModeCheckedTextView' and method 'onSlotsClick'");
        target.slotsModeCheckedTextView = (CheckedTextView) view;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onSlotsClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.defaultCalendarTextView, "field 'defaultCalendarTextView'");
        target.defaultCalendarTextView = (TextView) view;
        view = finder.findRequiredView(source, R.id.usersList, "field 'mListView'");
        target.mListView = (ListView) view;
        // No field holds this row; it exists in the binding only to forward clicks.
        view = finder.findRequiredView(source, R.id.defCalendarRelativeLayout, "method 'onDefaultCalendarClick'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View p0) {
                target.onDefaultCalendarClick(p0);
            }
        });
    }

    /**
     * Only fields are nulled; both click listeners stay attached.
     */
    public static void reset(CalendarSettingsActivity target) {
        target.mToolbar = null;
        target.slotsModeCheckedTextView = null;
        target.defaultCalendarTextView = null;
        target.mListView = null;
    }
}
