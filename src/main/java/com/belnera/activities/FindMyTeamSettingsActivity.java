/*
 * Shows and edits a user's tracking schedule: whether it is on, which weekdays it covers, and one
 * start and end time shared by every chosen day. onCreate asks TrackingHelper for the stored
 * configuration. Only once that callback arrives does it build the day-picker overlay and fill the
 * screen, so the picker fields stay null until then. Each edit (switch, days, start or end time)
 * changes mTrackingConfiguration in place and calls saveConfiguration. Its callback either keeps
 * the sent JSON as the new snapshot or rebuilds the object from the last snapshot, then redraws
 * through updateFindMyTeamStatus.
 */
package com.belnera.activities;

import android.graphics.Point;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.helpers.managers.TrackingHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.CommonHelpers;
import com.belnera.helpers.misc.ToastHelper;
import com.belnera.retrofit.UserTrackingConfiguration;
import com.belnera.retrofit.UserTrackingDaysConfiguration;
import com.belnera.views.TimeDialogs;
import com.google.gson.Gson;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.joda.time.LocalTime;

public class FindMyTeamSettingsActivity extends SPActivity {

	@InjectView(R.id.toolbar)
	Toolbar mToolbar;
	@InjectView(R.id.findmyteam_switch)
	TextView mSwitchStatus;
	@InjectView(R.id.findmyteam_start_time)
	TextView mStartTime;
    @InjectView(R.id.findmyteam_end_time)
	TextView mEndTime;

	@InjectView(R.id.findmyteam_days_title)
	TextView mDaysTitle;

	@InjectView(R.id.findmyteam_days)
	TextView mDays;

    @InjectView(R.id.findmyteam_days_container)
    ViewGroup mDaysContainer;
    @InjectView(R.id.findmyteam_start_time_container)
    ViewGroup mStartTimeContainer;
    @InjectView(R.id.findmyteam_end_time_container)
    ViewGroup mEndTimeContainer;

