/*
 * Walks the new-group flow on Robolectric. From Messages, the add menu's Group Chat opens a name
 * screen, and Done without a name shows a field error. A typed name then leads to the member
 * picker, and Done there makes the group and opens its chat. The dialog handed to ChatActivity in
 * the "dialog" extra is looked up in the fixture's store to check its type, name and occupants.
 */
package com.belnera.chat.ui.activities;

import android.support.v7.app.AppCompatActivity;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.chat.ChatFixture;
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
import static com.belnera.chat.ChatFixture.chatUser;
import static com.belnera.chat.ChatFixture.openMessages;
import static com.belnera.chat.ChatFixture.signIn;
import static com.belnera.chat.ChatFixture.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A new group: its name, then its members; the group is made and opened.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupNameActivityTest {

    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = ChatFixture.start();
    }

    @After
    public void tearDown() {
        ChatFixture.stop(driver);
    }

    @Test
    public void aNamedGroupWithItsMembersIsMadeAndOpened() throws Exception {
        QBUser rep = chatUser("rep@acme.test", "Sam Reed", COMPANY);
        signIn(driver, "manager@acme.test", "secret1");
        openMessages(driver);
        driver.menu(R.id.action_add);
        driver.click("Group Chat");
        driver.menu(R.id.action_done);
        // The dump lists the field's hint followed by the bracketed error, and the flow stays on
        // the name screen.
        assertTrue(driver.show().contains("groupNameEditText: Group name  [error: Enter a group name]"));

        driver.type(R.id.groupNameEditText, "North team");
        driver.menu(R.id.action_done);
        // Clicking the rep's row makes them the only picked member.
        driver.click("Sam Reed");
        driver.menu(R.id.action_done);
        assertTrue(driver.current() instanceof ChatActivity);
        assertEquals("North team", ((AppCompatActivity) driver.current()).getSupportActionBar().getTitle());

        // The id comes from the opened chat's intent, and the assertions after it read the
        // server's stored copy.
        QBChatDialog made = (QBChatDialog) driver.current().getIntent().getSerializableExtra("dialog");
        QBChatDialog saved = stored(made.getDialogId());
        assertEquals(QBDialogType.GROUP, saved.getType());
        assertEquals("North team", saved.getName());
        Integer me = com.quickblox.chat.QBChatService.getInstance().getUser().getId();
        // The occupants must be exactly the creator, taken from the chat service's signed-in user,
        // and the picked rep. A HashSet ignores order.
        assertEquals(new HashSet<>(Arrays.asList(me, rep.getId())), new HashSet<>(saved.getOccupants()));
    }
}
