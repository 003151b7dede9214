/*
 * Binds the home screen's views once its layout is set. inject finds the drawer layout and the
 * toolbar by id in the source and casts them into the target's fields, and reset sets both fields
 * back to null.
 */
package com.belnera.activities.pins;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

import com.belnera.R;

public class HomeActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.belnera.activities.pins.HomeActivity target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.drawer_layout, "field 'mNavigationDrawerLayout'");
    target.mNavigationDrawerLayout = (DrawerLayout) view;
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = (Toolbar) view;
  }

  public static void reset(com.belnera.activities.pins.HomeActivity target) {
    target.mNavigationDrawerLayout = null;
    target.mToolbar = null;
  }
}
