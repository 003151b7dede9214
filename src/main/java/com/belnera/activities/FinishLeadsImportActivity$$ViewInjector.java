/*
 * Binds the views of FinishLeadsImportActivity from its layout and wires taps on the user and
 * status rows to its handlers. inject fills eight widget fields and sets two click listeners, and
 * reset clears those same eight fields. ButterKnife.inject in the activity runs inject, so the
 * layout must already be set and must hold every id looked up here.
 */
package com.belnera.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.belnera.R;

public class FinishLeadsImportActivity$$ViewInjector {
    /**
     * Each findRequiredView call fails with the quoted description when the id is absent from
     * source. Each cast then requires the found view to be of the field's widget type. The fields
     * are package-visible in the activity so that they can be assigned from here.
     */
    public static void inject(ButterKnife.Finder finder, final com.belnera.activities.FinishLeadsImportActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
        target.mToolbar = (android.support.v7.widget.Toolbar) view;
        view = finder.findRequiredView(source, R.id.userTextView, "field 'mUserTextView'");
        target.mUserTextView = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.statusTextView, "field 'mStatusTextView'");
        target.mStatusTextView = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.territoryCheckedTextView, "field 'territoryCheckBox'");
        target.territoryCheckBox = (android.widget.CheckBox) view;
        view = finder.findRequiredView(source, R.id.dncCheckedTextView, "field 'dncCheckBox'");
        target.dncCheckBox = (android.widget.CheckBox) view;
        view = finder.findRequiredView(source, R.id.headerTextView, "field 'mHeaderTextView'");
        target.mHeaderTextView = (android.widget.TextView) view;
        view = finder.findRequiredView(source, R.id.territoryNameRelativeLayout, "field 'mTerritoryNameLayout'");
        target.mTerritoryNameLayout = (android.widget.RelativeLayout) view;
        view = finder.findRequiredView(source, R.id.territoryNameEditText, "field 'mTerritoryName'");
        target.mTerritoryName = (android.widget.EditText) view;
        // The row layouts are not stored in fields. Each one only forwards its clicks to the
        // activity method named in the description, passing the clicked view along.
        view = finder.findRequiredView(source, R.id.userRelativeLayout, "method 'onUserClick'");
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View p0
                    ) {
                        target.onUserClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.statusRelativeLayout, "method 'onStatusClick'");
        view.setOnClickListener(
                new android.view.View.OnClickListener() {
                    @Override
                    public void onClick(
                            android.view.View p0
                    ) {
                        target.onStatusClick(p0);
                    }
                });
    }

    /**
     * Only the eight view fields are set to null. The click listeners set on the two row layouts
     * stay attached to those views.
     */
    public static void reset(com.belnera.activities.FinishLeadsImportActivity target) {
        target.mToolbar = null;
        target.mUserTextView = null;
        target.mStatusTextView = null;
        target.territoryCheckBox = null;
        target.dncCheckBox = null;
        target.mHeaderTextView = null;
        target.mTerritoryNameLayout = null;
        target.mTerritoryName = null;
    }
}
