/*
 * Binds the map screen's views to SPMapFragment fields and routes its button clicks to fragment
 * methods. inject must run after the fragment's layout is inflated, because each lookup requires
 * its id to be present and casts the view to the field's type. reset sets the same sixteen fields
 * back to null, so the fragment holds no view references once its view is gone. Seven views get
 * click listeners, and two of them, the my-location and map-type buttons, are not kept in fields.
 */
package com.belnera.fragments.map;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.maps.MapView;
import com.belnera.R;
import com.belnera.views.TouchableWrapper;

public class SPMapFragment$$ViewInjector {
  public static void reset(final SPMapFragment target) {
    // Must list every field set in inject; a field left out would keep pointing at a discarded
    // view after the view is destroyed.
    target.mMapView = null;
    target.mTotalPinsTextView = null;
    target.mStatusPinsContainer = null;
    target.mStatusPinsContainerNonPadded = null;
    target.mTapOnRoofTextView = null;
    target.mTouchableWrapper = null;
    target.mBottomPanelContainer = null;
    target.mStatusTextView = null;
    target.mNameTextView = null;
    target.mStreetNameTextView = null;
    target.mUpdatedAtTextView = null;
    target.mEditPinButton = null;
    target.mAddPinButton = null;
    target.compassButton = null;
    target.findMyTeamButton = null;
    target.mFmtInfoPanel = null;
  }

  public static void inject(ButterKnife.Finder finder, final SPMapFragment target, Object source) {
    View view;
    // The quoted text only labels the failure message when the id is missing; a view of a
    // different class from the cast fails here with a ClassCastException instead.
    view = finder.findRequiredView(source, R.id.sp_map_view, "field 'mMapView'");
    target.mMapView = (MapView)view;
    view = finder.findRequiredView(source, R.id.sp_map_total_pins_text_view, "field 'mTotalPinsTextView'");
    target.mTotalPinsTextView = (TextView)view;
    view = finder.findRequiredView(source, R.id.sp_map_status_pin_count_linear_layout, "field 'mStatusPinsContainer'");
    target.mStatusPinsContainer = (LinearLayout)view;
    view = finder.findRequiredView(source, R.id.sp_map_status_pin_count_container, "field 'mStatusPinsContainerNonPadded'");
    // Kept as a plain View with no cast, so any view type may carry this id.
    target.mStatusPinsContainerNonPadded = view;
    view = finder.findRequiredView(source, R.id.tap_on_roof_text, "field 'mTapOnRoofTextView'");
    target.mTapOnRoofTextView = (TextView)view;
    view = finder.findRequiredView(source, R.id.sp_map_touchable_wrapper, "field 'mTouchableWrapper'");
    target.mTouchableWrapper = (TouchableWrapper)view;
    // One view serves as both the bottom panel field and the panel header click target, and its
    // clicks forward to onPanelHeaderClicked.
    view = finder.findRequiredView(source, R.id.panel_container, "field 'mBottomPanelContainer' and method 'onPanelHeaderClicked'");
    target.mBottomPanelContainer = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.onPanelHeaderClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.sliding_layout_pin_status_text_view, "field 'mStatusTextView'");
    target.mStatusTextView = (TextView)view;
    view = finder.findRequiredView(source, R.id.sliding_layout_name_text_view, "field 'mNameTextView'");
    target.mNameTextView = (TextView)view;
    view = finder.findRequiredView(source, R.id.sliding_layout_street_text_view, "field 'mStreetNameTextView'");
    target.mStreetNameTextView = (TextView)view;
    view = finder.findRequiredView(source, R.id.sp_map_pin_updated_at_text_view, "field 'mUpdatedAtTextView'");
    target.mUpdatedAtTextView = (TextView)view;
    // The edit and add buttons are each stored and clicked; the click ignores which view was
    // pressed and calls the target method with no arguments.
    view = finder.findRequiredView(source, R.id.sp_map_edit_button_fab, "field 'mEditPinButton' and method 'onEditButtonClicked'");
    target.mEditPinButton = (FloatingActionButton)view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.onEditButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.sp_map_addpin_button_fab, "field 'mAddPinButton' and method 'onAddButtonClicked'");
    target.mAddPinButton = (FloatingActionButton)view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.onAddButtonClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.sp_map_compass_button, "field 'compassButton' and method 'onCompassClick'");
    target.compassButton = (ImageButton)view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.onCompassClick();
        }
      });
    view = finder.findRequiredView(source, R.id.sp_map_findmyteam_button, "field 'findMyTeamButton' and method 'onFindMyTeamClick'");
    target.findMyTeamButton = (ImageButton)view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.onFindMyTeamClick();
        }
      });
    // ConstraintLayout must match the type declared in the layout for this id, or the cast fails.
    view = finder.findRequiredView(source, R.id.fmt_info_panel_constraint_layout, "field 'mFmtInfoPanel'");
    target.mFmtInfoPanel = (ConstraintLayout)view;
    // Only the listener is kept for this button; the view reference is dropped after this call, so
    // reset has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.sp_map_my_location_button, "method 'myLocationClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.myLocationClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.sp_map_change_map_type, "method 'onChangeMapTypeClicked'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.onChangeMapTypeClicked();
        }
      });
  }
}
