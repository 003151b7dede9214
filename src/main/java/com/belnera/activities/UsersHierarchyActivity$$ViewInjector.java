/*
 * Looks up the users screen's toolbar and list view, both of them required, and stores them in the
 * activity's fields; reset clears both fields again.
 */
package com.belnera.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.belnera.R;

public class UsersHierarchyActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final UsersHierarchyActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = (Toolbar) view;
    view = finder.findRequiredView(source, R.id.manage_users_listview, "field 'mListView'");
    target.mListView = (ListView) view;
  }

  public static void reset(UsersHierarchyActivity target) {
    target.mToolbar = null;
    target.mListView = null;
  }
}
