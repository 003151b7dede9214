/*
 * Drives the map options screen through a Driver: the first account opens the home map, enters
 * options, changes the map type, status counter and territory layer, visits the territories and
 * lead machine screens, and backs out to check that the home map took the new type. A second test
 * signs in another account and checks which option rows are visible. Preference assertions read
 * SPHelper's shared preferences directly. content() only works while the options activity is the
 * current one. Each test builds a fresh Driver and stops it afterwards.
 */
package com.belnera.activities;

import android.support.v4.app.Fragment;
import android.widget.RadioButton;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.fragments.LeadMachineFragment;
import com.belnera.fragments.map.LayerChangeFragment;
import com.belnera.helpers.misc.SPHelper;
import com.google.android.gms.maps.GoogleMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.belnera.fragments.map.MapFixture.OAK_LNG;
import static com.belnera.fragments.map.MapFixture.map;
import static com.belnera.fragments.map.MapFixture.open;
import static com.belnera.fragments.map.MapFixture.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The map's options: map type, status counter and layers, applied by the map on return, and the
 * territories and lead machine rows for users who may.
 */
@RunWith(RobolectricTestRunner.class)
public class MapOptionsActivityTest {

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
    public void optionsSetTheMapTypeCounterAndLayersAndOpenTerritoriesAndLeadMachine() {
        open(driver, "manager@acme.test", "secret1", 39.7821, OAK_LNG, 19);
        driver.click("sp_map_change_map_type");
        assertTrue(driver.current() instanceof MapOptionsActivity);
        assertTrue(((RadioButton) driver.find("standardRadioButton")).isChecked());
        driver.click("hybridRadioButton");
        driver.click("statusCounterCheckedTextView");
        // The default of true means this passes only if the tap wrote false, not if the key is
        // merely absent.
        assertFalse(SPHelper.getInstance().getSharer().getBoolean("status_count_key", true));

        driver.click("Layers");
        assertTrue(content() instanceof LayerChangeFragment);
        driver.click("layer_change_show_territory_check_box");
        // Likewise, the false default makes this pass only once the checkbox has actually written
        // true.
        assertTrue(SPHelper.getInstance().getSharer().getBoolean("territory_key", false));
        driver.back();

        driver.click("Territories");
        assertTrue(content() instanceof TerritoriesFragment);
        driver.back();
        driver.click("Lead Machine");
        assertTrue(content() instanceof LeadMachineFragment);
        // Two backs: the first leaves the lead machine screen, the second closes the options
        // activity itself.
        driver.back();
        driver.back();

        assertTrue(driver.current() instanceof HomeActivity);
        // The map type is checked only back on the home screen, because the options screen's
        // choice is applied on return.
        assertEquals(GoogleMap.MAP_TYPE_HYBRID, map(driver).getMapType());
    }

    @Test
    public void territoriesAndLeadMachineRowsAreHiddenFromUsersWhoMayNot() {
        open(driver, "rep@acme.test", "secret2", 39.7821, OAK_LNG, 19);
        driver.click("sp_map_change_map_type");
        assertTrue(shown(driver, R.id.layersRelativeLayout));
        assertFalse(shown(driver, R.id.territoriesRelativeLayout));
        assertFalse(shown(driver, R.id.leadMachineRelativeLayout));
    }

    private Fragment content() {
        // Casts the current activity, so callers must still be on the options screen; returns
        // whatever fragment fills the content container, or null if none does.
        return ((MapOptionsActivity) driver.current()).getSupportFragmentManager().findFragmentById(R.id.content);
    }
}
