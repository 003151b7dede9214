/*
 * Shows and edits calendar filter settings held in shared preferences: the default calendar, the
 * slots flag and the set of selected calendars, with users identified by email. At start-up each
 * view is filled from preferences, and every change is written back at once with commit. After
 * each write the activity sets RESULT_CHANGED, so the caller can tell the settings moved. The list
 * adapter reads the same selectedCalendars set that the item-click handler edits, so recycled rows
 * show the current choices.
 */
package com.belnera.activities.pins;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.helpers.managers.ChurnZero;
import com.belnera.helpers.managers.UserHelper;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.realm.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class CalendarSettingsActivity extends SPActivity {

	@InjectView(R.id.toolbar)
	Toolbar mToolbar;
	@InjectView(R.id.slotsModeCheckedTextView)
	CheckedTextView slotsModeCheckedTextView;
	@InjectView(R.id.defaultCalendarTextView)
	TextView defaultCalendarTextView;
	@InjectView(R.id.usersList)
	ListView mListView;

	/**
	 * This result code is set after any saved change; if nothing is changed, no result code is set
	 * here.
	 */
	public static int RESULT_CHANGED = 123;

	/**
	 * Holds the selected users' email addresses; it is the one copy both the click handler and the
	 * adapter use.
	 */
	private Set<String> selectedCalendars = new HashSet<>();

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_calendarsettings);
		ButterKnife.inject(this);
		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getIntent().getExtras();

		getSupportActionBar().setTitle("Filters");

		// If no default calendar has been saved, the email stored under EMAIL is used instead.
		String defCal = SPHelper.getInstance().getSharer().getString("defcalendar", SPHelper.getInstance().getSharer().getString("EMAIL", null));
		defaultCalendarTextView.setText(UserHelper.getInstance().user(defCal).realmGet$fullName());

		boolean slots = SPHelper.getInstance().getSharer().getBoolean("slots",false);
		slotsModeCheckedTextView.setChecked(slots);

		// The stored set is copied into a new HashSet, because the set returned by getStringSet
		// must not be modified. When nothing is stored, only the default calendar is selected.
		selectedCalendars = new HashSet<>(SPHelper.getInstance().getSharer().getStringSet("selectedcalendars",new HashSet<>(Arrays.asList(defCal))));

		// A tap flips the row's checkbox, then adds or removes that user's email to match the new
		// state. The whole set is saved and RESULT_CHANGED is set on every tap.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
				CheckBox cb = view.findViewById(R.id.checkbox);
				User u = (User) adapterView.getItemAtPosition(position);
				cb.setChecked(!cb.isChecked());
				if (cb.isChecked()) {
					selectedCalendars.add(u.realmGet$emailAddress());
				} else {
					selectedCalendars.remove(u.realmGet$emailAddress());
				}
				ChurnZero.getInstance().trackEvent("Mobile Appointments Filtered", null);
				SPHelper.getInstance().getSharer().edit().putStringSet("selectedcalendars", selectedCalendars).commit();
				setResult(RESULT_CHANGED);
			}
		});
		mListView.setAdapter(new UsersAdapter(this, UserHelper.getInstance().users()));
	}

	/**
	 * The state is read before it is flipped: the tracking event fires only when the mode goes
	 * from off to on, and the saved value is the new state.
	 */
	@OnClick(R.id.slotsModeCheckedTextView)
	public void onSlotsClick(View view) {
		CheckedTextView ctv = (CheckedTextView) view;
		boolean checked = ctv.isChecked();
		if (!checked)
			ChurnZero.getInstance().trackEvent("Mobile Planner View Enabled", null);

		//Save change
		SPHelper.getInstance().getSharer().edit().putBoolean("slots", !checked).commit();
		ctv.setChecked(!checked);
		setResult(RESULT_CHANGED);
	}

	/**
	 * Home is reported as handled after behaving like Back.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		int id = item.getItemId();

		switch (id) {

			case android.R.id.home:
				result = true;
				onBackPressed();
				break;
			default:
				result = super.onOptionsItemSelected(item);
				break;
		}

		return result;
	}

	/**
	 * Names are added in the same order as users, so the dialog's which index picks the matching
	 * User. The choice updates the label, is tracked and is saved under defcalendar by email.
	 */
	@OnClick(R.id.defCalendarRelativeLayout)
	public void onDefaultCalendarClick(View v) {
		final List<User> users = UserHelper.getInstance().users();
		List<String> userFullNames = new ArrayList<>();
		for (User u : users) {
			userFullNames.add(u.realmGet$fullName());
		}
		new MaterialDialog.Builder(this)
				.negativeText(android.R.string.cancel)
				.items(userFullNames.toArray(new String[]{}))
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog materialDialog, View view, int which, CharSequence text) {
						materialDialog.dismiss();
						//Save the change to settings
						User s = users.get(which);
						defaultCalendarTextView.setText(s.realmGet$fullName());
						ChurnZero.getInstance().trackEvent("Mobile Default Calendar Changed", s.realmGet$fullName());
						SPHelper.getInstance().getSharer().edit().putString("defcalendar", s.realmGet$emailAddress()).commit();
						setResult(RESULT_CHANGED);
					}
				}).show();
	}

	/**
	 * An inner class so getView can read the activity's selectedCalendars.
	 */
	public class UsersAdapter extends ArrayAdapter<User> {
		public UsersAdapter(Context context, List<User> users) {
			super(context, 0, users);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			User user = getItem(position);
			// Check if an existing view is being reused, otherwise inflate the view
			if (convertView == null) {
				// The row is inflated only when there is no view to reuse; reused rows keep their
				// old children, so both the title and the checkbox are set below on every call.
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.selectedcalendar_item, parent, false);
			}
			// Lookup view for data population
			TextView nameTextView = convertView.findViewById(R.id.row_title);
			nameTextView.setText(user.realmGet$fullName());

			CheckBox cb = convertView.findViewById(R.id.checkbox);
			// The checkbox is reset from the set each time, so a recycled row does not keep
			// another user's check state.
			cb.setChecked(selectedCalendars.contains(user.realmGet$emailAddress()));

			// Return the completed view to render on screen
			return convertView;
		}
	}
}
