package com.belnera.fragments;

import com.belnera.Driver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import static com.belnera.fragments.AppointmentsFixture.agenda;
import static com.belnera.fragments.AppointmentsFixture.home;
import static com.belnera.fragments.AppointmentsFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The agenda: the year's appointments of the chosen calendars under their day, a row opening
 * the appointment.
 */
@RunWith(RobolectricTestRunner.class)
public class AppointmentsFragmentTest {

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
    public void agendaListsTheOwnCalendarAndARowOpensTheAppointment() {
        home(driver, "manager@acme.test", "secret1");
        agenda(driver);
        // The rep's "Gutter quote" today is in a calendar not chosen.
        assertEquals(Arrays.asList("Roof inspection", "Team meeting"), rows(driver));
        String shown = driver.show();
        assertTrue(shown, shown.contains("separator: " + new SimpleDateFormat("MMM dd yyyy").format(new Date())));
        assertTrue(shown, shown.contains("action_calendar_add: Add"));

        driver.click("Roof inspection");
        shown = driver.show();
        assertTrue(shown, shown.startsWith("== AppointmentActivity"));
        assertTrue(shown, shown.contains("appointment_title: Roof inspection"));
        assertTrue(shown, shown.contains("calendarTextView: Maria Lopez"));
        assertTrue(shown, shown.contains("gotopinbutton: Go to pin"));
        assertTrue(shown, shown.contains("deleteButton: Delete appointment"));
    }
}
