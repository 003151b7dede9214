/*
 * Drives the pins list against a server whose pin store the test edits directly as JSON. open
 * signs in, launches home and switches to the list view; list and row read the ListView and its
 * Pin items. The tests cover paging, search, sort, pull-to-refresh, opening details, swipe delete
 * and its refusal, a search replaced before its answer, a refused page, and a Realm deletion while
 * the list is shown. addPins copies the first stored pin under new ids, and id finds a server pin
 * by house number and street.
 */
package com.belnera.fragments.list;

import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.activities.pins.PinDetailActivity;
import com.belnera.realm.Pin;
import com.belnera.server.Store;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import io.realm.Realm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pins list: server pages with search, sort and refresh, the next page, a row's details, and
 * deleting by swiping a row.
 */
@RunWith(RobolectricTestRunner.class)
public class PinsListFragmentTest {

    /**
     * The row's two-line address as the dump shows it, trailing space included. It is used as the
     * swipe target and in the absence check.
     */
    private static final String ROW_14 = "14 Oak Street \nSpringfield, IL 62701";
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
    public void listPagesSearchesSortsRefreshesAndOpensAPin() throws Exception {
        // 120 extra pins push the total past the 100-row first page.
        addPins(120);
        JsonArray pins = pins();
        open("manager@acme.test", "secret1");
        assertEquals(100, list().getCount());
        assertEquals("12 Oak Street", row(0).oneLineAddress());

        // Near the end of the first page the next one is added.
        list().setSelection(99);
        driver.settle();
        // After settling, the second page has arrived and every stored pin is listed.
        assertEquals(pins.size(), list().getCount());

        driver.type(R.id.fragment_pin_list_edit_text_search, "elm");
        // The search leaves only the two rows that match "elm".
        assertEquals(2, list().getCount());
        assertEquals("3 Elm Avenue", row(0).oneLineAddress());

        // The first header click leaves the lower house number first, and the second puts the
        // higher one first.
        driver.click("fragment_pin_list_address_section");
        assertEquals("3 Elm Avenue", row(0).oneLineAddress());
        driver.click("fragment_pin_list_address_section");
        assertEquals("7 Elm Avenue", row(0).oneLineAddress());

        driver.click("fragment_pin_list_button_clear");
        // The copy keeps the last added pin's house number, 120, under a new id and street. Seeing
        // it in row 0 after refresh shows the list was reloaded from the server.
        JsonObject added = pins.get(pins.size() - 1).getAsJsonObject().deepCopy();
        added.addProperty("id", "new");
        added.getAsJsonObject("location").addProperty("street", "Zinnia Way");
        pins.add(added);
        // Pull-to-refresh is started by calling the layout's private listener instead of a swipe
        // gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(driver.current().findViewById(R.id.pin_list_pull_refresh_layout))).onRefresh();
        driver.settle();
        assertEquals("120 Zinnia Way", row(0).oneLineAddress());

        driver.click("Hal Irwin");
        assertTrue(driver.current() instanceof PinDetailActivity);
        // The row clicked belongs to the pin at this address, and the extra must carry that pin's
        // server id.
        assertEquals(id("9", "Pine Road"), driver.current().getIntent().getStringExtra("pin_id"));
    }

    @Test
    public void swipingARowDeletesThePinUnlessTheServerRefuses() throws Exception {
        open("rep@acme.test", "secret2");
        // The id is read before the swipe, because afterwards the server no longer holds the pin.
        String sams = id("14", "Oak Street");
        driver.swipe(ROW_14);
        assertFalse(driver.show().contains(ROW_14));
        assertNull(id("14", "Oak Street"));
        // The pin must also be gone from the local Realm.
        assertNull(Realm.getDefaultInstance().where(Pin.class).equalTo("id", sams).findFirst());

        // Ann Baker's pin is the manager's: the server keeps it, and so does the list.
        driver.swipe("Ann Baker");
        // On refusal a toast appears, the row stays, and the server still holds the pin.
        assertTrue(driver.show().contains("-- toast: The pin could not be deleted"));
        assertTrue(driver.show().contains("row_layout_pin_list_name: Ann Baker"));
        assertNotNull(id("12", "Oak Street"));
    }

