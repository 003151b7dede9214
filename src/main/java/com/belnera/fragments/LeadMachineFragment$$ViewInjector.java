/*
 * Binds the list view of a LeadMachineFragment: inject looks up the view with id list in the given
 * source and stores it in mListView, and reset clears that field again.
 */
package com.belnera.fragments;

import android.view.View;

import butterknife.ButterKnife;

import com.belnera.R;

public class LeadMachineFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.belnera.fragments.LeadMachineFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
    target.mListView = (android.widget.ListView) view;
  }

  public static void reset(com.belnera.fragments.LeadMachineFragment target) {
    target.mListView = null;
  }
}
