/*
 * Base fragment that shows a calendar widget with a month label, a button that toggles month and
 * week display, and a today button, and reacts to day and month changes. initUI sets up the
 * calendar and then calls refresh, which does nothing here; subtypes load their data in it. A day
 * selection stores selectedDate and refreshes. selectedDate and isSectionMap are shared with
 * subtypes, and the standalone flag read at creation is passed on when an appointment is opened.
 */
package com.belnera.fragments;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.belnera.R;
import com.belnera.activities.pins.AppointmentActivity;
import com.belnera.retrofit.Appointment;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.CalendarMode;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CalendarFragmentBase extends SPFragment implements OnMonthChangedListener, OnDateSelectedListener {
    @InjectView(R.id.calendarView)
    MaterialCalendarView calendarView;
    @InjectView(R.id.calendarButton)
    ImageButton calendarButton;
    @InjectView(R.id.monthTextView)
    TextView mMonthTextView;


    /**
     * Maps an appointment id to a marker; a present key means that row starts a new day and shows
     * a date header.
     */
    Map<Integer, Boolean> isSectionMap = new HashMap<>();
    /**
     * Starts at the current moment; subtypes read it for scrolling and for new appointments.
     */
    protected Date selectedDate = new Date();
    boolean standalone = false;

    public static CalendarFragmentBase newInstance() {
        Bundle args = new Bundle();
        CalendarFragmentBase fragment = new CalendarFragmentBase();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            extractBundle(savedInstanceState);
        }
        // Arguments are read after the saved state, so when both exist the arguments' value wins;
        // a missing key reads as false.
        if (getArguments() != null) {
            extractBundle(getArguments());
        }
    }

    void extractBundle(Bundle arguments) {
        standalone = arguments.getBoolean("Standalone_appointment");
    }

    @Override
    public View getRootView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_calendar, container, false);
    }

    @Override
    public void initUI() {
        initCalendar();
        refresh();
    }

    protected void refresh() {
    }

    /**
     * Uses the "defcalendar" preference first, then the stored "EMAIL", and otherwise null.
     */
    String getDefaultCalendar() {
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());

        return sharedPreferences.getString("defcalendar",
                sharedPreferences.getString("EMAIL", null));
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    private void initCalendar() {
        calendarView.setOnMonthChangedListener(this);
        calendarView.setOnDateChangedListener(this);
        calendarView.setTopbarVisible(false);

        updateCalendarButton();

        calendarView.setDateSelected(selectedDate, true);
        calendarView.setCurrentDate(selectedDate);

        updateMonthTextView(selectedDate);

        // The tile width needs a measured calendar, so it is set once on the first layout pass and
        // the listener then removes itself. For example, a width of 1080 gives tiles of 154 by
        // integer division.
        final View content = getActivity().findViewById(android.R.id.content);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // If the fields were cleared before a layout pass, the listener stays registered
                // and does nothing.
                if (calendarView != null) {
                    content.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    calendarView.setTileWidth(calendarView.getWidth() / 7);
                }
            }
        });
    }

    private void updateCalendarButton() {
        // The button is tinted while the calendar shows whole months, and the tint is cleared in
        // week mode.
        if (calendarView.state().calendarMode == CalendarMode.MONTHS) {
            calendarButton.setColorFilter(Color.argb(255, 243, 156, 18));
        } else {
            calendarButton.setColorFilter(0);
        }
    }

    @OnClick(R.id.calendarButton)
    void onCalendarClick(View view) {
        // Flips between month and week display, then updates the tint to match.
        CalendarMode mode = (calendarView.state().calendarMode == CalendarMode.MONTHS) ?
                CalendarMode.WEEKS : CalendarMode.MONTHS;
        calendarView.state().edit().setCalendarDisplayMode(mode).commit();
        updateCalendarButton();
    }

    @OnClick(R.id.todayButton)
    void onTodayClick(View view) {
        calendarView.setSelectedDate(new Date());
        // Selecting in code tells no listener, so the page and the day's data follow here.
        calendarView.setCurrentDate(new Date());
        onDateSelected(calendarView, CalendarDay.today(), true);
    }

    protected void openAppointment(Appointment a, ArrayList<String> calendars) {
        Intent intent = new Intent(getActivity(), AppointmentActivity.class);
        intent.putExtra("APPOINTMENT", a);
        intent.putStringArrayListExtra("Calendars", calendars);

        if (standalone) {
            intent.putExtra("Standalone_appointment", true);
        }
        // Request code 11 is the same one AppointmentsFragment uses for its own appointment
        // screens.
        startActivityForResult(intent, 11);
    }

    Set<String> getSelectedCalendars() {
        String defCal = getDefaultCalendar();
        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());
        // Falls back to a set holding only the default calendar when nothing is stored.
        return sharedPreferences.getStringSet("selectedcalendars", new HashSet<String>(Arrays.asList(defCal)));
    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        updateMonthTextView(date.getDate());
    }

    void updateMonthTextView(Date date) {
        DateFormat monthFormat = new SimpleDateFormat("MMMM yyyy");
        mMonthTextView.setText(monthFormat.format(date));
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        // The base version refetches for the new day; subtypes may replace this behavior.
        selectedDate = date.getDate();
        refresh();
    }
}
