/*
 * Exercises the home map under Robolectric through the Driver and MapFixture helpers. Each test
 * signs in with a stored centre and zoom, then taps map coordinates or buttons and reads the
 * visible views, the camera or the rendered pixels. Data comes from the fake server's store for
 * the Acme Roofing company, plus Realm for pins kept only on the device. Changes made behind the
 * screen are announced with SPActivity.notifyChanged and then driver.settle() before anything is
 * checked. What is shown and allowed depends on which account signs in.
 */
package com.belnera.fragments.map;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.activities.pins.AddEditActivity;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.activities.pins.PinDetailActivity;
import com.belnera.helpers.managers.PinHelper;
import com.belnera.helpers.managers.StatusHelper;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.models.Filter;
import com.belnera.realm.Pin;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import io.realm.Realm;

import static com.belnera.fragments.map.MapFixture.OAK_LNG;
import static com.belnera.fragments.map.MapFixture.UNIT_LAT;
import static com.belnera.fragments.map.MapFixture.map;
import static com.belnera.fragments.map.MapFixture.open;
import static com.belnera.fragments.map.MapFixture.serverPin;
import static com.belnera.fragments.map.MapFixture.shown;
import static com.belnera.fragments.map.MapFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The map screen: pins, clusters and counters of the visible region, the pin panel, adding a pin,
 * my location and the compass, find my team, territories and "view on map".
 */
@RunWith(RobolectricTestRunner.class)
public class SPMapFragmentTest {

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
    public void visibleRegionShowsPinsClustersLocalPinsAndCounters() {
        // At zoom 15 around this centre all nine pins are in view; the rows 3 + 3 + 2 + 1 add up
        // to that total.
        open(driver, "manager@acme.test", "secret1", 39.7821, -89.6505, 15);
        assertEquals("Pins: 9", text(driver, R.id.sp_map_total_pins_text_view));
        assertEquals(Arrays.asList("Not Home: 3", "Interested: 3", "Sold: 2", "Not Interested: 1"), statusRows());

        // 9 Pine Road stands apart from the other eight, so the tap opens its own panel.
        driver.maptap(39.7808, -89.6520);
        assertEquals("Not Home", text(driver, R.id.sliding_layout_pin_status_text_view));
        assertEquals("9 Pine Road", text(driver, R.id.sliding_layout_street_text_view));

        // The other eight pins form one cluster; a tap zooms in on it, where they part.
        driver.maptap(39.78239, -89.649862);
        // The cluster tap moves the camera to zoom 17 with its target at the tapped latitude,
        // within 1e-5 degrees.
        assertEquals(17, map(driver).getCameraPosition().zoom, 0);
        assertEquals(39.78239, map(driver).getCameraPosition().target.latitude, 1e-5);
        // At zoom 17 the pins are apart, so this tap picks 3 Elm Avenue alone.
        driver.maptap(39.78300, -89.64900);
        assertEquals("3 Elm Avenue", text(driver, R.id.sliding_layout_street_text_view));

        // A pin saved here and not yet sent is drawn too.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // The pin is given isLocalId and hasLocalChanges, so it counts as created on this device
        // and not yet sent; its fields are written inside the open transaction.
        Pin local = realm.createObject(Pin.class, "local-1");
        local.realmSet$status(StatusHelper.getInstance().status("Sold"));
        local.realmSet$latitude(39.78260);
        local.realmSet$longitude(-89.64960);
        local.realmSet$updateDate(new Date());
        local.realmSet$isLocalId(true);
        local.realmSet$hasLocalChanges(true);
        realm.commitTransaction();
        // The Realm write is announced with ACTION_PINS_CHANGED and settled, so the redraw has run
        // before the tap at the new pin's point.
        SPActivity.notifyChanged(driver.current(), SPActivity.ACTION_PINS_CHANGED);
        driver.settle();
        driver.maptap(39.78260, -89.64960);
        assertEquals("Sold", text(driver, R.id.sliding_layout_pin_status_text_view));
    }

