/*
 * Binds the pin list screen's views into the fields of a PinsListFragment and routes their touch,
 * text and click events to its handler methods. inject must run after the layout exists, because
 * every lookup is required and fails when its id is absent from the source. reset clears the same
 * fields so the fragment keeps no views after they are released.
 */
package com.belnera.fragments.list;

import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belnera.R;

public class PinsListFragment$$ViewInjector {
  public static void inject(final ButterKnife.Finder finder, final PinsListFragment target, Object source) {
    View view;
    // The quoted description names the field or method in the error raised when the view is
    // missing.
    view = finder.findRequiredView(source, R.id.pin_list_pull_refresh_layout, "field 'mRefreshLayout'");
    target.mRefreshLayout = (android.support.v4.widget.SwipeRefreshLayout) view;

    view = finder.findRequiredView(source, R.id.lv_pins, "field 'mPinsListView' and method 'onPinListClicked'");
    target.mPinsListView = (com.baoyz.swipemenulistview.SwipeMenuListView) view;

    // The handler's result is returned as is, so its false lets the list still scroll and take
    // item clicks.
    view.setOnTouchListener(new android.view.View.OnTouchListener() {
      @Override
      public boolean onTouch(android.view.View p0, android.view.MotionEvent p1) {
        return target.onPinListClicked();
      }

    });
    view = finder.findRequiredView(source, R.id.fragment_pin_list_edit_text_search, "field 'mSearchEdit' and method 'onTextChanged'");
    target.mSearchEdit = (android.widget.EditText) view;

    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onTextChanged();
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(android.text.Editable p0) {
      }

    });
    view = finder.findRequiredView(source, R.id.fragment_pin_list_status_arrow, "field 'mStatusArrow'");
    target.mStatusArrow = (android.widget.ImageView) view;

    view = finder.findRequiredView(source, R.id.fragment_pin_list_address_arrow, "field 'mAddressArrow'");
    target.mAddressArrow = (android.widget.ImageView) view;

    view = finder.findRequiredView(source, R.id.fragment_pin_list_date_arrow, "field 'mDateArrow'");
    target.mDateArrow = (android.widget.ImageView) view;

    view = finder.findRequiredView(source, R.id.fragment_pin_list_button_clear, "field 'mClearButton' and method 'onClearButtonClicked'");
    target.mClearButton = (android.widget.Button) view;

    view.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(android.view.View p0) {
        target.onClearButtonClicked();
      }

    });
    // The three section headers get click listeners only; no field keeps them, so reset has
    // nothing to clear for them.
    view = finder.findRequiredView(source, R.id.fragment_pin_list_status_section, "method 'onStatusTextViewClicked'");

    view.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(android.view.View p0) {
        target.onStatusTextViewClicked();
      }

    });
    view = finder.findRequiredView(source, R.id.fragment_pin_list_address_section, "method 'onAddressTextViewClicked'");

    view.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(android.view.View p0) {
        target.onAddressTextViewClicked();
      }

    });
    view = finder.findRequiredView(source, R.id.fragment_pin_list_date_section, "method 'onDateTextViewClicked'");

    view.setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(android.view.View p0) {
        target.onDateTextViewClicked();
      }

    });
  }

  /**
   * Nulls exactly the seven fields set in inject; a new field bound there needs clearing here too.
   */
  public static void reset(PinsListFragment target) {
    target.mRefreshLayout = null;
    target.mPinsListView = null;
    target.mSearchEdit = null;
    target.mStatusArrow = null;
    target.mAddressArrow = null;
    target.mDateArrow = null;
    target.mClearButton = null;
  }
}
