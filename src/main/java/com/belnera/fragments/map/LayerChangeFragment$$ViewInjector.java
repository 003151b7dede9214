/*
 * Wires the three layer check boxes in a LayerChangeFragment's view to its handlers, so toggling
 * satellite imagery, territory or status counts calls the matching target method with the new
 * checked state.
 */
package com.belnera.fragments.map;

import android.view.View;
import android.widget.CompoundButton;

import butterknife.ButterKnife;

import com.belnera.R;

public class LayerChangeFragment$$ViewInjector {
  /**
   * Nothing to clear here, because inject keeps no view in a field and only sets listeners.
   */
  public static void reset(final LayerChangeFragment target) {
  }

  public static void inject(ButterKnife.Finder finder, final LayerChangeFragment target, Object source) {
    View view;
    // findRequiredView fails with an error naming the quoted method when the layout lacks this id,
    // so each of the three check boxes must exist in the inflated layout.
    view = finder.findRequiredView(source, R.id.layer_change_show_satellite_check_box, "method 'onSatelliteCheckChanged'");
    ((CompoundButton)view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onSatelliteCheckChanged(p1);
      }
    });
    view = finder.findRequiredView(source, R.id.layer_change_show_territory_check_box, "method 'onTerritoryCheckChanged'");
    ((CompoundButton)view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onTerritoryCheckChanged(p1);
      }
    });
    view = finder.findRequiredView(source, R.id.layer_status_count_check_box, "method 'onStatusCountChanged'");
    ((CompoundButton)view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton p0, boolean p1) {
        target.onStatusCountChanged(p1);
      }
    });
  }
}
