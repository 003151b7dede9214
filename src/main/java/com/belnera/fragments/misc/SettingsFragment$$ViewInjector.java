/*
 * Wires the settings screen's layout to SettingsFragment. Nine clickable views are looked up by
 * id, and each gets a listener that calls one fragment handler. Four of them, the users, reports,
 * find-my-team and docs containers, are also stored in fields so the fragment can show or hide
 * them. reset nulls only those four fields.
 */
package com.belnera.fragments.misc;

import android.view.View;
import android.widget.RelativeLayout;

import butterknife.ButterKnife;

import com.belnera.R;

public class SettingsFragment$$ViewInjector {
  /**
   * target is final so that each anonymous listener can capture it. Every lookup is required, and
   * a missing id fails with an error naming the field and method in the quoted text.
   */
  public static void inject(ButterKnife.Finder finder, final com.belnera.fragments.misc.SettingsFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.settings_users_container, "field 'usersContainer' and method 'onUsersClick'");
    target.usersContainer = (RelativeLayout) view;
    // The clicked view p0 is ignored; the listener simply forwards to the matching fragment
    // method.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onUsersClick();
        }
      });
    view = finder.findRequiredView(source, R.id.settings_reports_container, "field 'reportsContainer' and method 'onReportClick'");
    target.reportsContainer = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onReportClick();
        }
      });
    view = finder.findRequiredView(source, R.id.settings_findmyteam_container, "field 'fmtContainer' and method 'onFindMyTeamSettingsClick'");
    target.fmtContainer = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onFindMyTeamSettingsClick();
        }
      });
    view = finder.findRequiredView(source, R.id.settings_docs_container, "field 'companyDocsContainer' and method 'onDocsClick'");
    target.companyDocsContainer = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onDocsClick();
        }
      });
    // From here on, the views are used only for their click handlers and are not kept in fields.
    view = finder.findRequiredView(source, R.id.settings_about_container, "method 'onAboutClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onAboutClick();
        }
      });
    view = finder.findRequiredView(source, R.id.settings_notifications_container, "method 'onNotificationsClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onNotificationsClick();
        }
      });
    view = finder.findRequiredView(source, R.id.settings_help_container, "method 'onHelpClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onHelpClick();
        }
      });
    view = finder.findRequiredView(source, R.id.settings_feedback_container, "method 'onFeedbackClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onFeedbackClick();
        }
      });
    view = finder.findRequiredView(source, R.id.logout, "method 'onLogOutClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          View p0
        ) {
          target.onLogOutClicked();
        }
      });
  }

  /**
   * Only the stored fields are cleared. The listeners installed in inject stay on the views and
   * still point at target.
   */
  public static void reset(com.belnera.fragments.misc.SettingsFragment target) {
    target.usersContainer = null;
    target.reportsContainer = null;
    target.fmtContainer = null;
    target.companyDocsContainer = null;
  }
}
