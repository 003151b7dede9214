/*
 * Finds the territory options screen's name field, assigned-to label and colour swatch and stores
 * them in the fragment, then wires taps on the colour row and the assigned-to row to the
 * fragment's click handlers. Every lookup is required, so the layout must contain all five ids.
 * reset clears only the three stored fields, because the two rows are reached only through their
 * listeners.
 */
package com.belnera.activities;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belnera.R;

public class TerritoryOptionsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final TerritoryOptionsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.titleEditText, "field 'mNameEditText'");
    target.mNameEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.assignedToTextView, "field 'mAssignedToTextView'");
    target.mAssignedToTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.colorView, "field 'mColorView'");
    target.mColorView = view;
    view = finder.findRequiredView(source, R.id.chooseColorRelativeLayout, "method 'onColorClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          // The tapped view is passed through, though onColorClick does not read it.
          target.onColorClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.assignedToRelativeLayout, "method 'onAssignedToClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onAssignedToClick(p0);
        }
      });
  }

  public static void reset(TerritoryOptionsFragment target) {
    target.mNameEditText = null;
    target.mAssignedToTextView = null;
    target.mColorView = null;
  }
}
