/*
 * Drives the Find My Team settings screen as a signed-in user and compares what it shows with the
 * user's entry under userTracking in the store's company record. Each test calls open, which signs
 * in before launching. The test then clicks rows, dialog items and the time picker by id or text,
 * and reads the results back from the current activity and from the store. The seeded users
 * differ: one starts switched off, the other starts on with two days and a 09:00 to 17:00 window.
 */
package com.belnera.activities;

import android.widget.TextView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.server.Store;
import com.google.gson.JsonObject;
import com.sleepbot.datetimepicker.time.RadialPickerLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Find My Team settings: on/off, the days and one start and end time, read from and saved to the
 * user's tracking configuration.
 */
@RunWith(RobolectricTestRunner.class)
public class FindMyTeamSettingsActivityTest {

    private Driver driver;

    private FindMyTeamSettingsActivity open(String email, String password) throws Exception {
        driver = new Driver();
        driver.signIn(email, password);
        return driver.launch(FindMyTeamSettingsActivity.class);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void switchDaysAndTimesAreSaved() throws Exception {
        FindMyTeamSettingsActivity activity = open("manager@acme.test", "secret1");
        assertEquals("Off", shown(R.id.findmyteam_switch));
        // While the switch is off, the days row takes no clicks, so the switch has to be turned on
        // before any day is picked.
        assertFalse(activity.findViewById(R.id.findmyteam_days_container).isClickable());

        driver.click("findmyteam_switch_container");
        driver.click("findmyteam_days_container");
        driver.click("Monday");
        driver.click("Tuesday");
        driver.click("findmyteam_save");
        assertEquals("On|Mon, Tue", shown(R.id.findmyteam_switch) + "|" + shown(R.id.findmyteam_days));

        // The end is set first, so a start of 18 falls after the 17:00 end and is refused with a
        // toast.
        pickTime("findmyteam_end_time_container", 17);
        pickTime("findmyteam_start_time_container", 18);
        assertEquals(activity.getString(R.string.settings_findmyteam_start_after_end), ShadowToast.getTextOfLatestToast());
        pickTime("findmyteam_start_time_container", 9);
        // The picker sets hours and minutes; the seconds stay the clock's where no time was set before.
        assertEquals("09:00|17:00", (shown(R.id.findmyteam_start_time) + "|" + shown(R.id.findmyteam_end_time)).replaceAll(":\\d\\d(\\||$)", "$1"));
        // Monday is stored as day "1" and Tuesday as "2", each carrying the same window. The regex
        // drops the seconds from every time before the comparison.
        assertEquals("{\"enabled\":true,\"daysConfiguration\":[{\"dayOfWeek\":\"1\",\"timeStart\":\"09:00\",\"timeEnd\":\"17:00\"},"
                + "{\"dayOfWeek\":\"2\",\"timeStart\":\"09:00\",\"timeEnd\":\"17:00\"}]}", saved("manager@acme.test").replaceAll(":\\d\\d\"", "\""));
    }

    @Test
    public void namedDaysAreReadAndTimesNeedDaysAndOrder() throws Exception {
        FindMyTeamSettingsActivity activity = open("rep@acme.test", "secret2");
        assertEquals("On|Mon, Tue|09:00:00|17:00:00", shown(R.id.findmyteam_switch) + "|" + shown(R.id.findmyteam_days)
                + "|" + shown(R.id.findmyteam_start_time) + "|" + shown(R.id.findmyteam_end_time));
        // The refused end time must leave the stored configuration exactly as it was before.
        String before = saved("rep@acme.test");
        // 8:00 is earlier than the seeded 09:00 start, so this end time is refused.
        pickTime("findmyteam_end_time_container", 8);
        assertEquals(activity.getString(R.string.settings_findmyteam_end_before_start), ShadowToast.getTextOfLatestToast());
        assertEquals(before, saved("rep@acme.test"));

        // Unticking both days leaves no day to put a time on.
        driver.click("findmyteam_days_container");
        driver.click("Monday");
        driver.click("Tuesday");
        driver.click("findmyteam_save");
        // Unticking every day keeps tracking enabled but stores an empty day list.
        assertEquals("{\"enabled\":true,\"daysConfiguration\":[]}", saved("rep@acme.test"));
        driver.click("findmyteam_start_time_container");
        assertEquals(activity.getString(R.string.settings_findmyteam_select_days_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedSaveIsToldAndUndone() throws Exception {
        FindMyTeamSettingsActivity activity = open("manager@acme.test", "secret1");
        // The server fails to store any tracking configuration.
        driver.server.store().company("Acme Roofing").remove("userTracking");
        // Turning the switch on saves at once. Because the store cannot take it, a toast appears
        // and the switch falls back to Off.
        driver.click("findmyteam_switch_container");
        assertEquals(activity.getString(R.string.settings_findmyteam_configuration_not_saved), ShadowToast.getTextOfLatestToast());
        assertEquals("Off", shown(R.id.findmyteam_switch));
    }

    /** Opens the row's time picker, turns its dial to the hour and takes it. */
    private void pickTime(String row, int hour) {
        driver.click(row);
        ((RadialPickerLayout) driver.find("time_picker")).setTime(hour, 0);
        driver.click("Done");
    }

    /**
     * Reads the text of the view with this id in the current activity.
     */
    private String shown(int id) {
        return ((TextView) driver.current().findViewById(id)).getText().toString();
    }

    /**
     * Returns the JSON text of the email's entry under userTracking, as the store holds it after
     * any saves.
     */
    private String saved(String email) {
        JsonObject company = driver.server.store().company("Acme Roofing");
        return company.getAsJsonObject("userTracking").get(email).toString();
    }
}
