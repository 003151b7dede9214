/*
 * Binds the four view fields of NavigationDrawerFragment to views found by id in a layout source,
 * and clears them again. inject has to run before the fragment reads those fields, and after reset
 * they are null.
 */
package com.belnera.fragments.misc;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belnera.R;

import de.hdodenhof.circleimageview.CircleImageView;

public class NavigationDrawerFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.belnera.fragments.misc.NavigationDrawerFragment target, Object source) {
    View view;
    // Each lookup is required: if the id is not in source, the finder fails, and the quoted text
    // names the field in its error.
    view = finder.findRequiredView(source, R.id.navigation_drawer_profile_image_view, "field 'mProfileImageView'");
    target.mProfileImageView = (CircleImageView) view;
    view = finder.findRequiredView(source, R.id.navigation_drawer_user_name_text_view, "field 'mUsernameTextView'");
    target.mUsernameTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.navigation_drawer_list_view, "field 'mNavigationDrawerItemsListView'");
    target.mNavigationDrawerItemsListView = (ListView) view;
    view = finder.findRequiredView(source, R.id.baseUrlTextView, "field 'baseUrlTextView'");
    target.baseUrlTextView = (TextView) view;
  }

  /**
   * Only the fragment's references are dropped; the views themselves are left as they are.
   */
  public static void reset(com.belnera.fragments.misc.NavigationDrawerFragment target) {
    target.mProfileImageView = null;
    target.mUsernameTextView = null;
    target.mNavigationDrawerItemsListView = null;
    target.baseUrlTextView = null;
  }
}
