/*
 * Exercises the territory list in map options and the TerritoryActivity editor against the
 * Driver's fake server. It checks both what the screen shows (driver.show() dumps and found views)
 * and the company's territories array in the server store. onMap finds the first MapView in an
 * activity, takes its GoogleMap from getMapAsync and reads its marker or polygon list by
 * reflection. strokes() turns polygons into a sorted set of hex stroke colours. Hidden territories
 * are checked both in the shared-preferences string set and in the preferences XML file on disk.
 */
package com.belnera.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.helpers.managers.TerritoryHelper;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.retrofit.Territory;
import com.belnera.server.Store;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Territories: the list in the map options, adding, editing and deleting one, and what the home
 * map shows afterwards.
 */
@RunWith(RobolectricTestRunner.class)
public class TerritoriesTest {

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
    public void listFiltersTicksAndOpensTheEditor() {
        openList();
        assertRows("Downtown", "West Side");
        // The filter ignores case: the upper-case query still finds the mixed-case row.
        driver.type(R.id.territories_edit_text_search, "WEST");
        assertRows("West Side");
        driver.click("territories_button_clear");
        assertRows("Downtown", "West Side");

        // Unticking a row hides that territory, and the preference set stores the territory's
        // server id rather than its name.
        driver.click("Downtown");
        assertFalse(box("Downtown").isChecked());
        assertEquals(Collections.singleton(id("Downtown")), hidden());
        driver.click("Downtown");
        assertTrue(box("Downtown").isChecked());
        assertTrue(hidden().isEmpty());

        driver.click("territory_edit");
        assertEquals("Edit Territory", title());
        // The dump is passed as the failure message, so a mismatch shows the whole screen.
        assertTrue(driver.show(), driver.show().contains("titleEditText: Downtown"));
        driver.back();
        driver.menu(R.id.add_territory);
        assertEquals("Add Territory", title());
    }

    @Test
    public void hiddenTerritoriesAreWrittenThroughAndLeftOffTheHomeMap() throws Exception {
        openHome();
        driver.click("sp_map_change_map_type");
        driver.click("territoriesRelativeLayout");
        driver.click("Downtown");
        driver.back();
        // Opened again, the list starts from the stored set.
        driver.click("territoriesRelativeLayout");
        assertFalse(box("Downtown").isChecked());
        // Hiding the second territory too leaves both ids in the stored set.
        driver.click("West Side");
        // What a restart reads back: the file, not the set kept in memory.
        String file = new String(Files.readAllBytes(prefsFile().toPath()), StandardCharsets.UTF_8);
        // A string set is written as one <string> element per member, so each id is looked for in
        // that form.
        assertTrue(file, file.contains("<string>" + id("Downtown") + "</string>"));
        assertTrue(file, file.contains("<string>" + id("West Side") + "</string>"));
        driver.back();
        driver.back();
        // With both hidden, strokes() with no arguments is the empty set, so the home map must
        // carry no polygons at all.
        assertEquals(strokes(), strokes(TerritoriesTest.<Polygon>onMap(driver.current(), "mPolygons")));
    }

