/*
 * Shows the current year's appointments as a list sorted by start time, under a calendar that
 * switches between month and week display, and keeps the list and the calendar in step both ways.
 * A refresh fetches appointments for the selected calendars. updateList then sorts them, marks in
 * the shared isSectionMap which rows open a new day, dots those days on the calendar and rebuilds
 * the adapter. Tapping a day scrolls the list to it, and scrolling the list by hand moves the
 * calendar selection to the top row's date; a blocking flag keeps the two from fighting. A profile
 * lookup decides whether the add action opens the planner or a new appointment form.
 */
package com.belnera.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.belnera.R;
import com.belnera.activities.pins.AppointmentActivity;
import com.belnera.activities.pins.CalendarSettingsActivity;
import com.belnera.activities.pins.PlannerActivity;
import com.belnera.helpers.managers.UserHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.models.LocalUser;
import com.belnera.retrofit.Appointment;
import com.belnera.retrofit.Me;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.time.DateUtils;
import org.joda.time.DateTime;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppointmentsFragment extends CalendarFragmentBase {
    /**
     * Request code for the appointment and planner screens; openAppointment in the base type
     * passes the same value, so all of them are handled alike in onActivityResult.
     */
    private static final int CALENDAR_REQUEST = 11;
    /**
     * Request code for the calendar settings screen; its return always refreshes, whatever the
     * result code.
     */
    private static final int CALENDAR_SETTINGS_REQUEST = 10;

    @InjectView(R.id.listView)
    ListView mListView;
    @InjectView(R.id.empty)
    TextView emptyTextView;
    /**
     * Backing list of the adapter, kept sorted by start time; the scroll listener and scrollToDate
     * index it by list position, so its order must match the ListView rows.
     */
    List<Appointment> appointments = new ArrayList<>();

    /**
     * Set from the profile lookup in initUI; it stays false until that lookup returns, which keeps
     * the add item hidden.
     */
    private Boolean canAccessPlanner = false;
    /**
     * True while a scroll started by a calendar tap is running; a touch on the list clears it, so
     * that scrolling by hand drives the calendar again.
     */
    private boolean scrollListenerBlocked = false;

    /**
     * The arguments bundle is empty, so extractBundle in the base leaves standalone false.
     */
    public static AppointmentsFragment newInstance() {
        Bundle args = new Bundle();
        AppointmentsFragment fragment = new AppointmentsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActionBar().setTitle(R.string.appointments_title);
    }

    @Override
    public void initUI() {
        // The base initUI sets up the calendar and calls refresh, so the asynchronous fetch is
        // already started when the empty view and the listeners are attached here.
        super.initUI();
        mListView.setEmptyView(emptyTextView);

        getSPActivity().me(new AsyncCallback<Me>() {
            @Override
            public void onOperationCompleted(Me result) {
                canAccessPlanner = result.canAccessCalendar;
                // The answer arrives later; invalidating the menu makes onCreateOptionsMenu run
                // again with the new canAccessPlanner value.
                getActionBar().invalidateOptionsMenu();
            }
        });

        addOnScrollListener();
    }

    void addOnScrollListener() {
        mListView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the touch to the list's own scrolling; the listener only
                // marks that the following scrolls come from the user.
                scrollListenerBlocked = false;
                return false;
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The size check guards the get when the list is empty or shorter than the first
                // visible position.
                if (!scrollListenerBlocked &&
                        appointments.size() > view.getFirstVisiblePosition()) {
                    Appointment a = appointments.get(view.getFirstVisiblePosition());
                    // On a change of date, the calendar selection is cleared, the top row's day is
                    // selected, and the calendar pages to it with animation.
                    if (a != null && selectedDate != a.start) {
                        selectedDate = a.start;
                        calendarView.clearSelection();
                        calendarView.setSelectedDate(selectedDate);
                        calendarView.setCurrentDate(CalendarDay.from(selectedDate), true);
                    }
                }
            }
        });
    }

    /**
     * Fetches the appointments of the chosen calendars from the start of the current year's first
     * day up to the start of the day after its last day, and passes a usable response to
     * updateList.
     */
    void getAppointments(boolean force) {
        SpotioEndpoint service =
                ServiceGenerator.createService(SpotioEndpoint.class,
                        LocalUser.getInstance(getActivity()).getAuthToken());

        Date start = new DateTime()
                .dayOfYear().withMinimumValue()
                .withTimeAtStartOfDay().toDate();
        Date end = new DateTime()
                .dayOfYear().withMaximumValue()
                .withTimeAtStartOfDay()
                .plusDays(1).toDate();

        SimpleDateFormat serverFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

        SharedPreferences sharedPreferences =
                PreferenceManager.getDefaultSharedPreferences(getContext());

        final String defCal = getDefaultCalendar();
        // Calendar emails come from the stored set, falling back to the default calendar; an empty
        // stored set is replaced by a fresh set that holds only the default.
        Set<String> emails = sharedPreferences.getStringSet("selectedcalendars", new HashSet<String>(Arrays.asList(defCal)));

        if (emails.isEmpty()) {
            emails = new HashSet<>();
            emails.add(defCal);
        }

        // For example, a selected set {a, b} becomes the query value "a,b"; the iteration order of
        // the set decides the order of the names.
        String calendarList = TextUtils.join(",", emails);
        Call<List<Appointment>> call = service.appointments(serverFormatter.format(start),
                serverFormatter.format(end), calendarList);
        call.enqueue(new Callback<List<Appointment>>() {
            @Override
            public void onResponse(Call<List<Appointment>> call, Response<List<Appointment>> response) {
                // A response is applied only when its status is below 400, it has a body and the
                // fragment is still attached, since updateList works on the fragment's views and
                // activity.
                if (response.code() < 400 && response.body() != null && isAdded()) {
                    updateList(response.body());
                }
            }

            @Override
            public void onFailure(Call<List<Appointment>> call, Throwable t) {
                // A failed call leaves the current list and calendar dots as they were.
                Log.d("appointments", String.valueOf(t.getMessage()));
            }
        });
    }

    @Override
    protected void refresh() {
        getAppointments(false);
    }

    /**
     * Rebuilds all list state from apps: the sort order, the day headers, the calendar dots, a new
     * adapter and click handler, and finally a jump without animation to selectedDate.
     */
    protected void updateList(List<Appointment> apps) {
        isSectionMap.clear();
        appointments.clear();
        appointments.addAll(apps);

        // Sorting must come before the header pass, which compares each item only with the one
        // before it.
        Collections.sort(appointments, new Comparator<Appointment>() {
            @Override
            public int compare(Appointment first, Appointment second) {
                return first.start.compareTo(second.start);
            }
        });

        DateTime now = new DateTime();
        // lastDate starts a month back only as a placeholder; the i == 0 check already gives the
        // first item a header.
        Date lastDate = now.minusMonths(1).toDate();
        for (int i = 0; i < appointments.size(); i++) {
            Appointment a = appointments.get(i);
            // A header goes on each item whose day, month or year differs from the previous start.
            // For example, starts at 10:00 and 14:00 on one day and 09:00 on the next give headers
            // to the first and third items.
            if (i == 0 || a.start.getDate() != lastDate.getDate() ||
                    a.start.getMonth() != lastDate.getMonth() ||
                    a.start.getYear() != lastDate.getYear()) {
                isSectionMap.put(a.id, true);
            }
            lastDate = a.start;
        }
        markDays();

        // A new adapter is built over the same appointments list on each load, so the rows show
        // the freshly sorted data.
        AppointmentsAdapter adapter = new AppointmentsAdapter(getActivity(), appointments);
        mListView.setAdapter(adapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Appointment appointment = (Appointment) parent.getItemAtPosition(position);
                // Opens the appointment with an empty calendar list; the base adds the standalone
                // flag only if it was set at creation.
                openAppointment(appointment, new ArrayList<String>());
            }
        });
        // Restores the list position to the selected day after each load, without animation.
        scrollToDate(selectedDate, false);
    }

    /**
     * Marks each calendar day that has an appointment with a dot under its number.
     */
    private void markDays() {
        final Set<CalendarDay> days = new HashSet<>();
        for (Appointment a : appointments) {
            days.add(CalendarDay.from(a.start));
        }
        // Old decorators are removed first, so days from an earlier load lose their dots.
        calendarView.removeDecorators();
        calendarView.addDecorator(new DayViewDecorator() {
            @Override
            public boolean shouldDecorate(CalendarDay day) {
                return days.contains(day);
            }

            @Override
            public void decorate(DayViewFacade view) {
                // The dot has radius 5 and the same color the adapter uses for the user's own
                // appointments.
                view.addSpan(new DotSpan(5, 0xFF56E485));
            }
        });
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        selectedDate = date.getDate();
        scrollListenerBlocked = true;
        scrollToDate(selectedDate, true);
    }

    /**
     * Picks the first appointment that falls on the selected day or starts after it, relying on
     * the sort order. For example, with starts on the 1st, the 3rd at 09:00 and the 5th, and the
     * 3rd at 12:00 selected, the result is index 1, because the 09:00 item is on the same day even
     * though it is earlier. Selecting the 6th finds no match and falls back to the last index, 2.
     * With no appointments, the index passed on is -1.
     */
    private void scrollToDate(Date selectedDate, boolean smooth) {
        List<Date> dates = new ArrayList<>();
        for (int i = 0; i < appointments.size(); i++) {
            Appointment a = appointments.get(i);
            dates.add(a.start);
        }

        int nearestDateIndex = -1;
        for (int i = 0; i < dates.size(); i++) {
            Date d = dates.get(i);
            if (DateUtils.isSameDay(d, selectedDate) || !d.before(selectedDate)) {
                nearestDateIndex = i;
                break;
            }
        }
        if (nearestDateIndex == -1) {
            nearestDateIndex = dates.size() - 1;
        }

        // Taps scroll smoothly, while reloads use the plain jump.
        if (smooth) {
            mListView.smoothScrollToPositionFromTop(nearestDateIndex, 0);
        } else {
            mListView.setSelection(nearestDateIndex);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first keeps items from piling up when invalidateOptionsMenu runs this again.
        menu.clear();
        inflater.inflate(R.menu.calendar, menu);
        // The first item of the inflated menu is shown only when canAccessPlanner is true.
        MenuItem addItem = menu.getItem(0);
        addItem.setVisible(canAccessPlanner);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();
        switch (id) {
            case R.id.action_calendar_funnel:
                openCalendarSettings();
                break;
            case R.id.action_calendar_add:
                // With planner access the planner opens; otherwise the new appointment form opens
                // directly.
                if (canAccessPlanner) {
                    openPlanner();
                } else {
                    addAppointment();
                }
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private void openCalendarSettings() {
        Intent intent = new Intent(getActivity(), CalendarSettingsActivity.class);
        startActivityForResult(intent, CALENDAR_SETTINGS_REQUEST);
    }

    private void openPlanner() {
        // The planner gets an empty appointment, the standalone flag and the selected day as epoch
        // milliseconds.
        Intent intent = new Intent(getActivity(), PlannerActivity.class);
        Appointment appointment = new Appointment();
        intent.putExtra("APPOINTMENT", appointment);
        intent.putExtra("Standalone_appointment", true);
        intent.putExtra("DATE", selectedDate.getTime());
        startActivityForResult(intent, CALENDAR_REQUEST);
    }

    private void addAppointment() {
        // Builds a draft that starts at 17:00:00.000 on the selected day in the default time zone,
        // with duration 60, assigned to the user found by the stored email, and with that email as
        // its only calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        calendar.set(Calendar.HOUR_OF_DAY, 17);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);

        Appointment appointment = new Appointment();
        appointment.start = calendar.getTime();
        appointment.duration = 60;
        String email = LocalUser.getInstance(getContext()).getEmail();
        appointment.userIdAssignedTo = UserHelper.getInstance().user(email).realmGet$id();

        ArrayList<String> cals = new ArrayList<>(Arrays.asList(email));

        Intent intent = new Intent(getActivity(), AppointmentActivity.class);
        intent.putExtra("APPOINTMENT", appointment);
        intent.putStringArrayListExtra("Calendars", cals);
        intent.putExtra("Standalone_appointment", true);

        startActivityForResult(intent, CALENDAR_REQUEST);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any screen that returns RESULT_OK triggers a refetch, and the settings screen triggers
        // one even when it was cancelled.
        if (resultCode == Activity.RESULT_OK|| requestCode == CALENDAR_SETTINGS_REQUEST) {
            refresh();
        }
    }

    /**
     * Row adapter over the fragment's appointments list; it reads the fragment's isSectionMap to
     * decide which rows show a date header.
     */
    public class AppointmentsAdapter extends ArrayAdapter<Appointment> {
        private LayoutInflater inflater;

        public AppointmentsAdapter(Context context, List<Appointment> appointments) {
            super(context, 0, appointments);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every branch below sets each view's state, including hiding
            // the separator, so nothing is left over from an earlier row.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.appointment_list_item, parent, false);
            }

            final Appointment a = getItem(position);
            TextView separator = convertView.findViewById(R.id.separator);

            if (isSectionMap.containsKey(a.id)) {
                // The header shows the month abbreviation, a two-digit day and the year of the
                // first appointment of that day.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd yyyy");
                separator.setText(dateFormat.format(a.start));
                separator.setVisibility(View.VISIBLE);
            } else {
                separator.setVisibility(View.GONE);
            }

            View colorView = convertView.findViewById(R.id.colorBar);
            // The color bar shows appointments assigned to the current user in the dot color, and
            // all others in a second color.
            if (UserHelper.getInstance().current().realmGet$id() == a.userIdAssignedTo.intValue()) {
                colorView.setBackgroundColor(0xFF56E485);
            } else {
                colorView.setBackgroundColor(0xFFDCDCDC);
            }

            TextView top = convertView.findViewById(R.id.topTextView);
            TextView bottom = convertView.findViewById(R.id.bottomTextView);
            TextView time = convertView.findViewById(R.id.timeTextView);
            TextView am = convertView.findViewById(R.id.amTextView);

            // The time is split into hour:minute and the AM/PM marker, both in the default locale;
            // for example, 17:05 shows as 5:05 and PM.
            SimpleDateFormat timeFormat = new SimpleDateFormat("h:mm");
            SimpleDateFormat amFormat = new SimpleDateFormat("a");
            time.setText(timeFormat.format(a.start));
            am.setText(amFormat.format(a.start));

            top.setText(a.name);
            bottom.setText(a.location);

            return convertView;
        }
    }
}
