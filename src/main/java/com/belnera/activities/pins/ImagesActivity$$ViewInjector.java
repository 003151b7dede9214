/*
 * Looks up five required views of an ImagesActivity from a source by resource id, casts each to
 * its field's type and assigns it, then makes the see-how button's click call the activity's
 * seeHow; reset nulls those fields again.
 */
package com.belnera.activities.pins;

import android.view.View;

import butterknife.ButterKnife;

import com.belnera.R;

public class ImagesActivity$$ViewInjector {
  /**
   * The string passed to each findRequiredView names the member that needed the view, and each
   * cast requires the layout view to have that field's type.
   */
  public static void inject(ButterKnife.Finder finder, final ImagesActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = (android.support.v7.widget.Toolbar) view;
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = (android.widget.ProgressBar) view;
    view = finder.findRequiredView(source, R.id.gridView, "field 'mGridView'");
    target.mGridView = (android.widget.GridView) view;
    view = finder.findRequiredView(source, R.id.emptyLayout, "field 'emptyLayout'");
    target.emptyLayout = (android.widget.LinearLayout) view;
    view = finder.findRequiredView(source, R.id.connectLayout, "field 'connectLayout'");
    target.connectLayout = (android.widget.LinearLayout) view;
    
    view = finder.findRequiredView(source, R.id.seeHowButton, "method 'seeHow'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          
          target.seeHow();
        }
      });
  }

  /**
   * Only the five view fields are cleared; the click listener set on the see-how button stays on
   * that view.
   */
  public static void reset(ImagesActivity target) {
    target.mToolbar = null;
    target.progressBar = null;
    target.mGridView = null;
    target.emptyLayout = null;
    target.connectLayout = null;
  }
}
