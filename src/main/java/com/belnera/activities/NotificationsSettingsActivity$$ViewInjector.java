/*
 * Binds the notifications list view from source into the activity's mNotificationsListView field,
 * failing when the id is absent; reset clears that field again.
 */
package com.belnera.activities;

import android.view.View;
import android.widget.ListView;

import butterknife.ButterKnife;

import com.belnera.R;

public class NotificationsSettingsActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, NotificationsSettingsActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.notifications_settings_listview, "field 'mNotificationsListView'");
    target.mNotificationsListView = (ListView) view;
  }

  public static void reset(NotificationsSettingsActivity target) {
    target.mNotificationsListView = null;
  }
}
