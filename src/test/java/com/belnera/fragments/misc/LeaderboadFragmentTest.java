/*
 * Checks the leaderboard's ranking against a store edited by hand before and during the test. It
 * empties every pin's history, adds three Sold changes on the first day of the current month,
 * signs in as the manager and opens the Leaderboard from the menu. Each row's rank, name and count
 * are then compared. Later it rewrites pin creation dates, switches the metric to New pins and the
 * period to This year, and reads the same list again.
 */
package com.belnera.fragments.misc;

import android.Manifest;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.initialization.LogInActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The leaderboard ranks each user's status changes, or new pins, in the chosen period.
 */
@RunWith(RobolectricTestRunner.class)
public class LeaderboadFragmentTest {

    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
        // Location and phone-state permissions are granted before any screen starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    /**
     * Builds one history entry: a change to Sold by the given user at the given time, in the
     * yyyy-MM-ddTHH:mm:ss form built below.
     */
    private static JsonObject change(String email, String date) {
        JsonObject change = new JsonObject();
        change.addProperty("newStatus", "Sold");
        change.addProperty("updateUserName", email);
        change.addProperty("updateDate", date);
        return change;
    }

    /**
     * Renders a fresh, unrecycled row view and joins rank, name and count with spaces; a fallen
     * rank carries "▼" after its number.
     */
    private static String row(ListView list, int position) {
        View row = list.getAdapter().getView(position, null, list);
        return ((TextView) row.findViewById(R.id.leaderboard_rank_text_view)).getText() + " "
                + ((TextView) row.findViewById(R.id.leaderboard_name_text_view)).getText() + " "
                + ((TextView) row.findViewById(R.id.leaderboard_units_text_view)).getText();
    }

    @Test
    public void ranksStatusChangesThisMonthThenNewPinsOfTheChosenPeriod() {
        // Only these changes, all on the month's first day: the rep made two, the manager one.
        JsonArray pins = driver.server.store().company("Acme Roofing").getAsJsonArray("pins");
        // Emptying every history first makes the three changes added below the only ones counted.
        for (JsonElement pin : pins) {
            pin.getAsJsonObject().add("history", new JsonArray());
        }
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        // Noon on the current month's first day, formatted with Locale.US so the date digits stay
        // ASCII.
        String noon = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(first.getTime()) + "T12:00:00";
        JsonArray history = pins.get(0).getAsJsonObject().getAsJsonArray("history");
        history.add(change("rep@acme.test", noon));
        history.add(change("manager@acme.test", noon));
        history.add(change("rep@acme.test", noon));

        driver.signIn("manager@acme.test", "secret1");
        driver.launch(LogInActivity.class);
        driver.up();
        driver.click("Leaderboard");

        ListView list = (ListView) driver.current().findViewById(R.id.leaderboard_list_view);
        // The list has one row per user whose currentStatus is "active".
        int active = 0;
        for (JsonElement user : driver.server.store().company("Acme Roofing").getAsJsonArray("users")) {
            active += "active".equals(user.getAsJsonObject().get("currentStatus").getAsString()) ? 1 : 0;
        }
        assertEquals(active, list.getCount());
        // Last period nobody changed a status: all were first, so the rep stays and the rest fall.
        assertEquals("1 Sam Reed 2", row(list, 0));
        assertEquals("2 ▼ Maria Lopez 1", row(list, 1));
        for (int i = 2; i < list.getCount(); i++) {
            // Every other active user ranks 3 with a down mark and a count of 0; "3 ▼" is three
            // characters since the arrow is one char.
            assertEquals("3 ▼", row(list, i).substring(0, 3));
            assertEquals("0", row(list, i).substring(row(list, i).length() - 1));
        }

        // New pins this year: only the manager's pin, made on the year's first day.
        for (JsonElement pin : pins) {
            // Moving every creation date back to 2000 leaves only the pin redated below inside
            // this year.
            pin.getAsJsonObject().addProperty("creationDate", "2000-01-01T12:00:00");
        }
        // DAY_OF_YEAR 1 moves the same calendar to the first day of the current year.
        first.set(Calendar.DAY_OF_YEAR, 1);
        pins.get(0).getAsJsonObject().addProperty("userName", "manager@acme.test");
        pins.get(0).getAsJsonObject().addProperty("creationDate",
                new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(first.getTime()) + "T12:00:00");
        // The spinners are driven by their item texts; row() asks the adapter again, so the same
        // ListView reflects the new metric and period.
        driver.click("leaderboard_metric_spinner");
        driver.click("New pins");
        driver.click("leaderboard_period_spinner");
        driver.click("This year");
        assertEquals("1 Maria Lopez 1", row(list, 0));
        // With no new pins, the rep falls from first to second.
        assertEquals("2 ▼ Sam Reed 0", row(list, 1));
    }
}
