/*
 * Binds the map options fragment's views from a source object. For each id it looks up the view,
 * stores it in the matching target field and, where listed, attaches a click listener that
 * forwards to the target's handler method. inject must run once the layout containing these ids
 * exists. reset later drops the stored references.
 */
package com.belnera.activities;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.belnera.R;

public class MapOptionsFragment$$ViewInjector {
  /**
   * findRequiredView fails, using the given description, when an id is absent from source, so
   * every listed id must be in the layout. target is final so the anonymous listeners can capture
   * it.
   */
  public static void inject(ButterKnife.Finder finder, final MapOptionsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.statusCounterCheckedTextView, "field 'mCheckedTextView' and method 'onCounterClick'");
    target.mCheckedTextView = (CheckedTextView) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onCounterClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.standardRadioButton, "field 'standardRadioButton' and method 'onStandardRadioButtonClick'");
    target.standardRadioButton = (RadioButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onStandardRadioButtonClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.satelliteRadioButton, "field 'satelliteRadioButton' and method 'onSatelliteRadioButtonClick'");
    target.satelliteRadioButton = (RadioButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onSatelliteRadioButtonClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.hybridRadioButton, "field 'hybridRadioButton' and method 'onHybridRadioButtonClick'");
    target.hybridRadioButton = (RadioButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onHybridRadioButtonClick(p0);
        }
      });
    // The two separator views are only stored in fields; they get no click listener.
    view = finder.findRequiredView(source, R.id.leadMachineSeparator, "field 'mLeadMachineSeparator'");
    target.mLeadMachineSeparator = view;
    // Clicks on the lead machine and territories rows go to handlers on the fragment, not straight
    // to the activity.
    view = finder.findRequiredView(source, R.id.leadMachineRelativeLayout, "field 'mLeadMachineRelativeLayout' and method 'onLeadMachineClick'");
    target.mLeadMachineRelativeLayout = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onLeadMachineClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.terretoriesSeparator, "field 'mTerretoriesSeparator'");
    target.mTerretoriesSeparator = view;
    view = finder.findRequiredView(source, R.id.territoriesRelativeLayout, "field 'mTerritoriesRelativeLayout' and method 'onTerritoriesClick'");
    target.mTerritoriesRelativeLayout = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onTerritoriesClick(p0);
        }
      });
  }

  /**
   * Clears every field that inject set. The click listeners stay on the views and are not removed
   * here.
   */
  public static void reset(MapOptionsFragment target) {
    target.mCheckedTextView = null;
    target.standardRadioButton = null;
    target.satelliteRadioButton = null;
    target.hybridRadioButton = null;
    target.mLeadMachineSeparator = null;
    target.mLeadMachineRelativeLayout = null;
    target.mTerretoriesSeparator = null;
    target.mTerritoriesRelativeLayout = null;
  }
}
