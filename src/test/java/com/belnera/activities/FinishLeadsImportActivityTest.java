/*
 * Runs a lead import from start to finish. The home map opens signed in as the manager at a fixed
 * position. Map taps outline a block to fetch leads, and the finish screen then sets status,
 * owner, the Do Not Call confirmation and, if wanted, a territory. Results are checked on screen
 * and among the pins in the store's company record. The two tests enter from different places, and
 * each import ends on the activity it was started from.
 */
package com.belnera.activities;

import android.widget.TextView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.helpers.managers.TerritoryHelper;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.retrofit.Territory;
import com.belnera.server.Store;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Finishing a lead import: the leads become pins (and a territory), and the screen it started
 * from shows them.
 */
@RunWith(RobolectricTestRunner.class)
public class FinishLeadsImportActivityTest {

    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
        // commit writes synchronously, so the activity reads the sign-in and map position on
        // launch. The stored position 39.7812, -89.6496 is the centre of the block outlined in
        // getLeads: (39.7825 + 39.7800) / 2 and (-89.6506 + -89.6486) / 2.
        SPHelper.getInstance().getSharer().edit().putString("EMAIL", "manager@acme.test")
                .putString("PASSWORD", "secret1").putString("COMPANY", "Acme Roofing")
                .putFloat("user_last_lat", 39.7812f).putFloat("user_last_long", -89.6496f).putInt("last_zoom", 17).commit();
        driver.launch(HomeActivity.class);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void importMakesPinsForTheChosenUserAndTheHistoryShowsIt() {
        // Entering through the map type control and the lead machine row is why the finished
        // import lands on MapOptionsActivity rather than on home.
        driver.click("sp_map_change_map_type");
        driver.click("leadMachineRelativeLayout");
        driver.menu(R.id.add_leadimport);
        getLeads();
        // These are the finish screen's defaults before anything is chosen: the header with the
        // lead count, Not Home as status and the signed-in user as owner.
        assertEquals("Way to go! You have 8 new leads.\nOne last thing.", text("headerTextView"));
        assertEquals("I confirm these leads were checked against the Do Not Call list.", text("dncCheckedTextView"));
        assertEquals("Not Home", text("statusTextView"));
        assertEquals("Maria Lopez", text("userTextView"));

        driver.click("statusRelativeLayout");
        driver.click("Interested");
        driver.click("userRelativeLayout");
        driver.click("Sam Reed");
        driver.click("dncCheckedTextView");
        driver.menu(R.id.finishleadsimport_import);

        assertTrue(driver.current() instanceof MapOptionsActivity);
        String shown = driver.show();
        // Only the part from pinsTextView onward is checked: 8 pins and 16 LC credits for the 8
        // leads.
        assertTrue(shown, shown.substring(shown.indexOf("pinsTextView: ")).startsWith("pinsTextView: 8\ncreditsTextView: 16 LC\n"));
        JsonObject company = driver.server.store().company("Acme Roofing");
        int made = 0;
        // A pin counts when it has the chosen status, is owned by the chosen user's email and lies
        // on one of the block's three streets. All 8 imported pins must match.
        for (JsonObject pin : Store.objects(company.getAsJsonArray("pins"))) {
            made += pin.get("status").getAsString().equals("Interested") && pin.get("userName").getAsString().equals("rep@acme.test")
                    && pin.getAsJsonObject("location").get("street").getAsString().matches("(Walnut|Cedar|Birch) Street") ? 1 : 0;
        }
        assertEquals(8, made);
    }

    @Test
    public void aRefusalIsShownAndAnImportFromHomeRefreshesThePinsAndTerritories() {
        // The counter is read before the import so the 8 new pins can be checked afterwards.
        String before = text("sp_map_total_pins_text_view");
        driver.menu(R.id.add_pin);
        driver.click("Lead Machine");
        getLeads();
        driver.menu(R.id.finishleadsimport_import);
        // Without the Do Not Call confirmation the import is refused with a toast, and the finish
        // screen stays open.
        assertEquals("Please accept the Do Not Call agreement to import leads.", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.current() instanceof FinishLeadsImportActivity);

        driver.click("dncCheckedTextView");
        // The new territory should carry the typed name, the user id list [101] and 4 polygon
        // points. The fifth tap only repeats the first corner.
        driver.click("territoryCheckedTextView");
        driver.type(R.id.territoryNameEditText, "Walnut block");
        driver.menu(R.id.finishleadsimport_import);
        assertTrue(driver.current() instanceof HomeActivity);
        // pins() keeps only the digits, so any text around the counter's number is ignored.
        assertEquals(pins(before) + 8, pins(text("sp_map_total_pins_text_view")));
        String territories = "";
        for (Territory t : TerritoryHelper.getInstance().territories()) {
            territories += t.name + " " + t.userIds + " " + t.polygon.size() + ";";
        }
        assertTrue(territories, territories.contains("Walnut block [101] 4;"));
    }

    /** Outlines a block holding eight of the seeded leads and asks for them. */
    private void getLeads() {
        driver.click("leadimport_tutorial_button");
        // Latitude and longitude pairs for the four corners, with the first corner repeated at the
        // end to close the outline.
        double[] block = {39.7825, -89.6506, 39.7825, -89.6486, 39.7800, -89.6486, 39.7800, -89.6506, 39.7825, -89.6506};
        for (int i = 0; i < block.length; i += 2) {
            driver.maptap(block[i], block[i + 1]);
        }
        driver.click("leadimport_result_get_button");
    }

    private String text(String id) {
        return ((TextView) driver.find(id)).getText().toString();
    }

    /**
     * Removes every non-digit, so "12 pins" becomes 12. A counter with no digits would fail to
     * parse.
     */
    private static int pins(String counter) {
        return Integer.parseInt(counter.replaceAll("\\D", ""));
    }
}
