/*
 * Covers sign-in, registration, forgot password and the environment choice on LogInActivity, which
 * setUp launches fresh for every test. Outcomes are read from the current activity, from field
 * errors on the form and from keys written to SPHelper's shared preferences. Some tests change the
 * fake server's store before acting, to add a company, add an environment or collide with an
 * existing account. register() goes through the register button, the extra name and company fields
 * and the final submit, in that order.
 */
package com.belnera.activities.initialization;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.belnera.Driver;
import com.belnera.R;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.helpers.managers.SpotioConfig;
import com.belnera.helpers.misc.SPHelper;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Sign-in, registration, forgot password and the logo's environment choice.
 */
@RunWith(RobolectricTestRunner.class)
public class LogInActivityTest {

    private Driver driver;

    @Before
    public void setUp() throws Exception {
        driver = new Driver();
        driver.launch(LogInActivity.class);
    }

    @After
    public void tearDown() {
        driver.stop();
    }

    private static SharedPreferences prefs() {
        return SPHelper.getInstance().getSharer();
    }

    private void signIn(String email, String password) {
        driver.type(R.id.email, email);
        driver.type(R.id.password, password);
        driver.click("email_sign_in_button");
    }

    private CharSequence error(int id) {
        return ((TextView) driver.current().findViewById(id)).getError();
    }

    @Test
    public void signInStoresTheCredentialsAndOpensHome() {
        signIn("manager@acme.test", "secret1");

        assertTrue(driver.current() instanceof HomeActivity);
        // A successful sign-in writes the email, password, company and external payments id to
        // preferences.
        assertEquals("manager@acme.test", prefs().getString("EMAIL", null));
        assertEquals("secret1", prefs().getString("PASSWORD", null));
        assertEquals("Acme Roofing", prefs().getString("COMPANY", null));
        assertEquals("acme-0001", prefs().getString("ExternalPaymentsSystemId", null));
    }

    @Test
    public void badInputStaysOnTheFormWithItsError() {
        driver.click("email_sign_in_button");
        // An empty submit flags the email field with the required-field error.
        assertEquals(driver.current().getString(R.string.error_field_required), error(R.id.email).toString());

        signIn("manager@acme.test", "wrong");
        assertTrue(driver.current() instanceof LogInActivity);
        assertEquals(driver.current().getString(R.string.error_incorrect_password), error(R.id.password).toString());
        // The failed attempt writes nothing, so EMAIL is still unset.
        assertNull(prefs().getString("EMAIL", null));
    }

    @Test
    public void storedCredentialsGoStraightToHome() throws Exception {
        // Stops the driver from setUp and starts a new one, so the credentials are stored before
        // LogInActivity first launches.
        driver.stop();
        driver = new Driver();
        prefs().edit().putString("EMAIL", "rep@acme.test").putString("PASSWORD", "secret2")
                .putString("COMPANY", "Acme Roofing").commit();
        // With stored email, password and company, the login screen forwards straight to home
        // without using the form.
        driver.launch(LogInActivity.class);

        assertTrue(driver.current() instanceof HomeActivity);
    }

    @Test
    public void anEmailInTwoCompaniesChoosesOne() {
        // A deep copy, renamed and cut down to the first seeded user, is added as a second
        // company, and signing in then offers the chooser.
        JsonObject company = driver.server.store().company("Acme Roofing").deepCopy();
        company.addProperty("companyName", "Beta Gutters");
        JsonArray users = new JsonArray();
        users.add(company.getAsJsonArray("users").get(0));
        company.add("users", users);
        driver.server.store().companies.add(company);

        signIn("manager@acme.test", "secret1");
        assertTrue(driver.show(), driver.show().contains("Choose a company"));
        // The picked company's name is what gets stored as COMPANY.
        driver.click("Beta Gutters");

        assertTrue(driver.current() instanceof HomeActivity);
        assertEquals("Beta Gutters", prefs().getString("COMPANY", null));
    }

    private void register(String email, String company) {
        driver.type(R.id.email, email);
        driver.type(R.id.password, "secret3");
        driver.click("register_button");
        driver.type(R.id.register_first_name, "Ann");
        driver.type(R.id.register_last_name, "Boyd");
        driver.type(R.id.register_company, company);
        driver.click("Register");
    }

    @Test
    public void registerSignsInAsTheNewCompanysUser() {
        // A new email and a new company name let the server create the company and sign the user
        // straight in.
        register("ann@boyd.test", "Boyd Siding");

        assertTrue(driver.current() instanceof HomeActivity);
        assertEquals("Boyd Siding", prefs().getString("COMPANY", null));
        assertEquals("ann@boyd.test", prefs().getString("EMAIL", null));
        assertNotNull(driver.server.store().company("Boyd Siding"));
    }

    @Test
    public void aRefusedRegistrationShowsTheServersMessages() {
        // Both the email and the company name already exist, so the server refuses and each of its
        // messages must appear on screen.
        register("manager@acme.test", "Acme Roofing");

        String shown = driver.show();
        assertTrue(driver.current() instanceof LogInActivity);
        assertTrue(shown, shown.contains("Registration failed"));
        assertTrue(shown, shown.contains("Email address manager@acme.test is already used."));
        assertTrue(shown, shown.contains("Company name Acme Roofing is already taken."));
    }

    @Test
    public void forgotPasswordOpensTheResetPageAndTheLogoChoosesTheEnvironment() {
        driver.type(R.id.email, "rep@acme.test");
        driver.click("tv_forgot_pass");
        Intent browser = driver.sentToOtherApp();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The email is URL-encoded in the query, so '@' becomes %40.
        assertEquals(driver.server.baseUrl() + "account/forgotpassword?email=rep%40acme.test", browser.getData().toString());

        // Adding an environment to the store makes it one of the choices the logo click offers.
        driver.server.store().envs.add("stg");
        driver.click("imageView");
        driver.click("stg");
        // The choice lands in the config singleton's env, and signing in afterwards still reaches
        // home.
        assertEquals("stg", SpotioConfig.getInstance().env);
        signIn("rep@acme.test", "secret2");
        assertTrue(driver.current() instanceof HomeActivity);
    }
}
