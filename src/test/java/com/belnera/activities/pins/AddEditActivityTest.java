/*
 * Robolectric tests drive the pin editor through a shared Driver and its test server, then check
 * both the server's stored JSON and the local Realm copy. Each test signs in and opens the home
 * screen through home. The helpers address, addAt, field and tap then fill the editor the way a
 * user would. Before every test the fine-location permission is granted and one GPS fix is
 * simulated, so a new pin takes that fix's latitude. The offline test points the API address at a
 * closed port and later restores it, then idles so queued changes can reach the server.
 */
package com.belnera.activities.pins;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.helpers.managers.SpotioConfig;
import com.belnera.realm.Pin;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.util.Map;
import java.util.TreeMap;

import io.realm.Realm;
import io.realm.RealmQuery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Adding, editing and deleting a pin in the editor; a save at a taken address; a save without the
 * network.
 */
@RunWith(RobolectricTestRunner.class)
public class AddEditActivityTest {

    /**
     * Created fresh in setUp and stopped in tearDown, so no test sees another test's server state
     * or activities.
     */
    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
        // Granted before the fix is simulated, so the editor may read the position; the first test
        // checks the saved latitude against this fix.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.7850);
        fix.setLongitude(-89.6480);
        // Stamped with the current time rather than left at zero.
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void addPinFromTheHomeMenuWithFieldsOfEachType() {
        home("manager@acme.test", "secret1");
        // The add_pin menu item offers a choice, and the Add Pin entry in it opens the editor.
        driver.menu(R.id.add_pin);
        driver.click("Add Pin");
        // An empty unit: pin() later matches the server copy by this same empty unit, because
        // text() turns a missing or null unit into an empty string.
        address("30", "Birch Lane", "");
        driver.click("add_edit_status_spinner");
        driver.click("Sold");
        driver.type(R.id.add_edit_name, "Ivy Jones");
        // Custom inputs are found by the label just before them, not by id; tap clicks one and
        // settles the driver so the picker it opens is up before its option is clicked.
        tap(field("Roof Type"));
        driver.click("Metal");
        // Interests takes several choices confirmed with OK, and the server stores them joined as
        // Gutters|Siding, as the check below shows.
        tap(field("Interests"));
        driver.click("Gutters");
        driver.click("Siding");
        driver.click("OK");
        ((TextView) field("Square Feet")).setText("1800");
        driver.menu(R.id.action_add_edit_save);

        JsonObject pin = pin("30", "Birch Lane", "");
        assertEquals("Sold", pin.get("status").getAsString());
        assertEquals("manager@acme.test", pin.get("userName").getAsString());
        assertEquals(39.7850, pin.get("latitude").getAsDouble(), 1e-9);
        // values sorts by definition id through a TreeMap, so this string does not depend on the
        // order the server keeps custom values in; 11 holds the name typed above and 15 to 17 hold
        // the three custom fields.
        assertEquals("{11=Ivy Jones, 15=Metal, 16=Gutters|Siding, 17=1800}", values(pin));
        Pin local = local().equalTo("street", "Birch Lane").findFirst();
        // The local copy carries the server's id and has no pending changes, so the save reached
        // the server at once.
        assertEquals(pin.get("id").getAsString(), local.id);
        assertFalse(local.hasLocalChanges);
        driver.menu(R.id.action_navigate_list_view);
        // The list row shows the name field, so the new pin is found there by that name.
        assertTrue(driver.show().contains("row_layout_pin_list_name: Ivy Jones"));
    }

