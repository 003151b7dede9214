/*
 * Binds a territories fragment's list, search field and clear button from a view hierarchy into
 * the fragment's fields, and routes their focus, text and click events back to the fragment.
 * inject must run after the views exist, because each lookup is required and fails with the quoted
 * description when its id is missing. reset nulls the same three fields, so the fragment stops
 * holding the views.
 */
package com.belnera.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belnera.R;

public class TerritoriesFragment$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final TerritoriesFragment target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
    target.mListView = (ListView) view;
    // One view serves three bindings: the field, a focus listener and a text watcher, so the same
    // cast view receives both listeners below.
    view = finder.findRequiredView(source, R.id.territories_edit_text_search, "field 'mSearchEdit', method 'onFocus', and method 'onTextChanged'");
    target.mSearchEdit = (EditText) view;
    ((EditText) view).setOnFocusChangeListener(
        new android.view.View.OnFocusChangeListener() {
          @Override public void onFocusChange(
              android.view.View p0,
              boolean p1
          ) {
            target.onFocus(p0, p1);
          }
        });
    ((TextView) view).addTextChangedListener(
        new TextWatcher() {
          @Override public void onTextChanged(
              CharSequence p0,
              int p1,
              int p2,
              int p3
          ) {
            // Every text change calls the fragment's no-argument onTextChanged and drops the text
            // and offsets, so the fragment has to read the field itself.
            target.onTextChanged();
          }
      
          // TextWatcher requires these two callbacks, but neither does anything here.
          @Override public void beforeTextChanged(
              CharSequence p0,
              int p1,
              int p2,
              int p3
          ) {
          }
      
          @Override public void afterTextChanged(Editable p0) {
          }
        }
      );
    view = finder.findRequiredView(source, R.id.territories_button_clear, "field 'mClearButton' and method 'onClearButtonClicked'");
    target.mClearButton = (Button) view;
    view.setOnClickListener(
      new android.view.View.OnClickListener() {
        @Override public void onClick(
          android.view.View p0
        ) {
          target.onClearButtonClicked();
        }
      });
  }

  public static void reset(TerritoriesFragment target) {
    target.mListView = null;
    target.mSearchEdit = null;
    target.mClearButton = null;
  }
}
