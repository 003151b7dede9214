/*
 * Checks that there is one private dialog per colleague. pick runs the add menu, Direct Message
 * and the rep's row, then returns the dialog handed to ChatActivity. The test picks twice, going
 * back in between, and expects the same dialog id both times, so the second pick has to reuse the
 * existing dialog rather than make a new one.
 */
package com.belnera.chat.ui.activities;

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
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A new direct message: a colleague is picked and the private chat with them is opened.
 */
@RunWith(RobolectricTestRunner.class)
public class NewDirectMessageActivityTest {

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
    public void pickingAColleagueOpensTheOneChatWithThem() throws Exception {
        QBUser rep = chatUser("rep@acme.test", "Sam Reed", COMPANY);
        // A user of another company, who must not be offered.
        chatUser("olga@other.test", "Olga Other", "Other Roofing");
        signIn(driver, "manager@acme.test", "secret1");
        openMessages(driver);

        QBChatDialog first = pick();
        assertEquals(QBDialogType.PRIVATE, first.getType());
        assertTrue(first.getOccupants().contains(rep.getId()));
        // Two distinct occupants: the rep and the signed-in user.
        assertEquals(2, new HashSet<>(first.getOccupants()).size());

        // Back returns to Messages, so pick can start again from its menu.
        driver.back();
        assertEquals(first.getDialogId(), pick().getDialogId());
    }

    /** "+", Direct Message, Sam Reed: the chat opened. */
    private QBChatDialog pick() {
        driver.menu(R.id.action_add);
        driver.click("Direct Message");
        String shown = driver.show();
        // Passing the dump as the message prints the whole screen when the check fails.
        assertTrue(shown, shown.startsWith("== NewDirectMessageActivity") && shown.contains("Sam Reed"));
        // Each of these names must be missing from the picker; one of them belongs to the other
        // company's user.
        for (String stranger : Arrays.asList("Olga Other", "Maria Lopez")) {
            assertFalse(shown, shown.contains(stranger));
        }
        driver.click("Sam Reed");
        assertTrue(driver.current() instanceof ChatActivity);
        return (QBChatDialog) driver.current().getIntent().getSerializableExtra("dialog");
    }
}
