/*
 * Binds the views of AppointmentActivity's layout to its fields and attaches click listeners that
 * forward to its handler methods, and reset clears those field references again. inject must run
 * on an inflated layout, because every lookup is a required one.
 */
package com.belnera.activities.pins;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belnera.R;

public class AppointmentActivity$$ViewInjector {
	/**
	 * Views are looked up in order and each is cast to its field's type. The description string
	 * names the field or method that needs the view and only appears in the error raised when the
	 * id is missing.
	 */
	public static void inject(ButterKnife.Finder finder, final com.belnera.activities.pins.AppointmentActivity target, Object source) {
		View view;
		view = finder.findRequiredView(source, R.id.calendarTextView, "field 'calendarTextView'");
		target.calendarTextView = (TextView) view;
		view = finder.findRequiredView(source, R.id.appointment_pinname, "field 'pinNameTextView'");
		target.pinNameTextView = (AutoCompleteTextView) view;
		view = finder.findRequiredView(source, R.id.pinNameRelativeLayout, "field 'pinNameLayout'");
		target.pinNameLayout = (RelativeLayout) view;
		view = finder.findRequiredView(source, R.id.deleteLayout, "field 'deleteLayout'");
		target.deleteLayout = (RelativeLayout) view;
		view = finder.findRequiredView(source, R.id.appointment_title, "field 'appointmentTitle'");
		target.appointmentTitle = (EditText) view;
		view = finder.findRequiredView(source, R.id.appointment_location, "field 'appointmentLocation'");
		target.appointmentLocation = (EditText) view;
		// This view serves both as a field and as a click source, so it is stored first and then
		// given the listener that forwards to onGoToPinClick.
		view = finder.findRequiredView(source, R.id.gotopinbutton, "field 'gotopinButton' and method 'onGoToPinClick'");
		target.gotopinButton = (Button) view;
		view.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View p0) {
					target.onGoToPinClick(p0);
				}
			});
		// deleteButton and calendarLayout are bound only to handlers and not to fields, so reset
		// has nothing to clear for them.
		view = finder.findRequiredView(source, R.id.deleteButton, "method 'onDeleteClick'");
		view.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View p0) {
					target.onDeleteClick(p0);
				}
			});
		view = finder.findRequiredView(source, R.id.calendarLayout, "method 'onCalendarClick'");
		view.setOnClickListener(
			new View.OnClickListener() {
				@Override
				public void onClick(View p0) {
					target.onCalendarClick(p0);
				}
			});
	}

	/**
	 * Nulls exactly the seven fields that inject assigns. The listeners stay on the views.
	 */
	public static void reset(com.belnera.activities.pins.AppointmentActivity target) {
		target.calendarTextView = null;
		target.pinNameTextView = null;
		target.pinNameLayout = null;
		target.deleteLayout = null;
		target.appointmentTitle = null;
		target.appointmentLocation = null;
		target.gotopinButton = null;
	}
}