    @Test
    public void editingTheStatusAddsHistoryAndSavingItAgainTooThenDeleting() {
        home("manager@acme.test", "secret1");
        driver.menu(R.id.action_navigate_list_view);
        driver.click("Ann Baker");
        // Opens the seeded pin in the editor from its details screen.
        driver.menu(R.id.action_edit);
        driver.click("add_edit_status_spinner");
        driver.click("Sold");
        driver.menu(R.id.action_add_edit_save);
        JsonObject pin = pin("12", "Oak Street", "");
        assertEquals("Sold", pin.get("status").getAsString());
        // Three history entries after this save; get(0) is the newest and holds the new status.
        assertEquals(3, pin.getAsJsonArray("history").size());
        assertEquals("Sold", pin.getAsJsonArray("history").get(0).getAsJsonObject().get("newStatus").getAsString());
        assertTrue(driver.show().contains("pin_details_status_spinner: Sold"));

        // Saved again unchanged: another visit with the same status (the SaveTheSameStatus header).
        driver.menu(R.id.action_edit);
        driver.menu(R.id.action_add_edit_save);
        // The same-status save adds a fourth entry.
        assertEquals(4, pin.getAsJsonArray("history").size());

        // Kept before deleting, because the server object is gone afterwards and the local check
        // still needs the id.
        String id = pin.get("id").getAsString();
        driver.menu(R.id.action_edit);
        driver.click("add_edit_delete_button");
        // Confirms the delete dialog, which returns to the home screen.
        driver.click("Delete");
        assertTrue(driver.current() instanceof HomeActivity);
        assertNull(pin("12", "Oak Street", ""));
        // Removed locally as well as on the server.
        assertNull(local().equalTo("id", id).findFirst());
        assertFalse(driver.show().contains("Ann Baker"));
    }

    @Test
    public void aTakenAddressOffersAUnitPinOrTheExistingPin() {
        home("manager@acme.test", "secret1");
        // Saving at an address that already has a pin shows a choice dialog instead of saving.
        addAt("12", "Oak Street");
        assertTrue(driver.show().contains("There's already a pin at this address"));
        // The unit choice keeps the editor open with the warning as its subtitle; entering a unit
        // makes the address distinct.
        driver.click("Add Unit Pin");
        assertEquals("There's already a pin at this address", ((AddEditActivity) driver.current()).getSupportActionBar().getSubtitle());
        address("12", "Oak Street", "5");
        driver.menu(R.id.action_add_edit_save);
        assertNotNull(pin("12", "Oak Street", "5"));
        // Exactly one local pin with that unit, so the save was not stored twice.
        assertEquals(1, local().equalTo("street", "Oak Street").equalTo("unit", "5").findAll().size());

        addAt("12", "Oak Street");
        // The other choice switches the editor to the existing pin: its id arrives as the pinId
        // extra and its fields are loaded.
        driver.click("Edit this Pin");
        assertEquals(pin("12", "Oak Street", "").get("id").getAsString(), driver.current().getIntent().getStringExtra("pinId"));
        assertTrue(driver.show().contains("add_edit_name: Ann Baker"));
        // No pin with a local-only id is left behind after switching.
        assertEquals(0, local().equalTo("isLocalId", true).findAll().size());
    }

    @Test
    public void aTakenAddressTheUserMayNotEditIsLeftToTheServerOnCancel() {
        // Signed in as the rep, who may not edit the existing pin at this address.
        home("rep@acme.test", "secret2");
        addAt("12", "Oak Street");
        assertTrue(driver.show().contains("another pin at this same address that you don't have permission to edit"));
        // Read while the dialog is still open: the save has already stored a pin with a local-only
        // id.
        Pin local = local().equalTo("isLocalId", true).findFirst();
        driver.click("Cancel");
        assertFalse(local.hasLocalChanges);
        // After Cancel the pin has no pending changes and is marked as needing a refresh instead
        // of an upload.
        assertTrue(local.needsRefresh);
    }

    @Test
    public void savesWithoutTheNetworkAreKeptAndSyncedLater() throws Exception {
        home("manager@acme.test", "secret1");
        driver.menu(R.id.action_navigate_list_view);
        driver.click("Ann Baker");
        // Port 0 makes the system pick a free port; the socket closes when the try ends, so
        // nothing listens on that port while the edits are made.
        try (ServerSocket closed = new ServerSocket(0)) {
            // The backend's address with a port nothing answers on: the network is gone.
            SpotioConfig.getInstance().setApiAddress(driver.server.baseUrl().replaceFirst(":\\d+/$", ":" + closed.getLocalPort() + "/"));
        }
        driver.menu(R.id.action_edit);
        driver.click("add_edit_status_spinner");
        driver.click("Sold");
        driver.menu(R.id.action_add_edit_save);
        // A new pin is added offline too, so both an edit and a creation wait to sync.
        addAt("30", "Birch Lane");

        Pin ann = local().equalTo("street", "Oak Street").equalTo("houseNumber", "12").findFirst();
        assertTrue(ann.hasLocalChanges);
        // The change is in the pin's history at once (it used to be compared after being stored).
        assertEquals(3, ann.history.size());
        assertEquals("Sold", ann.history.get(0).status.name);
        Pin birch = local().equalTo("street", "Birch Lane").findFirst();
        // The new pin keeps its local-only id because the server never assigned one.
        assertTrue(birch.isLocalId && birch.hasLocalChanges);
        // The server still holds the old status.
        assertEquals("Interested", pin("12", "Oak Street", "").get("status").getAsString());
        assertNull(pin("30", "Birch Lane", ""));

        // Restoring the real address lets the later sync reach the server.
        SpotioConfig.getInstance().setApiAddress(driver.server.baseUrl());
        // Idled twice, twenty seconds each, so scheduled sync work can run before the checks
        // below.
        driver.idleFor(20000);
        driver.idleFor(20000);
        assertEquals("Sold", pin("12", "Oak Street", "").get("status").getAsString());
        String id = pin("30", "Birch Lane", "").get("id").getAsString();
        // Once uploaded, the new pin is stored locally under the server's id with no pending
        // changes, and no pin is left waiting.
        assertFalse(local().equalTo("id", id).findFirst().hasLocalChanges);
        assertEquals(0, local().equalTo("hasLocalChanges", true).findAll().size());
    }

