/*
 * Tests for the pin detail screen and its status history, as two users see them. open signs in,
 * makes sure some activity is current and launches PinDetailActivity for the server pin found by
 * its house number. The test then clicks through the screen and checks the text dump from
 * driver.show(), the toolbar's edit item and the intents or result the screen hands over.
 */
package com.belnera.activities.pins;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.widget.Toolbar;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.PinStatusHistoryLocationActivity;
import com.belnera.activities.PinStatusLocationVerificationPopupActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.Marker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A pin's details, their actions and its status history.
 */
@RunWith(RobolectricTestRunner.class)
public class PinDetailActivityTest {

    /**
     * The dump's prefix for each question's answer, so expected rows read "question\n" + ANSWER +
     * value.
     */
    private static final String ANSWER = "pin_details_answer_text_view: ";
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
    public void detailsShowThePinAndItsHistoryFromTheServer() {
        open("manager@acme.test", "secret1", "12");
        driver.click("Status History");
        String shown = driver.show();
        // Each row is checked by containment, and a failure message names the missing row.
        for (String row : new String[] {"assigned_to_username: Maria Lopez", "12 Oak Street \nSpringfield, IL 62701",
                "name_text_view: Ann Baker", "phone_text_view: 555-0142", "mail_text_view: ann@example.com",
                "status_spinner: Interested", "appointment_text_view: ", "Roof Type\n" + ANSWER + "Shingle",
                "Interests\n" + ANSWER + "Gutters, Windows", "Follow-up\n" + ANSWER + "June 01, 2030",
                "Square Feet\n" + ANSWER + "2400", "Has HOA\n" + ANSWER + "Yes",
                "status_name: Interested\npin_history_updated_by: Maria Lopez\npin_history_verified: Location verified",
                "status_name: Not Home\npin_history_updated_by: Sam Reed\npin_history_date"}) {
            assertTrue(row, shown.contains(row));
        }
        assertTrue(editEnabled());
    }

    @Test
    public void anotherUsersPinHasNoEditAndNoVerificationForAUserWithoutTheRight() {
        open("rep@acme.test", "secret2", "12");
        // Pin 12 is assigned to Maria Lopez; signed in as the rep, its edit item is disabled.
        assertFalse(editEnabled());
        driver.click("Status History");
        // For the rep, clicking a history row opens no verification popup and the details stay
        // current.
        driver.click("Sam Reed");
        assertTrue(driver.current() instanceof PinDetailActivity);
        open("rep@acme.test", "secret2", "14");
        // Pin 14 can be edited by the rep.
        assertTrue(editEnabled());
    }

    @Test
    public void actionsHandTheAddressPhoneAndMailToOtherApps() {
        open("manager@acme.test", "secret1", "12");
        // Kept because the current activity changes below, while the map button's result is set on
        // this one.
        Activity details = driver.current();
        driver.find("pin_details_directions_button").performClick();
        // Directions send a navigation URI built from the pin's coordinates.
        assertEquals("google.navigation:q=39.78172,-89.65015", started().getDataString());

        driver.click("pin_details_phone_section");
        // Without the telephony feature, only a toast appears; once the feature is set, the same
        // click offers SMS.
        assertTrue(driver.show().contains("toast: This device cannot make calls or send texts"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        driver.click("pin_details_phone_section");
        driver.find("SMS").performClick();
        assertEquals("smsto:555-0142", started().getDataString());

        driver.click("pin_details_mail_section");
        // Mail goes out only after the "Yes" confirmation.
        driver.find("Yes").performClick();
        assertEquals("mailto:ann@example.com", started().getDataString());

        driver.click("pin_details_images_section");
        assertTrue(driver.current() instanceof ImagesActivity);
        assertEquals(id("12"), driver.current().getIntent().getStringExtra("PIN_ID"));
        // The images screen gets the pin id and the street address as its title.
        assertEquals("12 Oak Street", driver.current().getIntent().getStringExtra("TITLE"));
        driver.back();

        driver.click("address_map_button");
        // The map button finishes the details with result code 9123, carrying the pin id as
        // "pin_detail".
        assertEquals(9123, shadowOf(details).getResultCode());
        assertEquals(id("12"), shadowOf(details).getResultIntent().getStringExtra("pin_detail"));
    }

    @Test
    public void aHistoryRowShowsWhereTheStatusWasSetAndThenTheMap() throws Exception {
        open("manager@acme.test", "secret1", "12");
        driver.click("Status History");
        driver.click("Sam Reed");
        assertTrue(driver.current() instanceof PinStatusLocationVerificationPopupActivity);
        String shown = driver.show();
        assertTrue(shown, shown.contains("status_by: by Sam Reed") && shown.contains("Location not verified"));
        // The popup shows how far the status was set from the pin, in feet.
        assertTrue(shown, shown.contains("status_distance: 4093.74 ft"));
        driver.click("location_verification_satus_show_button");
        assertTrue(driver.current() instanceof PinStatusHistoryLocationActivity);
        // getMapAsync delivers the map in a callback, so it is stored in a one-element array;
        // settle runs the callback.
        GoogleMap[] map = new GoogleMap[1];
        ((MapView) driver.current().findViewById(R.id.verification_map_view)).getMapAsync(m -> map[0] = m);
        driver.settle();
        // Placed markers are read from GoogleMap's private mMarkers list by reflection.
        Field markers = GoogleMap.class.getDeclaredField("mMarkers");
        markers.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Marker> placed = (List<Marker>) markers.get(map[0]);
        assertEquals(2, placed.size());
        assertEquals(39.79, placed.get(0).getPosition().latitude, 1e-9);
        // Two markers: the second sits at the pin's latitude 39.78172, as in the directions URI,
        // and the first at 39.79.
        assertEquals(39.78172, placed.get(1).getPosition().latitude, 1e-9);
    }

    private void open(String email, String password, String houseNumber) {
        driver.signIn(email, password);
        // HomeActivity is launched only when nothing is current, so a second open in the same test
        // reuses the current screen as the intent's context.
        if (driver.current() == null) {
            driver.launch(HomeActivity.class);
        }
        driver.launch(new Intent(driver.current(), PinDetailActivity.class).putExtra("pin_id", id(houseNumber)));
    }

    private boolean editEnabled() {
        // The edit item's enabled state on the details toolbar.
        return ((Toolbar) driver.current().findViewById(R.id.pin_details_toolbar)).getMenu().findItem(R.id.action_edit).isEnabled();
    }

    private Intent started() {
        // Each call takes the next started activity in order, so every action's intent is read
        // right after it starts.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The id of the server's pin at this number of Oak Street. */
    private String id(String houseNumber) {
        // Linear search over the server's pins by location house number; throws
        // IllegalArgumentException carrying the number when none match.
        JsonArray pins = driver.server.store().company("Acme Roofing").getAsJsonArray("pins");
        for (int i = 0; i < pins.size(); i++) {
            JsonObject pin = pins.get(i).getAsJsonObject();
            if (pin.getAsJsonObject("location").get("houseNumber").getAsString().equals(houseNumber)) {
                return pin.get("id").getAsString();
            }
        }
        throw new IllegalArgumentException(houseNumber);
    }
}
