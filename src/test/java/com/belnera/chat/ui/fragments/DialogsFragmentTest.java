/*
 * Covers chat accounts from the home screen and the Messages list. A backend user allowed to chat
 * gets a chat account at sign-in, but no chat login until Messages is opened. A user not allowed
 * gets neither an account nor a Messages row. One test checks list rows and unread counts before
 * and after opening a chat. The last test makes the chat login fail by changing the password
 * between finding the account and logging in, and it posts that change to the main looper so it
 * runs at the right step.
 */
package com.belnera.chat.ui.fragments;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.chat.ui.activities.ChatActivity;
import com.quickblox.chat.QBChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.belnera.chat.ChatFixture.COMPANY;
import static com.belnera.chat.ChatFixture.addBackendUser;
import static com.belnera.chat.ChatFixture.chatFrom;
import static com.belnera.chat.ChatFixture.chatUser;
import static com.belnera.chat.ChatFixture.find;
import static com.belnera.chat.ChatFixture.openMessages;
import static com.belnera.chat.ChatFixture.signIn;
import static com.belnera.chat.ChatFixture.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * The chat sign-in from the home screen and the Messages list.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogsFragmentTest {

    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = com.belnera.chat.ChatFixture.start();
    }

    @After
    public void tearDown() {
        com.belnera.chat.ChatFixture.stop(driver);
    }

    @Test
    public void homeSignsUpAnUnknownChatUserAndMessagesLogsIn() throws Exception {
        // The flag marks whether this backend user may chat, as the next test's false case shows.
        // The returned email is the login used from here on.
        final String email = addBackendUser(driver, "Ann", "Kerr", true);
        signIn(driver, email, "secret2");
        // The account appears in the background, so the test polls until find sees it.
        until(driver, () -> find(email) != null);
        QBUser account = find(email);
        assertEquals("Ann Kerr", account.getFullName());
        // The user's company is stored as the account's custom data.
        assertEquals(COMPANY, account.getCustomData());
        // Sign-in alone makes the account without logging into chat; only opening Messages logs
        // in.
        assertFalse(QBChatService.getInstance().isLoggedIn());

        openMessages(driver);
        assertEquals(email, QBChatService.getInstance().getUser().getLogin());
    }

    @Test
    public void aUserWhoMayNotChatGetsNoChatAccountNorMessagesRow() throws Exception {
        String email = addBackendUser(driver, "Bo", "Lind", false);
        signIn(driver, email, "secret2");
        // Settling lets background work finish, so a missing account is not just a late one.
        driver.settle();
        assertNull(find(email));
        assertNull(driver.find("Messages"));
    }

    @Test
    public void messagesListsTheChatsAndComingBackRefreshesThem() throws Exception {
        QBUser rep = chatUser("rep@acme.test", "Sam Reed", COMPANY);
        QBUser me = chatUser("manager@acme.test", "Maria Lopez", COMPANY);
        QBChatDialog dialog = chatFrom(rep, QBDialogType.PRIVATE, null, "Hi Maria", me);
        signIn(driver, "manager@acme.test", "secret1");
        ListView list = openMessages(driver);

        String shown = driver.show();
        assertTrue(shown, shown.contains("dialogNameTextView: Sam Reed\nlastMessageTextView: Hi Maria"));
        // The rep's message leaves the dialog unread before it is opened.
        assertTrue(row(list.getAdapter(), dialog).getUnreadMessageCount() > 0);

        driver.click("Sam Reed");
        assertTrue(driver.current() instanceof ChatActivity);
        driver.back();
        // The list is looked up again after back, and opening the chat must have cut the row's
        // unread count to zero.
        list = (ListView) driver.find("roomsList");
        assertEquals(0, (int) row(list.getAdapter(), dialog).getUnreadMessageCount());
    }

    @Test
    public void aChatLoginRefusedAfterTheAccountIsFoundOrMadeEndsTheSpinnerAndSaysSo() throws Exception {
        String email = addBackendUser(driver, "Cy", "Moss", true);
        signIn(driver, email, "secret2");
        openMessages(driver);
        DialogsFragment messages = (DialogsFragment) ((HomeActivity) driver.current())
                .getSupportFragmentManager().findFragmentById(R.id.container);
        // A main-looper handler is used to time the password change against the steps of the
        // login.
        final Handler main = new Handler(Looper.getMainLooper());
        // The account is found (or made, for a new login), then its password changes before the chat login.
        for (final String login : new String[]{email, "new" + email}) {
            // Each round starts logged out, so the only login attempt is the one loginToChat
            // makes.
            QBChatService.getInstance().logout(null);
            driver.settle();
            messages.loginToChat(login, COMPANY, "Cy Moss");
            final Runnable change = () -> changePassword(login);
            // For the existing login, the change runs on the next main-looper turn. For the new
            // login it is posted again so it runs one turn later, after the account has been made.
            main.post(login.equals(email) ? change : () -> main.post(change));
            driver.settle();
            assertFalse(QBChatService.getInstance().isLoggedIn());
            // A refused login must hide the spinner and open a dialog, which is dismissed so the
            // next round starts without it.
            assertEquals(View.GONE, driver.find("progressBar").getVisibility());
            assertNotNull(driver.openDialog());
            driver.openDialog().dismiss();
        }
    }

    /**
     * Gives the user with this login another password through the users API. A server error
     * becomes a test failure.
     */
    private static void changePassword(String login) {
        QBUser changed = new QBUser();
        changed.setLogin(login);
        changed.setPassword("changed elsewhere");
        try {
            QBUsers.updateUser(changed).perform();
        } catch (QBResponseException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Matches by dialog id so the unread count is read from the list's own item. Fails if the
     * dialog is not listed.
     */
    private static QBChatDialog row(ListAdapter adapter, QBChatDialog dialog) {
        for (int i = 0; i < adapter.getCount(); i++) {
            QBChatDialog shown = (QBChatDialog) adapter.getItem(i);
            if (shown.getDialogId().equals(dialog.getDialogId())) {
                return shown;
            }
        }
        throw new AssertionError("not listed: " + dialog.getDialogId());
    }
}
