/*
 * Tests for the pin filter screen, opened from the home list view. The first test saves a filter,
 * then reopens the screen twice: once to change a status and back out, once to clear everything.
 * After each step it checks the filter stored through SPHelper and the list's row count. The
 * second test checks the "Last Month" date range under a fixed default time zone.
 */
package com.belnera.activities.pins;

import android.widget.ListView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.helpers.misc.SDDefine;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.models.Filter;
import com.belnera.realm.Pin;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The filter: a date preset, statuses and users saved and applied to the list; Back keeps the
 * saved one; Clear removes it.
 */
@RunWith(RobolectricTestRunner.class)
public class NewFilterActivityTest {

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
    public void filterIsSavedAndAppliedBackKeepsItClearRemovesIt() {
        driver.signIn("manager@acme.test", "secret1");
        driver.launch(HomeActivity.class);
        driver.menu(R.id.action_navigate_list_view);
        // The unfiltered row count, which Clear must restore at the end.
        int all = list().getCount();

        driver.menu(R.id.action_filter);
        driver.click("Today");
        driver.click("status_button");
        driver.click("Interested");
        driver.click("users_button");
        driver.click("Maria Lopez");
        driver.click("done_button");
        Filter filter = SPHelper.getInstance().getFilter();
        assertEquals(Collections.singletonList("Interested"), filter.getStatuses());
        assertEquals(Collections.singletonList("manager@acme.test"), filter.getUsers());
        assertEquals("Today", filter.getDateType());
        // Today, Interested and Maria together leave only the pin of Ann Baker.
        assertEquals(1, list().getCount());
        assertEquals("Ann Baker", ((Pin) list().getItemAtPosition(0)).name());

        driver.menu(R.id.action_filter);
        driver.click("status_button");
        driver.click("Sold");
        // Back leaves without saving, so Sold never reaches the stored filter and the list keeps
        // its one row.
        driver.back();
        assertEquals(Collections.singletonList("Interested"), SPHelper.getInstance().getFilter().getStatuses());
        assertEquals(1, list().getCount());

        driver.menu(R.id.action_filter);
        driver.click("clear_button");
        // Clear removes the stored filter entirely; checkFilter reports none.
        assertFalse(SPHelper.getInstance().checkFilter());
        assertEquals(all, list().getCount());
    }

    @Test
    public void lastMonthRunsFromTheFirstOfLastMonth() throws Exception {
        // A device in Illinois, where November (like February and each 31-day month) is not 30 days long.
        TimeZone zone = TimeZone.getDefault();
        // The earlier default is kept in zone and restored in finally, so other tests run in their
        // usual zone.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            driver.signIn("manager@acme.test", "secret1");
            driver.launch(HomeActivity.class);
            driver.menu(R.id.action_filter);
            driver.click("Last Month");
            driver.click("done_button");

            Filter filter = SPHelper.getInstance().getFilter();
            // Expected bounds: run on March 31, adding -1 month gives February 28 or 29, still in
            // February, so the from-date is "yyyy-02-01 00:00:01" and the to-date "yyyy-03-01
            // 00:00:01".
            Calendar lastMonth = Calendar.getInstance();
            lastMonth.add(Calendar.MONTH, -1);
            DateFormat first = new SimpleDateFormat("yyyy-MM-01 00:00:01");
            DateFormat local = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // The saved strings are parsed with the server format and re-printed in the local
            // zone, so both sides compare as Chicago wall-clock times.
            assertEquals(first.format(lastMonth.getTime()), local.format(SDDefine.getServerFormat().parse(filter.getDateFrom())));
            assertEquals(first.format(new Date()), local.format(SDDefine.getServerFormat().parse(filter.getDateTo())));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    private ListView list() {
        return (ListView) driver.current().findViewById(R.id.lv_pins);
    }
}
