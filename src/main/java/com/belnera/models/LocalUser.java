/*
 * Keeps one shared user record and derives a Base64 auth token from its company, email and
 * password. The record is loaded lazily from default shared preferences under the keys EMAIL,
 * PASSWORD and COMPANY on the first getInstance call. logout only drops the cached reference, so
 * the next getInstance reloads whatever preferences still hold. setInstance replaces the cached
 * record directly.
 */
package com.belnera.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Base64;

/**
 * Defines a locally stored reference to user data
 */
public class LocalUser {

    private static LocalUser instance;

    public String email;
    public String password;
    public String company;

    public static LocalUser getInstance(Context context) {
        if (instance == null) {
            instance = new LocalUser();

            //load up user properties
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            instance.setEmail(sharedPref.getString("EMAIL", null));
            instance.setPassword(sharedPref.getString("PASSWORD", null));
            instance.setCompany(sharedPref.getString("COMPANY", null));
        }

        return instance;
    }

    public String getEmail() {
        return email;
    }

    public void logout() {
        instance = null;
    }

    public String getAuthToken() {
        String token = null;
        // If any of the three values is null, the token is null rather than a string containing
        // the text "null".
        if (company != null && email != null && password != null) {
            token = authToken(company, email, password);
        }

        return token;
    }

    public static String authToken(String company, String email, String password) {
        // Builds company||email:password; for example, company co, email e and password p give
        // co||e:p before encoding. NO_WRAP keeps the Base64 output on one line, and getBytes uses
        // the platform default charset.
        String token = company + "||" + email + ":" + password;
        token = Base64.encodeToString(token.getBytes(), Base64.NO_WRAP);

        return token;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public static void setInstance(LocalUser instance) {
        LocalUser.instance = instance;
    }
}
