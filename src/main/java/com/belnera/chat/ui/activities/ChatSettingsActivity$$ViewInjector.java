/*
 * Generated view binder for ChatSettingsActivity. inject looks up eight views in the source,
 * stores each in the matching activity field, and attaches click listeners to three of them: the
 * leave button, the members row and the settings row. Each listener forwards to the activity's
 * handler method. reset sets every bound field back to null.
 */
package com.belnera.chat.ui.activities;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belnera.R;

public class ChatSettingsActivity$$ViewInjector {
  /**
   * Every lookup is required, so the layout must contain all eight ids; a missing one stops
   * injection with its quoted description.
   */
  public static void inject(ButterKnife.Finder finder, final com.belnera.chat.ui.activities.ChatSettingsActivity target, Object source) {
    View view;
    // The same view serves as the leaveButton field and as the click source; the listener forwards
    // each click to onLeaveClicked with the clicked view.
    view = finder.findRequiredView(source, R.id.leave, "field 'leaveButton' and method 'onLeaveClicked'");
    target.leaveButton = (Button) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onLeaveClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.imageView, "field 'imageView'");
    target.imageView = (ImageView) view;
    view = finder.findRequiredView(source, R.id.membersTextView, "field 'membersTextView'");
    target.membersTextView = (TextView) view;
    // The id is spelled memebrsRelativeLayout in the resources while the field is
    // membersRelativeLayout; the description string carries the field name.
    view = finder.findRequiredView(source, R.id.memebrsRelativeLayout, "field 'membersRelativeLayout' and method 'onMembersClicked'");
    target.membersRelativeLayout = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onMembersClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.settingsRelativeLayout, "field 'settingsRelativeLayout' and method 'onSettingsClicked'");
    target.settingsRelativeLayout = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onSettingsClicked(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.line1, "field 'line1'");
    target.line1 = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.line2, "field 'line2'");
    target.line2 = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.line3, "field 'line3'");
    target.line3 = (LinearLayout) view;
  }

  /**
   * Only the field references are cleared; the click listeners stay set on the views themselves.
   */
  public static void reset(com.belnera.chat.ui.activities.ChatSettingsActivity target) {
    target.leaveButton = null;
    target.imageView = null;
    target.membersTextView = null;
    target.membersRelativeLayout = null;
    target.settingsRelativeLayout = null;
    target.line1 = null;
    target.line2 = null;
    target.line3 = null;
  }
}
