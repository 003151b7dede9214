/*
 * Edits and stores a list filter made of selected status names, selected user email addresses and
 * a date range, spread over three tabs: date, status and users. Saved choices are read into
 * in-memory sets and dates first, then each tab's rows are rebuilt from that state whenever the
 * tab is shown, and row clicks change the state and redraw the check icons. Done converts the
 * state into a Filter and saves it through SPHelper, while Clear saves an all-null Filter. Both
 * then finish with RESULT_OK. The clear button stays visible while any part of the filter is set.
 */
package com.belnera.activities.pins;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.helpers.managers.ChurnZero;
import com.belnera.helpers.managers.StatusHelper;
import com.belnera.helpers.managers.UserHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.SDDefine;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.models.Filter;
import com.belnera.realm.Status;
import com.belnera.realm.User;
import com.belnera.views.TimeDialogs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public class NewFilterActivity extends SPActivity {
    /**
     * The three tab containers. The tab handlers keep exactly one of them visible at a time.
     */
    LinearLayout dateContainer;
    LinearLayout usersContainer;
    LinearLayout statusContainer;
    Button clearButton;

    /**
     * Holds status names as shown in each row's title, not Status objects, so membership is tested
     * by display name.
     */
    private Set<String> mSelectedStatuses = new HashSet<>();
    /**
     * Holds user email addresses. It is the single source for user and team check icons, which
     * updateCheckmarks redraws from it.
     */
    private Set<String> mSelectedUsers = new HashSet<>();
    /**
     * Label of the chosen date row, such as "This Week", or null when no date row is chosen.
     */
    private String dateType;
    /**
     * Raw date strings as read from the saved filter. Only checkFilterOn reads them.
     */
    private String dateFrom;
    private String dateTo;
    /**
     * Row order on the date tab. The labels are also the keys setDate matches case-insensitively,
     * and "Custom" is the only label with no preset range.
     */
    private ArrayList<String> dateList = new ArrayList<String>() {{
        add("Today");
        add("Yesterday");
        add("This Week");
        add("Last Week");
        add("This Month");
        add("Last Month");
        add("This Year");
        add("Last Year");
        add("Custom");
    }};
    /**
     * Start and end of the date range currently chosen. Both are null for no range, or for Custom
     * before the pickers are used.
     */
    private Date mFromDate;
    private Date mToDate;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_new_filter);
        ButterKnife.inject(this);
        requestStatuses(true);
        // Must run before renderDateList below, because that method reads dateType, mFromDate and
        // mToDate to decide which row is checked and what the custom fields show.
        readSavedData();

        this.dateContainer = this.findViewById(R.id.date_container);
        renderDateList();

        this.usersContainer = this.findViewById(R.id.users_container);
        this.statusContainer = this.findViewById(R.id.status_container);

        // The date tab starts highlighted because its list is the one rendered during onCreate.
        final Button dateButton = this.findViewById(R.id.date_button);
        dateButton.setBackgroundColor(Color.argb(0x99, 0x00, 0xCA, 0xFF));
        dateButton.setTextColor(Color.WHITE);
        final Button statusButton = this.findViewById(R.id.status_button);
        final Button usersButton = this.findViewById(R.id.users_button);

        // Each tab handler follows the same pattern. It highlights its own button, dims the other
        // two, shows only its own container, and rebuilds that list from the current selection
        // state, so choices survive switching tabs.
        dateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateButton.setBackgroundColor(Color.argb(0x99, 0x00, 0xCA, 0xFF));
                statusButton.setBackgroundColor(Color.WHITE);
                usersButton.setBackgroundColor(Color.WHITE);

                dateButton.setTextColor(Color.WHITE);
                statusButton.setTextColor(Color.argb(0x99, 0xA9, 0xA9, 0xA9));
                usersButton.setTextColor(Color.argb(0x99, 0xA9, 0xA9, 0xA9));

                NewFilterActivity.this.dateContainer.setVisibility(View.VISIBLE);
                NewFilterActivity.this.statusContainer.setVisibility(View.GONE);
                NewFilterActivity.this.usersContainer.setVisibility(View.GONE);
                NewFilterActivity.this.renderDateList();
            }
        });

        statusButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateButton.setBackgroundColor(Color.WHITE);
                statusButton.setBackgroundColor(Color.argb(0x99, 0x00, 0xCA, 0xFF));
                usersButton.setBackgroundColor(Color.WHITE);

                dateButton.setTextColor(Color.argb(0x99, 0xA9, 0xA9, 0xA9));
                statusButton.setTextColor(Color.WHITE);
                usersButton.setTextColor(Color.argb(0x99, 0xA9, 0xA9, 0xA9));

                NewFilterActivity.this.dateContainer.setVisibility(View.GONE);
                NewFilterActivity.this.statusContainer.setVisibility(View.VISIBLE);
                NewFilterActivity.this.usersContainer.setVisibility(View.GONE);
                NewFilterActivity.this.renderStatusList();
            }
        });



        usersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateButton.setBackgroundColor(Color.WHITE);
                statusButton.setBackgroundColor(Color.WHITE);
                usersButton.setBackgroundColor(Color.argb(0x99, 0x00, 0xCA, 0xFF));

                dateButton.setTextColor(Color.argb(0x99, 0xA9, 0xA9, 0xA9));
                statusButton.setTextColor(Color.argb(0x99, 0xA9, 0xA9, 0xA9));
                usersButton.setTextColor(Color.WHITE);

                NewFilterActivity.this.dateContainer.setVisibility(View.GONE);
                NewFilterActivity.this.statusContainer.setVisibility(View.GONE);
                NewFilterActivity.this.usersContainer.setVisibility(View.VISIBLE);
                NewFilterActivity.this.renderUsersList();
            }
        });


        Button doneButton = this.findViewById(R.id.done_button);

        // Saving happens only here. Tab switches and row clicks change just the in-memory state.
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                saveFilters();
                ChurnZero.getInstance().trackEvent("Mobile Filters Applied", null);
                // Done and Clear both finish with RESULT_OK, so the caller cannot tell them apart
                // by result code alone.
                setResult(RESULT_OK);
                finish();
            }
        });

        clearButton = this.findViewById(R.id.clear_button);
        // The initial visibility comes from the stored filter. Later updates use checkFilterOn
        // over the in-memory state instead.
        if (SPHelper.getInstance().checkFilter()) {
            clearButton.setVisibility(View.VISIBLE);
        }else{
            // INVISIBLE rather than GONE keeps the button's space in the layout, so nothing shifts
            // when it appears.
            clearButton.setVisibility(View.INVISIBLE);
        }


        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Overwrites the stored filter with nulls and discards any unsaved choices made on
                // this screen.
                clearFilter();
                setResult(RESULT_OK);
                finish();
            }
        });

    }

    /**
     * Rebuilds one row per dateList label. Each row gets a click handler that makes it the only
     * chosen row, plus from/to fields that open date pickers and write mFromDate and mToDate.
     */
    private void renderDateList() {
        // Clearing first lets the date tab handler call this again without duplicating rows.
        dateContainer.removeAllViews();
        for (int i=0; i<dateList.size(); i++) {
            LayoutInflater inflater = LayoutInflater.from(this);

            final FrameLayout dateRow = (FrameLayout) inflater.inflate(R.layout.filter_date_row, null, false);

            TextView rowTitle = dateRow.findViewById(R.id.row_title);
            final TextView fromDate = dateRow.findViewById(R.id.from_date);
            final TextView toDate = dateRow.findViewById(R.id.to_date);

            rowTitle.setText(dateList.get(i));

            ImageView checkIcon = dateRow.findViewById(R.id.check_icon);

            // With no chosen type, the check icon and date fields keep the visibility set in the
            // row layout.
            if(dateType!=null) {

                if(dateType.equalsIgnoreCase(dateList.get(i))){
                    checkIcon.setVisibility(View.VISIBLE);
                }else{
                    checkIcon.setVisibility(View.GONE);
                }

                // The from/to fields appear only on the Custom row, and only while Custom is the
                // chosen type.
                if(dateList.get(i).equalsIgnoreCase("custom") && dateType.equalsIgnoreCase("custom")){
                    fromDate.setVisibility(View.VISIBLE);
                    toDate.setVisibility(View.VISIBLE);

                    // Both bounds are needed to show formatted dates, for example an abbreviated
                    // month, two-digit day and four-digit year. Otherwise both fields show their
                    // placeholders.
                    if(mFromDate!=null && mToDate!=null) {
                        SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");

                        String date = format.format(mFromDate);
                        fromDate.setText(date);

                        date = format.format(mToDate);
                        toDate.setText(date);
                    }else{
                        fromDate.setText("From Date");
                        toDate.setText("To Date");
                    }


                }else{
                    fromDate.setVisibility(View.GONE);
                    toDate.setVisibility(View.GONE);
                }
            }

            dateRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Siblings are reset and the range cleared before the toggle. A newly chosen
                    // preset therefore gets a fresh range from setDate, and a newly chosen Custom
                    // starts with no dates.
                    unCheckAllViews(view);
                    mFromDate = null;
                    mToDate = null;

                    ImageView checkIcon = view.findViewById(R.id.check_icon);
                    TextView rowTitle = view.findViewById(R.id.row_title);
                    TextView fromDate = view.findViewById(R.id.from_date);
                    TextView toDate = view.findViewById(R.id.to_date);

                    // A hidden check means this row was not chosen, so the click selects it. A
                    // visible check means the click deselects it and clears the date choice.
                    if (checkIcon.getVisibility() == View.GONE) {
                        checkIcon.setVisibility(View.VISIBLE);
                        dateType = rowTitle.getText().toString();
                        if(rowTitle.getText().toString().equalsIgnoreCase("custom")) {
                            fromDate.setVisibility(View.VISIBLE);
                            toDate.setVisibility(View.VISIBLE);
                        }else{
                            fromDate.setText("From Date");
                            toDate.setText("To Date");

                            fromDate.setVisibility(View.GONE);
                            toDate.setVisibility(View.GONE);
                        }
                        // "Custom" matches no branch in setDate, so its range stays null until the
                        // pickers set it.
                        NewFilterActivity.this.setDate(rowTitle.getText().toString());
                    } else {
                        checkIcon.setVisibility(View.GONE);
                        fromDate.setText("From Date");
                        toDate.setText("To Date");
                        fromDate.setVisibility(View.GONE);
                        toDate.setVisibility(View.GONE);

                        mFromDate = null;
                        mToDate = null;
                        dateType = null;
                    }
                    // Date clicks do not go through updateCheckmarks, so the clear button is
                    // refreshed here.
                    if(NewFilterActivity.this.checkFilterOn()) {
                        NewFilterActivity.this.clearButton.setVisibility(View.VISIBLE);
                    }else{
                        NewFilterActivity.this.clearButton.setVisibility(View.INVISIBLE);
                    }
                }
            });

            fromDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TextView view = (TextView) v;

                    // The picker opens on the current from date when one exists, otherwise on
                    // today.
                    Date date = mFromDate;
                    Calendar calendar = Calendar.getInstance();
                    if (date != null) {
                        calendar.setTime(date);
                    }

                    TimeDialogs.showDatePicker(
                            NewFilterActivity.this.getSupportFragmentManager(),
                            calendar,
                            new AsyncCallback<Calendar>() {
                                @Override
                                public void onOperationCompleted(Calendar result) {
                                    // Set time to 00:00:01
                                    result.set(Calendar.HOUR_OF_DAY, 0);
                                    result.set(Calendar.MINUTE, 0);
                                    result.set(Calendar.SECOND, 1);

                                    mFromDate = result.getTime();
                                    // A start after the end is clamped to the end. For example, if
                                    // the end is the 10th at 23:59:59 and the user picks the 12th,
                                    // mFromDate becomes the 10th at 23:59:59 and a toast explains
                                    // why.
                                    if (mToDate!=null && mToDate.getTime() < mFromDate.getTime()) {
                                        mFromDate = mToDate;
                                        Toast.makeText(NewFilterActivity.this, "Date From must be earlier than date To", Toast.LENGTH_SHORT).show();
                                    }

                                    SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");

                                    String date = format.format(mFromDate);
                                    view.setText(date);

                                    // Choosing a start immediately opens the end picker, so a
                                    // custom range is entered in one pass.
                                    toDate.performClick();
                                }
                            }
                    );
                }
            });

            toDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final TextView view = (TextView) v;

                    // Also seeded from mFromDate, so the end picker opens on the start day when
                    // one is set.
                    Date date = mFromDate;
                    Calendar calendar = Calendar.getInstance();
                    if (date != null) {
                        calendar.setTime(date);
                    }

                    TimeDialogs.showDatePicker(
                            NewFilterActivity.this.getSupportFragmentManager(),
                            calendar,
                            new AsyncCallback<Calendar>() {
                                @Override
                                public void onOperationCompleted(Calendar result) {
                                    // Set time to 23:59:59
                                    result.set(Calendar.HOUR_OF_DAY, 23);
                                    result.set(Calendar.MINUTE, 59);
                                    result.set(Calendar.SECOND, 59);

                                    mToDate = result.getTime();
                                    // An end before the start is clamped to the start. For
                                    // example, a start of the 10th at 00:00:01 and a picked end of
                                    // the 8th makes mToDate the 10th at 00:00:01.
                                    if (mFromDate != null && mToDate.getTime() < mFromDate.getTime()) {
                                        mToDate = mFromDate;
                                        Toast.makeText(NewFilterActivity.this, "Date To must be greater or equal than date From", Toast.LENGTH_SHORT).show();
                                    }

                                    SimpleDateFormat format = new SimpleDateFormat("MMM dd, yyyy");

                                    String date = format.format(mToDate);
                                    view.setText(date);
                                }
                            }
                    );
                }
            });

            dateContainer.addView(dateRow);

        }
    }

    /**
     * Builds the users tab as team header rows, each followed by that team's user rows.
     * updateCheckmarks relies on that positional grouping, because a header owns every user row
     * after it until the next header.
     */
    private void renderUsersList() {
        usersContainer.removeAllViews();

        List<User> users = UserHelper.getInstance().users();

        // LinkedHashMap keeps teams in the order their first member appears in the user list.
        final LinkedHashMap<String, List<User>> usersByTeam = new LinkedHashMap<String, List<User>>();


        final List<User> usersWithoutTeam = new ArrayList<User>();
        for(User user : users) {
            String teamName = user.realmGet$team();
            if(teamName == null) {
                usersWithoutTeam.add(user);
            } else {
                List<User> teamUsers = usersByTeam.get(teamName);
                if(teamUsers == null) {
                    teamUsers = new ArrayList<User>();
                    usersByTeam.put(teamName, teamUsers);
                }

                teamUsers.add(user);
            }
        }

        // Users without a team are grouped under "No team". They come last because this entry is
        // added after every real team.
        if(usersWithoutTeam.size() > 0) {
            usersByTeam.put("No team", usersWithoutTeam);
        }

        LayoutInflater inflater = LayoutInflater.from(this);

        for(String teamName : usersByTeam.keySet()) {
            FrameLayout teamRow = (FrameLayout) inflater.inflate(R.layout.filter_team_row, null, false);
            TextView teamTitle = teamRow.findViewById(R.id.team_title);
            teamTitle.setText(teamName);
            // TAG_TEAM marks this row as a header for updateCheckmarks and holds the key to look
            // up its members when clicked.
            teamRow.setTag(R.id.TAG_TEAM, teamName);

            usersContainer.addView(teamRow);

            teamRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String tag = (String) v.getTag(R.id.TAG_TEAM);
                    List<User> selectedUsers = usersByTeam.get(tag);
                    ImageView checkIcon = v.findViewById(R.id.check_icon);
                    // The header check is visible only when every member is selected. Clicking a
                    // partly selected team therefore selects all of its members, and clicking a
                    // fully selected team deselects all of them.
                    if(checkIcon.getVisibility() == View.GONE) {
                        for (User u : selectedUsers)
                            mSelectedUsers.add(u.realmGet$emailAddress());
                    } else {
                        for (User u : selectedUsers)
                            mSelectedUsers.remove(u.realmGet$emailAddress());
                    }

                    // Icons are never toggled directly. They are redrawn from mSelectedUsers,
                    // which also refreshes the header and the clear button.
                    updateCheckmarks();
                }
            });

            List<User> currentUsersByTeam = usersByTeam.get(teamName);
            for(User user : currentUsersByTeam) {
                FrameLayout usersRow = (FrameLayout) inflater.inflate(R.layout.filter_users_row, null, false);
                TextView rowTitle = usersRow.findViewById(R.id.row_title);
                rowTitle.setText(user.realmGet$fullName());
                // The email tag is what mSelectedUsers stores, and it is what updateCheckmarks
                // reads back.
                usersRow.setTag(R.id.TAG_USER, user.realmGet$emailAddress());
                usersRow.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ImageView checkIcon = view.findViewById(R.id.check_icon);
                        String u = (String) view.getTag(R.id.TAG_USER);

                        // The icon state was set by updateCheckmarks from mSelectedUsers, so it
                        // mirrors whether this email is currently selected.
                        if (checkIcon.getVisibility() == View.GONE) {
                            mSelectedUsers.add(u);
                        } else {
                            mSelectedUsers.remove(u);
                        }

                        updateCheckmarks();

                    }
                });
                usersContainer.addView(usersRow);
            }
            // Runs once after each team's rows are added. Only the final call sees every row, and
            // it leaves all icons consistent.
            updateCheckmarks();
        }
    }

    /**
     * Walks the users container in order and counts user rows and selected user rows for the
     * current header. When the next header or the last child is reached, it checks the header only
     * if the team has at least one user and all of them are selected. For example, with three rows
     * and three selected the header is checked, while with three rows and two selected it is not.
     */
    private void updateCheckmarks() {
        int childCount = usersContainer.getChildCount();

        View currentTeamHeader = null;
        int itemsNo = 0;
        int selectedItemsNo = 0;

        for(int i = 0; i < childCount; i++) {
            View v = usersContainer.getChildAt(i);
            if(v.getTag(R.id.TAG_TEAM) != null) {
                if(currentTeamHeader != null) {
                    // Check the team header when all of its users are selected
                    ImageView checkIcon = currentTeamHeader.findViewById(R.id.check_icon);
                    checkIcon.setVisibility(itemsNo > 0 && itemsNo == selectedItemsNo ? View.VISIBLE : View.GONE);

                    // Counters restart so each header is judged only on the user rows between it
                    // and the next header.
                    itemsNo = selectedItemsNo = 0;
                }
                currentTeamHeader = v;
            }
            if(v.getTag(R.id.TAG_USER) != null) {
                itemsNo++;

                ImageView checkIcon = v.findViewById(R.id.check_icon);
                String email = (String) v.getTag(R.id.TAG_USER);

                if(mSelectedUsers.contains(email)){
                    selectedItemsNo++;
                    checkIcon.setVisibility(View.VISIBLE);
                } else {
                    checkIcon.setVisibility(View.GONE);
                }
            }
            // The last child closes the final team, which has no following header to trigger the
            // check above.
            if(i == childCount - 1) {
                // Check the last team header when all of its users are selected
                ImageView checkIcon = currentTeamHeader.findViewById(R.id.check_icon);
                checkIcon.setVisibility(itemsNo > 0 && itemsNo == selectedItemsNo ? View.VISIBLE : View.GONE);
            }
        }

        // Updates the clear button after every user or team change, since this is the common path
        // for both.
        if (checkFilterOn()) {
            clearButton.setVisibility(View.VISIBLE);
        } else {
            clearButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Rebuilds one row per status from StatusHelper, showing its name and icon, and checks the
     * rows whose names are in mSelectedStatuses. Each click toggles the status name in the set.
     */
    private void renderStatusList() {
        statusContainer.removeAllViews();
        List<Status> statuses = StatusHelper.getInstance().statuses();

        for (Status s : statuses) {
            LayoutInflater inflater = LayoutInflater.from(this);

            FrameLayout statusRow = (FrameLayout) inflater.inflate(R.layout.filter_status_row, null, false);

            TextView rowTitle = statusRow.findViewById(R.id.row_title);
            rowTitle.setText(s.realmGet$name());
            statusRow.setTag(s);


            ImageView statusImageView = statusRow.findViewById(R.id.status_image);
            statusImageView.setImageBitmap(s.icon());

            // Matching is by name, so a saved status name that no longer appears in the list
            // simply shows no checked row.
            if (mSelectedStatuses.contains(s.realmGet$name())) {
                ImageView checkIcon = statusRow.findViewById(R.id.check_icon);
                checkIcon.setVisibility(View.VISIBLE);
            }

            statusRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ImageView checkIcon = view.findViewById(R.id.check_icon);
                    TextView rowTitle = view.findViewById(R.id.row_title);
                    // The row title is used as the key, the same name that was matched against the
                    // set when the row was built.
                    String statusName = rowTitle.getText().toString();
                    if (checkIcon.getVisibility() == View.GONE) {
                        checkIcon.setVisibility(View.VISIBLE);
                        NewFilterActivity.this.mSelectedStatuses.add(statusName);
                    } else {
                        checkIcon.setVisibility(View.GONE);
                        NewFilterActivity.this.mSelectedStatuses.remove(statusName);
                    }

                    // Keeps the clear button in step with the status set, since status clicks
                    // bypass updateCheckmarks.
                    if(NewFilterActivity.this.checkFilterOn()) {
                        NewFilterActivity.this.clearButton.setVisibility(View.VISIBLE);
                    }else{
                        NewFilterActivity.this.clearButton.setVisibility(View.INVISIBLE);
                    }

                }
            });

            statusContainer.addView(statusRow);
        }
    }

    /**
     * Converts the in-memory state into a Filter and stores it. The dates are written with
     * SDDefine's server format, and a missing date is stored as null.
     */
    private void saveFilters() {
        String fromDate = null;
        if(mFromDate!=null){
            fromDate = SDDefine.getServerFormat().format(mFromDate);
        }

        String toDate = null;
        if(mToDate!=null){
            toDate = SDDefine.getServerFormat().format(mToDate);
        }


        // The arguments are, in order: statuses, from, to, users and date type. The sets are
        // copied into new lists for the Filter.
        SPHelper.getInstance().saveFilter(new Filter(
                new ArrayList<>(this.mSelectedStatuses),
                fromDate, toDate,
                new ArrayList<>(this.mSelectedUsers),
                dateType));
    }

    /**
     * All five fields are null, so readSavedData afterwards finds empty selections and no date
     * choice.
     */
    private void clearFilter() {
        SPHelper.getInstance().saveFilter(new Filter(null,null,null,null,null));
    }

    /**
     * Loads the stored filter into the sets and date fields. It dereferences the result of
     * getFilter, so that call must return a Filter even when nothing has been saved.
     */
    private void readSavedData() {
        Filter filter = SPHelper.getInstance().getFilter();
        List<String> selectedStatuses = filter.getStatuses();
        List<String> selectedUsers = filter.getUsers();

        // Null lists, as stored by clearFilter, leave the sets empty.
        if (selectedStatuses != null) {
            for (String status : selectedStatuses) {
                mSelectedStatuses.add(status);
            }
        }
        if(selectedUsers!=null){
            for(String user: selectedUsers){
                mSelectedUsers.add(user);
            }
        }

        dateType = filter.getDateType();
        // On a parse error the stack trace is printed and loading stops. A from date parsed before
        // the failure stays set, while mToDate stays null.
        try {
            dateFrom = filter.getDateFrom();
            dateTo = filter.getDateTo();
            if (dateFrom != null) {
                mFromDate = SDDefine.getServerFormat().parse(dateFrom);
            }
            if (dateTo != null) {
                mToDate = SDDefine.getServerFormat().parse(dateTo);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Resets every sibling of the clicked date row in dateContainer: it hides the check, restores
     * the placeholders and hides the date fields. The clicked row is skipped because the caller
     * handles it. Every sibling must contain the check and date views, which holds as long as the
     * container holds only date rows.
     */
    private void unCheckAllViews(View view) {
        ViewGroup views = (ViewGroup) view.getParent();
        for (int itemPos = 0; itemPos < views.getChildCount(); itemPos++) {
            View currentView = views.getChildAt(itemPos);
            if (view != currentView) {
                ImageView checkIcon = currentView.findViewById(R.id.check_icon);
                checkIcon.setVisibility(View.GONE);
                TextView fromDate = currentView.findViewById(R.id.from_date);
                TextView toDate = currentView.findViewById(R.id.to_date);
                fromDate.setText("From Date");
                toDate.setText("To Date");
                fromDate.setVisibility(View.GONE);
                toDate.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Fills mFromDate and mToDate for a preset label, compared case-insensitively with the
     * dateList labels. At most one branch matches. "Custom" and unknown keys match none, which
     * leaves the range as the caller left it.
     */
    private void setDate(String key){
        if(key.equalsIgnoreCase("today")){

            // For example, at 15:00 today the range runs from 00:00:01 today to 23:59:59 today.
            Date date = new Date();
            date.setHours(0);
            date.setMinutes(0);
            date.setSeconds(1);
            mFromDate = date;

            Date date1 = new Date();
            date1.setHours(23);
            date1.setMinutes(59);
            date1.setSeconds(59);
            mToDate = date1;
        }

        if(key.equalsIgnoreCase("yesterday")){

            Date date = new Date();
            date.setHours(0);
            date.setMinutes(0);
            date.setSeconds(1);

            // Yesterday is today's 00:00:01 and 23:59:59 moved back one calendar day, which is not
            // 24 hours on the day after a daylight saving change.
            date.setDate(date.getDate() - 1);
            mFromDate = date;

            Date date1 = new Date();
            date1.setHours(23);
            date1.setMinutes(59);
            date1.setSeconds(59);
            date1.setDate(date1.getDate() - 1);
            mToDate = date1;
        }

        if(key.equalsIgnoreCase("this week")){
            Calendar cal = Calendar.getInstance();
            // Moves to the locale's first day of the current week. For example, with Sunday first
            // and today a Wednesday, the range runs from Sunday at 00:00:01 to today at 23:59:59.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 1);
            mFromDate = cal.getTime();

            Date date1 = new Date();
            date1.setHours(23);
            date1.setMinutes(59);
            date1.setSeconds(59);
            mToDate = date1;
        }

        if(key.equalsIgnoreCase("last week")){
            Calendar cal = Calendar.getInstance();
            // For example, with Sunday first and this week starting on the 14th, mToDate is the
            // 14th at 00:00:01 and mFromDate is the 7th at 00:00:01.
            cal.set(Calendar.DAY_OF_WEEK, cal.getFirstDayOfWeek());
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 1);
            mToDate = cal.getTime();

            // "Last week" starts 7 calendar days before the first day of this week at 00:00:01 and
            // ends at that first day's 00:00:01.
            cal.add(Calendar.DAY_OF_MONTH, -7);
            mFromDate = cal.getTime();
        }

        if(key.equalsIgnoreCase("this month")){
            Calendar cal = Calendar.getInstance();
            // For example, on the 20th the range runs from the 1st of this month at 00:00:01 to
            // the 20th at 23:59:59.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 1);
            mFromDate = cal.getTime();

            Date date1 = new Date();
            date1.setHours(23);
            date1.setMinutes(59);
            date1.setSeconds(59);
            mToDate = date1;
        }

        if(key.equalsIgnoreCase("last month")){
            Calendar cal = Calendar.getInstance();
            // For example, in March mToDate is March 1st at 00:00:01, and mFromDate becomes
            // February 1st at 00:00:01 after stepping back one month.
            cal.set(Calendar.DAY_OF_MONTH, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 1);
            mToDate = cal.getTime();

            // "Last month" starts on the 1st of the previous month at 00:00:01 and ends at the 1st
            // of this month at 00:00:01.
            cal.add(Calendar.MONTH, -1);
            mFromDate = cal.getTime();
        }

        if(key.equalsIgnoreCase("this year")){
            Calendar cal = Calendar.getInstance();
            // The range runs from January 1st at 00:00:01 to today at 23:59:59.
            cal.set(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 1);
            mFromDate = cal.getTime();

            Date date1 = new Date();
            date1.setHours(23);
            date1.setMinutes(59);
            date1.setSeconds(59);
            mToDate = date1;
        }

        if(key.equalsIgnoreCase("last year")){
            Calendar cal = Calendar.getInstance();
            // This becomes the end of last year's range. Stepping back one year then gives its
            // January 1st start.
            cal.set(Calendar.DAY_OF_YEAR, 1);
            cal.set(Calendar.HOUR_OF_DAY, 0);
            cal.set(Calendar.MINUTE, 0);
            cal.set(Calendar.SECOND, 1);
            mToDate = cal.getTime();

            // The range starts on January 1st of last year at 00:00:01 and ends at January 1st of
            // this year at 00:00:01.
            cal.add(Calendar.YEAR, -1);
            mFromDate = cal.getTime();
        }
    }

    /**
     * Reports whether anything would be filtered: any selected status or user, a non-empty date
     * type, or a non-empty saved from or to string. It decides the clear button's visibility after
     * each change.
     */
    private boolean checkFilterOn(){
        if (mSelectedStatuses.size() > 0
                || mSelectedUsers.size() > 0
                || (dateType!=null && !dateType.equals(""))
                || (dateFrom!=null && !dateFrom.equals(""))
                || (dateTo!=null && !dateTo.equals("")))
        {
            return true;
        }else{
            return false;
        }

    }


}
