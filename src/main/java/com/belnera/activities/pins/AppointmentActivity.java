/*
 * Lets the user create or edit an appointment. onCreate fills the title, location, start, end,
 * notes and assigned user from intent extras, which are either a parcelled Appointment or plain
 * status, location and dateString strings. In standalone mode it also wires an auto-complete box
 * that searches pins on the server as the user types. The date pickers keep the start and end
 * labels and the duration field in step, and the calendar row assigns a user whose email is in
 * mCalendars. Done turns the labels into an "H:MM" span and then does one of three things: it
 * posts a new appointment when a pin was picked, calls editAppointment for an appointment that has
 * an id, or hands the raw values back as result extras. Every success path sets RESULT_OK and
 * finishes.
 */
package com.belnera.activities.pins;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.helpers.location.LocationUtils;
import com.belnera.helpers.managers.FieldHelper;
import com.belnera.helpers.managers.PinHelper;
import com.belnera.helpers.managers.StatusHelper;
import com.belnera.helpers.managers.UserHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.CommonHelpers;
import com.belnera.helpers.misc.ToastHelper;
import com.belnera.models.LocalUser;
import com.belnera.realm.Status;
import com.belnera.realm.User;
import com.belnera.retrofit.Appointment;
import com.belnera.retrofit.PagedResult;
import com.belnera.retrofit.Pin;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;
import com.belnera.views.TimeDialogs;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class AppointmentActivity extends SPActivity {
    /**
     * Holds the same text as the literal extra key that onCreate reads and addPin writes.
     */
    public static final String STANDALONE_APPOINTMENT = "Standalone_appointment";
    public static final int RESULT_CHANGED = 12;

    /**
     * Intent extra key for the calendar emails that the assignee may be chosen from. When it is
     * absent or empty, onCreate falls back to the calendars selected in preferences.
     */
    public static final String CALENDARS = "Calendars";

    /**
     * Request code for the pin-creation screen. onActivityResult does not check it.
     */
    private static final int NEW_PIN_REQUEST = 10;

    /**
     * Span in minutes that a new start pick adds to get the end. It starts at 60, takes the
     * parcel's duration when one is given, and is zeroed after a dateString parse or an end pick,
     * which leaves the end fixed from then on.
     */
    int duration;

    /**
     * The seven injected views are set by the generated injector during ButterKnife.inject, so
     * they are null before that call.
     */
    @InjectView(R.id.calendarTextView)
    TextView calendarTextView;

    @InjectView(R.id.appointment_pinname)
    AutoCompleteTextView pinNameTextView;

    @InjectView(R.id.pinNameRelativeLayout)
    RelativeLayout pinNameLayout;

    @InjectView(R.id.deleteLayout)
    RelativeLayout deleteLayout;

    @InjectView(R.id.appointment_title)
    EditText appointmentTitle;

    @InjectView(R.id.appointment_location)
    EditText appointmentLocation;

    @InjectView(R.id.gotopinbutton)
    Button gotopinButton;

    /**
     * The appointment passed in the intent, which may be null. Done writes the form values into it
     * before saving or returning it.
     */
    Appointment realAppointment;
    /**
     * Both formats and parses the start and end labels. Done and setEndDate read the label text
     * back through this pattern, so the labels must keep it.
     */
    SimpleDateFormat formatter;
    /**
     * Created only in standalone mode.
     */
    PinNamesAdapter pinNamesAdapter;
    /**
     * Set only when an existing pin is picked from the drop-down. While it is non-null, Done
     * creates the appointment on the server instead of editing or returning it.
     */
    String pinId;

    TextView startDate;
    TextView endDate;
    /**
     * The adapter's own backing list. After addHints, index 0 is the placeholder Pin with a null
     * id, and the search results follow it.
     */
    List<Pin> mPins = new ArrayList<>();

    Boolean standalone = false;

    /**
     * Emails that onCalendarClick matches users against.
     */
    private List<String> mCalendars;
    /**
     * The assigned user's id. It comes from the parcel or the calendar dialog and is copied into
     * realAppointment on Done.
     */
    private Integer mUserAssignedToId;

    /**
     * Reads the "defcalendar" preference, then falls back to the "EMAIL" preference, then to null.
     */
    String getDefaultCalendar() {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getString("defcalendar",
                sharedPref.getString("EMAIL", null));
    }

    /**
     * Returns the "selectedcalendars" preference set, or a one-element set holding the default
     * calendar; when that is null, the element is null.
     */
    Set<String> getSelectedCalendars() {
        String defCal = getDefaultCalendar();
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        return sharedPref.getStringSet(
                "selectedcalendars",
                new HashSet<>(Arrays.asList(defCal)));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_appointment);

        // Must follow setContentView, because the injector looks these ids up in the inflated
        // layout.
        ButterKnife.inject(this);

        standalone= getIntent().getBooleanExtra("Standalone_appointment",false);
        mCalendars = getIntent().getStringArrayListExtra(CALENDARS);
        // A missing or empty extra both count as absent, so the preference selection is used.
        if (mCalendars == null || mCalendars.isEmpty()) {
            mCalendars = new ArrayList<>(getSelectedCalendars());
        }

        // Only a standalone appointment lets the user search for and attach a pin.
        if( standalone ) {
            pinNamesAdapter = new PinNamesAdapter(this, mPins);
            pinNameTextView.setAdapter(pinNamesAdapter);
            // A threshold of 1 lets the drop-down open after a single typed character.
            pinNameTextView.setThreshold(1);
            pinNameTextView.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Text set by choosing a drop-down item counts as a completion, so it does not
                    // start another server search for the chosen address.
                    if (!pinNameTextView.isPerformingCompletion()) {
                        populateAutoComplete();
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });

            // Focusing the field shows whatever hints the last search left in mPins.
            pinNameTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if( hasFocus )
                        pinNameTextView.showDropDown();
                };
            });


            pinNameTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The filter republishes mPins unchanged, so the drop-down position is also
                    // the index into mPins.
                    Pin p = mPins.get(position);
                    // Only the placeholder row that addHints puts first has a null id, and
                    // choosing it starts pin creation instead of linking a pin.
                    if( p.id == null ) {
                        addPin();
                    } else {
                        pinId = p.id;
                        // The title takes the pin's status text, and the location takes its
                        // one-line address.
                        appointmentTitle.setText(p.status);
                        appointmentLocation.setText(p.oneLineAddress());
                    }
                }
            });

            // Runs a first search with the current text so the list is filled before any typing.
            populateAutoComplete();
        }

        // Full month name, two-digit day, year, two spaces, then 12-hour time with an AM/PM
        // marker.
        formatter = new SimpleDateFormat("MMMM dd, yyyy  h:mm a");
        startDate = findViewById(R.id.start_date);
        endDate = findViewById(R.id.end_date);
        startDate.setText(formatter.format(roundToNextWholeHour(new Date())));
        duration = 60;
        // Rounding twice puts the default end one hour after the default start. At 14:20 the start
        // is 15:00, and the second rounding of 15:00 gives 16:00, which matches duration 60.
        endDate.setText(formatter.format(roundToNextWholeHour(roundToNextWholeHour(new Date()))));

        //get appointment information passed in the intent
        Intent myIntent = getIntent();
        // These plain extras are the fallback, and a parcelled appointment overrides status and
        // location below.
        String status = myIntent.getStringExtra("status");
        String location = myIntent.getStringExtra("location");
        String appointment = myIntent.getStringExtra("dateString");
        EditText appointmentNotes = findViewById(R.id.appointment_notes);

        realAppointment = myIntent.getParcelableExtra("APPOINTMENT");
        if (realAppointment != null) {
            status = realAppointment.name;
            location = realAppointment.location;
            startDate.setText(formatter.format(realAppointment.start));
            // The end is the start plus duration minutes in milliseconds. For example, duration 45
            // adds 2,700,000 ms.
            endDate.setText(formatter.format(new Date(realAppointment.start.getTime() + realAppointment.duration * 60 * 1000)));
            duration = realAppointment.duration;
            mUserAssignedToId = realAppointment.userIdAssignedTo;
            // When no user matches the id, the calendar label keeps its layout text.
            User u = UserHelper.getInstance().user(realAppointment.userIdAssignedTo);
            if (u != null) {
                calendarTextView.setText(u.realmGet$fullName());
            }

            // Delete is offered only for an appointment the server already knows, meaning one with
            // an id.
            deleteLayout.setVisibility(realAppointment.id != null ? View.VISIBLE : View.GONE);
            // The pin row shows in standalone mode or when the appointment is linked to a pin,
            // while go-to-pin needs an actual link.
            pinNameLayout.setVisibility( standalone || realAppointment.pinId != null ? View.VISIBLE : View.GONE );
            gotopinButton.setVisibility(realAppointment.pinId != null ? View.VISIBLE : View.GONE);

            // A linked pin shows its address and the field is disabled, so the link cannot be
            // changed here.
            if (realAppointment.pinId != null) {
                com.belnera.realm.Pin pin = PinHelper.getInstance().pin(realAppointment.pinId);
                pinNameTextView.setText(pin.oneLineAddress());
                pinNameTextView.setEnabled(false);
            }

            if (realAppointment.description != null) {
                appointmentNotes.setText(realAppointment.description);
            }

        }

        // These run after the parcel block so the parcel's name and location take precedence. The
        // cursor is then placed at the end of the title.
        appointmentTitle.setText(status);
        appointmentTitle.setSelection(appointmentTitle.getText().length());

        appointmentLocation.setText(location);

        ImageView closeButton = findViewById(R.id.close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Button doneButton = findViewById(R.id.done_button);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prevent multiple calls
                if (done) return;
                // done is cleared again when the save fails, so Done can be tapped again.
                done = true;

                // Text form "H:MM" used only for the result extras. Within this handler it hides
                // the minutes field of the same name.
                String duration = "";
                try {
                    // If either label fails to parse, the rest of the try is skipped.
                    // realAppointment then keeps its old values and the text duration stays empty,
                    // but the save branches below still run.
                    Date start = formatter.parse(startDate.getText().toString());
                    Date end = formatter.parse(endDate.getText().toString());
                    long diff = end.getTime() - start.getTime();
                    // A negative span becomes "1:00", and a span of 24 hours or more becomes
                    // "23:59".
                    if (diff < 0) {
                        duration = "1:00";
                    } else if (diff >= 24 * 60 * 60 * 1000) {
                        duration = "23:59";
                    } else {
                        // For example, 3,900,000 ms gives 65 minutes, which is hour 1 and "5"
                        // minutes, padded to "1:05".
                        long min = diff / 1000 / 60;
                        long hour = min / 60;
                        String mins = (min - hour * 60) + "";
                        if (mins.length() == 1) {
                            mins = "0" + mins;
                        }
                        duration = hour + ":" + mins;
                    }
                    if (realAppointment != null) {
                        realAppointment.start = start;
                        // For example, 5,400,000 ms gives 90 minutes; clamped as the text above.
                        realAppointment.duration = diff < 0 ? 60 : (int) Math.min(diff / 1000 / 60, 23 * 60 + 59);
                        realAppointment.name = appointmentTitle.getText().toString();
                        realAppointment.location = appointmentLocation.getText().toString();
                        realAppointment.description = appointmentNotes.getText().toString();
                        realAppointment.userIdAssignedTo = mUserAssignedToId;
                        // Without a newly picked pin, the appointment's existing pinId is kept.
                        if (pinId != null) realAppointment.pinId = pinId;
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }

                // Branch order matters. A picked pin always creates a new appointment through
                // addAppointment, even when realAppointment has an id.
                if( pinId != null ) {
                    // A service is built for each call with the current auth token.
                    SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class,
                            LocalUser.getInstance(AppointmentActivity.this).getAuthToken() );
                    Call<Appointment> call = service.addAppointment(realAppointment);
                    call.enqueue(new Callback<Appointment>() {
                        @Override
                        public void onResponse(Call<Appointment> call, Response<Appointment> response) {
                            // Any code below 400 counts as success. Otherwise the screen stays
                            // open with a message.
                            if( response.code() < 400 ) {
                                Intent resultIntent = new Intent();
                                // Returns the server's body, whereas editAppointment returns the
                                // local object.
                                resultIntent.putExtra("APPOINTMENT", response.body());
                                setResult(RESULT_OK, resultIntent);
                                finish();
                            } else {
                                done = false;
                                ToastHelper.makeSingletoneToast("The appointment could not be saved");
                            }
                        }

                        @Override
                        public void onFailure(Call<Appointment> call, Throwable t) {
                            done = false;
                            ToastHelper.makeSingletoneToast("The appointment could not be saved");
                        }
                    });
                } else if (realAppointment != null && realAppointment.id != null) {
                    editAppointment(realAppointment);
                } else {
                    // Extras carry the raw label texts, the "H:MM" span and realAppointment, which
                    // may be null here.
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("startTime", startDate.getText().toString());
                    resultIntent.putExtra("endTime", endDate.getText().toString());
                    resultIntent.putExtra("duration", duration);
                    resultIntent.putExtra("title", appointmentTitle.getText().toString());
                    resultIntent.putExtra("location", appointmentLocation.getText().toString());
                    resultIntent.putExtra("notes", appointmentNotes.getText().toString());
                    resultIntent.putExtra("APPOINTMENT", realAppointment);
                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            }
        });

        // Same pattern as the field formatter, held in a local that hides it for the rest of
        // onCreate.
        SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy  h:mm a");
        // dateString is expected as "start -- H:MM", and any text containing "null" is ignored.
        if (appointment != null && !appointment.contains("null")) {
            String[] temp = appointment.split(" -- ");

            if (temp.length >= 2) {
                startDate.setText(temp[0]);
                String durationList[] = temp[1].split(":");
                // For example, "... -- 1:30" splits into "1" and "30", giving 60 + 30 = 90
                // minutes, so the end is set 90 minutes after the parsed start.
                this.duration = Integer.parseInt(durationList[0].trim()) * 60 + Integer.parseInt(durationList[1].trim());
                Date date = new Date();
                try {
                    // If the start text does not parse, the end is computed from the current time
                    // instead.
                    date = formatter.parse(temp[0]);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                Date end = new Date(date.getTime() + (duration * 60000));
                endDate.setText(formatter.format(end));
                // After this, a new start pick leaves the end where this parse put it.
                duration = 0;
            }
        }

        RelativeLayout startDateLayer = findViewById(R.id.start_date_layer);
        startDateLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                showStartDatePicker();
            }
        });

        RelativeLayout endDateLayer = findViewById(R.id.end_date_layer);
        endDateLayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDatePicker();
            }
        });
    }

    private void addPin() {

        // The location arrives through a callback, so the pin screen opens only after the lookup
        // completes.
        LocationUtils.getInstance(this).getUserLocation(new AsyncCallback<Location>() {

            @Override
            public void onOperationCompleted(Location result) {
                Intent intent = new Intent(AppointmentActivity.this, AddEditActivity.class);
                // "map_clicked_loc" is added only for a known location, while "mUserLocation" is
                // added even when the result is null.
                if (result != null) intent.putExtra("map_clicked_loc", result);
                intent.putExtra("mUserLocation", result);
                intent.putExtra("APPOINTMENT", realAppointment );
                intent.putExtra("Standalone_appointment", true );
                AppointmentActivity.this.startActivityForResult(intent, NEW_PIN_REQUEST);
            }
        });
        
    }
    @OnClick(R.id.deleteButton)
    void onDeleteClick(View v) {
        // onCreate shows the delete row for a parcelled appointment with an id and hides it when
        // the id is null.
        deleteAppointment(realAppointment);
    }

    @OnClick(R.id.calendarLayout)
    void onCalendarClick(View v) {
        // Both lists are filled in the same loop, so dialog index i names the same user in each.
        final List<User> users = new ArrayList<>();
        final List<String> userFullNames = new ArrayList<>();
        for (User u : UserHelper.getInstance().users()) {
            if (mCalendars.contains(u.realmGet$emailAddress())) {
               users.add(u);
               userFullNames.add(u.realmGet$fullName());
            }
        }
        // Choosing a name stores that user's id for Done and shows the name, and cancel changes
        // nothing.
        new MaterialDialog.Builder(this)
                .negativeText(android.R.string.cancel)
                .items(userFullNames.toArray(new String[0]))
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog materialDialog, View view, int i, CharSequence charSequence) {
                        materialDialog.dismiss();
                        User s = users.get(i);
                        mUserAssignedToId = s.realmGet$id();
                        calendarTextView.setText(s.realmGet$fullName());
                    }
                }).show();
    }

    @OnClick(R.id.gotopinbutton)
    void onGoToPinClick(View v) {
        Intent intent = new Intent(this, PinDetailActivity.class);
        // onCreate shows this button only when realAppointment has a pinId.
        intent.putExtra("pin_id",realAppointment.pinId);
        startActivity(intent);
    }

    /**
     * A response below 400 finishes with the locally edited realAppointment, not the server body.
     * An error code or a transport failure keeps the screen open with a message.
     */
    private void editAppointment(Appointment appointment) {
        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class,
                LocalUser.getInstance(this).getAuthToken() );
        Call<Appointment> call = service.editAppointment(appointment.id, appointment);
        call.enqueue(new Callback<Appointment>() {
            @Override
            public void onResponse(Call<Appointment> call, Response<Appointment> response) {
                if (response.code() < 400) {
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra("APPOINTMENT", realAppointment );
                    setResult(RESULT_OK, resultIntent);
                    finish();
                } else {
                    done = false;
                    ToastHelper.makeSingletoneToast("The appointment could not be saved");
                }
            }

            @Override
            public void onFailure(Call<Appointment> call, Throwable t) {
                // String.valueOf keeps a null message from breaking the log call.
                Log.d("editAppointment", String.valueOf(t.getMessage()));
                done = false;
                ToastHelper.makeSingletoneToast("The appointment could not be saved");
            }
        });
    }

    /**
     * Any response, whatever its status code, sets RESULT_OK and finishes. A transport failure
     * only logs, and the screen stays open.
     */
    private void deleteAppointment(Appointment appointment) {
        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class,
                LocalUser.getInstance(this).getAuthToken() );
        Call<Void> call = service.deleteAppointment(appointment.id);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                Intent resultIntent = new Intent();
                setResult(RESULT_OK, resultIntent);
                finish();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                Log.d("deleteAppointment", String.valueOf(t.getMessage()));
            }
        });
    }

    @Override
    protected void onPause() {
        // Hides the keyboard while this activity's window is still in front.
        CommonHelpers.hideKeyboard(this);
        super.onPause();
    }

    /**
     * Each call enqueues its own request, so hints are replaced in the order the responses arrive.
     */
    private void populateAutoComplete() {
        String text = pinNameTextView.getText().toString();

        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class,
                LocalUser.getInstance(this).getAuthToken() );

        Map<String, Object> map = new HashMap<>();

        // The field ids FieldHelper returns for the listed names are joined with "|" for the
        // definitionIds parameter, and the request asks for the first page of 50 matching the
        // typed text.
        String ids = StringUtils.join( FieldHelper.getInstance()
                    .idsByNames(Arrays.asList("Name","","","")),"|");
        map.put("definitionIds", ids );
        map.put("pageNumber",1);
        map.put("pageSize", 50);
        map.put("search", text );

        Call<PagedResult> call = service.paged( map );
        call.enqueue(new Callback<PagedResult>() {
            @Override
            public void onResponse(Call<PagedResult> call, Response<PagedResult> response) {
                // An error code or a failure leaves the previous hints in place.
                if( response.code() < 400 ) {
                    addHints(response.body().results);
                }
            }

            @Override
            public void onFailure(Call<PagedResult> call, Throwable t) {

            }
        });
    }

    /**
     * Rebuilds mPins in place because the adapter holds this same list, so notifyDataSetChanged is
     * enough to refresh it.
     */
    private void addHints(List<Pin> results) {

        mPins.clear();

        // + New Pin option
        mPins.add(new Pin());

        mPins.addAll(results);

        pinNamesAdapter.notifyDataSetChanged();
    }

    private boolean done = false;
    /**
     * Adds one hour, then zeroes minutes and seconds. 09:59:30 becomes 10:00, and an exact
     * 10:00:00 becomes 11:00.
     */
    private Date roundToNextWholeHour(Date date) {
        Calendar c = new GregorianCalendar();
        c.setTime(date);
        c.add(Calendar.HOUR, 1);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        return c.getTime();
    }

    /**
     * Adds min minutes through the calendar, so negative values move backwards.
     */
    private Date getEndDate(Date date, int min) {
        Calendar c = new GregorianCalendar();
        c.setTime(date);
        c.add(Calendar.MINUTE, min);
        return c.getTime();
    }

    /**
     * The end becomes the start label plus duration minutes. If the start label does not parse,
     * the end label is left as it was.
     */
    private void setEndDate(int duration) {
        try {
            Date date = formatter.parse(startDate.getText().toString());
            endDate.setText(formatter.format(this.getEndDate(date, duration)));
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Date then time pickers run in sequence, starting from realAppointment.start (now without
     * one). The end moves with the start only while duration is non-zero.
     */
    private void showStartDatePicker() {
        Calendar calendar = Calendar.getInstance();
        if (realAppointment != null) calendar.setTime(realAppointment.start);
        TimeDialogs.showDatePicker(getSupportFragmentManager(), calendar, new AsyncCallback<Calendar>() {
            @Override
            public void onOperationCompleted(Calendar calendar) {
                // The time picker opens with the calendar the date picker returned, so the chosen
                // day is kept.
                TimeDialogs.showTimePicker(getSupportFragmentManager(), calendar, new AsyncCallback<Calendar>() {
                    @Override
                    public void onOperationCompleted(Calendar calendar) {
                        startDate.setText(formatter.format(calendar.getTime()));
                        if (realAppointment != null) realAppointment.start = calendar.getTime();
                        if(duration != 0)
                            setEndDate(duration);
                    }
                });
            }
        });
    }

    /**
     * Picking an end recomputes the duration from realAppointment.start, if any, and zeroes
     * duration, so a later start change no longer moves the end.
     */
    private void showEndDatePicker() {
        Calendar calendar = Calendar.getInstance();
        // The end picker starts from the appointment's current end, or from now when there is no
        // appointment.
        if (realAppointment != null) calendar.setTime(new Date(realAppointment.start.getTime() + realAppointment.duration * 60 * 1000));
        TimeDialogs.showDatePicker(getSupportFragmentManager(), calendar, new AsyncCallback<Calendar>() {
            @Override
            public void onOperationCompleted(Calendar calendar) {
                TimeDialogs.showTimePicker(getSupportFragmentManager(), calendar, new AsyncCallback<Calendar>() {
                    @Override
                    public void onOperationCompleted(Calendar calendar) {
                        endDate.setText(formatter.format(calendar.getTime()));
                        if (realAppointment != null) {
                            // The milliseconds from the start to the picked end become minutes.
                            // For example, a pick two hours after the start gives 7,200,000 ms,
                            // which is 120 minutes.
                            long diff = calendar.getTimeInMillis() - realAppointment.start.getTime();
                            realAppointment.duration = (int) diff / 1000 / 60;
                        }
                        duration = 0;
                    }
                });
            }
        });
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every OK result finishes this screen with realAppointment, whatever the request code.
        // Any other result keeps the screen open.
        super.onActivityResult(requestCode, resultCode, data);

        if( resultCode == RESULT_OK) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("APPOINTMENT", realAppointment );
            setResult(RESULT_OK, resultIntent);
            finish();
        }
    }

    /**
     * Draws mPins rows for the pin drop-down and uses a filter that never narrows them, so all
     * filtering is done by the server search.
     */
    public class PinNamesAdapter extends ArrayAdapter<Pin>
    {
        private LayoutInflater inflater;

        public PinNamesAdapter(Context context,
                                    List<Pin> pins) {
            super(context, 0, pins);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Reuses a recycled row when one is given and inflates a new one otherwise.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.pinname, parent, false);
            }

            TextView tv = convertView.findViewById(R.id.pinNameTextView);
            ImageView iv = convertView.findViewById(R.id.statusImageView);

            Pin p = getItem(position);
            // Real pins show their address and status icon, and the placeholder row shows the
            // new-pin label with no icon.
            if( p.id != null ) {
                tv.setText(p.oneLineAddress());
                Status st = StatusHelper.getInstance().status(p.status);
                iv.setImageBitmap(st.icon());
            } else {
                tv.setText("-- New Pin --");
                iv.setImageBitmap(null);
            }

            return convertView;
        }

        @Override
        public Filter getFilter()
        {
            return nameFilter;
        }

        /**
         * Converting a chosen item gives the pin's address, or empty text for the placeholder,
         * which clears the field when the new-pin row is picked.
         */
        Filter nameFilter = new Filter() {
            @Override
            public String convertResultToString(Object resultValue) {
                Pin p = (Pin) resultValue;
                return (p.id != null) ?
                        p.oneLineAddress() :
                        "";
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // The empty results are ignored, because publishResults republishes all of mPins.
                return new FilterResults();
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // mPins is this adapter's own list, which clear() empties, so it is copied first.
                List<Pin> pins = new ArrayList<>(mPins);
                // Clearing empties mPins itself, which is why the copy above is made first.
                clear();
                addAll(pins);
            }
        };
    }

}
