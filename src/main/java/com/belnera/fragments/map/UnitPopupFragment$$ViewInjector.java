/*
 * Connects the unit popup's views to UnitPopupFragment fields and forwards clicks, editor actions,
 * text edits and list item taps to its handlers. reset clears the six fields set in inject, so the
 * fragment keeps no stale view after its view is destroyed.
 */
package com.belnera.fragments.map;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belnera.R;

public class UnitPopupFragment$$ViewInjector {
  public static void reset(final UnitPopupFragment target) {
    target.mBottomUnitPanelContainer = null;
    target.mUnitStreetTextView = null;
    target.mUnitCityTextView = null;
    target.mEditText = null;
    target.mPinListView = null;
    target.mUnitPanelHeader = null;
  }

  public static void inject(ButterKnife.Finder finder, final UnitPopupFragment target, Object source) {
    View view;
    // Taps on the container that no child consumes reach onPanelHeaderClicked.
    view = finder.findRequiredView(source, R.id.unit_panel_container, "field 'mBottomUnitPanelContainer' and method 'onPanelHeaderClicked'");
    target.mBottomUnitPanelContainer = view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View p0) {
          target.onPanelHeaderClicked();
        }
      });
    view = finder.findRequiredView(source, R.id.unit_popup_street_text_view, "field 'mUnitStreetTextView'");
    target.mUnitStreetTextView = (TextView)view;
    view = finder.findRequiredView(source, R.id.unit_popup_city_text_view, "field 'mUnitCityTextView'");
    target.mUnitCityTextView = (TextView)view;
    // The search box gets two listeners on one view: one for editor actions, whose boolean result
    // is passed back to the TextView, and one for text changes.
    view = finder.findRequiredView(source, R.id.unit_popup_edit_text_search, "field 'mEditText', method 'onEditorAction', and method 'onTextChanged'");
    target.mEditText = (EditText)view;
    ((TextView)view).setOnEditorActionListener(
      new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView p0, int p1, KeyEvent p2) {
          return target.onEditorAction(p0, p1, p2);
        }
      });
    ((TextView)view).addTextChangedListener(
      new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
        }

        // Only this TextWatcher callback is forwarded, with the full current text; the before and
        // after callbacks do nothing.
        @Override
        public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
          target.onTextChanged(p0);
        }

        @Override
        public void afterTextChanged(Editable p0) {
        }
      });
    view = finder.findRequiredView(source, R.id.pin_list_view, "field 'mPinListView' and method 'onItemClick'");
    target.mPinListView = (ListView)view;
    ((AdapterView)view).setOnItemClickListener(
      new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
          target.onItemClick(p0, p1, p2, p3);
        }
      });
    view = finder.findRequiredView(source, R.id.unit_panel_header, "field 'mUnitPanelHeader'");
    target.mUnitPanelHeader = (ViewGroup)view;
  }
}
