/*
 * Binds the calendar widget, its mode button and the month label into the fragment's fields by id,
 * and wires taps on the mode and today buttons to the fragment's handlers; reset clears the three
 * fields.
 */
package com.belnera.fragments;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belnera.R;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

public class CalendarFragmentBase$$ViewInjector {
  public static void inject(ButterKnife.Finder finder, final com.belnera.fragments.CalendarFragmentBase target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.calendarView, "field 'calendarView'");
    target.calendarView = (MaterialCalendarView) view;
    // The same view is both stored in a field and given a click listener that calls
    // onCalendarClick.
    view = finder.findRequiredView(source, R.id.calendarButton, "field 'calendarButton' and method 'onCalendarClick'");
    target.calendarButton = (ImageButton) view;
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onCalendarClick(p0);
        }
      });
    view = finder.findRequiredView(source, R.id.monthTextView, "field 'mMonthTextView'");
    target.mMonthTextView = (TextView) view;
    // The today button is not stored in a field; it is only wired to onTodayClick.
    view = finder.findRequiredView(source, R.id.todayButton, "method 'onTodayClick'");
    view.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(
          android.view.View p0
        ) {
          target.onTodayClick(p0);
        }
      });
  }

  /**
   * Only the fields are nulled; the click listeners stay on the views.
   */
  public static void reset(com.belnera.fragments.CalendarFragmentBase target) {
    target.calendarView = null;
    target.calendarButton = null;
    target.mMonthTextView = null;
  }
}
