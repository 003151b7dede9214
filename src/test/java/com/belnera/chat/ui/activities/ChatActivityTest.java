/*
 * Tests for a chat screen against the hosted chat service. Each test runs between
 * ChatFixture.start and stop, which end any chat session left open. Setup happens on the service
 * through its own API: chat accounts for the rep and the manager, and a dialog the rep opens with
 * one message. The test then signs the manager in through the app, opens Messages and works the
 * chat. stored() reads the service's dialog list to check what was kept there.
 */
package com.belnera.chat.ui.activities;

import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.widget.ImageView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.chat.ChatFixture;
import com.belnera.helpers.misc.SPHelper;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.users.model.QBUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.belnera.chat.ChatFixture.COMPANY;
import static com.belnera.chat.ChatFixture.chatFrom;
import static com.belnera.chat.ChatFixture.chatUser;
import static com.belnera.chat.ChatFixture.openMessages;
import static com.belnera.chat.ChatFixture.signIn;
import static com.belnera.chat.ChatFixture.stored;
import static com.belnera.chat.ChatFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A chat: its history, sending, its settings, and closing it when it is deleted there.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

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
    public void chatShowsHistorySendsAndClosesWhenDeletedInItsSettings() throws Exception {
        // chatUser signs each account in, or signs it up when it does not exist yet.
        QBUser rep = chatUser("rep@acme.test", "Sam Reed", COMPANY);
        QBUser me = chatUser("manager@acme.test", "Maria Lopez", COMPANY);
        // chatFrom logs in as the rep, creates the dialog with the manager, sends "Hi Maria" and
        // logs out again, so the app's later login is the only session.
        QBChatDialog dialog = chatFrom(rep, QBDialogType.PRIVATE, null, "Hi Maria", me);
        signIn(driver, "manager@acme.test", "secret1");
        openMessages(driver);
        driver.click("Sam Reed");
        // A private chat's title is the other member's name.
        assertEquals("Sam Reed", ((AppCompatActivity) driver.current()).getSupportActionBar().getTitle());
        assertTrue(driver.show().contains("messageBodyTextView: Hi Maria"));

        driver.type(R.id.messageEditText, "Hello Sam");
        driver.click("sendButton");
        assertTrue(driver.show().contains("messageBodyTextView: Hello Sam"));
        // The sent text is the service's last message for the dialog.
        assertEquals("Hello Sam", stored(dialog.getDialogId()).getLastMessage());
        // A one-to-one message goes to Sam only: nothing comes back to mark chat unread here.
        driver.settle();
        assertFalse(SPHelper.getInstance().getSharer().getBoolean("unread", false));

        driver.menu(R.id.action_chat_settings);
        assertTrue(driver.current() instanceof ChatSettingsActivity);
        assertTrue(driver.show().contains("leave: Delete Chat"));
        // The settings screen shows an image, and its "leave" button reads Delete Chat.
        assertNotNull(((ImageView) driver.find("imageView")).getDrawable());
        driver.click("leave");
        assertTrue(driver.current() instanceof HomeActivity);
        // Deleting in the settings removes the dialog from the service's list and returns to Home,
        // where the chat is no longer listed.
        assertNull(stored(dialog.getDialogId()));
        assertFalse(driver.show().contains("Sam Reed"));
    }

    @Test
    public void aGroupsMessageComesBackToEachMemberTheSenderToo() throws Exception {
        QBUser rep = chatUser("rep@acme.test", "Sam Reed", COMPANY);
        QBUser me = chatUser("manager@acme.test", "Maria Lopez", COMPANY);
        chatFrom(rep, QBDialogType.GROUP, "Roof crew", "Welcome", me);
        // Kept to check the home toolbar's unread mark after the group message.
        final HomeActivity home = signIn(driver, "manager@acme.test", "secret1");
        openMessages(driver);
        driver.click("Roof crew");
        driver.type(R.id.messageEditText, "Meeting at 8");
        // until settles the app at most 40 times, waiting for the unread flag and the menunew
        // navigation icon.
        driver.click("sendButton");
        // It reached the chat connection's listeners: the home screen's unread mark.
        until(driver, () -> SPHelper.getInstance().getSharer().getBoolean("unread", false)
                && shadowOf(((Toolbar) home.findViewById(R.id.toolbar)).getNavigationIcon()).getCreatedFromResId()
                == R.drawable.menunew);
    }
}
