/*
 * A Robolectric test drives the calendar filter screen from the agenda. It checks three effects:
 * the agenda rows that remain, the values in the app's shared preferences, and the raw preferences
 * file on disk. storedCalendars reads that file directly, so a change kept only in memory would
 * not pass.
 */
package com.belnera.activities.pins;

import android.content.Context;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.helpers.misc.SPHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static com.belnera.fragments.AppointmentsFixture.agenda;
import static com.belnera.fragments.AppointmentsFixture.home;
import static com.belnera.fragments.AppointmentsFixture.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Calendar filters: the calendars shown, the default calendar and the planner mode, kept in the
 * stored preferences and applied to the agenda.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarSettingsActivityTest {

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
    public void filtersAreWrittenOnEveryVisitAndApplied() throws Exception {
        home(driver, "manager@acme.test", "secret1");
        agenda(driver);
        driver.menu(R.id.action_calendar_funnel);
        // Tapping a calendar takes it out of the shown set; the agenda then lists the remaining
        // calendars' rows.
        driver.click("Sam Reed");
        driver.back();
        assertEquals(Arrays.asList("Roof inspection", "Gutter quote", "Team meeting"), rows(driver));

        // A later visit starts from the stored set; its change must reach the file too.
        driver.menu(R.id.action_calendar_funnel);
        // Picking a default calendar comes first, then another calendar tap changes the stored set
        // on this second visit.
        driver.click("defCalendarRelativeLayout");
        driver.click("Sam Reed");
        assertTrue(driver.show(), driver.show().contains("defaultCalendarTextView: Sam Reed"));
        driver.click("Maria Lopez");
        // Nothing else was written since: the file holds what a restart would read.
        assertEquals(Arrays.asList("rep@acme.test"), storedCalendars());
        // Planner mode narrows the agenda to a single row here.
        driver.click("slotsModeCheckedTextView");
        driver.back();
        assertEquals(Arrays.asList("Gutter quote"), rows(driver));
        assertTrue(SPHelper.getInstance().getSharer().getBoolean("slots", false));
        assertEquals("rep@acme.test", SPHelper.getInstance().getSharer().getString("defcalendar", null));
    }

    /** The "selectedcalendars" of the preferences file. */
    private static List<String> storedCalendars() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The default preferences file: the package name plus _preferences.xml under shared_prefs.
        String file = new String(Files.readAllBytes(new File(app.getDataDir(),
                "shared_prefs/" + app.getPackageName() + "_preferences.xml").toPath()), StandardCharsets.UTF_8);
        // DOTALL lets the lazy match span lines; when no set is found, the empty input yields an
        // empty list.
        Matcher set = Pattern.compile("<set name=\"selectedcalendars\">(.*?)</set>", Pattern.DOTALL).matcher(file);
        List<String> emails = new ArrayList<>();
        Matcher item = Pattern.compile("<string>([^<]*)</string>").matcher(set.find() ? set.group(1) : "");
        while (item.find()) {
            emails.add(item.group(1));
        }
        // Sorted so the comparison does not depend on the order in the file.
        Collections.sort(emails);
        return emails;
    }
}
