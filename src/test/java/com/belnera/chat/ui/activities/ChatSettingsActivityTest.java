/*
 * Drives the group settings screen on Robolectric. setUp makes three chat users in one company and
 * a group dialog, signs in as the manager, opens the group from Messages and then its settings
 * menu, so every test starts on ChatSettingsActivity. The tests check the screen dump and also the
 * dialog the fixture stores for the backend. tearDown stops the driver after each test.
 */
package com.belnera.chat.ui.activities;

import android.support.v7.app.AppCompatActivity;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.chat.ChatFixture;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.users.model.QBUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashSet;

import static com.belnera.chat.ChatFixture.COMPANY;
import static com.belnera.chat.ChatFixture.chatFrom;
import static com.belnera.chat.ChatFixture.chatUser;
import static com.belnera.chat.ChatFixture.openMessages;
import static com.belnera.chat.ChatFixture.signIn;
import static com.belnera.chat.ChatFixture.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * A group's settings: its members count, renaming it, editing its members and leaving it.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatSettingsActivityTest {

    private Driver driver;
    private QBUser rep;
    private QBUser tom;
    private QBChatDialog group;

    @Before
    public void setUp() throws Exception {
        driver = ChatFixture.start();
        rep = chatUser("rep@acme.test", "Sam Reed", COMPANY);
        // This user is made in the company but is not put in the group, so the members editor
        // shows them unchecked.
        tom = chatUser("tom@acme.test", "Tom Hill", COMPANY);
        QBUser me = chatUser("manager@acme.test", "Maria Lopez", COMPANY);
        // The rep makes the group with the signed-in user as the other occupant, which is why the
        // screen later reads two members.
        group = chatFrom(rep, QBDialogType.GROUP, "Roof crew", "Welcome", me);
        signIn(driver, "manager@acme.test", "secret1");
        openMessages(driver);
        driver.click("Roof crew");
        // The settings menu belongs to the chat screen, so the group's row has to be clicked
        // first.
        driver.menu(R.id.action_chat_settings);
    }

    @After
    public void tearDown() {
        ChatFixture.stop(driver);
    }

    @Test
    public void aGroupIsRenamedOnTheServerAndLeft() throws Exception {
        assertEquals("Roof crew", title());
        assertTrue(driver.show().contains("membersTextView: 2 members"));

        driver.click("settingsRelativeLayout");
        assertTrue(driver.show().contains("groupNameEditText: Roof crew"));
        driver.type(R.id.groupNameEditText, "Roof team");
        // Done keeps the settings screen open. The new name has to reach the stored dialog as well
        // as the title.
        driver.menu(R.id.action_done);
        assertTrue(driver.current() instanceof ChatSettingsActivity);
        assertEquals("Roof team", title());
        assertEquals("Roof team", stored(group.getDialogId()).getName());
        // Back leads to the chat screen, which must show the new name too.
        driver.back();
        assertEquals("Roof team", title());

        driver.menu(R.id.action_chat_settings);
        // Leaving ends on home, with the dialog removed from the store and from the Messages list.
        driver.click("Leave Group");
        assertTrue(driver.current() instanceof HomeActivity);
        assertNull(stored(group.getDialogId()));
        assertFalse(driver.show().contains("Roof team"));
    }

    @Test
    public void editingMembersRemovesTheUncheckedAndAddsTheChecked() throws Exception {
        driver.click("memebrsRelativeLayout");
        // The rep starts checked and the other user unchecked, so these two clicks swap them. The
        // count stays at two, but the occupants become the signed-in user and the other user.
        driver.click("Sam Reed");
        driver.click("Tom Hill");
        driver.menu(R.id.action_done);
        assertTrue(driver.show().contains("membersTextView: 2 members"));
        // The chat service's signed-in user stands for the one who edits and stays in the group.
        Integer me = QBChatService.getInstance().getUser().getId();
        // Sets make the comparison ignore order and repeats.
        assertEquals(new HashSet<>(Arrays.asList(me, tom.getId())),
                new HashSet<>(stored(group.getDialogId()).getOccupants()));
    }

    private String title() {
        // String.valueOf turns a null title into "null" instead of throwing.
        return String.valueOf(((AppCompatActivity) driver.current()).getSupportActionBar().getTitle());
    }
}
