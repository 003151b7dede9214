package com.belnera.helpers.managers;

import android.content.SharedPreferences;

import com.belnera.R;
import com.belnera.SPApplication;
import com.belnera.helpers.misc.SPHelper;

/**
 * Where the backend is: the chosen environment with its configuration URL, and the API address
 * of the signed-in company's host. All three are kept in the preferences.
 */
public class SpotioConfig {

    public static final String PRODUCTION = "prd";
    private static final String ENV = "ENV";
    private static final String CONFIG_URL = "CONFIG_URL";
    private static final String API_ADDRESS = "API_ADDRESS";

    private static SpotioConfig instance;

    public String env;

    public static SpotioConfig getInstance() {
        if (instance == null) {
            instance = new SpotioConfig();
        }
        return instance;
    }

    private SpotioConfig() {
        env = prefs().getString(ENV, PRODUCTION);
    }

    /**
     * The URL of the configuration and host look-up service of the current environment.
     */
    public String configUrl() {
        return prefs().getString(CONFIG_URL, SPApplication.getInstance().getString(R.string.server_url));
    }

    /**
     * The base URL of the API, as the host look-up gave it, else the configuration URL.
     */
    public String apiAddress() {
        return prefs().getString(API_ADDRESS, configUrl());
    }

    public void setEnvironment(String env, String configUrl) {
        this.env = env;
        prefs().edit().putString(ENV, env).putString(CONFIG_URL, configUrl).remove(API_ADDRESS).apply();
    }

    public void setApiAddress(String apiAddress) {
        prefs().edit().putString(API_ADDRESS, apiAddress).apply();
    }

    private SharedPreferences prefs() {
        return SPHelper.getInstance().getSharer();
    }
}
