package com.belnera.helpers.managers;

import android.content.Context;

import com.belnera.helpers.misc.AsyncCallback;

/**
 * Process-wide instance set by initialize(); getInstance() returns null until then, and a later
 * initialize() replaces it.
 */
public class Auth {
    private static Auth instance;
    private final Context context;

    public Auth(Context context) {
        this.context = context;
    }

    public static void initialize(Context context) {
        instance = new Auth(context);
    }

    public void login(String username, String password, String company, AsyncCallback<Boolean> callback) {
    }

    public void refreshToken(final AsyncCallback<Boolean> callback) {
    }

    public static Auth getInstance() {
        return instance;
    }

}
