/*
 * Generated view binder for PinDetailActivity: inject looks up the toolbar view in the source and
 * stores it in the activity's mToolbar field, and reset clears that field again.
 */
package com.belnera.activities.pins;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.belnera.R;

public class PinDetailActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.belnera.activities.pins.PinDetailActivity target, Object source) {
    View view;
    // findRequiredView fails with the quoted field description when the layout has no view with
    // this id, so the activity never gets a null toolbar from here.
    view = finder.findRequiredView(source, R.id.pin_details_toolbar, "field 'mToolbar'");
    target.mToolbar = (Toolbar) view;
  }

  public static void reset(com.belnera.activities.pins.PinDetailActivity target) {
    target.mToolbar = null;
  }
}
