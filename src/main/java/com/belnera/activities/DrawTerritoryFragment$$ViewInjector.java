/*
 * Binds the territory editor's views and click handlers from an inflated layout. inject looks up
 * each required view by id through the ButterKnife finder and stores three of them in the
 * fragment's fields. It attaches click listeners that forward to the fragment's onColorClick,
 * onDeleteClick and onAssignedToClick. The fragment reaches this through ButterKnife.inject in its
 * onCreateView, so the views must already be inflated. reset only nulls the three fields, so the
 * click listeners stay on their views.
 */
package com.belnera.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belnera.R;

public class DrawTerritoryFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.belnera.activities.DrawTerritoryFragment target, Object source) {
        View view;
        // The description string names the field in the error ButterKnife raises when no view with
        // this id is found, so a layout without any of these ids fails here rather than later with
        // a null field.
        view = finder.findRequiredView(source, R.id.colorView, "field 'mColorView'");
        target.mColorView = view;
        view = finder.findRequiredView(source, R.id.titleEditText, "field 'mNameEditText'");
        target.mNameEditText = (EditText) view;
        view = finder.findRequiredView(source, R.id.assignedToTextView, "field 'mAssignedToTextView'");
        target.mAssignedToTextView = (TextView) view;
        // The clicked view is passed straight through as p0, so each handler receives the row or
        // button that was tapped.
        view = finder.findRequiredView(source, R.id.chooseColorRelativeLayout, "method 'onColorClick'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(
                            View p0
                    ) {
                        target.onColorClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.deleteButton, "method 'onDeleteClick'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(
                            View p0
                    ) {
                        target.onDeleteClick(p0);
                    }
                });
        view = finder.findRequiredView(source, R.id.assignedToRelativeLayout, "method 'onAssignedToClick'");
        view.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(
                            View p0
                    ) {
                        target.onAssignedToClick(p0);
                    }
                });

    }

    /**
     * Only the stored fields are cleared; the three listeners set in inject stay attached to their
     * views.
     */
    public static void reset(com.belnera.activities.DrawTerritoryFragment target) {
        target.mColorView = null;
        target.mNameEditText = null;
        target.mAssignedToTextView = null;
    }
}