    @Test
    public void addedTerritoryIsPostedReassignsThePinsInsideAndShowsOnTheHomeMap() throws Exception {
        // Grants fine location and sets the device location before any screen is opened.
        locateAt(39.7825, -89.6500);
        openHome();
        // Whatever order the home screen's fetches came back in, the kept territories are current.
        TerritoryHelper.getInstance().territories();
        driver.settle();

        driver.launch(TerritoryActivity.class);
        assertEquals("Add Territory", title());
        // Corners away from the pins shown, where a tap would take the pin.
        driver.maptap(39.7825, -89.6518);
        driver.maptap(39.7825, -89.6478);
        driver.maptap(39.7799, -89.6478);
        driver.maptap(39.7799, -89.6518);
        // The pins under the drawn area are shown (at this zoom, as a cluster), besides its corners.
        boolean shown = false;
        for (Marker marker : TerritoriesTest.<Marker>onMap(driver.current(), "mMarkers")) {
            LatLng at = marker.getPosition();
            // Counts a non-draggable marker strictly inside the corner coordinates; draggable
            // markers are the drawn corners, so they are excluded.
            shown |= !marker.isDraggable() && at.latitude > 39.7799 && at.latitude < 39.7825 && at.longitude > -89.6518 && at.longitude < -89.6478;
        }
        assertTrue(shown);
        driver.type(R.id.titleEditText, "Old Town");
        driver.click("chooseColorRelativeLayout");
        driver.click("#D10000");
        driver.click("assignedToRelativeLayout");
        driver.click("Sam Reed");
        driver.click("OK");
        // Saving asks a Yes/No question; after Yes a user is picked, and the pin assertions below
        // show the pins inside the area being reassigned to that user.
        driver.menu(R.id.save);
        driver.click("Yes");
        driver.click("Sam Reed");

        assertTrue(driver.current() instanceof HomeActivity);
        JsonObject added = territory("Old Town");
        assertEquals("#D10000", added.get("color").getAsString());
        // Four taps give four stored corners in tap order: the first corner's latitude is that of
        // the first tap, 39.7825.
        assertEquals(4, added.getAsJsonArray("polygon").size());
        assertEquals("[102]", added.get("userIds").toString());
        assertEquals(39.7825, added.getAsJsonArray("polygon").get(0).getAsJsonObject().get("latitude").getAsDouble(), 0.0001);
        // Worked check: 39.78172 lies between 39.7799 and 39.7825, so that pin moved to the picked
        // user; 39.78300 is north of the area and keeps its owner.
        assertEquals("rep@acme.test", pinOwner(39.78172));
        assertEquals("manager@acme.test", pinOwner(39.78300));
        // The new territory's colour joins the two seeded ones on the home map.
        assertEquals(strokes("#0073AD", "#D16800", "#D10000"), strokes(TerritoriesTest.<Polygon>onMap(driver.current(), "mPolygons")));
    }

    @Test
    public void editedTerritoryIsPutAndListed() {
        openList();
        driver.click("territory_edit");
        driver.type(R.id.titleEditText, "Downtown North");
        // This tap adds a corner to the existing shape, and the saved polygon has five.
        driver.maptap(39.7822, -89.6540);
        driver.click("chooseColorRelativeLayout");
        driver.click("#00A854");
        driver.menu(R.id.save);
        // Answering No still saves the edit and returns to the options list.
        driver.click("No");

        assertTrue(driver.current() instanceof MapOptionsActivity);
        assertRows("Downtown North", "West Side");
        JsonObject edited = territory("Downtown North");
        assertEquals("#00A854", edited.get("color").getAsString());
        assertEquals(5, edited.getAsJsonArray("polygon").size());
        assertEquals("[102]", edited.get("userIds").toString());
    }

    @Test
    public void deletedTerritoryLeavesTheListAndTheServer() {
        openList();
        // The search narrows the list, so the edit button clicked next belongs to the remaining
        // territory.
        driver.type(R.id.territories_edit_text_search, "West");
        driver.click("territory_edit");
        driver.click("deleteButton");

        assertTrue(driver.current() instanceof MapOptionsActivity);
        // The filter survives the delete, so it is cleared before checking that only the other row
        // is left.
        driver.click("territories_button_clear");
        assertRows("Downtown");
        assertNull(territory("West Side"));
    }

    @Test
    public void saveNeedsANameAndCancelledUserPicksAreDropped() throws Exception {
        locateAt(39.7825, -89.6500);
        openList();
        driver.menu(R.id.add_territory);
        driver.maptap(39.7826, -89.6512);
        driver.maptap(39.7826, -89.6488);
        driver.maptap(39.7812, -89.6488);
        // Three corners but no name: the save is refused with a toast, and the server still holds
        // only its two territories.
        driver.menu(R.id.save);
        assertEquals("Please enter a name", ShadowToast.getTextOfLatestToast());
        assertTrue(driver.current() instanceof TerritoryActivity);
        assertEquals(2, territories().size());

        driver.click("assignedToRelativeLayout");
        driver.click("Sam Reed");
        // Cancel discards the tick made in the user dialog, so the screen still reads Nobody and
        // the saved userIds is empty.
        driver.click("Cancel");
        assertTrue(driver.show(), driver.show().contains("assignedToTextView: Nobody"));
        driver.type(R.id.titleEditText, "Corner");
        driver.menu(R.id.save);
        driver.click("No");
        assertEquals("[]", territory("Corner").get("userIds").toString());
    }

