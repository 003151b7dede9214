/*
 * Drives a follow-up from a pin's detail screen through to the calendar under Robolectric. It
 * signs in as the manager and picks a manager-owned pin that already has an appointment from the
 * fake server's store. It then opens that pin's details, chooses the 3:00 pm slot and checks the
 * prefilled appointment screen. Finally it confirms the new appointment is appended to that pin in
 * the store, and that accepting the calendar offer starts an activity whose event lasts one hour.
 */
package com.belnera.fragments.map;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.CalendarContract;

import com.belnera.Driver;
import com.belnera.activities.pins.PinDetailActivity;
import com.belnera.server.Store;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import static com.belnera.fragments.AppointmentsFixture.COMPANY;
import static com.belnera.fragments.AppointmentsFixture.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A follow-up from pin details: the planner's hour picked, the prefilled appointment kept with the
 * pin, and the offer to put it in the device's calendar.
 */
@RunWith(RobolectricTestRunner.class)
public class FollowUpTest {

    /**
     * Created anew before each test and stopped after it.
     */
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
    public void aFollowUpFromThePlannerIsKeptWithThePinAndOfferedToTheCalendar() {
        home(driver, "manager@acme.test", "secret1");
        // The store must hold at least one manager-owned pin with an appointment; when several
        // match, the loop keeps the last one.
        JsonObject pin = null;
        for (JsonObject p : Store.objects(driver.server.store().company(COMPANY).getAsJsonArray("pins"))) {
            if (p.getAsJsonArray("appointments").size() > 0 && p.get("userName").getAsString().startsWith("manager")) {
                pin = p;
            }
        }
        // The pin travels by its server id in the "pin_id" extra, the same key the map panel uses
        // to open details.
        driver.launch(new Intent(RuntimeEnvironment.getApplication(), PinDetailActivity.class)
                .putExtra("pin_id", pin.get("id").getAsString()));
        driver.click("followUpButton");
        driver.click("3:00 pm");
        String shown = driver.show();
        assertTrue(shown, shown.startsWith("== AppointmentActivity"));
        assertTrue(shown, shown.contains("appointment_title: Interested"));
        assertTrue(shown, shown.contains("appointment_location: 12 Oak Street"));
        // The expected start is today's date in the default locale, as month name, two-digit day
        // and year, then two spaces and the chosen slot written "3:00 PM".
        assertTrue(shown, shown.contains("start_date: " + new SimpleDateFormat("MMMM dd, yyyy").format(new Date()) + "  3:00 PM"));

        driver.click("done_button");
        // Read back from the pin object taken from the store; a size of 2 means it held exactly
        // one appointment before, so the new one is at index 1.
        JsonArray kept = pin.getAsJsonArray("appointments");
        assertEquals(2, kept.size());
        assertEquals("Interested", kept.get(1).getAsJsonObject().get("name").getAsString());
        assertEquals(101, kept.get(1).getAsJsonObject().get("userIdAssignedTo").getAsInt());

        AlertDialog offer = (AlertDialog) driver.openDialog();
        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the click, so the calendar intent has
        // been started before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent event = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // End minus begin must be 60 * 60 * 1000 = 3,600,000 ms, so the offered event spans one
        // hour.
        assertEquals(60 * 60 * 1000L, event.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0)
                - event.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }
}
