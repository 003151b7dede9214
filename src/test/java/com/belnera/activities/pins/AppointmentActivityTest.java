/*
 * Robolectric tests drive the appointment editor through the Driver and check the test server's
 * store. AppointmentsFixture supplies sign-in, the agenda, its rows and the stored appointment
 * with a given title. The editor is reached from the agenda, by the calendar add menu, by tapping
 * an existing row or by a direct launch, and a save is made with done_button. when and dial set
 * dates by driving the date and time picker fragments found by tag, and pin, pinAt and pick look
 * up or choose pins. Several tests change the server's store while the editor is open, to check
 * how a save reacts when its pin or appointment is gone.
 */
package com.belnera.activities.pins;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.server.Store;
import com.fourmob.datetimepicker.date.DatePickerDialog;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

import static com.belnera.fragments.AppointmentsFixture.COMPANY;
import static com.belnera.fragments.AppointmentsFixture.agenda;
import static com.belnera.fragments.AppointmentsFixture.home;
import static com.belnera.fragments.AppointmentsFixture.rows;
import static com.belnera.fragments.AppointmentsFixture.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The appointment editor: a new appointment for a pin found by its address, editing one and
 * deleting one, a new pin made from it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentActivityTest {

    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void aNewAppointmentForAFoundPinIsPosted() {
        repWithoutPlanner();
        driver.menu(R.id.action_calendar_add);
        assertTrue(driver.show(), driver.show().contains("start_date: "));
        // Typing part of the street lists matching pins; picking one fills the title, here with
        // Interested.
        pick("Elm", "7 Elm Avenue");
        assertTrue(driver.show(), driver.show().contains("appointment_title: Interested"));
        driver.type(R.id.appointment_notes, "Measure the porch");
        driver.click("done_button");

        // stored finds the server's appointment by its title, here the text the editor filled in.
        JsonObject posted = stored(driver, "Interested");
        assertEquals("Measure the porch", posted.get("description").getAsString());
        assertEquals(102, posted.get("userIdAssignedTo").getAsInt());
        // No end was chosen, so the stored duration is 60.
        assertEquals(60, posted.get("duration").getAsInt());
        assertTrue(rows(driver).contains("Interested"));
    }

    @Test
    public void anEditKeepsItsPinAndADeleteRemovesIt() {
        home(driver, "manager@acme.test", "secret1");
        agenda(driver);
        // Read before editing, to check that the edit keeps the same pin.
        String pinId = stored(driver, "Roof inspection").get("pinId").getAsString();
        driver.click("Roof inspection");
        driver.type(R.id.appointment_title, "Roof inspection and quote");
        // Moved to tomorrow at 2 pm: the day tapped in the date picker, the hour set on the dial.
        Calendar moved = Calendar.getInstance();
        moved.add(Calendar.DAY_OF_MONTH, 1);
        // A 2 PM start moves the end to 3:00 PM, keeping the one-hour length.
        when("start_date_layer", moved, 14);
        // The pattern the end_date row shows, followed by two spaces and the time.
        String day = new SimpleDateFormat("MMMM dd, yyyy").format(moved.getTime());
        assertTrue(driver.show(), driver.show().contains("end_date: " + day + "  3:00 PM"));
        driver.click("done_button");
        JsonObject edited = stored(driver, "Roof inspection and quote");
        // Cleared to the whole hour the dial set, so the Date comparison below is exact.
        moved.set(Calendar.HOUR_OF_DAY, 14);
        moved.set(Calendar.MINUTE, 0);
        moved.set(Calendar.SECOND, 0);
        moved.set(Calendar.MILLISECOND, 0);
        assertEquals(moved.getTime(), new Gson().fromJson(edited.get("time"), Date.class));
        assertEquals(pinId, edited.get("pinId").getAsString());
        // JsonArray.contains compares field by field, so the pin's own list holds the edited
        // appointment too.
        assertTrue(pin(pinId).getAsJsonArray("appointments").contains(stored(driver, "Roof inspection and quote")));

        driver.click("calendarButton");
        driver.click("Team meeting");
        driver.click("deleteButton");
        assertNull(stored(driver, "Team meeting"));
        // Only the edited appointment is left in the agenda.
        assertEquals(Arrays.asList("Roof inspection and quote"), rows(driver));
    }

    @Test
    public void aNewPinMadeFromTheEditorTakesTheAppointment() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Location permission and a fix for the new pin's editor.
        driver.location(39.7801, -89.6411);
        repWithoutPlanner();
        driver.menu(R.id.action_calendar_add);
        // The New Pin suggestion opens the pin editor instead of choosing an existing pin.
        pick("Ma", "-- New Pin --");
        assertTrue(driver.current() instanceof AddEditActivity);
        driver.click("add_edit_address");
        driver.type(R.id.add_edit_house_number, "31");
        driver.type(R.id.add_edit_street_name, "Maple Lane");
        driver.type(R.id.add_edit_city, "Springfield");
        driver.back();
        driver.menu(R.id.action_add_edit_save);

        // After the save the app returns home, with the appointment attached to the new pin.
        assertTrue(driver.current() instanceof HomeActivity);
        JsonObject made = null;
        // Keeps the last match; if no pin is on that street, made stays null and the next step
        // throws.
        for (JsonObject pin : Store.objects(driver.server.store().company(COMPANY).getAsJsonArray("pins"))) {
            if ("Maple Lane".equals(pin.getAsJsonObject("location").get("street").getAsString())) {
                made = pin;
            }
        }
        JsonObject a = made.getAsJsonArray("appointments").get(0).getAsJsonObject();
        assertEquals(102, a.get("userIdAssignedTo").getAsInt());
        assertEquals(60, a.get("duration").getAsInt());
    }

    @Test
    public void oneOpenedWithoutAnAppointmentTakesItsDatesAndGoesBackUnsaved() {
        home(driver, "manager@acme.test", "secret1");
        // Opened with the standalone flag instead of from an agenda row, so the editor hands its
        // values back as a result.
        AppointmentActivity editor = driver.launch(new Intent(RuntimeEnvironment.getApplication(), AppointmentActivity.class)
                .putExtra(AppointmentActivity.STANDALONE_APPOINTMENT, true));
        driver.type(R.id.appointment_title, "Porch check");
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 2);
        // Start 2 PM and end 4 PM on the same day, two days ahead, which gives the 2:00 duration
        // checked below.
        when("start_date_layer", day, 14);
        when("end_date_layer", day, 16);
        driver.click("done_button");

        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        assertEquals("Porch check", result.getStringExtra("title"));
        assertEquals(new SimpleDateFormat("MMMM dd, yyyy").format(day.getTime()) + "  4:00 PM", result.getStringExtra("endTime"));
        assertEquals("2:00", result.getStringExtra("duration"));
        // Nothing reached the server.
        assertNull(stored(driver, "Porch check"));
    }

    @Test
    public void aNewAppointmentRefusedForAGonePinIsSavedWithAnother() {
        repWithoutPlanner();
        driver.menu(R.id.action_calendar_add);
        pick("Elm", "7 Elm Avenue");
        // Meanwhile the pin is deleted on another device.
        JsonArray pins = driver.server.store().company(COMPANY).getAsJsonArray("pins");
        // Removed from the server's store only, so the app still offers it while the save is
        // refused.
        pins.remove(pinAt("7 Elm Avenue"));
        driver.click("done_button");
        // The refused save leaves the editor open for another pick.
        assertTrue(driver.current() instanceof AppointmentActivity);

        pick("Elm", "3 Elm Avenue");
        driver.click("done_button");
        // Saved under the second pin, with that pin's status as its title.
        assertEquals(pinAt("3 Elm Avenue").get("id"), stored(driver, "Not Interested").get("pinId"));
    }

    @Test
    public void anEditOfAnAppointmentDeletedMeanwhileIsNotTakenAsSaved() {
        home(driver, "manager@acme.test", "secret1");
        agenda(driver);
        JsonObject roof = stored(driver, "Roof inspection");
        driver.click("Roof inspection");
        // Deleted from the server's copy while the editor is still open.
        pin(roof.get("pinId").getAsString()).getAsJsonArray("appointments").remove(roof);
        driver.type(R.id.appointment_title, "Roof inspection and quote");
        driver.click("done_button");
        // The failed save keeps the editor open and shows a toast instead of closing.
        assertTrue(driver.current() instanceof AppointmentActivity);
        assertEquals("The appointment could not be saved", ShadowToast.getTextOfLatestToast());
    }

    /** Taps this date row, picks the day in the date picker, then the hour on the time picker's dial. */
    private void when(String layer, Calendar day, int hour) {
        // Tapping the row opens the picker fragment tagged date picker.
        driver.click(layer);
        FragmentManager pickers = ((AppointmentActivity) driver.current()).getSupportFragmentManager();
        ((DatePickerDialog) pickers.findFragmentByTag("date picker")).onDayOfMonthSelected(
                day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        // Done closes the date picker, and the time picker tagged time picker follows.
        driver.click("Done");
        // The dial is searched for inside the time picker's view and set to the whole hour.
        dial(pickers.findFragmentByTag("time picker").getView()).setTime(hour, 0);
        driver.click("Done");
    }

    /**
     * Depth-first search of the view tree that returns the first RadialPickerLayout, or null if
     * there is none.
     */
    private static RadialPickerLayout dial(View view) {
        if (view instanceof RadialPickerLayout) {
            return (RadialPickerLayout) view;
        }
        // The loop condition also skips plain views, which have no children.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RadialPickerLayout found = dial(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Linear scan by id string; null when no pin has it.
     */
    private JsonObject pin(String id) {
        for (JsonObject pin : Store.objects(driver.server.store().company(COMPANY).getAsJsonArray("pins"))) {
            if (pin.get("id").getAsString().equals(id)) {
                return pin;
            }
        }
        return null;
    }

    /** The backend's pin at this address, such as "7 Elm Avenue". */
    private JsonObject pinAt(String address) {
        for (JsonObject pin : Store.objects(driver.server.store().company(COMPANY).getAsJsonArray("pins"))) {
            JsonObject l = pin.getAsJsonObject("location");
            // The address is the house number and street joined by one space.
            if (address.equals(l.get("houseNumber").getAsString() + " " + l.get("street").getAsString())) {
                return pin;
            }
        }
        return null;
    }

    private void repWithoutPlanner() {
        // The rights are edited in the server's store before sign-in, so the app loads the rep
        // without canAccessCalendar.
        JsonObject rep = Store.user(driver.server.store().company(COMPANY), "rep@acme.test");
        rep.getAsJsonArray("rights").remove(new JsonPrimitive("canAccessCalendar"));
        home(driver, "rep@acme.test", "secret2");
        agenda(driver);
    }

    /** Types into the pin field and taps the suggestion that shows this. */
    private void pick(String typed, String shown) {
        // Typing lists matching suggestions, and the click finds the one showing this label.
        driver.type(R.id.appointment_pinname, typed);
        driver.click(shown);
    }
}
