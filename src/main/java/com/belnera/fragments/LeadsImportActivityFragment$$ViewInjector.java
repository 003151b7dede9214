/*
 * Wires a LeadsImportActivityFragment to its views: inject finds the results layout and stores it
 * in resultLayout, then attaches click listeners so the apply button calls onCriteriaClick and the
 * get button calls onGetLeadsClick. Each lookup uses findRequiredView, so a missing id makes the
 * injection fail.
 */
package com.belnera.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.belnera.R;

public class LeadsImportActivityFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.belnera.fragments.LeadsImportActivityFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.leadImportResultsLayout, "field 'resultLayout'");
    target.resultLayout = (android.widget.RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.leadimport_result_apply_button, "method 'onCriteriaClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onCriteriaClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.leadimport_result_get_button, "method 'onGetLeadsClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onGetLeadsClick(p0);
        }
      });
  }

  /**
   * Only the field is cleared; the click listeners stay attached to the views.
   */
  public static void reset(com.belnera.fragments.LeadsImportActivityFragment target) {
    target.resultLayout = null;
  }
}
