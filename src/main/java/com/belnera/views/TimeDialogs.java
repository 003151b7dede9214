/*
 * Shows time and date pickers preset from a caller's Calendar and, when the user confirms, writes
 * the chosen fields back into that same Calendar, then passes it to an optional completion
 * callback. The overloads without a callback pass null, so only the Calendar changes.
 */
package com.belnera.views;

import android.support.v4.app.FragmentManager;

import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.belnera.helpers.misc.AsyncCallback;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;
import com.sleepbot.datetimepicker.time.TimePickerDialog;

import java.util.Calendar;

public class TimeDialogs
{
    public static void showTimePicker (FragmentManager manager, final Calendar calendar)
    {
	    showTimePicker(manager, calendar, null);
    }

    public static void showTimePicker (FragmentManager manager, final Calendar calendar, final AsyncCallback<Calendar> onFinishedSettingTimeListener)
    {
	    TimePickerDialog tpd = TimePickerDialog.newInstance(new TimePickerDialog.OnTimeSetListener()
	    {
		    @Override
		    public void onTimeSet(RadialPickerLayout view, int hourOfDay, int minute)
		    {
			    // Only hour and minute are set; the date, seconds and milliseconds keep their
			    // earlier values.
			    calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			    calendar.set(Calendar.MINUTE, minute);

			    if (onFinishedSettingTimeListener != null)
				    onFinishedSettingTimeListener.onOperationCompleted(calendar);
		    }
	    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false, false);

	    // The dialog is shown through the given FragmentManager under this tag.
	    tpd.show(manager, "time picker");
    }

    public static void showDatePicker (FragmentManager manager, final Calendar calendar)
    {
	    showDatePicker(manager, calendar, null);
    }

    public static void showDatePicker (FragmentManager manager, final Calendar calendar, final AsyncCallback<Calendar> onFinishedSettingTimeListener)
    {
		// The picker starts at the calendar's current year, month and day.
		DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener()
		{
			@Override
			public void onDateSet(DatePickerDialog datePickerDialog, int year, int month, int day)
			{
				// The month comes straight from Calendar.MONTH, which is zero-based, and is
				// written back to the same field without conversion.
				calendar.set(Calendar.DAY_OF_MONTH, day);
				calendar.set(Calendar.YEAR, year);
				calendar.set(Calendar.MONTH, month);

				// The callback receives the same Calendar instance the caller passed in, already
				// changed.
				if (onFinishedSettingTimeListener != null)
					onFinishedSettingTimeListener.onOperationCompleted(calendar);
			}
		},
				calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), true);

	    dpd.show(manager, "date picker");
    }
}
