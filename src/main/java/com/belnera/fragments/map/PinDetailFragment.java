/*
 * Shows one map pin held in Realm: its assignee, address and status, the built-in name, phone and
 * email values, custom field answers, appointments and status-change history. From these sections
 * the user can call, text, email, get directions, open documents, view the pin on the map or book
 * a follow-up. The pin is looked up by id through PinHelper and kept in mPin, and its id is saved
 * across recreation under the key saved_pin. initUI rebuilds every section from mPin, and it also
 * runs whenever Realm reports a change to the pin while the fragment is attached. Follow-up
 * booking and location verification run in child activities whose results return to
 * onActivityResult.
 */
package com.belnera.fragments.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.activities.PinStatusHistoryLocationActivity;
import com.belnera.activities.PinStatusLocationVerificationPopupActivity;
import com.belnera.activities.pins.AppointmentActivity;
import com.belnera.activities.pins.ImagesActivity;
import com.belnera.activities.pins.PlannerActivity;
import com.belnera.fragments.SPFragment;
import com.belnera.helpers.managers.ChurnZero;
import com.belnera.helpers.managers.PinHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.ExpandableListViewHelper;
import com.belnera.helpers.misc.IntentHelper;
import com.belnera.helpers.misc.SPMapHelper;
import com.belnera.helpers.misc.ToastHelper;
import com.belnera.models.HistoryRecord;
import com.belnera.realm.Change;
import com.belnera.realm.CustomValue;
import com.belnera.realm.Pin;
import com.belnera.retrofit.Appointment;
import com.belnera.retrofit.Field;
import com.belnera.retrofit.Me;
import com.belnera.views.ExpandableListAdapter;

