/*
 * Opens the map as the manager with MapFixture.open, selects pins by outlining a box after
 * choosing Select Pins from the add-pin menu, then changes their status, reassigns them or deletes
 * them. Results are read back from the test server with serverPin, by house number and street, and
 * from screen text.
 */
package com.belnera.helpers;

import android.widget.TextView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.pins.AddEditActivity;
import com.belnera.activities.pins.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.belnera.fragments.map.MapFixture.OAK_LNG;
import static com.belnera.fragments.map.MapFixture.open;
import static com.belnera.fragments.map.MapFixture.serverPin;
import static com.belnera.fragments.map.MapFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * Selecting pins on the map by outlining them, then changing their status, reassigning or
 * deleting them.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingControllerTest {

    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
        open(driver, "manager@acme.test", "secret1", 39.7821, OAK_LNG, 19);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void outlinedPinsGetANewStatusAnotherUserOrAreDeleted() {
        outline(39.78180, 39.78220, -89.65040, -89.64990);
        // The box covers pins 14 and 16 on Oak Street, so two are selected.
        assertEquals("Selected Pins (2)", dialogTitle());
        // The first corner tapped again draws and asks nothing more.
        Object asked = driver.openDialog();
        driver.maptap(39.78180, -89.65040);
        // assertSame shows that the repeat tap neither closed the dialog nor opened a second one.
        assertSame(asked, driver.openDialog());
        driver.click("Change Status");
        assertEquals("Status", dialogTitle());
        driver.click("Not Interested");
        assertEquals("Not Interested", serverPin(driver, "14", "Oak Street", null).get("status").getAsString());
        assertEquals("Not Interested", serverPin(driver, "16", "Oak Street", null).get("status").getAsString());
        // Tapping the pin then shows the new status in the sliding panel too.
        driver.maptap(39.7821, OAK_LNG);
        assertEquals("Not Interested", text(driver, R.id.sliding_layout_pin_status_text_view));

        outline(39.78180, 39.78220, -89.65040, -89.64990);
        // Each action needs its own outline of the same box.
        driver.click("Reassign Pins");
        driver.click("Maria Lopez");
        // Reassigning to Maria Lopez stores her email as the pin's userName.
        assertEquals("manager@acme.test", serverPin(driver, "16", "Oak Street", null).get("userName").getAsString());

        outline(39.78180, 39.78220, -89.65040, -89.64990);
        driver.click("Delete Pins");
        driver.click("Delete");
        assertNull(serverPin(driver, "14", "Oak Street", null));
        assertNull(serverPin(driver, "16", "Oak Street", null));
        // Deleted pins are gone from the server, and the map's total drops to 4.
        assertEquals("Pins: 4", text(driver, R.id.sp_map_total_pins_text_view));
    }

    @Test
    public void anOutlineWithNoPinsEndsTheDrawing() {
        // This box holds no pin, so no dialog opens.
        outline(39.78180, 39.78200, -89.65055, -89.65035);
        assertNull(driver.openDialog());
        // Drawing is over: a tap on the map adds a pin again.
        driver.maptap(39.78200, -89.65045);
        // AddEditActivity opening proves the tap was not taken as another corner.
        assertTrue(driver.current() instanceof AddEditActivity);
    }

    /** Picks "Select Pins" and taps the corners of this box, then its first corner again. */
    private void outline(double south, double north, double west, double east) {
        // Each outline must start on HomeActivity, so a screen left open from an earlier step
        // fails here.
        assertTrue(driver.current() instanceof HomeActivity);
        driver.menu(R.id.add_pin);
        driver.click("Select Pins");
        driver.maptap(south, west);
        driver.maptap(south, east);
        driver.maptap(north, east);
        driver.maptap(north, west);
        driver.maptap(south, west);
    }

    private String dialogTitle() {
        // With no dialog open, openDialog() returns null and this throws NullPointerException.
        return ((TextView) driver.openDialog().findViewById(R.id.alertTitle)).getText().toString();
    }
}
