/*
 * Binds PinDetailFragment's view fields and click handlers to a laid-out view tree, and later
 * clears those fields. inject looks up each id in source through the ButterKnife finder. It casts
 * each view to the field's declared widget type and stores it on target, and it attaches listeners
 * that forward clicks to the fragment's handler methods. reset undoes only the field assignments.
 * inject must run after the fragment's layout exists, and reset once its views are discarded, so
 * the fragment keeps no stale view references.
 */
package com.belnera.fragments.map;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belnera.R;

public class PinDetailFragment$$ViewInjector {
  /**
   * The third argument of each lookup is the text the finder puts in its error when a required id
   * is absent from source. A layout missing any of these ids therefore fails here, not later
   * through a null field. Each cast throws ClassCastException if the layout declares a different
   * widget type for that id.
   */
  public static void inject(ButterKnife.Finder finder, final PinDetailFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.pin_details_assigned_to_username, "field 'mAssignedToTextView'");
    target.mAssignedToTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.pin_details_general_information_text_view, "field 'mAddressTextView'");
    target.mAddressTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.pin_details_phone_text_view, "field 'mPhoneTextView'");
    target.mPhoneTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.pin_details_name_text_view, "field 'mNameTextView'");
    target.mNameTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.pin_details_mail_text_view, "field 'mEmailTextView'");
    target.mEmailTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.pin_details_status_spinner, "field 'mStatusTextView'");
    target.mStatusTextView = (TextView) view;
    view = finder.findRequiredView(source, R.id.pin_details_questions_section, "field 'mCustomQuestionsContainer'");
    target.mCustomQuestionsContainer = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.pin_details_view_history, "field 'mHistoryContainer'");
    target.mHistoryContainer = (LinearLayout) view;
    // One lookup serves both the field and the click listener, so the phone row and the email row
    // below are each stored and made clickable from the same view.
    view = finder.findRequiredView(source, R.id.pin_details_phone_section, "field 'mPhoneContainer' and method 'onPhoneSectionClicked'");
    target.mPhoneContainer = (RelativeLayout) view;
    // The listener captures target, which is why the parameter is final. A click calls the
    // fragment method directly and ignores the clicked view.
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onPhoneSectionClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.pin_details_name_section, "field 'mNameContainer'");
    target.mNameContainer = (RelativeLayout) view;
    view = finder.findRequiredView(source, R.id.pin_details_mail_section, "field 'mEmailContainer' and method 'onMailSectionClicked'");
    target.mEmailContainer = (RelativeLayout) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onMailSectionClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.pin_details_appointment_section, "field 'mAppointmentSection'");
    target.mAppointmentSection = (LinearLayout) view;
    view = finder.findRequiredView(source, R.id.pin_details_scroll_view, "field 'mScrollView'");
    target.mScrollView = (ScrollView) view;
    view = finder.findRequiredView(source, R.id.pin_details_directions_button, "field 'mDirectionsButton'");
    target.mDirectionsButton = (ImageView) view;
    // This id and the next two are bound only to click handlers, so the fragment keeps no field
    // for these views.
    view = finder.findRequiredView(source, R.id.pin_details_general_information_section, "method 'onGeneralInformationSectionClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onGeneralInformationSectionClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.address_map_button, "method 'onViewOnMap'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onViewOnMap();
        }
      });
    view = finder.findRequiredView(source, R.id.pin_details_images_section, "method 'onImagesClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onImagesClick();
        }
      });
  }

  /**
   * Clears the fourteen view fields that inject assigned. The click listeners set in inject stay
   * on the views and still reference target.
   */
  public static void reset(PinDetailFragment target) {
    target.mAssignedToTextView = null;
    target.mAddressTextView = null;
    target.mPhoneTextView = null;
    target.mNameTextView = null;
    target.mEmailTextView = null;
    target.mStatusTextView = null;
    target.mCustomQuestionsContainer = null;
    target.mHistoryContainer = null;
    target.mPhoneContainer = null;
    target.mNameContainer = null;
    target.mEmailContainer = null;
    target.mAppointmentSection = null;
    target.mScrollView = null;
    target.mDirectionsButton = null;
  }
}