    @Test
    public void refusedSaveOrDeleteKeepsTheEditorOpen() {
        openList();
        driver.click("territory_edit");
        // Someone else deletes it meanwhile: the server answers 404 to both.
        territories().remove(territory("Downtown"));
        driver.menu(R.id.save);
        // A refused save opens no follow-up dialog.
        assertNull(driver.openDialog());
        driver.click("deleteButton");
        // The refused delete also leaves the editor as the current activity.
        assertTrue(driver.current() instanceof TerritoryActivity);
    }

    @Test
    public void recreatedEditorKeepsItsEditsAndTheOldOneLetsItsSaveAnswerGo() throws Exception {
        driver.launch(TerritoryActivity.class);
        // Three taps far apart draw a triangle before the re-creation.
        driver.maptap(-5, -20);
        driver.maptap(-5, 20);
        driver.maptap(-25, 20);
        driver.type(R.id.titleEditText, "Corner");
        // recreate() destroys and rebuilds the activity as a configuration change would; the name
        // and the three draggable corner markers must survive it.
        controller().recreate();
        driver.settle();
        assertTrue(driver.show(), driver.show().contains("titleEditText: Corner"));
        int corners = 0;
        for (Marker marker : TerritoriesTest.<Marker>onMap(driver.current(), "mMarkers")) {
            corners += marker.isDraggable() ? 1 : 0;
        }
        assertEquals(3, corners);

        // The answer to the save comes after the next re-creation, to the editor that was left.
        shadowOf(driver.current()).clickMenuItem(R.id.save);
        // Re-created before settling, so the server's answer arrives after the swap; the new
        // editor stays shown, and the territory is still stored with three corners.
        controller().recreate();
        driver.settle();
        assertTrue(driver.current() instanceof TerritoryActivity);
        assertEquals(3, territory("Corner").getAsJsonArray("polygon").size());
    }

    @Test
    public void optionsStepDropsCancelledUserPicks() {
        TerritoryActivity editor = driver.launch(TerritoryActivity.class);
        TerritoryOptionsFragment options = TerritoryOptionsFragment.newInstance(new Territory());
        // The options step is placed straight into the content container with an empty Territory;
        // commitNow attaches it before the clicks begin.
        editor.getSupportFragmentManager().beginTransaction().replace(R.id.content, options).commitNow();
        driver.settle();
        driver.click("assignedToRelativeLayout");
        driver.click("Sam Reed");
        driver.click("Cancel");
        // Reads the fragment's own territory, so the check covers the model and not only the
        // label.
        assertTrue(options.mTerritory.userIds.isEmpty());
    }

    /** The controller of the shown activity, to re-create it as a rotation does. */
    @SuppressWarnings("unchecked")
    private ActivityController<?> controller() throws Exception {
        // Reads the Driver's private stack by reflection; the head of the deque is taken as the
        // shown activity's controller.
        Field stack = Driver.class.getDeclaredField("stack");
        stack.setAccessible(true);
        return ((Deque<ActivityController<?>>) stack.get(driver)).peek();
    }

    /** The home screen with the territory layer on, showing both seeded territories. */
    private void openHome() throws Exception {
        // first_run false and territory_key true are committed before launch, so the home screen
        // reads them when it starts.
        SPHelper.getInstance().getSharer().edit().putBoolean("first_run", false).putBoolean("territory_key", true).commit();
        driver.launch(HomeActivity.class);
        assertEquals(strokes("#0073AD", "#D16800"), strokes(TerritoriesTest.<Polygon>onMap(driver.current(), "mPolygons")));
    }

