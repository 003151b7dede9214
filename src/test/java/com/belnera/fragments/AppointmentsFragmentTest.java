/*
 * Signs in as the manager, opens the agenda from the drawer and checks its rows, the dotted days
 * of its calendar, the day separator and the add action. It then opens a row's appointment.
 * markedDays walks the calendar's view tree and collects the text of each shown day cell that
 * carries a dot span.
 */
package com.belnera.fragments;

import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnera.Driver;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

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
        // home stores the sign-in and launches HomeActivity. agenda picks the drawer's
        // appointments item and returns the fragment in the container.
        home(driver, "manager@acme.test", "secret1");
        AppointmentsFragment agenda = agenda(driver);
        // The rep's "Gutter quote" today is in a calendar not chosen.
        assertEquals(Arrays.asList("Roof inspection", "Team meeting"), rows(driver));
        // The dots expected are today and tomorrow, compared by day of month. For example, on the
        // 31st, add rolls into the next month, so the set is {"31", "1"}.
        Calendar day = Calendar.getInstance();
        Set<String> days = new HashSet<>(Arrays.asList(String.valueOf(day.get(Calendar.DAY_OF_MONTH))));
        day.add(Calendar.DAY_OF_MONTH, 1);
        days.add(String.valueOf(day.get(Calendar.DAY_OF_MONTH)));
        // markedDays fills the empty set passed in and returns it.
        assertEquals(days, markedDays(agenda.calendarView, new HashSet<String>()));
        String shown = driver.show();
        // The separator uses "MMM dd yyyy" in the default locale: the month abbreviation, a
        // two-digit day and the year.
        assertTrue(shown, shown.contains("separator: " + new SimpleDateFormat("MMM dd yyyy").format(new Date())));
        assertTrue(shown, shown.contains("action_calendar_add: Add"));

        driver.click("Roof inspection");
        shown = driver.show();
        // The appointment screen must be on top, showing the calendar's owner, the pin button and
        // delete.
        assertTrue(shown, shown.startsWith("== AppointmentActivity"));
        assertTrue(shown, shown.contains("appointment_title: Roof inspection"));
        assertTrue(shown, shown.contains("calendarTextView: Maria Lopez"));
        assertTrue(shown, shown.contains("gotopinbutton: Go to pin"));
        assertTrue(shown, shown.contains("deleteButton: Delete appointment"));
    }

    /** The numbers of the shown calendar days that carry a dot. */
    private static Set<String> markedDays(View view, Set<String> marked) {
        // Only text views holding a Spanned can carry a DotSpan. isShown leaves out cells that are
        // not displayed.
        if (view instanceof TextView && ((TextView) view).getText() instanceof Spanned && view.isShown()) {
            Spanned text = (Spanned) ((TextView) view).getText();
            if (text.getSpans(0, text.length(), DotSpan.class).length > 0) {
                marked.add(text.toString());
            }
        }
        // The recursion descends into each child of a ViewGroup; for other views the loop does not
        // run.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            markedDays(((ViewGroup) view).getChildAt(i), marked);
        }
        return marked;
    }
}