    /**
     * Queries the default Realm instance on each call, so results show what the app has written by
     * then.
     */
    private static RealmQuery<Pin> local() {
        return Realm.getDefaultInstance().where(Pin.class);
    }

    /**
     * Signs in through the driver, then opens the home screen as the starting point of each test.
     */
    private void home(String email, String password) {
        driver.signIn(email, password);
        driver.launch(HomeActivity.class);
    }

    /** Opens the editor and saves a pin at this address as it comes. */
    private void addAt(String houseNumber, String street) {
        // Launched without a pinId extra, so the editor opens for a new pin.
        driver.launch(new Intent(driver.current(), AddEditActivity.class));
        address(houseNumber, street, "");
        driver.menu(R.id.action_add_edit_save);
    }

    private void address(String houseNumber, String street, String unit) {
        // The address is typed on the screen this row opens; back returns to the editor.
        driver.click("add_edit_address");
        driver.type(R.id.add_edit_house_number, houseNumber);
        driver.type(R.id.add_edit_street_name, street);
        driver.type(R.id.add_edit_unit, unit);
        driver.type(R.id.add_edit_city, "Springfield");
        driver.back();
    }

    /** The input that follows the custom field's label. */
    private View field(String label) {
        ViewGroup fields = (ViewGroup) driver.current().findViewById(R.id.add_edit_fields_container);
        // Stops one short of the last child because the input is the child after its label; a
        // label that is absent or last ends in IllegalArgumentException.
        for (int i = 0; i < fields.getChildCount() - 1; i++) {
            if (fields.getChildAt(i) instanceof TextView && label.contentEquals(((TextView) fields.getChildAt(i)).getText())) {
                return fields.getChildAt(i + 1);
            }
        }
        throw new IllegalArgumentException(label);
    }

    private void tap(View view) {
        view.performClick();
        driver.settle();
    }

    /** The server's pin at this address and unit, or null. */
    private JsonObject pin(String houseNumber, String street, String unit) {
        // Reads the test server's store directly, not through the app.
        JsonArray pins = driver.server.store().company("Acme Roofing").getAsJsonArray("pins");
        for (int i = 0; i < pins.size(); i++) {
            JsonObject l = pins.get(i).getAsJsonObject().getAsJsonObject("location");
            // All three parts must match, so a pin with a unit is not found when the unit asked
            // for is empty, and the reverse.
            if (houseNumber.equals(text(l, "houseNumber")) && street.equals(text(l, "street")) && unit.equals(text(l, "unit"))) {
                return pins.get(i).getAsJsonObject();
            }
        }
        return null;
    }

    private static String text(JsonObject o, String key) {
        // A missing key and a JSON null both read as empty, which is how a pin without a unit
        // matches an empty unit argument.
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static String values(JsonObject pin) {
        // Sorted by definition id: entries 17 then 11 print as {11=..., 17=...}, giving a fixed
        // string to compare.
        Map<Integer, String> values = new TreeMap<>();
        for (int i = 0; i < pin.getAsJsonArray("customValues").size(); i++) {
            JsonObject cv = pin.getAsJsonArray("customValues").get(i).getAsJsonObject();
            values.put(cv.get("definitionId").getAsInt(), cv.get("stringValue").getAsString());
        }
        return values.toString();
    }
}
