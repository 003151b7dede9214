/*
 * Tests for the planner screen. Some tests first set the "slots" flag and the chosen calendars in
 * SPHelper's shared preferences. The planner is opened either from the agenda's add item or
 * directly with an empty Appointment and a DATE in milliseconds. slots() turns the listed
 * TimeSlots into "H:mm n" strings, where n is how many users are free. The tests check those
 * strings, the editor a slot opens and the result handed back to the caller.
 */
package com.belnera.activities.pins;

import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.retrofit.Appointment;
import com.belnera.retrofit.TimeSlot;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;

import static com.belnera.fragments.AppointmentsFixture.agenda;
import static com.belnera.fragments.AppointmentsFixture.home;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The planner: the day's free time slots of the chosen calendars, a slot opening the editor, the
 * result going back; the hour grid following the chosen day.
 */
@RunWith(RobolectricTestRunner.class)
public class PlannerActivityTest {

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
    public void aFreeSlotOpensTheEditorAndItsAppointmentGoesBack() {
        home(driver, "manager@acme.test", "secret1");
        // commit writes synchronously, so the preferences are in place before the agenda and
        // planner read them.
        SPHelper.getInstance().getSharer().edit().putBoolean("slots", true).putStringSet("selectedcalendars",
                new HashSet<>(Arrays.asList("manager@acme.test", "rep@acme.test"))).commit();
        agenda(driver);
        driver.menu(R.id.action_calendar_add);
        // Held for its result after the editor and then Home take over as current.
        PlannerActivity planner = (PlannerActivity) driver.current();
        // Maria is busy 10-11, Sam 13-15.
        assertEquals(Arrays.asList("8:00 2", "9:00 2", "10:00 1", "11:00 2", "12:00 2", "13:00 1", "14:00 1",
                "15:00 2", "16:00 2", "17:00 2"), slots());

        // The week row leaves the slots room on the screen.
        driver.click("calendarButton");
        // At 10:00 only Sam is free, so the editor opens for today at 10:00 AM on his calendar.
        driver.click("10:00am");
        String shown = driver.show();
        assertTrue(shown, shown.startsWith("== AppointmentActivity"));
        assertTrue(shown, shown.contains("start_date: " + new SimpleDateFormat("MMMM dd, yyyy").format(new Date()) + "  10:00 AM"));
        assertTrue(shown, shown.contains("calendarTextView: Sam Reed"));

        driver.click("done_button");
        // Done in the editor returns RESULT_OK with the appointment to the planner, which then
        // finishes back to Home.
        assertEquals(PlannerActivity.RESULT_OK, shadowOf(planner).getResultCode());
        Appointment back = shadowOf(planner).getResultIntent().getParcelableExtra("APPOINTMENT");
        // The default hour-long tab gives a 60-minute appointment.
        assertEquals(60, back.duration.intValue());
        assertEquals(102, back.userIdAssignedTo.intValue());
        assertTrue(driver.current() instanceof HomeActivity);
    }

    @Test
    public void slotsFollowTheDurationTabAndFullSlotsAreLeftOut() {
        home(driver, "manager@acme.test", "secret1");
        SPHelper.getInstance().getSharer().edit().putBoolean("slots", true).commit();
        launch(new Date());
        driver.click("30min");
        List<String> slots = slots();
        // With no calendars chosen, only Maria's slots count: 8:00 to 17:30 is 20 half-hour slots,
        // less 10:00 and 10:30 while she is busy, which gives 18.
        assertEquals(18, slots.size());
        assertTrue(slots.toString(), slots.contains("9:30 1") && slots.contains("11:00 1"));
        assertFalse(slots.toString(), slots.contains("10:00 1") || slots.contains("10:30 1"));
    }

    @Test
    public void theHourGridShowsTheChosenMonthAndTodayBringsItBack() {
        home(driver, "manager@acme.test", "secret1");
        Calendar later = Calendar.getInstance();
        later.add(Calendar.MONTH, 2);
        launch(later.getTime());
        MaterialCalendarView calendar = (MaterialCalendarView) driver.current().findViewById(R.id.calendarView);
        // Opened with a date two months ahead, the calendar shows that month, and today's
        // appointment is absent.
        assertEquals(later.get(Calendar.MONTH), calendar.getCurrentDate().getMonth());
        assertFalse(driver.show().contains("Roof inspection"));

        driver.click("Today");
        // Today moves the calendar back to the current month, and today's "Roof inspection" is
        // listed again.
        assertEquals(Calendar.getInstance().get(Calendar.MONTH), calendar.getCurrentDate().getMonth());
        assertTrue(driver.show(), driver.show().contains("topTextView: Roof inspection"));
    }

    @Test
    public void slotsAnsweredAfterTheFragmentIsGoneAreDropped() {
        home(driver, "manager@acme.test", "secret1");
        SPHelper.getInstance().getSharer().edit().putBoolean("slots", true).commit();
        launch(new Date());
        PlannerActivity planner = (PlannerActivity) driver.current();
        ((TabLayout) planner.findViewById(R.id.durationTabLayout)).getTabAt(0).select();
        planner.getSupportFragmentManager().beginTransaction()
                .remove(planner.getSupportFragmentManager().findFragmentById(R.id.container)).commitNow();
        driver.settle();
    }

    private void launch(Date day) {
        // An empty Appointment plus DATE as epoch milliseconds is the launch the planner expects.
        driver.launch(new Intent(RuntimeEnvironment.getApplication(), PlannerActivity.class)
                .putExtra("APPOINTMENT", new Appointment()).putExtra("DATE", day.getTime()));
    }

    /** The listed slots as "H:mm free-users". */
    private List<String> slots() {
        // Formats each slot's time as "H:mm" followed by the size of its users list.
        ListView list = (ListView) driver.current().findViewById(R.id.listView);
        List<String> slots = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TimeSlot slot = (TimeSlot) list.getAdapter().getItem(i);
            slots.add(new SimpleDateFormat("H:mm").format(slot.time) + " " + slot.users.size());
        }
        return slots;
    }
}
