/*
 * Binds the list and empty-text views of an appointments screen into the fragment's fields by
 * resource id. The calendar views of its base type are bound first, and reset clears them again.
 */
package com.belnera.fragments;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belnera.R;

public class AppointmentsFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.belnera.fragments.AppointmentsFragment target, Object source) {
    // Base-type views are bound first, so one inject call fills every injected field of the
    // fragment.
    CalendarFragmentBase$$ViewInjector.inject(finder, target, source);
    View view;
    view = finder.findRequiredView(source, R.id.listView, "field 'mListView'");
    target.mListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.empty, "field 'emptyTextView'");
    target.emptyTextView = (TextView) view;
  }

  public static void reset(com.belnera.fragments.AppointmentsFragment target) {
    CalendarFragmentBase$$ViewInjector.reset(target);
    target.mListView = null;
    target.emptyTextView = null;
  }
}