import io.realm.RealmChangeListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class PinDetailFragment extends SPFragment {

    /**
     * This is the result extra key under which onViewOnMap returns the pin id, alongside result
     * code PIN_DETAIL_RESULT_OK.
     */
    public static final String PIN_DETAIL = "pin_detail";
    public static final int PIN_DETAIL_RESULT_OK = 9123;
    /**
     * Request code for the verification popup. A RESULT_OK reply is forwarded by onActivityResult
     * to the status-history location screen.
     */
    public static final int LOCATION_VERIFICATION_RESULT = 9124;

    @InjectView(R.id.pin_details_assigned_to_username) TextView mAssignedToTextView;
    @InjectView(R.id.pin_details_general_information_text_view) TextView mAddressTextView;
    @InjectView(R.id.pin_details_phone_text_view) TextView mPhoneTextView;
    @InjectView(R.id.pin_details_name_text_view) TextView mNameTextView;
    @InjectView(R.id.pin_details_mail_text_view) TextView mEmailTextView;
    @InjectView(R.id.pin_details_status_spinner) TextView mStatusTextView;
    @InjectView(R.id.pin_details_questions_section) LinearLayout mCustomQuestionsContainer;
    @InjectView(R.id.pin_details_view_history) LinearLayout mHistoryContainer;
    @InjectView(R.id.pin_details_phone_section) RelativeLayout mPhoneContainer;
    @InjectView(R.id.pin_details_name_section) RelativeLayout mNameContainer;
    @InjectView(R.id.pin_details_mail_section) RelativeLayout mEmailContainer;
    @InjectView(R.id.pin_details_appointment_section) LinearLayout mAppointmentSection;
    @InjectView(R.id.pin_details_scroll_view) ScrollView mScrollView;
    @InjectView(R.id.pin_details_directions_button) ImageView mDirectionsButton;

    /**
     * Earth radius in feet, about 20.9 million. distanceEarth multiplies the central angle by this
     * value, so its result is in feet.
     */
    final double earthRadiusFeet = 2.0908137152000003E07;

    /**
     * The pin on display. It stays null until getInstance or a restore sets it, and the lifecycle
     * methods and initUI check it for null or validity before use.
     */
    private Pin mPin;

    /**
     * Android recreates fragments through a public no-argument constructor, so the pin cannot be
     * passed in here. After recreation it comes back from the saved bundle instead.
     */
    public PinDetailFragment(){
    }

    /**
     * Sets mPin directly from PinHelper and also stores the id in the arguments under saved_pin.
     * onCreate reads the id only from a saved-instance bundle, never from these arguments.
     */
    public static PinDetailFragment getInstance(String pinId) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("saved_pin", pinId);

        PinDetailFragment detailFragment = new PinDetailFragment();
        detailFragment.mPin = PinHelper.getInstance().pin(pinId);
        detailFragment.setArguments(bundle);

        return detailFragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation mPin starts null, so the pin is reloaded by the id that
        // onSaveInstanceState stored.
        if (savedInstanceState != null) {
            String pinId = (String) savedInstanceState.getSerializable("saved_pin");
            this.mPin = PinHelper.getInstance().pin(pinId);
        }

        // The listener added here is removed from the same object in onDestroy. A null or invalid
        // pin gets no listener.
        if(mPin != null && mPin.isValid()) mPin.addChangeListener(changeListener);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 30 is the one openCalendar uses when it starts the planner or appointment
        // screen.
        if (requestCode == 30 && resultCode == Activity.RESULT_OK) {
            Appointment appointment = data.getParcelableExtra("APPOINTMENT");
            // A pin that has only a local id leaves pinId unset on the appointment. Otherwise the
            // appointment is linked to the pin's id.
            if (!mPin.realmGet$isLocalId()) {
                appointment.pinId = mPin.realmGet$id();
            }
            PinHelper.getInstance().addAppointment(appointment, mPin);

            // Rebuilds the custom section so the new appointment shows up. This also reapplies the
            // name and phone text that is read just below.
            initCustomValues();

            String phoneNumber = mPhoneTextView.getText() == null ? "" : mPhoneTextView.getText().toString();
            String nameText = mNameTextView.getText() == null ? "" : mNameTextView.getText().toString();


            // The duration is in minutes. For example, 60 gives 60 * 60 * 1000 = 3,600,000 ms
            // added to the start time to form the end time.
            setAppointment(appointment.start.getTime(),
                    appointment.start.getTime() + (appointment.duration * 60 * 1000L),
                    appointment.name,
                    appointment.location,
                    phoneNumber,
                    nameText,
                    appointment.description);
        }
        else if (requestCode == LOCATION_VERIFICATION_RESULT && resultCode == Activity.RESULT_OK){
            // The popup's extras are passed on unchanged to the history location screen. That
            // screen's reply under 1234 has no branch in this method.
            getSPActivity().track("pinDetails", "map");
            Intent intent = new Intent(getActivity(), PinStatusHistoryLocationActivity.class);
            intent.putExtras(data.getExtras());
            startActivityForResult(intent, 1234);
        }
    }

    /**
     * Keeps the display in step with Realm edits to the pin. It skips the rebuild when the
     * fragment is not attached to an activity.
     */
    RealmChangeListener<Pin> changeListener = new RealmChangeListener<Pin>() {
        @Override
        public void onChange(Pin pin) {
            if (isAdded()) initUI();
        }
    };

    /**
     * Asks the user before creating a calendar event, and OK hands every value to createEvent. Any
     * exception thrown by show is printed and no dialog appears.
     */
    private void setAppointment(final long beginTime, final long endTime, final String title, final String fullAddress, final String phoneNumber, final String name, final String notes) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
        alertDialog.setTitle("Add Event to Calendar");
        alertDialog.setMessage("Do you want to set appointment in Calendar app?");
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                createEvent(title, name, fullAddress, phoneNumber, beginTime, endTime, notes);
                dialog.cancel();
            }
        });
        alertDialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
            }
        });
        try {
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Starts the calendar-insert intent built by IntentHelper. When no app can handle it, the user
     * sees a toast instead.
     */
    private void createEvent(final String title, final String name, final String fullAddress, final String phoneNumber, final long startDate, final long endDate, final String notes) {
        try {
            Intent intent = IntentHelper.getIntentAddToCalendar(title, startDate, endDate, fullAddress, notes);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            ToastHelper.makeSingletoneToast(R.string.toast_calendar_app_not_installed);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the listener that onCreate added. The call is skipped when the pin is null or no
        // longer valid.
        if(mPin != null && mPin.isValid()) mPin.removeChangeListener(changeListener);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Nothing is saved for a missing or invalid pin, so after recreation mPin stays null and
        // initUI shows nothing.
        if(mPin != null && mPin.isValid()) outState.putSerializable("saved_pin", mPin.realmGet$id());
    }

    @Override
    public View getRootView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Restores mPin here only if onCreate found none, so that onDestroy removes the change
        // listener from the same pin object onCreate added it to.
        if (savedInstanceState != null && mPin == null) {
            String pinId = (String) savedInstanceState.getSerializable("saved_pin");
            mPin = PinHelper.getInstance().pin(pinId);
        }
        return inflater.inflate(R.layout.fragment_pin_detail, container, false);
    }

    @Override
    public void initUI() {
        // Returns before touching any view when the pin is missing or deleted, leaving whatever
        // was drawn before.
        if (mPin == null || !mPin.isValid()) return;

        initBasicPinInfo();
        initCustomValues();
        initStatusSpinner();
        initHistorySection();

        // Requests a rebuild of the activity's options menu every time the pin is redrawn.
        getActivity().invalidateOptionsMenu();


        // The listener is replaced on every initUI run. It reads mPin's coordinates at click time,
        // not at setup.
        mDirectionsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    Intent intent = IntentHelper.getDirectionsIntent(mPin.realmGet$latitude(), mPin.realmGet$longitude());
                    getActivity().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    ToastHelper.makeSingletoneToast(R.string.toast_maps_app_not_present);
                }
            }
        });
    }

    @OnClick(R.id.pin_details_general_information_section)
    public void onGeneralInformationSectionClicked(){
        // Uses the same directions intent as the button set up in initUI, but behind a Yes/No
        // confirmation dialog.
        new MaterialDialog.Builder(getActivity())
                .title("Get Directions?")
                .positiveText("Yes")
                .negativeText("No")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            Intent intent = IntentHelper.getDirectionsIntent(mPin.realmGet$latitude(), mPin.realmGet$longitude());
                            getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            ToastHelper.makeSingletoneToast(R.string.toast_maps_app_not_present);
                        }
                    }
                }).show();
    }

    @OnClick(R.id.address_map_button)
    public void onViewOnMap(){
        // Returns the pin id to whichever activity started the host, using result code
        // PIN_DETAIL_RESULT_OK. It then sets the static SPMapHelper.showPopUp flag and closes the
        // host activity.
        getSPActivity().track("pinDetails", "showOnMap");
        Intent intent = new Intent();
        intent.putExtra(PIN_DETAIL, mPin.realmGet$id());
        getActivity().setResult(PIN_DETAIL_RESULT_OK, intent);
        SPMapHelper.showPopUp = true;
        getActivity().finish();
    }

    @OnClick(R.id.pin_details_phone_section)
    public void onPhoneSectionClicked(){
        // Devices without telephony get a toast and no dialog.
        if (!IntentHelper.isTelephonyEnabled()) {
            ToastHelper.makeSingletoneToast(R.string.toast_telephony_not_available);
            return;
        }

        // Offers Call and SMS for the number currently displayed. The chosen item decides between
        // IntentHelper.makeCall and sendSMS, and both are built from the same text.
        new MaterialDialog.Builder(getActivity())
                .title(mPhoneTextView.getText())
                .items("Call", "SMS")
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {

                        Intent intent;
                        if (text == "Call") {
                            intent = IntentHelper.makeCall(mPhoneTextView.getText().toString());
                        } else {
                            intent = IntentHelper.sendSMS(mPhoneTextView.getText().toString());
                        }
                        getActivity().startActivity(intent);
                    }
                }).show();
    }

    @OnClick(R.id.pin_details_mail_section)
    public void onMailSectionClicked(){

        // Confirms before opening a mail intent addressed to the displayed email. If no mail app
        // is installed, the user sees a toast.
        new MaterialDialog.Builder(getActivity())
                .title("Email " + mEmailTextView.getText() + " ?")
                .positiveText("Yes")
                .negativeText("No")
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        try {
                            Intent intent = IntentHelper.sendEmail(mEmailTextView.getText().toString());
                            getActivity().startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            ToastHelper.makeSingletoneToast(R.string.toast_mail_app_not_installed);
                        }
                    }
                }).show();
    }

    @OnClick(R.id.pin_details_images_section)
    public void onImagesClick(){
        // Opens the documents screen for this pin. With mPin null, the screen starts without
        // PIN_ID or TITLE, and request code 123 has no branch in onActivityResult.
        getSPActivity().track("pinDetails", "docs");
        Intent intent = new Intent(getActivity(), ImagesActivity.class);
        if (mPin != null) {
            intent.putExtra("PIN_ID", mPin.realmGet$id());
            intent.putExtra("TITLE", mPin.oneLineAddress());
        }
        startActivityForResult(intent, 123);
    }

    /**
     * Fills the built-in rows first, then the custom section. Both read the pin's customValues, so
     * mPin must be non-null here.
     */
    public void initCustomValues() {
        addDefaultFields();
        addCustomFields();
    }

    /**
     * Only values in a built-in section whose field is named exactly Name, Phone or Email reach
     * the screen. If such a field is absent from customValues, its row keeps whatever visibility
     * it already had.
     */
    private void addDefaultFields() {
        for (CustomValue cv : mPin.realmGet$customValues()) {
            if (cv.realmGet$field().realmGet$sectionIsBuiltIn()) {
                switch (cv.realmGet$field().realmGet$name()) {
                    case "Name":
                        addName(cv.realmGet$stringValue());
                        break;
                    case "Phone":
                        addPhone(cv.realmGet$stringValue());
                        break;
                    case "Email":
                        addEmail(cv.realmGet$stringValue());
                        break;
                    default:
                        break;
                }
            }
        }
    }


    /**
     * A null or empty value hides the whole phone row, so no blank clickable section is left.
     */
    private void addPhone(String value) {
        if (value != null && !value.isEmpty()) {
            mPhoneContainer.setVisibility(View.VISIBLE);
            mPhoneTextView.setText(value);
        } else {
            mPhoneContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the same show-or-hide rule as addPhone to the name row.
     */
    private void addName(String value) {
        if (value != null && !value.isEmpty()) {
            mNameContainer.setVisibility(View.VISIBLE);
            mNameTextView.setText(value);
        } else {
            mNameContainer.setVisibility(View.GONE);
        }
    }

    private void addEmail(String value) {
        if (value != null && !value.isEmpty()) {
            mEmailContainer.setVisibility(View.VISIBLE);
            mEmailTextView.setText(value);
        } else {
            mEmailContainer.setVisibility(View.GONE);
        }
    }

    private boolean isDefaultField(Field field) {
        return field.sectionIsBuiltIn;
    }

    /**
     * Clears and refills the container on every call, so repeated initUI runs do not stack
     * duplicate rows. Appointment rows come first, then custom values in customValues order, while
     * built-in-section values are left to addDefaultFields.
     */
    public void addCustomFields() {
        mCustomQuestionsContainer.removeAllViews();
        mCustomQuestionsContainer.setVisibility(View.VISIBLE);

        addAppointment();

        for (CustomValue cv : mPin.realmGet$customValues()) {
            if (!cv.realmGet$field().realmGet$sectionIsBuiltIn()) {
                // Type names are matched exactly, and any type not listed falls through to plain
                // text.
                switch (cv.realmGet$field().realmGet$type()) {
                    case "ListBox":
                        addListBox(cv.realmGet$field().realmGet$name(), cv.realmGet$stringValue());
                        break;
                    // DropDown uses the same rendering as ListBox, so pipe-separated selections
                    // show as a comma list.
                    case "DropDown":
                        addListBox(cv.realmGet$field().realmGet$name(), cv.realmGet$stringValue());
                        break;
                    case "DateTime":
                        addTextView(cv.realmGet$field().realmGet$name(), cv.realmGet$stringValue(), true);
                        break;
                    case "NoteBox":
                        addNotesView(cv.realmGet$field().realmGet$name(), cv.realmGet$stringValue());
                        break;
                    // continue moves on to the next value, so Appointment-typed values add no row
                    // here. Appointment rows come from the pin's appointments list in
                    // addAppointment.
                    case "Appointment":
                        continue;
                    default:
                        addTextView(cv.realmGet$field().realmGet$name(), cv.realmGet$stringValue(), false);
                        break;
                }
            }
        }
    }

    private void addListBox(String fieldName, String value) {
        // Skips the row when the name or value is null or empty, or when the value is the literal
        // text null.
        if (fieldName != null && value != null && !fieldName.equals("") && !value.equals("") && !value.equals("null")) {


            View pinDetailView = View.inflate(getActivity(), R.layout.pin_details_item, null);

            TextView questionTextView = pinDetailView.findViewById(R.id.pin_details_question_text_view);
            TextView answerTextView = pinDetailView.findViewById(R.id.pin_details_answer_text_view);

            questionTextView.setText(fieldName);
            // The pipe is escaped because split takes a regular expression. For example,
            // Red|Blue|Green becomes Red, Blue, Green.
            String[] options = value.split("\\|");
            StringBuilder sb = new StringBuilder();
            String delim = "";
            // delim is empty only before the first option, so the list never starts with a comma.
            for (String option : options) {
                sb.append(delim).append(option);
                delim = ", ";
            }

            answerTextView.setText(sb.toString());

            mCustomQuestionsContainer.addView(pinDetailView);
        }
    }

    private void addTextView(String fieldName, String value, boolean isDate) {
        // Applies the same null, empty and literal-null filter as addListBox.
        if (fieldName != null && value != null && !fieldName.equals("") && !value.equals("") && !value.equals("null")) {
            View pinDetailView = View.inflate(getActivity(), R.layout.pin_details_item, null);

            TextView questionTextView = pinDetailView.findViewById(R.id.pin_details_question_text_view);
            TextView answerTextView = pinDetailView.findViewById(R.id.pin_details_answer_text_view);

            questionTextView.setText(fieldName);
            if (isDate) {
                Date date = null;
                // Every format is tried in order, and a later format that parses replaces an
                // earlier result. If no format parses the value, the answer keeps the layout's
                // default text, but the row is still added.
                String[] formatStrings = {"yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "M/d/yyyy H:mm:ss a"};
                for (String formatString : formatStrings) {
                    try {
                        // A trailing Z is rewritten to +0000 before each attempt. Each
                        // SimpleDateFormat uses the device's default locale and time zone.
                        date = new SimpleDateFormat(formatString).parse(value.replaceAll("Z$", "+0000"));
                    } catch (ParseException e) {
                        // not in this format, try the next one
                    }
                }

                if (date != null) {
                    // Output is the full month name, a two-digit day and a four-digit year.
                    SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy");
                    answerTextView.setText(formatter.format(date));
                }
            } else {
                answerTextView.setText(value);
            }




            mCustomQuestionsContainer.addView(pinDetailView);
        }
    }

    private void addNotesView(final String fieldName, final String value) {
        if (fieldName != null && value != null && !fieldName.equals("") && !value.equals("") && !value.equals("null")) {

            View pinDetailView = View.inflate(getActivity(), R.layout.pin_details_item, null);

            TextView questionTextView = pinDetailView.findViewById(R.id.pin_details_question_text_view);
            TextView answerTextView = pinDetailView.findViewById(R.id.pin_details_answer_text_view);

            questionTextView.setText(fieldName);
            answerTextView.setText(value);

            // Tapping a note opens its full text in a dialog with web addresses turned into links.
            pinDetailView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(fieldName);

                    TextView tv = new TextView(getActivity());
                    tv.setAutoLinkMask(Linkify.WEB_URLS);

                    float scale = getResources().getDisplayMetrics().density;
                    // Converts 20 dp to pixels with rounding. At density 2.0, 20 * 2.0 + 0.5 =
                    // 40.5, which truncates to 40.
                    int padding = (int) (20 * scale + 0.5f);

                    tv.setPadding(padding, padding, padding, padding);

                    tv.setText(value);
                    tv.setTextAppearance(getActivity(), android.R.style.TextAppearance_Medium);

                    alertDialog.setView(tv);
                    alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
                    // If the dialog cannot be shown, the exception is printed rather than raised.
                    try {
                        alertDialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            mCustomQuestionsContainer.addView(pinDetailView);
        }
    }



    /**
     * Adds one row per stored appointment, converting each to the Retrofit model for its start and
     * duration text. The follow-up button is shown only on the last row added, so with no
     * appointments there is neither a row nor a follow-up button.
     */
    private void addAppointment() {

        View pinDetailView = null;
        for (com.belnera.realm.Appointment app : mPin.realmGet$appointments()) {
            Appointment a = Appointment.fromRealmAppointment(app);

            pinDetailView = View.inflate(getActivity(), R.layout.pin_details_appointment_list_item, null);
            TextView label = pinDetailView.findViewById(R.id.pin_details_appointment_title);

            TextView fromTextView = pinDetailView.findViewById(R.id.pin_details_appointment_text_view);

            label.setText("Appointment");

            // Shows the full month, day and year, then two spaces, then the hour and minute with
            // AM/PM.
            SimpleDateFormat formatter = new SimpleDateFormat("MMMM dd, yyyy  h:mm a");
            fromTextView.setText(formatter.format(a.start) + " -- " + a.getDurationString());

            mCustomQuestionsContainer.addView(pinDetailView);
        }

        if (pinDetailView != null) {
            TextView followUpButton = pinDetailView.findViewById(R.id.followUpButton);
            followUpButton.setVisibility(View.VISIBLE);
            followUpButton.setOnClickListener(followupClickListener);
        }

    }

    /**
     * Books a follow-up titled with the pin's current status name and placed at the pin's one-line
     * address.
     */
    View.OnClickListener followupClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getSPActivity().track("pinDetails", "appointment");
            openCalendar(mPin.realmGet$status().realmGet$name(), mPin.oneLineAddress());
        }
    };

    /**
     * Fetches the current user through getSPActivity().me. Users with calendar access go to the
     * planner, and others go to the appointment editor with a default slot. Either way the result
     * comes back under request code 30.
     */
    private void openCalendar(final String status, final String location) {
        final Appointment appointment = new Appointment();
        appointment.location = location;
        appointment.name = status;

        getSPActivity().me(new AsyncCallback<Me>() {
            @Override
            public void onOperationCompleted(Me result) {
                Intent intent;

                if (result.canAccessCalendar) {
                    intent = new Intent(getActivity(), PlannerActivity.class);
                } else {
                    // The default slot is today at 17:00:00.000 in the device time zone, lasting
                    // 60 minutes and assigned to user id 0.
                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    calendar.set(Calendar.HOUR_OF_DAY, 17);
                    calendar.set(Calendar.MINUTE, 0);
                    calendar.set(Calendar.SECOND, 0);
                    calendar.set(Calendar.MILLISECOND, 0);
                    appointment.start = calendar.getTime();
                    appointment.duration = 60;
                    appointment.userIdAssignedTo = 0;

                    intent = new Intent(getActivity(), AppointmentActivity.class);
                }

                intent.putExtra("APPOINTMENT", appointment);
                // DATE carries the current time in epoch milliseconds.
                intent.putExtra("DATE", new Date().getTime());
                intent.putStringArrayListExtra("Calendars", new ArrayList<String>(getSelectedCalendars()));
                startActivityForResult(intent, 30);
            }
        });
    }

    /**
     * Falls back to the stored EMAIL value when defcalendar is not set, and to null when neither
     * key exists.
     */
    String getDefaultCalendar() {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        return sharedPreferences.getString("defcalendar", sharedPreferences.getString("EMAIL", null));
    }

    Set<String> getSelectedCalendars() {
        String defCal = getDefaultCalendar();

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The default set holds only the default calendar. If that value is null, the set holds a
        // single null element, because Arrays.asList wraps the one argument.
        return sharedPreferences.getStringSet("selectedcalendars", new HashSet<>(Arrays.asList(defCal)));

    }

    /**
     * History comes from PinHelper for the current pin. With mPin null, the section is left
     * untouched.
     */
    public void initHistorySection() {
        if (mPin != null) {
            updateHistory(PinHelper.getInstance().pinHistory(mPin));
        }
    }

    /**
     * Builds one expandable group titled with the status history string, with one child record per
     * change in the order PinHelper returned them. Any exception is printed, and the container
     * keeps whatever was built up to that point.
     */
    private void updateHistory(List<Change> list) {
        try {
            mHistoryContainer.removeAllViews();
            mHistoryContainer.setVisibility(View.VISIBLE);

            View pinDetailView = View.inflate(getActivity(), R.layout.pin_details_history_expandable_list_view, null);
            ExpandableListView expandableListView = pinDetailView.findViewById(R.id.pin_details_history_expandable_list_view);
            expandableListView.setFocusable(false);

            List<String> listDataHeader = new ArrayList<>();
            HashMap<String, List<HistoryRecord>> listDataChild = new HashMap<>();

            String header = getResources().getString(R.string.status_history);
            listDataHeader.add(header);

            List<HistoryRecord> historyRecordsFromNewest = new ArrayList<>();

            for (Change change : list) {
                HistoryRecord historyRecord = new HistoryRecord();
                historyRecord.setNewStatusBitmap(change.realmGet$status().icon());
                String dateText = change.niceDate();
                historyRecord.setLastUpdated(dateText);
                historyRecord.setUpdatedBy(change.realmGet$user().realmGet$fullName());
                historyRecord.setVerified(change.realmGet$verified());
                historyRecord.setLatitude(change.realmGet$userCurrentLatitude());
                historyRecord.setLongitude(change.realmGet$userCurrentLongitude());
                historyRecord.setStatusName(change.realmGet$status().realmGet$name());
                historyRecordsFromNewest.add(historyRecord);
            }

            listDataChild.put(header, historyRecordsFromNewest);
            ExpandableListAdapter listAdapter = new ExpandableListAdapter(getActivity(), listDataHeader, listDataChild);


            // History rows become clickable only when the signed-in user record is loaded and
            // allows location verification.
            if(SPActivity.Me != null && SPActivity.Me.canAccessLocationVerification) {
                expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
                    @Override
                    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                        // The flat list puts the single group header at position 0, so child i
                        // sits at flat position i + 1 while the group is expanded.
                        Object item = parent.getItemAtPosition(childPosition + 1);
                        if (item instanceof HistoryRecord) {
                            final HistoryRecord historyRecord = (HistoryRecord) item;
                            System.out.println("History record: " + historyRecord.getLastUpdated());

                            showVerificationPopupWith(historyRecord);
                        }

                        // Returning false leaves the click unconsumed, so the list's default
                        // handling still runs.
                        return false;
                    }
                });
            }

            expandableListView.setAdapter(listAdapter);
            ExpandableListViewHelper.setListViewHeight(expandableListView, 1);

            mHistoryContainer.addView(pinDetailView);
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Packs the record and its distance from the pin into extras, but with mPin null the popup
     * starts without them. The reply comes back to onActivityResult under
     * LOCATION_VERIFICATION_RESULT.
     */
    void showVerificationPopupWith(HistoryRecord record){
        ChurnZero.getInstance().trackEvent("Mobile Pin Verification View", null);
        getSPActivity().track("pinDetails", "verificationPopup");
        Intent intent = new Intent(getActivity(), PinStatusLocationVerificationPopupActivity.class);
        if (mPin != null) {
            intent.putExtra("PIN_ID", mPin.realmGet$id());
            intent.putExtra("STATUS_BITMAP",record.getNewStatusBitmap());
            intent.putExtra("LAT", record.getLatitude());
            intent.putExtra("LONG", record.getLongitude());
            intent.putExtra("UPDATED_BY", record.getUpdatedBy());
            intent.putExtra("LAST_UPDATED", record.getLastUpdated());
            intent.putExtra("VERIFIED", record.isVerified());
            // Distance in feet between where the change was recorded and the pin's own location.
            double distance = distanceEarth(record.getLatitude(), record.getLongitude(), mPin.realmGet$latitude(), mPin.realmGet$longitude());
            intent.putExtra( "DISTANCE", distance);
            intent.putExtra( "STATUS_NAME", record.getStatusName());
        }
        startActivityForResult(intent, PinDetailFragment.LOCATION_VERIFICATION_RESULT);
    }

    void launchMapActivityWith(HistoryRecord record){

    }

    public void initBasicPinInfo() {
        if (mPin != null) {
            // The assignee text is set only when the pin has a user. Otherwise the previous text
            // stays.
            if (mPin.realmGet$user() != null)
                mAssignedToTextView.setText(mPin.realmGet$user().realmGet$fullName());
            setAddress();
        }
    }

    public void initStatusSpinner(){
        if (mPin != null) {
            // Shows the status name on a background filled with the status color.
            mStatusTextView.setText(mPin.realmGet$status().realmGet$name());
            mStatusTextView.setBackgroundColor(mPin.realmGet$status().realmGet$color());
        }
    }

    private void setAddress() {
        if(mPin == null) return;
        // Uses the two-line form of the address, while the images screen and the follow-up booking
        // get the one-line form.
        this.mAddressTextView.setText(this.mPin.twoLineAddress());
    }

    /**
     * For example, 180 degrees gives Math.PI.
     */
    double deg2rad(double deg) {
        return (deg * Math.PI / 180.0);
    }

    double rad2deg(double rad) {
        return (rad * 180.0 / Math.PI);
    }

    // Great-circle distance in feet (haversine formula)
    double distanceEarth(double lat1d, double lon1d, double lat2d, double lon2d) {
        double lat1r, lon1r, lat2r, lon2r, u, v;
        lat1r = deg2rad(lat1d);
        lon1r = deg2rad(lon1d);
        lat2r = deg2rad(lat2d);
        lon2r = deg2rad(lon2d);
        // u and v are the sines of half the latitude and longitude differences. The expression
        // under the square root is the haversine of the central angle.
        u = Math.sin((lat2r - lat1r) / 2);
        v = Math.sin((lon2r - lon1r) / 2);
        // For example, two points 0.001 degrees of latitude apart on one meridian give u ≈
        // 8.727e-6 and v = 0. That yields an angle of about 1.745e-5 rad, or roughly 365 feet.
        return earthRadiusFeet * 2.0 * Math.asin(Math.sqrt(u * u + Math.cos(lat1r) * Math.cos(lat2r) * v * v));
    }
}