    @Test
    public void savedFilterLimitsPinsAndCountersByStatusUserAndDate() {
        // The filter is saved before sign-in so the first draw already applies it; allowing only
        // Sold leaves 2 of the 9 pins.
        SPHelper.getInstance().saveFilter(new Filter(Collections.singletonList("Sold"), null, null, null, null));
        open(driver, "manager@acme.test", "secret1", 39.7821, -89.6505, 15);
        assertEquals("Pins: 2", text(driver, R.id.sp_map_total_pins_text_view));
        assertEquals(Collections.singletonList("Sold: 2"), statusRows());
        // The pins left out are kept so that their addresses are known.
        assertNotNull(PinHelper.getInstance().nonVisiblePin("12", "Oak Street", "Springfield", null));

        SPHelper.getInstance().saveFilter(new Filter(Arrays.asList("Sold", "Not Home"), null, null, null, null));
        SPActivity.notifyChanged(driver.current(), SPActivity.ACTION_PINS_CHANGED);
        driver.settle();
        // With Sold and Not Home allowed, the rows become Not Home 3 and Sold 2; statuses with no
        // remaining pins get no row.
        assertEquals(Arrays.asList("Not Home: 3", "Sold: 2"), statusRows());

        SPHelper.getInstance().saveFilter(new Filter(null, null, null, Collections.singletonList("rep@acme.test"), null));
        SPActivity.notifyChanged(driver.current(), SPActivity.ACTION_PINS_CHANGED);
        driver.settle();
        // Limiting to the rep's pins leaves 5 of the 9.
        assertEquals("Pins: 5", text(driver, R.id.sp_map_total_pins_text_view));

        // 60 * 60 * 60 * 1000 ms is 216,000,000 ms, or 60 hours before now; in the server's date
        // format it starts a custom range, which keeps 4 pins.
        String since = com.belnera.helpers.misc.SDDefine.getServerFormat().format(new Date(System.currentTimeMillis() - 60 * 60 * 60 * 1000L));
        SPHelper.getInstance().saveFilter(new Filter(null, since, null, null, "custom"));
        SPActivity.notifyChanged(driver.current(), SPActivity.ACTION_PINS_CHANGED);
        driver.settle();
        assertEquals("Pins: 4", text(driver, R.id.sp_map_total_pins_text_view));
    }

    @Test
    public void tappedPinShowsItsPanelThatOpensTheDetailsAndTheEditor() {
        // At zoom 19 this tap lands on 16 Oak Street's pin and opens its panel.
        open(driver, "manager@acme.test", "secret1", 39.7821, OAK_LNG, 19);
        driver.maptap(39.7821, OAK_LNG);
        assertEquals("Sold", text(driver, R.id.sliding_layout_pin_status_text_view));
        assertEquals("Carl Diaz", text(driver, R.id.sliding_layout_name_text_view));
        assertEquals("16 Oak Street", text(driver, R.id.sliding_layout_street_text_view));
        assertFalse(text(driver, R.id.sp_map_pin_updated_at_text_view).isEmpty());
        // The server id is looked up by address so both screens opened below can be checked
        // against it.
        String id = serverPin(driver, "16", "Oak Street", null).get("id").getAsString();

        driver.click("panel_container");
        assertTrue(driver.current() instanceof PinDetailActivity);
        // Details get the id as "pin_id" while the editor gets it as "pinId" together with
        // edit=true; the two keys differ.
        assertEquals(id, driver.current().getIntent().getStringExtra("pin_id"));
        driver.back();

        // After Back the same panel is still open, so its edit button can be pressed.
        driver.click("sp_map_edit_button_fab");
        assertTrue(driver.current() instanceof AddEditActivity);
        assertEquals(id, driver.current().getIntent().getStringExtra("pinId"));
        assertTrue(driver.current().getIntent().getBooleanExtra("edit", false));
    }

    @Test
    public void addButtonAndATapOnARoofOpenTheEditor() {
        open(driver, "manager@acme.test", "secret1", 39.7821, OAK_LNG, 19);
        // The manager may add pins by tapping a roof, so the hint shows; the rep test checks that
        // it is hidden.
        assertTrue(shown(driver, R.id.tap_on_roof_text));
        driver.click("sp_map_addpin_button_fab");
        assertTrue(driver.current() instanceof AddEditActivity);
        // The add button asks the editor for a full address and sends no tapped location.
        assertTrue(driver.current().getIntent().getBooleanExtra("fulladdress", false));
        assertFalse(driver.current().getIntent().hasExtra("map_clicked_loc"));
        driver.back();

        // A tap on ground with no pin opens the editor with the tapped point as a Location in
        // "map_clicked_loc".
        driver.maptap(39.78200, -89.65045);
        assertTrue(driver.current() instanceof AddEditActivity);
        android.location.Location tapped = driver.current().getIntent().getParcelableExtra("map_clicked_loc");
        assertEquals(39.78200, tapped.getLatitude(), 1e-5);
        assertEquals(-89.65045, tapped.getLongitude(), 1e-5);
        driver.back();
        // Once tap-to-add has been used, the hint stays hidden on return.
        assertFalse(shown(driver, R.id.tap_on_roof_text));
    }

