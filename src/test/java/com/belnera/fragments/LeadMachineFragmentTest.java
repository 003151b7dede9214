/*
 * Tests the lead machine's history in MapOptionsActivity and its outline map in
 * LeadsImportActivity. setUp stores the sign-in and a last map position and zoom before any screen
 * is launched. tap turns latitude and longitude pairs into map taps. The tests read the results
 * panel and count, and shapes counts what the outline drew by reading the map's private polygon
 * and marker lists through reflection.
 */
package com.belnera.fragments;

import android.view.View;
import android.widget.TextView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.LeadsImportActivity;
import com.belnera.activities.MapOptionsActivity;
import com.belnera.helpers.misc.SPHelper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The lead machine's history and its map: outlining an area counts the leads inside it.
 */
@RunWith(RobolectricTestRunner.class)
public class LeadMachineFragmentTest {

    /** Corners of a block holding eight of the seeded leads, the first again to close it. */
    static final double[] BLOCK = {39.7825, -89.6506, 39.7825, -89.6486, 39.7800, -89.6486, 39.7800, -89.6506, 39.7825, -89.6506};

    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
        // commit writes synchronously, so the values are in place when the activity first reads
        // them. The stored position lies inside BLOCK's corners.
        SPHelper.getInstance().getSharer().edit().putString("EMAIL", "manager@acme.test")
                .putString("PASSWORD", "secret1").putString("COMPANY", "Acme Roofing")
                .putFloat("user_last_lat", 39.7812f).putFloat("user_last_long", -89.6496f).putInt("last_zoom", 17).commit();
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void historyListsTheImportsAndItsAddItemStartsOne() {
        driver.launch(MapOptionsActivity.class);
        driver.click("leadMachineRelativeLayout");
        String shown = driver.show();
        // Only the text up to the date label is matched, so the row's date is not checked.
        assertTrue(shown, shown.contains("pinsTextView: 14\ncreditsTextView: 28 LC\nprogressTextView: 100%\n"
                + "dateTextView: "));
        assertTrue(shown, shown.contains("pinsTextView: 25\ncreditsTextView: 50 LC"));
        driver.menu(R.id.add_leadimport);
        assertTrue(driver.current() instanceof LeadsImportActivity);
    }

    @Test
    public void closingAnOutlineCountsTheLeadsInside() {
        driver.launch(LeadsImportActivity.class);
        // The tutorial shows first and must be dismissed before map taps are tested.
        assertTrue(driver.show().contains("leadimport_tutorial_button: Got it"));
        driver.click("leadimport_tutorial_button");
        assertFalse(driver.show().contains("Got it"));
        // BLOCK's ten numbers become five taps, and the fifth repeats the first corner to close
        // the outline.
        tap(BLOCK);
        assertEquals(View.VISIBLE, driver.find("leadImportResultsLayout").getVisibility());
        assertEquals("8", text(driver, "leadimport_result_count"));
        assertTrue(driver.find("leadimport_result_get_button").isEnabled());
    }

    @Test
    public void outlineClosesOnlyOnTheFirstOfThreePointsOnceAndClearStartsOver() throws Exception {
        driver.launch(LeadsImportActivity.class);
        driver.click("leadimport_tutorial_button");
        // The third tap repeats the first point when there are only two points, so the outline
        // stays open and no results appear.
        tap(39.7825, -89.6506, 39.7825, -89.6486, 39.7825, -89.6506);
        assertEquals(View.GONE, driver.find("leadImportResultsLayout").getVisibility());
        // The repeated point and the early return to the first add no marker. The outline that
        // closes is the three-point triangle, as the marker count below confirms.
        tap(39.7800, -89.6486, 39.7800, -89.6486, 39.7825, -89.6506);
        assertEquals("5", text(driver, "leadimport_result_count"));

        // Closed: taps add no point; the first point again shows the count over the one polygon.
        driver.click("leadimport_result_overlay");
        // A tap elsewhere adds nothing, and the first point shows the same count again.
        tap(39.7800, -89.6506, 39.7825, -89.6506);
        assertEquals("5", text(driver, "leadimport_result_count"));
        assertEquals(View.VISIBLE, driver.find("leadImportResultsLayout").getVisibility());
        // Still one polygon and three markers, so showing the count again drew no second shape.
        assertEquals(1, shapes("mPolygons"));
        assertEquals(3, shapes("mMarkers"));

        // Clear removes every shape and hides the panel, and a new outline can then be drawn.
        driver.menu(R.id.clear);
        assertEquals(View.GONE, driver.find("leadImportResultsLayout").getVisibility());
        assertEquals(0, shapes("mPolygons") + shapes("mMarkers"));
        tap(39.7790, -89.6560, 39.7790, -89.6540, 39.7770, -89.6540, 39.7790, -89.6560);
        // An outline with no leads inside gives 0 and disables the get button.
        assertEquals("0", text(driver, "leadimport_result_count"));
        assertFalse(driver.find("leadimport_result_get_button").isEnabled());
    }

    private void tap(double... latLngs) {
        // Each latitude and longitude pair becomes one map tap, in order.
        for (int i = 0; i < latLngs.length; i += 2) {
            driver.maptap(latLngs[i], latLngs[i + 1]);
        }
    }

    static String text(Driver driver, String id) {
        return ((TextView) driver.find(id)).getText().toString();
    }

    /** How many shapes of a kind the import map holds. */
    private int shapes(String kind) throws Exception {
        // The map view is the grandparent of the results layout.
        MapView view = (MapView) driver.find("leadImportResultsLayout").getParent().getParent();
        final GoogleMap[] map = new GoogleMap[1];
        // The field is read on the next lines, so the callback must already have run; the
        // one-element array lets the lambda hand the map out.
        view.getMapAsync(m -> map[0] = m);
        // kind names a private list field of GoogleMap, which is made readable here.
        Field field = GoogleMap.class.getDeclaredField(kind);
        field.setAccessible(true);
        return ((List<?>) field.get(map[0])).size();
    }
}