	/**
	 * Null until the fetch callback runs. After that it always holds an object, because a null
	 * result is replaced by an empty configuration and a rollback rebuilds it from JSON of a
	 * non-null object.
	 */
	private UserTrackingConfiguration mTrackingConfiguration;
	/** The configuration as the server last gave or took it, as JSON, to go back to when a save fails. */
	private String mSavedConfiguration;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_find_my_team_settings);
		// Must follow setContentView, because the bound views are looked up in the layout just
		// set.
		ButterKnife.inject(this);

		setSupportActionBar(mToolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// Fetch from server current tracking state
		TrackingHelper.getInstance().fetchUserConfiguration(new AsyncCallback<UserTrackingConfiguration>() {
			@Override
			public void onOperationCompleted(UserTrackingConfiguration result) {
				mTrackingConfiguration = result;

				// Guarantee a mTrackingConfiguration object
				if(mTrackingConfiguration == null) {
					mTrackingConfiguration = new UserTrackingConfiguration();
				}
				// The first snapshot is taken here, so if the first save fails the screen goes
				// back to what the fetch returned.
				mSavedConfiguration = new Gson().toJson(mTrackingConfiguration);

				// Both calls wait for this callback because both read mTrackingConfiguration: the
				// picker to pre-check the stored days, the redraw to show them.
				setupDaysSelector();
				updateFindMyTeamStatus();
			}
		});
	}

	/**
	 * Inflates the overlay and attaches it to the settings container, which makes daysSelector
	 * non-null so that daysClicked can show it.
	 */
	void setupDaysSelector() {
		// Inflate the Days View
		ViewGroup container = findViewById(R.id.findmyteam_settings);
		getLayoutInflater().inflate(R.layout.findmyteam_days_selector, container, true);
		daysSelector = findViewById(R.id.findmyteam_days_selector);

		// Get the Days list
		mDaysList = daysSelector.findViewById(R.id.findmyteam_days_list);

		View overlay = daysSelector.findViewById(R.id.findmyteam_overlay);
		overlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				daysSelector.setVisibility(View.GONE);
			}
		});

		// Populate the Days list
		final ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, longWeekDays());
		mDaysList.setAdapter(adapter);
		mDaysList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				view.setSelected(! view.isSelected());
			}
		});

		// Set previous values
		if(mTrackingConfiguration != null && mTrackingConfiguration.daysConfiguration != null && mTrackingConfiguration.daysConfiguration.size() > 0) {
			// Set the checks
			for (UserTrackingDaysConfiguration config : mTrackingConfiguration.daysConfiguration) {
            	// A stored day is either a number string such as "3", used directly as the list
            	// position, or a name looked up in TrackingHelper.englishLongWeekDays. A name not
            	// found there gives -1 and is skipped.
            	int day = -1;
				try {
					day = Integer.parseInt(config.dayOfWeek);
				} catch (NumberFormatException e) {
					day = TrackingHelper.englishLongWeekDays().indexOf(config.dayOfWeek);
				}
				if(day != -1) {
					mDaysList.setItemChecked(day, true);
				}
			}

			// Notify the list has been updated
			adapter.notifyDataSetInvalidated();
		}

		// Set handlers for days overlay
		Button saveButton = daysSelector.findViewById(R.id.findmyteam_save);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // The times are read from the first entry before the list is replaced, because the
                // time pickers write the same times to every entry. With no previous days they
                // stay null.
                String startTime = null;
                String endTime = null;

				if(mTrackingConfiguration != null && mTrackingConfiguration.daysConfiguration != null && mTrackingConfiguration.daysConfiguration.size() > 0) {
                    // Copy time values from previously configured values
                    startTime = mTrackingConfiguration.daysConfiguration.get(0).timeStart;
                    endTime = mTrackingConfiguration.daysConfiguration.get(0).timeEnd;
				}

                mTrackingConfiguration.daysConfiguration = new ArrayList<>();
				// Rebuilds the days from the checked positions alone. For example, Monday and
				// Wednesday checked give entries "1" and "3", each carrying the copied times.
				// Unchecking everything leaves an empty list.
				for (int i = 0; i < mDaysList.getCount(); i++) {
					boolean checked = mDaysList.isItemChecked(i);
					if(checked) {
                        UserTrackingDaysConfiguration daysConfiguration = new UserTrackingDaysConfiguration();
						daysConfiguration.dayOfWeek = "" + i;
                        daysConfiguration.timeStart = startTime;
                        daysConfiguration.timeEnd = endTime;
						mTrackingConfiguration.daysConfiguration.add(daysConfiguration);
					}
				}

				// The overlay hides at once, but the outcome of the save only arrives later
				// through its callback.
				saveConfiguration();
				daysSelector.setVisibility(View.GONE);
			}
		});

		Button cancelButton = daysSelector.findViewById(R.id.findmyteam_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				daysSelector.setVisibility(View.GONE);
			}
		});

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
			case android.R.id.home:
				onBackPressed();
				break;
		}

		return super.onOptionsItemSelected(item);
	}

	@OnClick(R.id.findmyteam_start_time_container)
	public void startHourClicked() {
        // A time can only be picked once at least one day exists, since the times live on the day
        // entries.
        if(mTrackingConfiguration != null && mTrackingConfiguration.daysConfiguration != null && mTrackingConfiguration.daysConfiguration.size() > 0) {
            Calendar calendar = Calendar.getInstance();
            // Without a stored start, the picker opens at the current time.
            if(mTrackingConfiguration.daysConfiguration.get(0).timeStart != null) {
                calendar.setTime(CommonHelpers.shortTimeToDate(mTrackingConfiguration.daysConfiguration.get(0).timeStart));
            }

            TimeDialogs.showTimePicker(getSupportFragmentManager(), calendar, new AsyncCallback<Calendar>() {
                @Override
                public void onOperationCompleted(Calendar result) {
                    // Value has been set
                    Date date = result.getTime();

                    // Validate Start time
                    if(mTrackingConfiguration.daysConfiguration.get(0).timeEnd != null) {
                        // Compare times
                        LocalTime start = LocalTime.fromDateFields(date);
                        LocalTime end = LocalTime.fromDateFields(CommonHelpers.shortTimeToDate(mTrackingConfiguration.daysConfiguration.get(0).timeEnd));

                        // Times must be set correctly
                        if (!start.isBefore(end)) {
                            ToastHelper.makeSingletoneToast(getString(R.string.settings_findmyteam_start_after_end));
                            return;
                        }
                    }

                    // Writes the same start to every day entry, which keeps the first entry
                    // representative of all of them.
                    for (UserTrackingDaysConfiguration config : mTrackingConfiguration.daysConfiguration) {
                        config.timeStart = CommonHelpers.shortTime(date);
                    }

                    saveConfiguration();
                }
            });
        } else {
            ToastHelper.makeSingletoneToast(R.string.settings_findmyteam_select_days_first);
        }
	}

    /**
     * Mirrors startHourClicked for the end time. It needs a day entry, seeds the picker with the
     * stored end, and writes the new end to every entry only if it is strictly after the stored
     * start.
     */
    @OnClick(R.id.findmyteam_end_time_container)
    public void endHourClicked() {
        if(mTrackingConfiguration != null && mTrackingConfiguration.daysConfiguration != null && mTrackingConfiguration.daysConfiguration.size() > 0) {
            Calendar calendar = Calendar.getInstance();
            if(mTrackingConfiguration.daysConfiguration.get(0).timeEnd != null) {
                calendar.setTime(CommonHelpers.shortTimeToDate(mTrackingConfiguration.daysConfiguration.get(0).timeEnd));
            }

            TimeDialogs.showTimePicker(getSupportFragmentManager(), calendar, new AsyncCallback<Calendar>() {
                @Override
                public void onOperationCompleted(Calendar result) {
                    // Value has been set

                    // Validate End time
                    if(mTrackingConfiguration.daysConfiguration.get(0).timeStart != null) {
                        // Compare times
                        LocalTime start = LocalTime.fromDateFields(CommonHelpers.shortTimeToDate(mTrackingConfiguration.daysConfiguration.get(0).timeStart));
                        LocalTime end = LocalTime.fromDateFields(result.getTime());

                        // Times must be set correctly
                        if (!end.isAfter(start)) {
                            ToastHelper.makeSingletoneToast(getString(R.string.settings_findmyteam_end_before_start));
                            return;
                        }
                    }

                    Date date = result.getTime();
                    for (UserTrackingDaysConfiguration config : mTrackingConfiguration.daysConfiguration) {
                        config.timeEnd = CommonHelpers.shortTime(date);
                    }

                        saveConfiguration();
                    }
            });
        } else {
            ToastHelper.makeSingletoneToast(R.string.settings_findmyteam_select_days_first);
        }
	}

	public void saveConfiguration() {
		// A refused save puts the screen back to the configuration the server last took.
		final String sent = new Gson().toJson(mTrackingConfiguration);
		TrackingHelper.getInstance().saveUserConfiguration(mTrackingConfiguration, new AsyncCallback<Boolean>() {
			@Override
			public void onOperationCompleted(Boolean result) {
				if (result) {
					mSavedConfiguration = sent;
					ToastHelper.makeSingletoneToast(R.string.settings_findmyteam_configuration_saved);
				} else {
					// On failure the object is replaced by a copy rebuilt from the snapshot. This
					// drops every edit since the last accepted save, including a flipped switch.
					mTrackingConfiguration = new Gson().fromJson(mSavedConfiguration, UserTrackingConfiguration.class);
					ToastHelper.makeSingletoneToast(R.string.settings_findmyteam_configuration_not_saved);
				}
				// Redraws in both cases, so the screen shows either the accepted values or the
				// restored ones.
				updateFindMyTeamStatus();
			}
		});
	}

	@OnClick(R.id.findmyteam_switch_container)
	public void findMyTeamClicked() {
		// Taps before the fetch returns are ignored. Otherwise the flag is flipped and saved, and
		// a refused save flips it back through the rollback.
		if(mTrackingConfiguration != null) {
			mTrackingConfiguration.enabled = ! mTrackingConfiguration.enabled;
			saveConfiguration();
		}

	}

	@OnClick(R.id.findmyteam_days_container)
	public void daysClicked() {
		// The overlay exists only after the fetch callback has built it.
		if(daysSelector != null) {
			daysSelector.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Both are set by setupDaysSelector and stay null until the configuration has been fetched.
	 */
	RelativeLayout daysSelector;
	ListView mDaysList;

	private List<String> longWeekDays() {
		DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
		String[] weekdays = dateFormatSymbols.getWeekdays();
		// DateFormatSymbols weekday arrays are indexed by the Calendar day constants, which start
		// at 1 for Sunday. Dropping slot 0 leaves seven names with Sunday at position 0.
		String[] days = Arrays.copyOfRange(weekdays, 1, weekdays.length);

		return Arrays.asList(days);
	}

	private List<String> shortWeekDays() {
		DateFormatSymbols dateFormatSymbols = new DateFormatSymbols();
		String[] weekdays = dateFormatSymbols.getShortWeekdays();
		// Same layout as longWeekDays but with abbreviated names, so a stored position picks the
		// matching short name.
		String[] days = Arrays.copyOfRange(weekdays, 1, weekdays.length);

		return Arrays.asList(days);
	}

	private void updateFindMyTeamStatus() {
		// Before any configuration exists, the three containers are made unclickable and their
		// texts are left untouched.
		if(mTrackingConfiguration == null) {
			mDaysContainer.setClickable(false);
			mStartTimeContainer.setClickable(false);
			mEndTimeContainer.setClickable(false);
		} else {
			mSwitchStatus.setText(mTrackingConfiguration.enabled ? R.string.settings_findmyteam_on : R.string.settings_findmyteam_off);
			// Texts are cleared first, so a disabled schedule shows no days or times.
			mStartTime.setText("");
            mEndTime.setText("");
			mDays.setText("");

			// An enabled schedule gets white, tappable rows; a disabled one gets the background
			// colour and ignores taps.
			int backgroundColour = ContextCompat.getColor(this,(mTrackingConfiguration.enabled ? R.color.white : R.color.background));

			mDaysContainer.setBackgroundColor(backgroundColour);
			mDaysContainer.setClickable(mTrackingConfiguration.enabled);
			mStartTimeContainer.setBackgroundColor(backgroundColour);
			mStartTimeContainer.setClickable(mTrackingConfiguration.enabled);
            mEndTimeContainer.setBackgroundColor(backgroundColour);
            mEndTimeContainer.setClickable(mTrackingConfiguration.enabled);

			if(mTrackingConfiguration.enabled) {
				StringBuilder days = new StringBuilder();
                if (mTrackingConfiguration.daysConfiguration != null) {
                    boolean hoursSet = false;
                    for (UserTrackingDaysConfiguration config : mTrackingConfiguration.daysConfiguration) {
                        // Only the first entry's times are shown, since every entry carries the
                        // same times.
                        if (!hoursSet) {
							if(config.timeStart != null) {
								mStartTime.setText(config.timeStart);
							}

                            if(config.timeEnd != null) {
                                mEndTime.setText(config.timeEnd);
                            }

                            hoursSet = true;
                        }
						// A numeric day indexes the short names directly, so "1" gives the second
						// short name. A non-numeric value throws NumberFormatException and is
						// looked up by English long name instead; an unknown name adds nothing.
						try {
							days.append(shortWeekDays().get(new Integer(config.dayOfWeek)));
						} catch (NumberFormatException e) {
							int day = TrackingHelper.englishLongWeekDays().indexOf(config.dayOfWeek);
							if(day != -1) {
								days.append(shortWeekDays().get(day));
							}
						}
						// The separator is skipped only after the element that is the list's last
						// object, compared by identity. So entries "1" and "3" read "Mon, Wed" in
						// an English locale.
						if (config != mTrackingConfiguration.daysConfiguration.get(mTrackingConfiguration.daysConfiguration.size() - 1)) {
							days.append(", ");
						}
					}

					// Set the days
					mDays.setText(days.toString());

					// If days are too long, show count instead
                    mDays.measure(0,0);
                    int daysWidth = mDays.getMeasuredWidth();

                    mDaysTitle.measure(0,0);
                    int daysTitleWidth = mDaysTitle.getMeasuredWidth();

                    Display display = getWindowManager().getDefaultDisplay();
                    Point size = new Point();
                    display.getSize(size);
                    int screenWidth = size.x;

					// If the title and the days together are wider than the screen width less 48
					// pixels, the list is replaced by a count. For example, five days show "5 "
					// followed by the selected string.
					if (daysTitleWidth + daysWidth > screenWidth - 48) {
                        mDays.setText(mTrackingConfiguration.daysConfiguration.size() + " " + getResources().getString(R.string.selected));
                    }
                }
			}
		}
	}

}
