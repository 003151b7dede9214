/*
 * Signs in with stored credentials, opens Settings from the drawer and clicks its rows by
 * container id name. open() clicks a row, keeps the activity that came up and goes back, so each
 * check starts from the settings screen. Help and feedback lead to the Zendesk support and Zopim
 * chat screens, where Driver.show() must contain the user's name and email on consecutive lines.
 */
package com.belnera.fragments.misc;

import android.Manifest;
import android.app.Activity;
import android.view.View;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.AboutActivity;
import com.belnera.activities.FindMyTeamSettingsActivity;
import com.belnera.activities.NotificationsSettingsActivity;
import com.belnera.activities.UsersHierarchyActivity;
import com.belnera.activities.initialization.LogInActivity;
import com.belnera.activities.pins.CompanyImagesActivity;
import com.zendesk.sdk.support.SupportActivity;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The settings rows: each opens its screen, and the rights hide some.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {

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

    private void openSettings(String email, String password) {
        driver.signIn(email, password);
        driver.launch(LogInActivity.class);
        driver.up();
        driver.click("Settings");
    }

    /** Clicks the row, returns the screen it opened and goes back to the settings. */
    private Activity open(String row) {
        driver.click(row);
        // The opened activity is read before back(), because after back() current() is the
        // settings screen again.
        Activity opened = driver.current();
        driver.back();
        return opened;
    }

    @Test
    public void eachRowOpensItsScreen() {
        openSettings("manager@acme.test", "secret1");

        Activity about = open("settings_about_container");
        assertTrue(about instanceof AboutActivity);
        // The About screen must also show its version text.
        assertEquals(View.VISIBLE, about.findViewById(R.id.about_version_text_view).getVisibility());
        assertTrue(open("settings_docs_container") instanceof CompanyImagesActivity);
        assertTrue(open("settings_users_container") instanceof UsersHierarchyActivity);
        assertTrue(open("settings_findmyteam_container") instanceof FindMyTeamSettingsActivity);
        assertTrue(open("settings_notifications_container") instanceof NotificationsSettingsActivity);
        // Help bypasses open() because the screen must stay up while show() is checked; back()
        // follows by hand, and the test ends on the feedback screen.
        driver.click("settings_help_container");
        assertTrue(driver.current() instanceof SupportActivity);
        // The message is the full show() output, so a failure prints what was on screen.
        assertTrue(driver.show(), driver.show().contains("Maria Lopez\nmanager@acme.test"));
        driver.back();
        driver.click("settings_feedback_container");
        assertTrue(driver.current() instanceof ZopimChatActivity);
        assertTrue(driver.show(), driver.show().contains("Maria Lopez\nmanager@acme.test"));
    }

    @Test
    public void rowsTheRightsDontAllowStayHidden() {
        openSettings("rep@acme.test", "secret2");

        for (int row : new int[] {R.id.settings_users_container, R.id.settings_reports_container, R.id.settings_findmyteam_container}) {
            // GONE, not INVISIBLE: rows the rights refuse take no space, while the documents row
            // stays VISIBLE for this account.
            assertEquals(View.GONE, driver.current().findViewById(row).getVisibility());
        }
        assertEquals(View.VISIBLE, driver.current().findViewById(R.id.settings_docs_container).getVisibility());
    }
}
