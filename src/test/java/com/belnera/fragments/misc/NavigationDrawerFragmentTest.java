/*
 * Drives HomeActivity through Driver: start() stores credentials, launches LogInActivity and calls
 * up(), and each test reads the drawer rows and clicks them by their text. The fragment left in
 * R.id.container after a click shows which screen a row opened. Before each test a new Driver is
 * made and location and phone-state permissions are granted, and the Driver is stopped after it.
 */
package com.belnera.fragments.misc;

import android.Manifest;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.initialization.LogInActivity;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.chat.ui.fragments.DialogsFragment;
import com.belnera.fragments.AppointmentsFragment;
import com.belnera.fragments.map.SPMapFragment;
import com.belnera.helpers.managers.SpotioConfig;
import com.belnera.helpers.misc.SPHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The drawer on a cold start with stored credentials: its rows follow the user's rights and open
 * their screens.
 */
@RunWith(RobolectricTestRunner.class)
public class NavigationDrawerFragmentTest {

    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    private HomeActivity start(String email, String password) {
        driver.signIn(email, password);
        driver.launch(LogInActivity.class);
        driver.up();
        // The cast throws ClassCastException if the launch did not end on HomeActivity.
        return (HomeActivity) driver.current();
    }

    private List<String> rows(HomeActivity home) {
        ListView list = (ListView) home.findViewById(R.id.navigation_drawer_list_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Each row view is built fresh from the adapter rather than read from the list's
            // children, so rows out of sight count too.
            rows.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_navigation_drawer_text_view)).getText().toString());
        }
        return rows;
    }

    private Fragment open(HomeActivity home, String row) {
        driver.up();
        driver.click(row);
        // A click that replaced nothing returns the previous fragment, which fails the caller's
        // instanceof check.
        return home.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /** The drawable of the row's icon. */
    private int icon(HomeActivity home, int row) {
        ListView list = (ListView) home.findViewById(R.id.navigation_drawer_list_view);
        View view = list.getAdapter().getView(row, null, list);
        // Icons compare by the drawable resource they were created from, so results match
        // R.drawable constants.
        return shadowOf(((ImageView) view.findViewById(R.id.row_navigation_drawer_image_view)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void everyRightShowsEveryRowAndEachOpensItsScreen() {
        // A chat message came while the app was closed.
        SPHelper.getInstance().getSharer().edit().putBoolean("unread", true).commit();
        // The unread flag is set before launch, so row 2, Messages, shows bubblenew until Messages
        // is opened and bubble after.
        HomeActivity home = start("manager@acme.test", "secret1");

        assertEquals(Arrays.asList("Pins", "Leaderboard", "Messages", "Appointments", "Settings"), rows(home));
        assertEquals("ML", ((TextView) home.findViewById(R.id.navigation_drawer_user_name_text_view)).getText().toString());
        // With no environment set, the base-URL label stays empty.
        assertEquals("", ((TextView) home.findViewById(R.id.baseUrlTextView)).getText().toString());
        assertTrue(open(home, "Leaderboard") instanceof LeaderboadFragment);
        assertEquals(R.drawable.bubblenew, icon(home, 2));
        assertTrue(open(home, "Messages") instanceof DialogsFragment);
        assertEquals(R.drawable.bubble, icon(home, 2));
        assertTrue(open(home, "Appointments") instanceof AppointmentsFragment);
        assertTrue(open(home, "Settings") instanceof SettingsFragment);
        assertTrue(open(home, "Pins") instanceof SPMapFragment);
    }

    @Test
    public void fewRightsLeaveRowsOutAndOtherEnvironmentsAreNamed() {
        // stg points at the test server's own base URL and is also listed in the server's envs, so
        // sign-in still works and the label reads stg.
        SpotioConfig.getInstance().setEnvironment("stg", driver.server.baseUrl());
        driver.server.store().envs.add("stg");
        HomeActivity home = start("rep@acme.test", "secret2");

        // This account's rights drop the Leaderboard row, and the other rows keep their order.
        assertEquals(Arrays.asList("Pins", "Messages", "Appointments", "Settings"), rows(home));
        assertEquals("stg", ((TextView) home.findViewById(R.id.baseUrlTextView)).getText().toString());
        assertTrue(open(home, "Appointments") instanceof AppointmentsFragment);
    }
}