    @Test
    public void aSearchTypedOverAnotherShowsItsOwnRowsAndARefusedPageStopsTheSpinner() throws Exception {
        addPins(100);
        open("manager@acme.test", "secret1");
        EditText search = (EditText) driver.current().findViewById(R.id.fragment_pin_list_edit_text_search);
        // The server holds both searches: the first is replaced before its answer, and the list
        // is scrolled to its end meanwhile.
        synchronized (driver.server.store()) {
            // Two searches are typed back to back. idle runs the looper without settle while this
            // thread holds the store's lock.
            search.setText("oak");
            search.setText("elm");
            idle();
            list().setSelection(list().getCount() - 1);
            idle();
        }
        driver.settle();
        // Once the lock is released and answers settle, only the second search's two rows are
        // shown.
        assertEquals(2, list().getCount());

        // The password was changed elsewhere: the server refuses the next page.
        Store.user(driver.server.store().company("Acme Roofing"), "manager@acme.test").addProperty("password", "changed");
        driver.type(R.id.fragment_pin_list_edit_text_search, "oak");
        // After the refusal the spinner must be off and an error dialog open. The dialog is
        // dismissed and the test settled before it ends.
        assertFalse(((SwipeRefreshLayout) driver.current().findViewById(R.id.pin_list_pull_refresh_layout)).isRefreshing());
        driver.openDialog().dismiss();
        driver.settle();
    }

    @Test
    public void aPinDeletedWhileListedLeavesTheRowsItIsScrolledTo() throws Exception {
        addPins(30);
        open("manager@acme.test", "secret1");
        int count = list().getCount();
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Row 20 is deleted from Realm directly, outside the list's own code.
        row(20).deleteFromRealm();
        realm.commitTransaction();
        // Scrolling near the deleted position binds those rows again. Each visible row's address
        // must then match the Pin at its position, with the count one lower.
        list().setSelection(18);
        driver.settle();
        assertEquals(count - 1, list().getCount());
        for (int i = 0; i < list().getChildCount(); i++) {
            TextView address = (TextView) list().getChildAt(i).findViewById(R.id.tvAddress);
            assertEquals(row(list().getFirstVisiblePosition() + i).twoLineAddress(), address.getText().toString());
        }
    }

    /** Adds this many pins on Maple Court, updated in 2020. */
    private void addPins(int count) {
        JsonArray pins = pins();
        for (int i = 1; i <= count; i++) {
            // Each copy takes the first stored pin as a template, with empty custom values and
            // appointments and ids "m1" to "m" plus count.
            JsonObject pin = pins.get(0).getAsJsonObject().deepCopy();
            pin.addProperty("id", "m" + i);
            pin.add("customValues", new JsonArray());
            pin.add("appointments", new JsonArray());
            pin.getAsJsonObject("location").addProperty("houseNumber", String.valueOf(i));
            pin.getAsJsonObject("location").addProperty("street", "Maple Court");
            pin.addProperty("updateDate", "2020-01-01T10:00:00.000");
            pins.add(pin);
        }
    }

    /** Runs the main looper for a while without waiting on the server. */
    private void idle() throws InterruptedException {
        // Ten rounds of idling and 20 ms sleeps, about 200 ms in all, let background threads post
        // their results.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    private void open(String email, String password) {
        driver.signIn(email, password);
        driver.launch(HomeActivity.class);
        driver.menu(R.id.action_navigate_list_view);
    }

    private ListView list() {
        return (ListView) driver.current().findViewById(R.id.lv_pins);
    }

    private Pin row(int position) {
        // Positions are ListView positions, which include any header rows.
        return (Pin) list().getItemAtPosition(position);
    }

    private JsonArray pins() {
        // The refresh test depends on edits to this array showing up in what the server returns.
        return driver.server.store().company("Acme Roofing").getAsJsonArray("pins");
    }

    /** The id of the server's pin at this address, or null. */
    private String id(String houseNumber, String street) {
        // A linear scan that re-reads pins() on each step; the first match wins.
        for (int i = 0; i < pins().size(); i++) {
            JsonObject l = pins().get(i).getAsJsonObject().getAsJsonObject("location");
            if (l.get("houseNumber").getAsString().equals(houseNumber) && l.get("street").getAsString().equals(street)) {
                return pins().get(i).getAsJsonObject().get("id").getAsString();
            }
        }
        return null;
    }
}