    private void openList() {
        driver.launch(MapOptionsActivity.class);
        driver.click("territoriesRelativeLayout");
    }

    private String title() {
        return ((AppCompatActivity) driver.current()).getSupportActionBar().getTitle().toString();
    }

    private void assertRows(String... names) {
        // The dump is taken once, and each stored territory is checked against it: it must be
        // listed exactly when it is named here.
        String shown = driver.show();
        for (JsonObject t : Store.objects(territories())) {
            String name = t.get("name").getAsString();
            // The trailing newline stops a name from matching a longer one, so "Downtown" does not
            // match a row reading "Downtown North".
            assertEquals(shown, Arrays.asList(names).contains(name), shown.contains("territory_name: " + name + "\n"));
        }
    }

    private CheckBox box(String name) {
        // The row is the parent of the view holding the name, and the checkbox is looked up inside
        // that row.
        return (CheckBox) ((View) driver.find(name).getParent()).findViewById(R.id.checkbox);
    }

    private Set<String> hidden() {
        // Falls back to an empty set when the key has never been written.
        return SPHelper.getInstance().getSharer().getStringSet("hiddenterritories", new HashSet<String>());
    }

    private static File prefsFile() {
        Context app = RuntimeEnvironment.getApplication();
        // The default preferences name is the package name plus "_preferences"; this is the XML
        // file a restart would load.
        return app.getSharedPreferencesPath(app.getPackageName() + "_preferences");
    }

    private JsonArray territories() {
        return driver.server.store().company("Acme Roofing").getAsJsonArray("territories");
    }

    /**
     * Returns null when no territory has the name; id() below needs the name to exist and fails
     * otherwise.
     */
    private JsonObject territory(String name) {
        for (JsonObject t : Store.objects(territories())) {
            if (t.get("name").getAsString().equals(name)) {
                return t;
            }
        }
        return null;
    }

    private String id(String name) {
        return territory(name).get("id").getAsString();
    }

    private String pinOwner(double latitude) {
        for (JsonObject pin : Store.objects(driver.server.store().company("Acme Roofing").getAsJsonArray("pins"))) {
            // Exact double comparison: the latitude must equal the stored value exactly.
            if (pin.get("latitude").getAsDouble() == latitude) {
                return pin.get("userName").getAsString();
            }
        }
        return null;
    }

    private void locateAt(double latitude, double longitude) {
        // Location permission is granted to the app before the location is set, so screens that
        // check it can read the position.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        driver.location(latitude, longitude);
    }

    /** What the shown map keeps in this field (its markers or polygons). */
    @SuppressWarnings("unchecked")
    private static <T> List<T> onMap(Activity activity, String field) throws Exception {
        final GoogleMap[] map = new GoogleMap[1];
        // The field is read right after getMapAsync returns, so this relies on the callback having
        // already run; otherwise map[0] is still null.
        findMap(activity.getWindow().getDecorView()).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map[0] = googleMap;
            }
        });
        // Reads the named private list on GoogleMap by reflection; the element type the caller
        // asks for is unchecked.
        Field kept = GoogleMap.class.getDeclaredField(field);
        kept.setAccessible(true);
        return (List<T>) kept.get(map[0]);
    }

    private static MapView findMap(View view) {
        if (view instanceof MapView) {
            return (MapView) view;
        }
        // Depth-first through the children in order; returns the first MapView found, or null if
        // the tree has none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            MapView found = findMap(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static Set<String> strokes(String... colors) {
        // A sorted set makes the order irrelevant and collapses repeats, so two polygons of one
        // colour count once.
        return new TreeSet<>(Arrays.asList(colors));
    }

    private static Set<String> strokes(List<Polygon> polygons) {
        Set<String> colors = new TreeSet<>();
        for (Polygon p : polygons) {
            // Masks off the alpha byte and prints six hex digits, e.g. 0xFF0073AD becomes
            // "#0073AD", the same form as the expected colour strings.
            colors.add(String.format("#%06X", 0xFFFFFF & p.getStrokeColor()));
        }
        return colors;
    }
}
