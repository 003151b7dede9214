/*
 * Covers the popup listing the several pins at 20 Oak Street, opened by tapping that building on
 * the map. setUp signs in as the manager at zoom 19 before each test, so every test starts on the
 * home map. The first test walks search, choosing a row, a row's edit button, the focused layout,
 * and closing by a downward fling and by Back. The second checks that a recycled row clears its
 * unit and that a pin deleted from Realm drops out once the list is rebuilt.
 */
package com.belnera.fragments.map;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.pins.AddEditActivity;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.realm.Pin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import io.realm.Realm;

import static com.belnera.fragments.map.MapFixture.OAK_LNG;
import static com.belnera.fragments.map.MapFixture.UNIT_LAT;
import static com.belnera.fragments.map.MapFixture.open;
import static com.belnera.fragments.map.MapFixture.serverPin;
import static com.belnera.fragments.map.MapFixture.shown;
import static com.belnera.fragments.map.MapFixture.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The popup of an address with several pins: its list and search, a row's pin and edit button,
 * closing it by a fling or Back, and its rows when pins change.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class UnitPopupFragmentTest {

    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
        // Every test then taps UNIT_LAT, OAK_LNG, which opens the popup for the three pins there.
        open(driver, "manager@acme.test", "secret1", 39.7821, OAK_LNG, 19);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void unitPopupListsSearchesOpensAndEditsItsPinsAndCloses() {
        driver.maptap(UNIT_LAT, OAK_LNG);
        assertEquals("Oak Street 20", text(driver, R.id.unit_popup_street_text_view));
        assertEquals(3, list().getCount());
        // "2a" matches unit 2A despite the case, leaving one row of three.
        driver.type(R.id.unit_popup_edit_text_search, "2a");
        assertEquals(1, list().getCount());

        // Choosing a row closes the popup and opens that pin's panel, whose street line includes
        // the unit.
        driver.click("#2A");
        assertFalse(shown(driver, R.id.unit_popup_street_text_view));
        assertEquals("20 Oak Street #2A", text(driver, R.id.sliding_layout_street_text_view));

        driver.maptap(UNIT_LAT, OAK_LNG);
        // A short idle lets the list lay out its rows before getChildAt is used.
        driver.idleFor(100);
        // Row 1 is the 1B pin; its image button opens the editor with that pin's server id.
        list().getChildAt(1).findViewById(R.id.list_item_image_button).performClick();
        driver.settle();
        assertTrue(driver.current() instanceof AddEditActivity);
        assertEquals(serverPin(driver, "20", "Oak Street", "1B").get("id").getAsString(),
                driver.current().getIntent().getStringExtra("pinId"));
        driver.back();

        driver.maptap(UNIT_LAT, OAK_LNG);
        // Back from the editor, the popup still moves up while its search has the focus.
        driver.current().findViewById(R.id.unit_popup_edit_text_search).requestFocus();
        View popup = ((ViewGroup) driver.current().findViewById(R.id.unit_popup_container)).getChildAt(0);
        // While the search field has focus, the popup's top margin equals the
        // unit_popup_margin_focused dimension.
        assertEquals(driver.current().getResources().getDimension(R.dimen.unit_popup_margin_focused),
                ((ViewGroup.MarginLayoutParams) popup.getLayoutParams()).topMargin, 0);
        // A downward swipe on the header closes the popup.
        flingDown(driver.current().findViewById(R.id.unit_panel_header));
        assertFalse(shown(driver, R.id.unit_popup_street_text_view));

        driver.maptap(UNIT_LAT, OAK_LNG);
        // Back closes the popup and stays on HomeActivity.
        driver.back();
        assertTrue(driver.current() instanceof HomeActivity);
        assertFalse(shown(driver, R.id.unit_popup_street_text_view));
    }

    @Test
    public void rowsShowOnlyTheirOwnUnitAndLoseADeletedPin() {
        driver.maptap(UNIT_LAT, OAK_LNG);
        ListView list = list();
        // Row 0 is the pin without a unit; drawn into row 2's recycled view it shows none.
        View row = list.getAdapter().getView(2, null, list);
        assertEquals("#2A", ((TextView) row.findViewById(R.id.list_item_pin_unit)).getText().toString());
        // Reusing row 2's view for position 0 must clear the "#2A" left in it.
        list.getAdapter().getView(0, row, list);
        assertEquals("", ((TextView) row.findViewById(R.id.list_item_pin_unit)).getText().toString());

        // Item 1, the 1B pin, is deleted straight from Realm, outside the popup.
        Pin gone = (Pin) list.getAdapter().getItem(1);
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        gone.deleteFromRealm();
        realm.commitTransaction();
        // The list is built again, and the deleted pin's row goes.
        driver.type(R.id.unit_popup_edit_text_search, "");
        // After the idle two rows remain, and 2A moves up from row 2 to row 1.
        driver.idleFor(1000);
        assertEquals(2, list().getCount());
        assertEquals("#2A", ((TextView) list().getChildAt(1).findViewById(R.id.list_item_pin_unit)).getText().toString());
    }

    private ListView list() {
        return (ListView) driver.current().findViewById(R.id.pin_list_view);
    }

    private void flingDown(View view) {
        long now = SystemClock.uptimeMillis();
        // Down at y=10, move to 100, up at 200 within 40 ms: a 190-pixel downward swipe; settle
        // lets the resulting close finish.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, 100, 200, 0));
        driver.settle();
    }
}
