/*
 * Launches the sign-in activity through a fresh Driver and checks the text dump of its email,
 * password and sign-in rows, then takes a screenshot.
 */
package com.belnera;

import com.belnera.activities.initialization.LogInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import static org.junit.Assert.assertTrue;

/**
 * The start shows the sign-in screen with its fields.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
    }

    /**
     * Stopping the driver after each test leaves the next test to start from the new one made in
     * setUp.
     */
    @After
    public void tearDown() {
        driver.stop();
    }

    @Test
    public void launcherShowsTheSignInForm() throws Exception {
        driver.launch(LogInActivity.class);
        String shown = driver.show();
        // The show() dump begins with a header naming the current activity and lists each view as
        // "id: text".
        assertTrue(shown, shown.startsWith("== LogInActivity"));
        assertTrue(shown, shown.contains("email: Email"));
        assertTrue(shown, shown.contains("password: Password"));
        assertTrue(shown, shown.contains("email_sign_in_button: Sign in"));
        // The shot's length must exceed 1000, so an empty or tiny result fails.
        assertTrue(driver.shot("signin").length() > 1000);
    }
}
