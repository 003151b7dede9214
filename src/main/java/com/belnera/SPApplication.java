/*
 * Sets up the process-wide pieces before any screen starts: the Realm default configuration, the
 * helper singletons and the KISSmetrics client. It also exposes itself, and the activity currently
 * in front, through static access.
 */
package com.belnera;

import android.app.Activity;
import android.app.Application;

import com.belnera.helpers.managers.Auth;
import com.belnera.helpers.managers.FieldHelper;
import com.belnera.helpers.managers.LeadsHelper;
import com.belnera.helpers.managers.PinHelper;
import com.belnera.helpers.managers.SettingsHelper;
import com.belnera.realm.Migration;
import com.kissmetrics.sdk.KISSmetricsAPI;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * The application: sets up the local store, the managers and analytics, and keeps the activity in front.
 */
public class SPApplication extends Application {

    /**
     * Set at the start of onCreate, so getInstance returns null before then.
     */
    private static SPApplication instance;

    /**
     * SPActivity writes this in onResume and clears it in onPause, so it is null while no screen
     * is resumed.
     */
    public Activity currentActivity;

    public static SPApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        // Realm must be initialised before the default configuration is set. A model change needs
        // a higher schema version and a matching Migration.
        Realm.init(this);
        Realm.setDefaultConfiguration(new RealmConfiguration.Builder()
                .schemaVersion(4)
                .migration(new Migration())
                .build());

        // The helpers are initialised after Realm, so they find the default configuration already
        // in place.
        Auth.initialize(this);
        SettingsHelper.initialize(this);
        PinHelper.initialize(this);
        LeadsHelper.initialize(this);
        FieldHelper.initialize(this);

        KISSmetricsAPI.sharedAPI(getString(R.string.kissmetrics_key), this);
    }
}
