/*
 * Binds the views of the add/edit user screen into the fields of a ManagedUserActivity and routes
 * their click and check events to that activity's handler methods. inject runs with a finder and a
 * source that holds the layout. Each lookup fetches a view by id, casts it to the field's type
 * and, where a handler is named, attaches a listener that calls back into the same target. reset
 * later clears only the field references; the listeners stay attached to the views. The ids, field
 * names and handler names must match the annotations in ManagedUserActivity.
 */
package com.belnera.activities;

import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belnera.R;

// Generated code from Butter Knife. Do not modify!
public class ManagedUserActivity$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final ManagedUserActivity target, Object source) {
    // One local is reused for every lookup; each step overwrites it before casting it into a field
    // or attaching a listener.
    View view;
    // The description string is what the finder reports if the id is absent from the layout, so a
    // missing view fails here at binding time instead of leaving a null field for later.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = (Toolbar) view;
    view = finder.findRequiredView(source, R.id.firstNameEditText, "field 'mFirstNameEditText'");
    target.mFirstNameEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.lastNameEditText, "field 'mLastNameEditText'");
    target.mLastNameEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.emailEditText, "field 'mEmailEditText'");
    target.mEmailEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.phoneEditText, "field 'mPhoneEditText'");
    target.mPhoneEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.titleEditText, "field 'mTitleEditText'");
    target.mTitleEditText = (EditText) view;
    view = finder.findRequiredView(source, R.id.assignedToTextView, "field 'mAssignedToTextView'");
    target.mAssignedToTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.teamTextView, "field 'mTeamTextView'");
    target.mTeamTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.canViewTextView, "field 'mCanViewTextView'");
    target.mCanViewTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.canEditTextView, "field 'mCanEditTextView'");
    target.mCanEditTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.teamsCanViewTextView, "field 'mTeamsCanViewTextView'");
    target.mTeamsCanViewTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.teamsCanEditTextView, "field 'mTeamsCanEditTextView'");
    target.mTeamsCanEditTextView = (TextView) view;
    // The admin box is both stored and wired to a handler, so a single lookup serves the field and
    // the listener.
    view = finder.findRequiredView(source, R.id.adminCheckBox, "field 'mIsAdministratorCheckBox' and method 'onCheckedChanged'");
    target.mIsAdministratorCheckBox = (CheckBox) view;
    ((CompoundButton) view).setOnCheckedChangeListener(
      new CompoundButton.OnCheckedChangeListener() {
        // The new checked state p1 is not passed on; the handler reads isChecked from the box
        // itself. This also fires when code calls setChecked, for example when the form is filled
        // from loaded details.
        @Override public void onCheckedChanged(
          CompoundButton p0,
          boolean p1
        ) {
          target.onCheckedChanged((CheckBox) p0);
        }
      });
    view = finder.findRequiredView(source, R.id.manageUsersCheckBox, "field 'mCanManageUsersCheckBox'");
    target.mCanManageUsersCheckBox = (CheckBox) view;
    view = finder.findRequiredView(source, R.id.importCheckBox, "field 'mCanImportPinsCheckBox'");
    target.mCanImportPinsCheckBox = (CheckBox) view;
    view = finder.findRequiredView(source, R.id.reportsCheckBox, "field 'mCanShareReportsCheckBox'");
    target.mCanShareReportsCheckBox = (CheckBox) view;
    view = finder.findRequiredView(source, R.id.currentStatusTextVew, "field 'mStatusTextView'");
    target.mStatusTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.statusRelativeLayout, "field 'mStatusRelativeLayout' and method 'onStatusClick'");
    target.mStatusRelativeLayout = (RelativeLayout) view;
    // The listener sits on the layout itself, so a tap on that layout calls the status handler
    // with the tapped view.
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onStatusClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.assignedToRelativeLayout, "field 'mReportsToRelativeLayout' and method 'onAssignedToClick'");
    target.mReportsToRelativeLayout = (RelativeLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onAssignedToClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.teamRelativeLayout, "field 'mTeamRelativeLayout' and method 'onTeamClick'");
    target.mTeamRelativeLayout = (RelativeLayout) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onTeamClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.manageUsersRelativeLayout, "field 'mManageUsersRelativeLayout'");
    target.mManageUsersRelativeLayout = (RelativeLayout) view;
    // These four layouts get a listener but no field, so reset has nothing of theirs to clear.
    view = finder.findRequiredView(source, R.id.canViewRelativeLayout, "method 'onCanViewClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onCanViewClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.canEditRelativeLayout, "method 'onCanEditClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onCanEditClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.teamsCanViewRelativeLayout, "method 'onTeamsCanViewClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onTeamsCanViewClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.teamsCanEditRelativeLayout, "method 'onTeamsCanEditClick'");
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onTeamsCanEditClick(p0);
        }
      });
  }

  /**
   * Nulls the 21 fields set by inject, in the same order. Listeners attached by inject are not
   * removed.
   */
  public static void reset(ManagedUserActivity target) {
    target.mToolbar = null;
    target.mFirstNameEditText = null;
    target.mLastNameEditText = null;
    target.mEmailEditText = null;
    target.mPhoneEditText = null;
    target.mTitleEditText = null;
    target.mAssignedToTextView = null;
    target.mTeamTextView = null;
    target.mCanViewTextView = null;
    target.mCanEditTextView = null;
    target.mTeamsCanViewTextView = null;
    target.mTeamsCanEditTextView = null;
    target.mIsAdministratorCheckBox = null;
    target.mCanManageUsersCheckBox = null;
    target.mCanImportPinsCheckBox = null;
    target.mCanShareReportsCheckBox = null;
    target.mStatusTextView = null;
    target.mStatusRelativeLayout = null;
    target.mReportsToRelativeLayout = null;
    target.mTeamRelativeLayout = null;
    target.mManageUsersRelativeLayout = null;
  }
}
