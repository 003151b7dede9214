/*
 * Delivers chat pushes by starting SpotioGcmListenerService with a "message" extra, then checks
 * the "unread" preference flag and the toolbar's navigation icon. ChatFixture builds and stops the
 * Driver and supplies signIn and openMessages. The second test only stores credentials, so no
 * activity is open when the push comes and the notification's content intent is launched instead.
 */
package com.belnera.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.Toolbar;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.chat.ChatFixture;
import com.belnera.helpers.misc.SPHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static com.belnera.chat.ChatFixture.openMessages;
import static com.belnera.chat.ChatFixture.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A chat push: the unread mark while a screen is shown, a notification when none is.
 */
@RunWith(RobolectricTestRunner.class)
public class SpotioGcmListenerServiceTest {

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
    public void aPushMarksUnreadUntilMessagesIsOpened() throws Exception {
        signIn(driver, "manager@acme.test", "secret1");
        // The icon is menu before a push and menunew after it while HomeActivity stays current,
        // and it is menu again once Messages clears the flag.
        assertEquals(R.drawable.menu, menuIcon());

        push("Sam Reed: hi");
        assertTrue(unread());
        assertEquals(R.drawable.menunew, menuIcon());
        assertTrue(driver.current() instanceof HomeActivity);

        openMessages(driver);
        assertFalse(unread());
        assertEquals(R.drawable.menu, menuIcon());
    }

    @Test
    public void aPushWithNoScreenStartedNotifiesAndOpensHomeWithTheMark() {
        driver.signIn("manager@acme.test", "secret1");
        push("Sam Reed: hi");
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Exactly one notification is expected, with the push text as EXTRA_TEXT.
        assertEquals(1, shown.size());
        assertEquals("Sam Reed: hi", shown.get(0).extras.getString(Notification.EXTRA_TEXT));

        // Launching the saved intent acts as a tap on the notification would; HomeActivity must
        // open already showing menunew.
        driver.launch(shadowOf(shown.get(0).contentIntent).getSavedIntent());
        assertTrue(driver.current() instanceof HomeActivity);
        assertEquals(R.drawable.menunew, menuIcon());
    }

    private void push(String message) {
        // startCommand(0, 1) calls onStartCommand with no flags and start id 1; GcmListenerService
        // passes the intent's extras to onMessageReceived, and driver.settle() follows before any
        // check.
        Robolectric.buildService(SpotioGcmListenerService.class, new Intent().putExtra("message", message))
                .create().startCommand(0, 1);
        driver.settle();
    }

    private static boolean unread() {
        return SPHelper.getInstance().getSharer().getBoolean("unread", false);
    }

    private int menuIcon() {
        return shadowOf(((Toolbar) driver.find("toolbar")).getNavigationIcon()).getCreatedFromResId();
    }
}
