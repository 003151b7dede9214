/*
 * Shows one day's planner for picking an appointment time, in one of two modes chosen by the
 * "slots" preference. One mode is a grid of hourly rows from 7 am with the day's appointments
 * drawn over it; the other is a list of free time slots for a chosen duration. newInstance packs
 * the arguments, onCreate reads the appointment and date back, and initUI builds the tabs, hour
 * rows and visible mode before the base class runs. refresh asks the service for the selected day
 * and updates views only while the fragment is still added. Tapping an hour row or a slot fills in
 * the appointment and hands it to openAppointment.
 */
package com.belnera.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.InjectView;

import com.belnera.R;
import com.belnera.helpers.managers.UserHelper;
import com.belnera.models.LocalUser;
import com.belnera.retrofit.Appointment;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;
import com.belnera.retrofit.TimeSlot;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class PlannerFragment extends CalendarFragmentBase implements TabLayout.OnTabSelectedListener{

    @InjectView(R.id.listView) ListView mListView;
    @InjectView(R.id.titleTextView) TextView durationTitleTextView;
    @InjectView(R.id.durationTabLayout) TabLayout durationTabLayout;
    @InjectView(R.id.appointmentsScrollView) ScrollView scrollView;
    @InjectView(R.id.scrollContent) RelativeLayout scrollContentLayout;
    private Appointment appointment;
    /**
     * Length in minutes of the appointment being planned and of the slots requested. It must be a
     * value in DURATIONS, because initUI finds the tab to select by its index there.
     */
    Integer selectedDuration = 60;
    /**
     * The order matches the tabs added in initUI, so a tab position maps straight to minutes:
     * position 2 gives 60.
     */
    private static final Integer[] DURATIONS = {15,30,60,120};

    public static PlannerFragment newInstance(Appointment a, boolean standalone, Date date) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("APPOINTMENT", a);
        bundle.putBoolean("Standalone_appointment", standalone);
        // The date travels as epoch milliseconds and is rebuilt in onCreate; date must not be null
        // here.
        bundle.putLong("DATE", date.getTime());
        PlannerFragment f = new PlannerFragment();
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View getRootView(LayoutInflater inflater, @Nullable ViewGroup container,
                            @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_planner, container, false);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActivity().invalidateOptionsMenu();

        // Without arguments, appointment stays null and addAppointment creates a new one, while
        // selectedDate keeps its inherited value.
        if (getArguments() != null) {
            appointment = getArguments().getParcelable("APPOINTMENT");
            selectedDate = new Date(getArguments().getLong("DATE"));
        }
    }

    @Override
    public void initUI(){
        durationTabLayout.addTab(durationTabLayout.newTab().setText("15min"));
        durationTabLayout.addTab(durationTabLayout.newTab().setText("30min"));
        durationTabLayout.addTab(durationTabLayout.newTab().setText("1hr"));
        durationTabLayout.addTab(durationTabLayout.newTab().setText("2hr"));
        // Selects the 60-minute tab (index 2). Because the listener is attached only afterwards,
        // this first selection does not trigger getSlots.
        durationTabLayout.getTabAt(Arrays.asList(DURATIONS).indexOf(selectedDuration)).select();
        durationTabLayout.setOnTabSelectedListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TimeSlot slot = (TimeSlot) parent.getItemAtPosition(position);
                // The slot's users are copied into a new list before they are passed on as the
                // candidate assignees.
                addAppointment(slot.time, new ArrayList<>(slot.users));

            }
        });

        initHours();
        adjustPlanner();
        super.initUI();
    }

    View.OnClickListener onHourClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the row index set in initHours, and row i stands for hour i+7: tag 3
            // opens 10:00 on selectedDate with minutes, seconds and milliseconds zeroed.
            int idx = (Integer) v.getTag();
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(selectedDate);
            calendar.set(Calendar.HOUR_OF_DAY,idx+7);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);
            calendar.set(Calendar.MILLISECOND,0);
            addAppointment(calendar.getTime(), new ArrayList<>(getSelectedCalendars()));

        }
    };

    /**
     * When the "slots" preference has never been set it reads false, so the hour grid is the
     * default mode.
     */
    boolean showSlots(){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return sharedPreferences.getBoolean("slots", false);
    }

    /**
     * Only one mode is visible at a time: the slot list with its duration tabs and title, or the
     * scrollable hour grid.
     */
    void adjustPlanner(){
        if(showSlots()) {
            scrollView.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
            durationTabLayout.setVisibility(View.VISIBLE);
            durationTitleTextView.setVisibility(View.VISIBLE);
        }
        else{
            mListView.setVisibility(View.GONE);
            durationTabLayout.setVisibility(View.GONE);
            durationTitleTextView.setVisibility(View.GONE);
            scrollView.setVisibility(View.VISIBLE);

        }
    }

    /**
     * Adds 15 fixed rows for 7 am to 9 pm, each placed by a top margin of i * hourHeight inside
     * the RelativeLayout. Today's date is used here only to format the hour labels. For example,
     * at density 2.0 hourHeight is (int)(96.5) = 96 px, so the 10 am row (i = 3) sits 288 px down.
     */
    private void initHours() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(new Date());
        calendar.set(Calendar.HOUR_OF_DAY,7);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        SimpleDateFormat hourFormatter = new SimpleDateFormat("h:mm a");

        float scale = getResources().getDisplayMetrics().density;
        // Converts 48 dp to pixels, rounded to the nearest pixel; updateList uses the same formula
        // so appointments line up with these rows.
        int hourHeight = (int) (48  * scale + 0.5f);
        for (int i = 0 ; i < 15 ; i++){
            calendar.set(Calendar.HOUR_OF_DAY,i+7);
            View v = View.inflate(getActivity(), R.layout.plannerhours_list_item, null);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, hourHeight);
            params.setMargins(0, i * hourHeight, 0, 0);
            v.setLayoutParams(params);
            TextView textView = v.findViewById(R.id.leftTextView);
            // "h:mm a" gives labels such as "7:00 AM", which are lowercased to "7:00 am".
            textView.setText(hourFormatter.format(calendar.getTime()).toLowerCase());
            v.setTag(i);
            v.setOnClickListener(onHourClickListener);
            scrollContentLayout.addView(v);
        }

    }


    /**
     * Reuses the appointment from the arguments when there is one. The assignee is the default
     * calendar's user if it is among users, otherwise the first user, and 0 when users is empty.
     */
    void addAppointment(Date slot, ArrayList<String> users){
        if(appointment == null){
            appointment = new Appointment();
        }
        appointment.start = slot;
        appointment.duration = selectedDuration;
        if(users.contains(getDefaultCalendar()))
            appointment.userIdAssignedTo = UserHelper.getInstance().user(getDefaultCalendar()).realmGet$id();
        else if(users.size() > 0)
            appointment.userIdAssignedTo = UserHelper.getInstance().user(users.get(0)).realmGet$id();
        else
            appointment.userIdAssignedTo = 0;
        openAppointment(appointment, users);
    }

    void getAppointments(boolean force){
        // Walk backwards so removing a child does not skip the next one
        for(int i = scrollContentLayout.getChildCount() - 1; i >= 0; i--){
            View v = scrollContentLayout.getChildAt(i);
            // This compares references, and it matches because updateList tags views with the same
            // string literal, which Java interns; the hour rows carry Integer tags and are kept.
            if(v.getTag() == "appointment")
                scrollContentLayout.removeView(v);
        }

        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(getActivity()).getAuthToken());

        // The query spans the selected day from 00:00:00.000 to 23:59:59. The milliseconds stay
        // zero, because the end is made by changing only hour, minute and second on the same
        // calendar.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        SimpleDateFormat serverFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

        Date start = calendar.getTime();

        calendar.set(Calendar.HOUR_OF_DAY, 23);
        calendar.set(Calendar.MINUTE, 59);
        calendar.set(Calendar.SECOND, 59);
        String defCal = getDefaultCalendar();
        Set<String> emails = getSelectedCalendars();
        // With no calendars selected, the request falls back to the default calendar alone, so it
        // always names at least one.
        if(emails.isEmpty()) {
            emails = new HashSet<>();
            emails.add(defCal);
        }
        // The calendar ids are sent as one comma-separated string, for example "a,b".
        String calendarList = TextUtils.join(",",emails);
        Call<List<Appointment>> call = service.appointments(serverFormatter.format(start), serverFormatter.format(calendar.getTime()), calendarList);
        call.enqueue(new Callback<List<Appointment>>() {
            @Override
            public void onResponse(Call<List<Appointment>> call, Response<List<Appointment>> response) {
                // Any status below 400 counts as success, and nothing is drawn once the fragment
                // is detached. The old appointment views were already removed before the call, so
                // a failed request leaves the grid with only the hour rows.
                if (response.code() < 400 && isAdded()) {
                    updateList(response.body());
                }
            }

            @Override
            public void onFailure(Call<List<Appointment>> call, Throwable t) {
            }
        });

    }

    /**
     * Requests the free slots for the selected day at selectedDuration. Unlike getAppointments, it
     * reads the calendar set from the "selectedcalendars" preference, which defaults to just the
     * default calendar.
     */
    void getSlots(boolean force){
        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(getActivity()).getAuthToken());

        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        calendar.set(Calendar.HOUR_OF_DAY,0);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        SimpleDateFormat serverFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

        Date start = calendar.getTime();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        String defCal = getDefaultCalendar();
        Set<String> emails = sharedPreferences.getStringSet("selectedcalendars", new HashSet<String>(Arrays.asList(defCal)));
        if(emails.isEmpty()) {
            emails = new HashSet<>();
            emails.add(defCal);
        }
        String calendarList = TextUtils.join(",",emails);
        Call<List<TimeSlot>> call = service.timeslots(serverFormatter.format(start), selectedDuration, calendarList);
        call.enqueue(new Callback<List<TimeSlot>>() {
            @Override
            public void onResponse(Call<List<TimeSlot>> call, Response<List<TimeSlot>> response) {
                // Skipped once the fragment is detached, since the adapter needs the activity.
                if (response.code() < 400 && isAdded()) {
                    // Only slots with at least one available user are kept, and each response
                    // replaces the list's adapter.
                    List<TimeSlot> slots = new ArrayList<>();
                    for(TimeSlot slot: response.body()){
                        if(slot.users.size() > 0)
                            slots.add(slot);
                    }
                    mListView.setAdapter(new TimeSlotsAdapter(getActivity(), slots));

                }
            }

            @Override
            public void onFailure(Call<List<TimeSlot>> call, Throwable t) {
                Log.d("timeslots", String.valueOf(t.getMessage()));
            }
        });

    }


    @Override
    protected void refresh(){
        // Loads whichever data the current mode shows.
        if(!showSlots())
            getAppointments(false);
        else
            getSlots(false);
    }

    /**
     * Lays appointments out in side-by-side columns where they overlap. An appointment covers the
     * hour of its start plus one more hour for every further 60 minutes, so 90 minutes covers
     * hours h and h+1. The first pass counts how many appointments cover each hour. The second
     * pass gives each appointment a width of width / max, where max is the largest count over its
     * hours. Its column is the most already placed in any of those hours. For example, two
     * 60-minute appointments at 9:00 give map {9: 2}: the first goes in column 0 at half width,
     * and the second is shifted right by half the width.
     */
    protected void updateList(List<Appointment> appointments){
        // Number of appointments overlapping each hour, and how many of them are already drawn
        Map<Integer,Integer> map = new HashMap<>();
        Map<Integer,Integer> maxMap = new HashMap<>();
        for(Appointment a: appointments){
            // Zero-length appointments are skipped in both passes, so they are neither counted nor
            // drawn.
            if(a.duration !=0) {
                for (int i = 0, k = 0; i < a.duration; i += 60, k++) {
                    Integer x = a.start.getHours() + k;
                    Integer c = map.get(x);
                    if (c == null)
                        c = 0;
                    c += 1;
                    map.put(x, c);
                }
            }
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(selectedDate);
        calendar.set(Calendar.HOUR_OF_DAY,7);
        calendar.set(Calendar.MINUTE,0);
        calendar.set(Calendar.SECOND,0);
        calendar.set(Calendar.MILLISECOND,0);

        Date start = calendar.getTime();
        float scale = getResources().getDisplayMetrics().density;
        int hourHeight = (int) (48  * scale + 0.5f);
        // The left margin of two hour-heights leaves room for the hour labels; half an hour-height
        // is kept free on the right.
        int leftMargin = hourHeight * 2;
        int rightMargin = (int) (hourHeight * 0.5);
        // getWidth is 0 until the layout has been measured, so these widths depend on the grid
        // having been laid out before the response arrives.
        int width = scrollContentLayout.getWidth() - leftMargin - rightMargin;
        int margin = (int) (2 * scale + 0.5f);
        for(Appointment a: appointments){
            if(a.duration !=0) {
                Integer max = 1;
                Integer max2 = 0;
                for (int i = 0, k = 0; i < a.duration; i += 60, k++) {
                    Integer x = a.start.getHours() + k;
                    Integer c = map.get(x);
                    // c is never null here, since the first pass stored a count for every hour
                    // that a non-zero appointment covers.
                    if (c > max)
                        max = c;

                    Integer c2 = maxMap.get(x);
                    if (c2 == null)
                        c2 = 0;
                    if(c2 > max2)
                        max2 = c2;
                }

                View v = View.inflate(getActivity(), R.layout.appointment_floating, null);
                // The current user's own appointments get a different background from everyone
                // else's.
                if(UserHelper.getInstance().current().realmGet$id() == a.userIdAssignedTo){
                    Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.my_appointment_bg, null);
                    v.setBackgroundDrawable(d);
                }
                else {
                    Drawable d = ResourcesCompat.getDrawable(getResources(), R.drawable.appointment_bg, null);
                    v.setBackgroundDrawable(d);
                }
                v.setPadding(hourHeight / 6, hourHeight / 12, hourHeight / 6, hourHeight / 12);
                // The height is whole hours by integer division, less a margin on each side: 120
                // minutes gives 2 * hourHeight - 2 * margin.
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width / max - (2 * margin),
                        a.duration / 60 * hourHeight - (2 * margin));

                // The top offset is the whole hours from 7:00 on the selected day: a 9:30 start is
                // 150 minutes, which gives 2 hours, so 2 * hourHeight.
                int min = (int) (((a.start.getTime() - start.getTime()) / 60 / 1000) / 60) * hourHeight;
                // The column offset: with max = 2 and max2 = 1 the view starts width / 2 to the
                // right of the label area.
                int diff = max2 * width / max;
                int leftSpacing = leftMargin + diff + margin;
                params.setMargins(leftSpacing, min + margin, 0, 0);

                // Pins the view to the top of the container so its top margin alone sets its
                // vertical position, as with the hour rows.
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                v.setLayoutParams(params);
                TextView t = v.findViewById(R.id.topTextView);
                TextView b = v.findViewById(R.id.bottomTextView);
                t.setText(a.name);
                b.setText(a.location);
                // This tag marks the view for removal on the next getAppointments call.
                v.setTag("appointment");
                scrollContentLayout.addView(v);

                // Counts this appointment in its hours only after it is drawn, so later
                // appointments that overlap it take the next column.
                for (int i = 0, k = 0; i < a.duration; i += 60, k++) {
                    Integer x = a.start.getHours() + k;
                    Integer c2 = maxMap.get(x);
                    if (c2 == null)
                        c2 = 0;
                    c2 +=1;
                    maxMap.put(x, c2);
                }
            }
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The tab position picks the minutes from DURATIONS, and the slot list is requested again
        // for the new length.
        selectedDuration = DURATIONS[tab.getPosition()];
        getSlots(false);
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }



    /**
     * Renders appointments as list rows with the time split into "h:mm" and the am/pm marker. A
     * row whose appointment id is a key in isSectionMap also shows a date header such as "Mar 05
     * 2024"; on other rows the header is hidden.
     */
    public class AppointmentsAdapter extends ArrayAdapter<Appointment> {
        private LayoutInflater inflater;

        public AppointmentsAdapter(Context context, List<Appointment> list){
            super(context, 0, list);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            // Inflates only when there is no recycled row to reuse.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.appointment_list_item, parent, false);
            }

            Appointment a = getItem(position);
            TextView separator = convertView.findViewById(R.id.separator);
            if(isSectionMap.containsKey(a.id)){
                SimpleDateFormat df = new SimpleDateFormat("MMM dd yyyy");
                separator.setText(df.format(a.start));
                separator.setVisibility(View.VISIBLE);
            }
            else
                separator.setVisibility(View.GONE);
            TextView t = convertView.findViewById(R.id.topTextView);
            TextView b = convertView.findViewById(R.id.bottomTextView);
            TextView timetv = convertView.findViewById(R.id.timeTextView);
            TextView amtv = convertView.findViewById(R.id.amTextView);
            SimpleDateFormat hourFormat = new SimpleDateFormat("h:mm");
            SimpleDateFormat amFormat = new SimpleDateFormat("a");
            timetv.setText(hourFormat.format(a.start));
            amtv.setText(amFormat.format(a.start));
            t.setText(a.name);
            b.setText(a.location);
            return convertView;
        }
    }

    /**
     * Renders each free slot as its start time and the number of users available then.
     */
    public class TimeSlotsAdapter extends ArrayAdapter<TimeSlot> {
        private LayoutInflater inflater;
        private SimpleDateFormat format = new SimpleDateFormat("h:mma");

        public TimeSlotsAdapter(Context context, List<TimeSlot> list){
            super(context, 0, list);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            if(convertView == null){
                convertView = inflater.inflate(R.layout.timeslots_list_item, parent, false);
            }

            TimeSlot slot = getItem(position);
            TextView timeTextView = convertView.findViewById(R.id.leftTextView);
            // "h:mma" gives text such as "9:30AM", which is turned into "9:30am"; the markers
            // depend on the default locale, so other locales may not be changed.
            timeTextView.setText(format.format(slot.time).replace("AM", "am").replace("PM", "pm"));

            TextView availableTextView = convertView.findViewById(R.id.rightTextView);
            availableTextView.setText("Available "+slot.users.size());

            return convertView;
        }
    }
}
