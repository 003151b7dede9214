/*
 * Signs in once per test, opens the notification settings list and reads its check states as one
 * string through checks(). The test taps two rows with idle gaps between them. It then inspects
 * the user object held in the fake server store to see when the permissions arrive. The user
 * object is fetched before the taps, and the later assertions read the notifications on that same
 * object.
 */
package com.belnera.activities;

import android.widget.ListView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.server.Store;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * Notification settings: the user's permissions as a checklist; taps flip them and, a second after
 * the last tap, the whole list is sent.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsSettingsActivityTest {

    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
        driver.signIn("manager@acme.test", "secret1");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void tapsFlipPermissionsAndTheListIsSentOnceTheyStop() {
        NotificationsSettingsActivity activity = driver.launch(NotificationsSettingsActivity.class);
        ListView list = activity.findViewById(R.id.notifications_settings_listview);
        assertEquals("[true, true, true, false, false]", checks(list));
        JsonObject manager = Store.user(driver.server.store().company("Acme Roofing"), "manager@acme.test");

        driver.click("Pin status set away from the pin");
        // Timing trace: first tap at 0 ms, second at 600 ms, check at 1200 ms, which is only 600
        // ms after the last tap, so nothing has been sent yet.
        driver.idleFor(600);
        driver.click("Appointments booked for me");
        driver.idleFor(600);
        assertEquals("[false, true, true, true, false]", checks(list));
        assertFalse(manager.has("notifications"));

        // This point is 1000 ms after the last tap, and the list has now been sent. Comparing
        // toString also fixes the key order, which follows the list order: the first key is the
        // first row.
        driver.idleFor(400);
        assertEquals("{\"Appointment\":false,\"PinAssignment\":true,\"ManyPinsAddedInShortTimeByOneUser\":true,"
                + "\"PinNotVerified\":true,\"PinOutsideOfTerritory\":false}", manager.get("notifications").toString());
        assertEquals("[false, true, true, true, false]", checks(list));
    }

    private static String checks(ListView list) {
        // Uses the ListView's own checked state, one entry per item; an empty list gives "[]".
        boolean[] checks = new boolean[list.getCount()];
        for (int i = 0; i < checks.length; i++) {
            checks[i] = list.isItemChecked(i);
        }
        return java.util.Arrays.toString(checks);
    }
}
