/*
 * Robolectric tests start the app from the sign-in screen with credentials already stored in
 * shared preferences, which lands on the home screen. start grants the phone permission and
 * optionally the location one, writes the credentials, launches LogInActivity and casts the
 * result; shown reads the fragment in the container. Tests cover the data fetched at start-up, an
 * offline start, the location rationale, the CSV pin report shared to another app and logging out.
 * Each test gets a fresh Driver that tearDown stops.
 */
package com.belnera.activities.pins;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.Fragment;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.activities.initialization.LogInActivity;
import com.belnera.fragments.list.PinsListFragment;
import com.belnera.fragments.map.SPMapFragment;
import com.belnera.helpers.managers.FieldHelper;
import com.belnera.helpers.managers.SettingsHelper;
import com.belnera.helpers.managers.StatusHelper;
import com.belnera.helpers.managers.UserHelper;
import com.belnera.helpers.misc.SPHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen: start-up, location, the pin report and logging out.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    private static SharedPreferences prefs() {
        return SPHelper.getInstance().getSharer();
    }

    /** Starts the app with the manager's stored credentials, the phone permission and the location one or not. */
    private HomeActivity start(boolean locationPermitted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        if (locationPermitted) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        }
        prefs().edit().putString("EMAIL", "manager@acme.test").putString("PASSWORD", "secret1")
                .putString("COMPANY", "Acme Roofing").commit();
        driver.launch(LogInActivity.class);
        // The cast holds only if the stored credentials sign in and the app moves on to the home
        // screen.
        return (HomeActivity) driver.current();
    }

    private Fragment shown(HomeActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startUpFetchesAndStoresTheCompanysData() {
        HomeActivity home = start(true);

        assertEquals(4, StatusHelper.getInstance().statuses().size());
        assertEquals("Not Home", StatusHelper.getInstance().statuses().get(0).name);
        // Field and user counts come from the server's own lists, so these checks follow whatever
        // the seed data holds.
        assertEquals(driver.server.store().company("Acme Roofing").getAsJsonArray("fields").size(), FieldHelper.getInstance().fields().size());
        assertEquals(driver.server.store().company("Acme Roofing").getAsJsonArray("users").size(), UserHelper.getInstance().users().size());
        assertEquals("Maria Lopez", UserHelper.getInstance().user("manager@acme.test").fullName);
        assertEquals("false", SettingsHelper.getInstance().setting("mapbox_enabled"));
        assertEquals("Maria Lopez", SPActivity.Me.fullName());
        assertEquals("Maria Lopez", prefs().getString("fullname", null));
        assertFalse(prefs().getBoolean("first_run", true));
        assertTrue(prefs().getBoolean("status_count_key", false));
        assertFalse(prefs().getBoolean("territory_key", true));
        // Online with location granted, the map is shown first.
        assertTrue(shown(home) instanceof SPMapFragment);
    }

    @Test
    public void offlineTheListIsShownWithoutTheMapsMenu() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, so the app starts offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        HomeActivity home = start(true);

        assertTrue(shown(home) instanceof PinsListFragment);
        // The list-view menu item is absent.
        assertFalse(driver.show(), driver.show().contains("action_navigate_list_view"));
    }

    @Test
    public void afterTheRationaleAndThePermissionFixesReachTheMap() {
        // With the rationale flag set, the app first explains, and the test then grants through
        // that dialog.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        HomeActivity home = start(false);
        assertTrue(driver.show(), driver.show().contains("PinMapper can't work without location permission"));
        driver.click("Grant permission");
        driver.answerPermission(Manifest.permission.ACCESS_FINE_LOCATION, true);

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7817);
        fix.setLongitude(-89.6501);
        fix.setTime(System.currentTimeMillis());
        LocationManager manager = (LocationManager) home.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).simulateLocation(fix);
        // Settles after the fix so the map can move to it.
        driver.settle();

        // A one-slot array lets the anonymous callback write the camera target, and the asserts
        // read it only if getMapAsync calls back at once.
        final LatLng[] target = new LatLng[1];
        ((MapView) home.findViewById(R.id.sp_map_view)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap map) {
                target[0] = map.getCameraPosition().target;
            }
        });
        // Tolerance of 1e-4 degrees.
        assertEquals(39.7817, target[0].latitude, 1e-4);
        assertEquals(-89.6501, target[0].longitude, 1e-4);
    }

    @Test
    public void addBeforeTheProfileHasLoadedOffersAddingAndSelecting() {
        start(true);
        // Clearing the signed-in profile makes the add menu act as if the profile had not loaded.
        SPActivity.Me = null;
        driver.menu(R.id.add_pin);

        assertTrue(driver.show(), driver.show().contains("Select Pins"));
        assertFalse(driver.show(), driver.show().contains("Lead Machine"));
    }

    private void openReports() {
        // up opens navigation, and from there Settings leads to the reports entry.
        driver.up();
        driver.click("Settings");
        driver.click("settings_reports_container");
    }

    @Test
    public void thePinReportIsSharedOnceStorageIsAllowed() throws Exception {
        // A pin with a quoted value and fixed dates, to check the CSV escaping and the date
        // columns.
        JsonObject pin = new JsonParser().parse("{id: '9001', status: 'Sold', latitude: 40.69, longitude: -89.59, userName: 'rep@acme.test', userCurrentLatitude: 39.5,"
                + " creationDate: '2024-03-05T14:07:09', updateDate: '2030-01-02T09:05:00',"
                + " location: {houseNumber: '7', street: 'Elm Street', city: 'Peoria', state: 'IL', zip: '61602'},"
                + " customValues: [{definitionId: 11, stringValue: 'Dee Ray'}, {definitionId: 14, stringValue: 'Call \"back\"'}],"
                + " appointments: [], history: [], images: []}").getAsJsonObject();
        // Added before start-up so the app's fetch includes it.
        driver.server.store().company("Acme Roofing").getAsJsonArray("pins").add(pin);
        start(true);
        openReports();
        // The report waits on the storage permission; granting it writes the file and shares it.
        driver.answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        Intent share = driver.sentToOtherApp();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue((share.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri csv = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.belnera.file.provider", csv.getAuthority());
        // The shared Uri's last segment names the file under SpreadData on external storage.
        String report = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(),
                "SpreadData/" + csv.getLastPathSegment()).toPath()), StandardCharsets.UTF_8);
        String[] lines = report.split("\n");
        assertTrue(lines[0], lines[0].endsWith("\"Last Updated Time\",\"User Name\""));
        // One header line plus one row per server pin.
        assertEquals(driver.server.store().company("Acme Roofing").getAsJsonArray("pins").size() + 1, lines.length);
        String row = lines[1];
        // Quotes in a value are doubled, so Call "back" is written as "Call ""back""". The empty
        // cells sit between the custom values this pin has.
        assertTrue(row, row.startsWith("\"Sold\",\"7 Elm Street\",\"Peoria\",\"IL\",\"61602\",\"Dee Ray\",\"\",\"\",\"Call \"\"back\"\"\",\"2024-03-05\",\""));
        // Times depend on the time zone, so only their shape is checked.
        assertTrue(row, row.matches(".*\",\"\\d{1,2}:\\d\\d [AP]M\",\"2030-01-02\",\"\\d{1,2}:\\d\\d [AP]M\",\"rep@acme.test\""));
    }

    @Test
    public void aReportThatCannotReachTheServerEndsItsWait() {
        start(true);
        openReports();
        // The server stops after the report opens but before the permission answer, so the
        // report's fetch fails.
        driver.server.stop();
        driver.answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);

        // No dialog is left waiting and nothing is shared.
        assertNull(driver.openDialog());
        assertNull(driver.sentToOtherApp());
    }

    @Test
    public void aDeniedStoragePermissionSharesNothing() {
        start(true);
        openReports();
        driver.answerPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, false);

        assertNull(driver.sentToOtherApp());
        assertNull(driver.openDialog());
    }

    @Test
    public void logOutForgetsTheUser() {
        start(true);
        driver.up();
        driver.click("Settings");
        driver.click("logout");

        // Logging out returns to the sign-in screen and clears the stored credentials and the
        // profile.
        assertTrue(driver.current() instanceof LogInActivity);
        assertNull(prefs().getString("EMAIL", null));
        assertNull(prefs().getString("PASSWORD", null));
        assertNull(SPActivity.Me);
        assertTrue(driver.show(), driver.show().contains("email_sign_in_button: Sign in"));
    }
}
