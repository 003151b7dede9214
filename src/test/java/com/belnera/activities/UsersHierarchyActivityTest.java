/*
 * Opens the users hierarchy as a signed-in account and reads the visible list rows as "title
 * subtitle" strings through rows(). It checks each row's arrow margin and visibility against the
 * expected indent level. It then opens one user, edits the first name and saves. Finally it reads
 * the same ListView again to see the reloaded row.
 */
package com.belnera.activities;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.belnera.Driver;
import com.belnera.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The users hierarchy: the team under the signed-in manager as an indented tree, a row opening the
 * user, and the list reloaded after a save.
 */
@RunWith(RobolectricTestRunner.class)
public class UsersHierarchyActivityTest {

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
    public void showsTheTeamAsAnIndentedTreeAndReloadsAfterASave() {
        UsersHierarchyActivity activity = driver.launch(UsersHierarchyActivity.class);
        ListView list = activity.findViewById(R.id.manage_users_listview);
        assertEquals(Arrays.asList("Maria Lopez (active)", "Sam Reed (active)", "Tom Hale (active)", "Lee Park (active)"), rows(list));

        // Levels 0, 1, 1, 2: 20dp, then 10dp plus 38dp a level; the arrow only for who has reports.
        float density = activity.getResources().getDisplayMetrics().density;
        // Worked example at density 1.5: step is 57, so the level-2 row gets 15 + 2 × 57 = 129 px,
        // with each product truncated to int on its own.
        int step = (int) (38 * density);
        int[] margins = {(int) (20 * density), (int) (10 * density) + step, (int) (10 * density) + step, (int) (10 * density) + 2 * step};
        int[] arrows = {View.VISIBLE, View.INVISIBLE, View.VISIBLE, View.INVISIBLE};
        for (int i = 0; i < 4; i++) {
            View arrow = list.getChildAt(i).findViewById(R.id.downArrow);
            assertEquals(margins[i], ((ViewGroup.MarginLayoutParams) arrow.getLayoutParams()).leftMargin);
            assertEquals(arrows[i], arrow.getVisibility());
        }

        driver.click("Sam Reed");
        assertTrue(driver.current() instanceof ManagedUserActivity);
        // The row opens the managed user screen with that user's id in the "userid" extra.
        assertEquals(102, driver.current().getIntent().getIntExtra("userid", 0));
        driver.type(R.id.firstNameEditText, "Samuel");
        driver.menu(R.id.action_add_edit_save);

        assertTrue(driver.current() instanceof UsersHierarchyActivity);
        // The same list object is read after returning, so the new name shows only if the list was
        // reloaded in place; index 1 is the edited user's row.
        assertEquals("Samuel Reed (active)", rows(list).get(1));
    }

    static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        // getChildCount covers only the rows currently laid out, not every adapter item.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(((TextView) row.findViewById(R.id.row_title)).getText() + " " + ((TextView) row.findViewById(R.id.row_subtitle)).getText());
        }
        return rows;
    }
}
