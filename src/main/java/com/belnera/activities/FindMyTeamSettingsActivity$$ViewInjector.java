/*
 * Binds the activity's views by id into its fields and routes taps on four containers to the
 * activity's methods. inject has to run after the layout is set and before any bound field is
 * read. reset clears the fields again.
 */
package com.belnera.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.belnera.R;

public class FindMyTeamSettingsActivity$$ViewInjector {
    /**
     * Each lookup goes through finder.findRequiredView, which fails when source has no view with
     * that id. The string names the field or method for that failure message. Each view is then
     * cast to its field's type, so a layout view of another class fails here with a
     * ClassCastException.
     */
    public static void inject(ButterKnife.Finder finder, final FindMyTeamSettingsActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
        target.mToolbar = (android.support.v7.widget.Toolbar) view;
        view = finder.findRequiredView(source, R.id.findmyteam_switch, "field 'mSwitchStatus'");
        target.mSwitchStatus = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.findmyteam_start_time, "field 'mStartTime'");
        target.mStartTime = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.findmyteam_end_time, "field 'mEndTime'");
        target.mEndTime = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.findmyteam_days_title, "field 'mDaysTitle'");
        target.mDaysTitle = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.findmyteam_days, "field 'mDays'");
        target.mDays = (android.widget.TextView) view;
        // The three containers are each stored in a field and also get a listener that forwards
        // the tap to a method on the target. The listeners capture target, which is why the
        // parameter is final.
        view = finder.findRequiredView(source, R.id.findmyteam_days_container, "field 'mDaysContainer' and method 'daysClicked'");
        target.mDaysContainer = (android.view.ViewGroup) view;
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View view
                    ) {
                        target.daysClicked();
                    }
                }
        );
        view = finder.findRequiredView(source, R.id.findmyteam_start_time_container, "field 'mStartTimeContainer' and method 'startHourClicked'");
        target.mStartTimeContainer = (android.view.ViewGroup) view;
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View view
                    ) {
                        target.startHourClicked();
                    }
                }
        );
        view = finder.findRequiredView(source, R.id.findmyteam_end_time_container, "field 'mEndTimeContainer' and method 'endHourClicked'");
        target.mEndTimeContainer = (android.view.ViewGroup) view;
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View view
                    ) {
                        target.endHourClicked();
                    }
                }
        );
        // The switch container goes into no field. It only gets a listener that calls
        // findMyTeamClicked.
        view = finder.findRequiredView(source, R.id.findmyteam_switch_container, "method 'findMyTeamClicked'");
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View view
                    ) {
                        target.findMyTeamClicked();
                    }
                }
        );
    }

    /**
     * Nulls the nine fields that inject set. The listeners stay on the views, because reset never
     * touches the views themselves.
     */
    public static void reset(FindMyTeamSettingsActivity target) {
        target.mToolbar = null;
        target.mSwitchStatus = null;
        target.mStartTime = null;
        target.mEndTime = null;
        target.mDaysTitle = null;
        target.mDays = null;
        target.mDaysContainer = null;
        target.mStartTimeContainer = null;
        target.mEndTimeContainer = null;
    }
}