    @Test
    public void aTapOnTheMapClosesAnOpenPanelBeforeItAddsAPin() {
        open(driver, "manager@acme.test", "secret1", 39.7821, OAK_LNG, 19);
        // The first tap opens a pin's panel. The second tap, on empty ground, only closes that
        // panel and stays on the home screen, where a lone tap would have opened the editor.
        driver.maptap(39.7821, OAK_LNG);
        driver.maptap(39.78200, -89.65045);
        assertTrue(driver.current() instanceof HomeActivity);
        assertFalse(shown(driver, R.id.panel_container));
    }

    @Test
    public void myLocationAndCompassMoveTheCamera() {
        // Location permission is granted before sign-in so the location button can use the device
        // position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        open(driver, "manager@acme.test", "secret1", 39.7821, OAK_LNG, 19);
        driver.click("sp_map_my_location_button");
        // No fix has been fed in yet, so the button only shows a toast and the camera stays at the
        // opened latitude.
        assertEquals("Your location is not known yet", ShadowToast.getTextOfLatestToast());
        assertEquals(39.7821, map(driver).getCameraPosition().target.latitude, 1e-4);

        // Once driver.location supplies a fix, the button centres on it and keeps zoom 19.
        driver.location(39.7790, -89.6550);
        driver.click("sp_map_my_location_button");
        CameraPosition camera = map(driver).getCameraPosition();
        assertEquals(39.7790, camera.target.latitude, 1e-6);
        assertEquals(-89.6550, camera.target.longitude, 1e-6);
        assertEquals(19, camera.zoom, 0);

        // Turning the camera to bearing 90 at the same target; the compass then resets the bearing
        // to 0 without moving the target.
        map(driver).moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(camera.target, 19, 0, 90)));
        driver.click("sp_map_compass_button");
        assertEquals(0, map(driver).getCameraPosition().bearing, 0);
        assertEquals(39.7790, map(driver).getCameraPosition().target.latitude, 1e-6);
    }

    @Test
    public void findMyTeamShowsTheActiveUsersLastPositions() {
        // Tom is tracked every day: his home screen reports the device's position each period (60 s).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The tracked account reports its position after one 60,000 ms period, then logs out
        // through Settings so the manager can sign in on the same device.
        open(driver, "tom@acme.test", "secret3", 39.7821, OAK_LNG, 19);
        driver.location(39.78200, -89.65045);
        driver.idleFor(60000);
        driver.up();
        driver.click("Settings");
        driver.click("logout");

        open(driver, "manager@acme.test", "secret1", 39.7821, OAK_LNG, 19);
        // The manager sees the find-my-team button; the rep test checks that it is hidden.
        assertTrue(shown(driver, R.id.sp_map_findmyteam_button));
        driver.click("sp_map_findmyteam_button");
        // With the team layer on, a tap at a reported position opens that user's info panel
        // instead of the editor; 0.0003 degrees further north lies another member.
        driver.maptap(39.78200, -89.65045);
        assertEquals("Tom Hale", text(driver, R.id.fmt_info_panel_name_text_view));
        driver.maptap(39.78230, -89.65045);
        assertTrue(shown(driver, R.id.fmt_info_panel_constraint_layout));
        assertEquals("Sam Reed", text(driver, R.id.fmt_info_panel_name_text_view));

        // A second press hides the team; the same tap then adds a pin.
        driver.click("sp_map_findmyteam_button");
        // The info panel closes along with the layer.
        assertFalse(shown(driver, R.id.fmt_info_panel_constraint_layout));
        driver.maptap(39.78230, -89.65045);
        assertTrue(driver.current() instanceof AddEditActivity);
    }

    @Test
    public void repWithFewRightsMayNotEditOthersPinsTapOnRoofsOrFindTheTeam() {
        // The rep has neither find my team nor tap-on-roof, so both controls are hidden.
        open(driver, "rep@acme.test", "secret2", 39.7821, OAK_LNG, 19);
        assertFalse(shown(driver, R.id.sp_map_findmyteam_button));
        assertFalse(shown(driver, R.id.tap_on_roof_text));
        // 12 Oak Street belongs to another user, so no edit button; 14 Oak Street, at 39.78190,
        // offers it.
        driver.maptap(39.78172, OAK_LNG);
        assertEquals("12 Oak Street", text(driver, R.id.sliding_layout_street_text_view));
        assertFalse(shown(driver, R.id.sp_map_edit_button_fab));
        driver.maptap(39.78190, OAK_LNG);
        assertEquals("14 Oak Street", text(driver, R.id.sliding_layout_street_text_view));
        assertTrue(shown(driver, R.id.sp_map_edit_button_fab));

        // The first tap closes the panel; the second leaves the rep on the home screen, where the
        // manager would reach the editor.
        driver.maptap(39.78200, -89.65045);
        driver.maptap(39.78200, -89.65045);
        assertTrue(driver.current() instanceof HomeActivity);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void territoriesAreDrawnWhenTheirLayerIsOnLeavingOutHiddenOnes() {
        // territory_key set to true before sign-in turns the territory layer on for the first
        // draw.
        SPHelper.getInstance().getSharer().edit().putBoolean("first_run", false).putBoolean("territory_key", true).commit();
        open(driver, "manager@acme.test", "secret1", 39.7821, OAK_LNG, 19);
        // The colour of bare map at the sampled point; any other value there means a territory is
        // drawn over it.
        int plain = 0xFFF2EFE9;
        // Downtown covers the whole view.
        assertNotEquals(plain, mapPixel(39.78200, -89.65045));

        // The first stored territory is the one covering the view, so its id alone goes into the
        // hidden set.
        JsonObject downtown = driver.server.store().company("Acme Roofing").getAsJsonArray("territories").get(0).getAsJsonObject();
        SPHelper.getInstance().getSharer().edit()
                .putStringSet("hiddenterritories", new HashSet<>(Collections.singletonList(downtown.get("id").getAsString()))).commit();
        // ACTION_TERRITORIES_UPDATED redraws the layer, after which the point shows the bare
        // colour again.
        SPActivity.notifyChanged(driver.current(), SPActivity.ACTION_TERRITORIES_UPDATED);
        driver.settle();
        assertEquals(plain, mapPixel(39.78200, -89.65045));
    }

    @Test
    public void viewOnMapCentresOnThePinAtZoom19AndOpensItsPanel() {
        // Opened at zoom 17 so that the zoom 19 checked later shows that view on map changed it.
        open(driver, "manager@acme.test", "secret1", 39.7821, OAK_LNG, 17);
        driver.maptap(39.78172, OAK_LNG);
        driver.click("panel_container");
        // The detail screen's map button returns to HomeActivity centred on 12 Oak Street at zoom
        // 19, with its panel open.
        driver.click("address_map_button");
        assertTrue(driver.current() instanceof HomeActivity);
        CameraPosition camera = map(driver).getCameraPosition();
        assertEquals(39.78172, camera.target.latitude, 1e-6);
        assertEquals(19, camera.zoom, 0);
        assertTrue(shown(driver, R.id.panel_container));
        assertEquals("12 Oak Street", text(driver, R.id.sliding_layout_street_text_view));
    }

    /**
     * Reads each status row's text in child order, such as "Sold: 2"; every child is cast to
     * TextView.
     */
    private java.util.List<String> statusRows() {
        LinearLayout rows = (LinearLayout) driver.current().findViewById(R.id.sp_map_status_pin_count_linear_layout);
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i)).getText().toString());
        }
        return texts;
    }

    /** The colour the map draws at this point. */
    private int mapPixel(double lat, double lng) {
        GoogleMap map = map(driver);
        android.view.View view = driver.current().findViewById(R.id.sp_map_view);
        // Renders the map view into an ARGB_8888 bitmap of its own size; this needs native
        // graphics mode and a laid-out view with non-zero width and height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Screen coordinates are relative to the map view, matching the bitmap's origin; a point
        // outside the view would make getPixel throw.
        Point point = map.getProjection().toScreenLocation(new LatLng(lat, lng));
        return bitmap.getPixel(point.x, point.y);
    }
}
