/*
 * Tests the lead criteria screen. It is opened from the lead import result popup after the manager
 * outlines a block of eight seeded leads. Clicking a criterion opens its choices, and the count
 * recalculates from the selected ones. Picking a preset replaces the current choices, and saving
 * writes the preset under leadPresets in the store's company record. Going back hands the criteria
 * and preset name to the popup, whose count then matches.
 */
package com.belnera.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.helpers.managers.LeadsHelper;
import com.belnera.helpers.misc.SPHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Lead criteria from the count popup: choices recount, presets are picked, removed and saved, and
 * back hands them to the popup.
 */
@RunWith(RobolectricTestRunner.class)
public class LeadCriteriaActivityTest {

    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
        // These are written with commit so they are in place before the import screen launches,
        // signed in and centred on the block.
        SPHelper.getInstance().getSharer().edit().putString("EMAIL", "manager@acme.test")
                .putString("PASSWORD", "secret1").putString("COMPANY", "Acme Roofing")
                .putFloat("user_last_lat", 39.7812f).putFloat("user_last_long", -89.6496f).putInt("last_zoom", 17).commit();
        driver.launch(LeadsImportActivity.class);
        driver.click("leadimport_tutorial_button");
        // A block holding eight of the seeded leads, closed on its first corner.
        double[] block = {39.7825, -89.6506, 39.7825, -89.6486, 39.7800, -89.6486, 39.7800, -89.6506, 39.7825, -89.6506};
        for (int i = 0; i < block.length; i += 2) {
            driver.maptap(block[i], block[i + 1]);
        }
        // Apply on the result popup opens LeadCriteriaActivity with the block's 8 leads.
        driver.click("leadimport_result_apply_button");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void choicesRecountAndBackHandsThemToThePopup() {
        assertTrue(driver.current() instanceof LeadCriteriaActivity);
        // The adapter holds one more row than the four criteria offered here.
        assertEquals(4, ((ListView) driver.find("list")).getAdapter().getCount() - 1);
        assertFalse(driver.show(), driver.show().contains("Year Built"));
        assertEquals("8", count());

        // A single-choice criterion takes effect on the item click with no OK. Household Income
        // below takes two items and needs OK.
        driver.click("Home Type");
        driver.click("Single family");
        assertEquals("5", count());
        driver.click("Household Income");
        driver.click("$100k - $200k");
        driver.click("Over $200k");
        driver.click("OK");
        // Both income bands narrow the 5 single-family leads to 3, and the criterion row then
        // reads "2 selected".
        assertEquals("3", count());
        assertTrue(driver.show(), driver.show().contains("leftTextView: Household Income\nrightTextView: 2 selected"));

        driver.back();
        assertTrue(driver.current() instanceof LeadsImportActivity);
        assertEquals("3", count("leadimport_result_count"));
    }

    @Test
    public void presetsArePickedRemovedAndSaved() {
        driver.click("presetRelativeLayout");
        // Picking the Owners preset replaces the choices and cuts the 8 leads to 4. Its name then
        // shows in the preset row.
        driver.click("Owners");
        assertEquals("4", count());
        assertEquals("Owners", count("presetTextView"));

        driver.click("presetRelativeLayout");
        // Remove clears both the preset name and its criteria, so the count is back to 8 and no
        // row shows a right-hand value.
        driver.click("Remove");
        assertEquals("8", count());
        assertEquals("", count("presetTextView"));
        assertFalse(driver.show(), driver.show().contains("rightTextView"));

        driver.click("Roof Age");
        driver.click("Over 20 years");
        driver.click("OK");
        save("Worn roofs");
        assertEquals("Worn roofs", count("presetTextView"));
        JsonObject saved = driver.server.store().company("Acme Roofing").getAsJsonObject("leadPresets")
                .getAsJsonArray("Worn roofs").get(0).getAsJsonObject();
        // The choice Over 20 years is saved as code RoofAge with value1 "O".
        assertEquals("RoofAge O", saved.get("code").getAsString() + " " + saved.get("value1").getAsString());

        driver.back();
        // After going back, the popup lists the preset by name under the narrowing header, and its
        // count of 3 matches.
        assertEquals("Selected criteria:", count("leadimport_result_narrow"));
        assertEquals("Worn roofs", count("leadimport_result_preset"));
        assertEquals("3", count("leadimport_result_count"));
    }

    @Test
    public void aPresetPickedAgainBringsBackWhatWasLastSaved() {
        // An edit that is not saved leaves the preset as it was.
        driver.click("presetRelativeLayout");
        driver.click("Owners");
        driver.click("Home Type");
        driver.click("Condo");
        // Condo on top of the Owners criteria leaves 1 lead. Picking Owners again restores its
        // saved 4, discarding the unsaved Condo edit.
        assertEquals("1", count());
        driver.click("presetRelativeLayout");
        driver.click("Owners");
        assertEquals("4", count());

        // Saved over its name, the preset brings back the new criteria.
        driver.click("presetRelativeLayout");
        driver.click("Old roofs");
        assertEquals("6", count());
        driver.click("Roof Age");
        driver.click("10 - 20 years");
        driver.click("OK");
        // Adding 10 - 20 years to the 6 leads of Old roofs and saving under the same name
        // overwrites that preset.
        save("Old roofs");
        driver.click("presetRelativeLayout");
        driver.click("Remove");
        driver.click("presetRelativeLayout");
        driver.click("Old roofs");
        // After Remove, picking Old roofs again reloads what was just saved, so it gives 3 rather
        // than the 6 it began with.
        assertEquals("3", count());
    }

    @Test
    public void aPresetSavedWhileTheListFailedToLoadLeavesItToBeFetchedLater() {
        // A fresh start whose first look at the presets gets a server error.
        LeadsHelper.initialize(RuntimeEnvironment.getApplication());
        JsonObject company = driver.server.store().company("Acme Roofing");
        JsonElement presets = company.remove("leadPresets");
        // A number in place of the presets array makes the server's answer fail while the screen
        // reopens. The real presets are put back before the save.
        company.addProperty("leadPresets", 0);
        driver.back();
        driver.click("leadimport_result_apply_button");
        company.add("leadPresets", presets);
        save("Worn roofs");

        // Reopening after the save loads the full list, so Owners is still there next to the new
        // preset and gives 4.
        driver.back();
        driver.click("leadimport_result_apply_button");
        driver.click("presetRelativeLayout");
        driver.click("Owners");
        assertEquals("4", count());
    }

    private String count() {
        return count("leadsCountTextView");
    }

    private String count(String id) {
        return ((TextView) driver.find(id)).getText().toString();
    }

    /**
     * Opens the save dialog from the menu, fills its first text field with the name and confirms.
     */
    private void save(String name) {
        driver.menu(R.id.action_add_edit_save);
        field(driver.openDialog().getWindow().getDecorView()).setText(name);
        driver.click("Save");
    }

    /**
     * Searches depth first for the first EditText at or under the view and returns null if there
     * is none.
     */
    private static EditText field(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = field(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
