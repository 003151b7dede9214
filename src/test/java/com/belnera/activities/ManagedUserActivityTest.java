/*
 * Tests the user form for adding, editing, invitations and deactivation against the store's seeded
 * company. The manager is signed in unless a test signs in as someone else. The form is opened
 * from the hierarchy list or launched directly with a userid extra, and rows are set by clicking
 * the row and then the item. Results are read from the store's user records, the user helper and
 * the hierarchy list rows. Deactivation is a second step in which autocomplete fields choose who
 * takes over the user's reports and pins.
 */
package com.belnera.activities;

import android.content.Intent;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.helpers.managers.UserHelper;
import com.belnera.models.LocalUser;
import com.belnera.server.Store;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The user form: adding (an invite), editing, invitations, deactivation with reassignment, and
 * what the signed-in user's rights let the form show.
 */
@RunWith(RobolectricTestRunner.class)
public class ManagedUserActivityTest {

    private Driver driver;
    /**
     * This is the live company record in the store. Tests edit it directly to change what the
     * server will answer.
     */
    private JsonObject company;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
        company = driver.server.store().company("Acme Roofing");
        signIn("manager@acme.test", "secret1");
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void addingAUserSendsAnInvite() {
        driver.launch(UsersHierarchyActivity.class);
        driver.menu(R.id.add_user);
        driver.type(R.id.firstNameEditText, "Ivy");
        driver.type(R.id.lastNameEditText, "Chen");
        driver.type(R.id.emailEditText, "ivy@acme.test");
        // The phone still holds only the seeded "+1 ".
        driver.menu(R.id.action_add_edit_save);
        // The phone check refuses the save with a toast, and no user record is written.
        assertEquals(driver.current().getString(R.string.phone_number_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(Store.user(company, "ivy@acme.test"));

        driver.type(R.id.phoneEditText, "+1 5550199");
        pick("teamRelativeLayout", "South");
        pick("assignedToRelativeLayout", "Tom Hale");
        pick("canViewRelativeLayout", "Team pins");
        pick("canEditRelativeLayout", "Own pins");
        pick("teamsCanViewRelativeLayout", "Maria Lopez");
        // The teams-can-view row takes several choices and needs OK to close.
        driver.click("OK");
        // Ticking admin also ticks the other rights, which is why all four names then appear in
        // rights.
        driver.click("adminCheckBox");
        driver.menu(R.id.action_add_edit_save);

        JsonObject ivy = Store.user(company, "ivy@acme.test");
        assertEquals("invited", ivy.get("currentStatus").getAsString());
        assertEquals("+1 5550199 South", ivy.get("areaCode").getAsString() + " " + ivy.get("phoneNumber").getAsString() + " " + ivy.get("team").getAsString());
        // The manager id is looked up in the store by email rather than written as a number.
        assertEquals(id("tom@acme.test"), ivy.get("managerId").getAsInt());
        // The picks are stored as numbers: Team pins as 2 and Own pins as 1. Secondary team view
        // holds the chosen user's id, [101].
        assertEquals("2 1 [101]", ivy.get("primaryViewAccess") + " " + ivy.get("primaryEditAccess") + " " + ivy.get("secondaryTeamViewAccess"));
        for (String right : new String[] {"isAdministrator", "canManageUsers", "canImportPins", "canShareReports"}) {
            assertTrue(right, ivy.getAsJsonArray("rights").toString().contains(right));
        }
        // The user helper holds the new user as well, with first and last name joined.
        assertEquals("Ivy Chen", UserHelper.getInstance().user("ivy@acme.test").realmGet$fullName());
        ListView list = driver.current().findViewById(R.id.manage_users_listview);
        assertTrue(UsersHierarchyActivityTest.rows(list).contains("Ivy Chen (invited)"));
    }

    @Test
    public void editingLoadsTheUserAndPutsTheChanges() {
        // User 102 is the rep's record, and its email cannot be changed when editing.
        ManagedUserActivity activity = open(102);
        assertEquals("Sam|+1 555-0101|North|Maria Lopez|Team pins|Own pins|active",
                texts(R.id.firstNameEditText, R.id.phoneEditText, R.id.teamTextView, R.id.assignedToTextView,
                        R.id.canViewTextView, R.id.canEditTextView, R.id.currentStatusTextVew));
        assertFalse(activity.findViewById(R.id.emailEditText).isEnabled());

        // Edit may not go above view: raising edit raises view, lowering view lowers edit.
        pick("canEditRelativeLayout", "All company pins");
        assertEquals("All company pins|All company pins", texts(R.id.canViewTextView, R.id.canEditTextView));
        pick("canViewRelativeLayout", "Own pins");
        assertEquals("Own pins|Own pins", texts(R.id.canViewTextView, R.id.canEditTextView));
        pick("teamsCanEditRelativeLayout", "Tom Hale");
        driver.click("OK");
        driver.type(R.id.titleEditText, "Senior Rep");
        driver.menu(R.id.action_add_edit_save);

        JsonObject sam = Store.user(company, "rep@acme.test");
        // Lowering view to Own pins left both view and edit at 1. Secondary team edit holds the
        // picked manager's id.
        assertEquals("Senior Rep 1 1 [" + id("tom@acme.test") + "]", sam.get("title").getAsString() + " "
                + sam.get("primaryViewAccess") + " " + sam.get("primaryEditAccess") + " " + sam.get("secondaryTeamEditAccess"));
        // A successful save of an edit closes the form.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void rightsGateTheFormAndTheAdminBoxChecksTheOthers() {
        // Tom manages users but is no administrator and doesn't see the company hierarchy.
        signIn("tom@acme.test", "secret3");
        ManagedUserActivity activity = open(id("lee@acme.test"));
        for (int box : new int[] {R.id.adminCheckBox, R.id.importCheckBox, R.id.reportsCheckBox}) {
            assertFalse(activity.findViewById(box).isEnabled());
        }
        // These rows are hidden from a user who is neither an administrator nor able to see the
        // hierarchy.
        for (int row : new int[] {R.id.teamRelativeLayout, R.id.assignedToRelativeLayout, R.id.manageUsersRelativeLayout,
                R.id.teamsCanViewTextView, R.id.teamsCanEditTextView}) {
            assertEquals(View.GONE, activity.findViewById(row).getVisibility());
        }
        driver.back();

        signIn("manager@acme.test", "secret1");
        activity = open(id("tom@acme.test"));
        // Tom has a report, so whether he manages users stays as it is; his own team is no choice.
        assertFalse(activity.findViewById(R.id.manageUsersCheckBox).isEnabled());
        driver.click("teamRelativeLayout");
        // find returns null when no view shows the text, so South is not among the team choices.
        assertNull(driver.find("South"));
        // One back closes the team chooser and the next closes the form.
        driver.back();
        driver.back();

        activity = open(102);
        driver.click("adminCheckBox");
        for (int box : new int[] {R.id.manageUsersCheckBox, R.id.importCheckBox, R.id.reportsCheckBox}) {
            assertTrue(((CheckBox) activity.findViewById(box)).isChecked());
        }
    }

    @Test
    public void anInvitationCanBeSentAgainOrCancelled() {
        // Adds an invited user, with one invitation sent, straight into the store's user list.
        company.getAsJsonArray("users").add(new JsonParser().parse("{userId: 900, firstName: 'Ivy', lastName: 'Chen',"
                + " emailAddress: 'ivy@acme.test', password: '', managerId: 101, currentStatus: 'invited', invitationsSent: 1,"
                + " rights: []}"));
        driver.launch(UsersHierarchyActivity.class);
        driver.click("Ivy Chen");
        Menu menu = ((Toolbar) driver.current().findViewById(R.id.toolbar)).getMenu();
        // Resend and cancel both show in the toolbar menu for an invited user.
        assertTrue(menu.findItem(R.id.action_resend).isVisible() && menu.findItem(R.id.action_cancel).isVisible());

        driver.menu(R.id.action_resend);
        // Resending raises invitationsSent from 1 to 2 in the store.
        assertEquals(2, Store.user(company, "ivy@acme.test").get("invitationsSent").getAsInt());
        driver.menu(R.id.action_cancel);
        // Cancelling deletes the record, and the hierarchy list returns to its 4 rows.
        assertNull(Store.user(company, "ivy@acme.test"));
        ListView list = driver.current().findViewById(R.id.manage_users_listview);
        assertEquals(4, UsersHierarchyActivityTest.rows(list).size());
    }

    @Test
    public void deactivatingReassignsTheUsersAndPins() {
        // The first pin is given to the user about to be deactivated so its reassignment can be
        // checked. fetchUsers then loads the users into the helper before the list opens.
        JsonObject pin = company.getAsJsonArray("pins").get(0).getAsJsonObject();
        pin.addProperty("userName", "tom@acme.test");
        UserHelper.getInstance().fetchUsers();
        driver.launch(UsersHierarchyActivity.class);
        driver.click("Tom Hale");
        deactivationStep2();
        AutoCompleteTextView users = (AutoCompleteTextView) driver.find("autoCompleteUsersTextView");
        AutoCompleteTextView pins = (AutoCompleteTextView) driver.find("autoCompletePinsTextView");
        assertTrue(users.isEnabled() && pins.isEnabled());
        List<String> pinTargets = items(pins.getAdapter());
        // The user being deactivated is not offered as a target for his own pins.
        assertTrue(pinTargets.contains("Sam Reed") && !pinTargets.contains("Tom Hale"));

        // Next checks the manager target first and the pin target second, and each missing one
        // gets its own toast.
        driver.click("nextButton");
        assertEquals("You must first choose a manager to reassign users to.", ShadowToast.getTextOfLatestToast());
        choose(users, "Maria Lopez");
        driver.click("nextButton");
        assertEquals("You must first choose a user to reassign pins to.", ShadowToast.getTextOfLatestToast());
        choose(pins, "Sam Reed");
        driver.click("nextButton");

        assertEquals("User Tom Hale deactivated", ShadowToast.getTextOfLatestToast());
        assertEquals("inactive", texts(R.id.currentStatusTextVew));
        JsonObject lee = Store.user(company, "lee@acme.test");
        // The report moves to manager 101 and team North, and South is dropped from the company's
        // teams.
        assertEquals("101 North", lee.get("managerId") + " " + lee.get("team").getAsString());
        // The same pin object now belongs to the chosen user.
        assertEquals("rep@acme.test", pin.get("userName").getAsString());
        assertFalse(company.getAsJsonArray("teams").toString().contains("South"));
        driver.back();
        ListView list = driver.current().findViewById(R.id.manage_users_listview);
        assertTrue(UsersHierarchyActivityTest.rows(list).contains("Tom Hale (inactive)"));
    }

    @Test
    public void aRefusedDeactivationIsNotReportedAsDone() {
        UserHelper.getInstance().fetchUsers();
        open(102);
        deactivationStep2();
        AutoCompleteTextView pins = (AutoCompleteTextView) driver.find("autoCompletePinsTextView");
        // The users field is disabled here, so only a pin target has to be chosen.
        assertFalse(driver.find("autoCompleteUsersTextView").isEnabled());
        choose(pins, "Lee Park");
        // Lee is deactivated elsewhere meanwhile, so the server refuses him.
        Store.user(company, "lee@acme.test").addProperty("currentStatus", "inactive");
        driver.click("nextButton");

        // Without the success toast, the status stays active both on screen and in the store.
        assertNotEquals("User Sam Reed deactivated", ShadowToast.getTextOfLatestToast());
        assertEquals("active", texts(R.id.currentStatusTextVew));
        assertEquals("active", Store.user(company, "rep@acme.test").get("currentStatus").getAsString());
    }

    @Test
    public void nextWaitsForTheDependencies() {
        open(102);
        // Sam is removed elsewhere meanwhile, so his dependencies cannot be had.
        company.getAsJsonArray("users").remove(Store.user(company, "rep@acme.test"));
        deactivationStep2();
        driver.click("nextButton");

        // With no dependencies loaded, Next does nothing: there is no toast and the pin field
        // still shows.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(driver.find("autoCompletePinsTextView").isShown());
    }

    /**
     * Clearing the cached local user and SPActivity.Me makes the next screen load whoever is now
     * signed in.
     */
    private void signIn(String email, String password) {
        driver.signIn(email, password);
        LocalUser.setInstance(null);
        SPActivity.Me = null;
    }

    /**
     * The form takes the user to edit from the "userid" extra.
     */
    private ManagedUserActivity open(int userId) {
        return driver.launch(new Intent(RuntimeEnvironment.getApplication(), ManagedUserActivity.class).putExtra("userid", userId));
    }

    private void deactivationStep2() {
        // Setting the status to inactive and pressing Next moves to the reassignment step.
        pick("statusRelativeLayout", "inactive");
        driver.click("nextButton");
    }

    private void pick(String row, String item) {
        driver.click(row);
        driver.click(item);
    }

    /** Types the start of the name and taps the suggestion. */
    private void choose(AutoCompleteTextView field, String name) {
        // The first three letters filter the suggestions, and the assertion checks that the tap
        // filled in the whole name.
        driver.type(field.getId(), name.substring(0, 3));
        driver.click(name);
        assertEquals(name, field.getText().toString());
    }

    private String texts(int... ids) {
        List<String> texts = new ArrayList<>();
        for (int id : ids) {
            texts.add(((TextView) driver.current().findViewById(id)).getText().toString());
        }
        return String.join("|", texts);
    }

    private static List<String> items(ListAdapter adapter) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item is turned into text with String.valueOf, so names are matched through each
            // item's toString.
            items.add(String.valueOf(adapter.getItem(i)));
        }
        return items;
    }

    /**
     * Looks up a seeded user's numeric id in the store by email.
     */
    private int id(String email) {
        return Store.user(company, email).get("userId").getAsInt();
    }
}
