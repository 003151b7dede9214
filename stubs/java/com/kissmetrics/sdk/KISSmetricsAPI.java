package com.kissmetrics.sdk;

import android.content.Context;
import android.util.Log;

/** Stand-in for the KISSmetrics SDK: keeps the identity it is told and logs it. */
public class KISSmetricsAPI {

    private static final String TAG = "KISSmetrics";
    private static KISSmetricsAPI sShared;

    private String mIdentity;

    /** Makes the shared instance on first call, as the application does at start. */
    public static synchronized KISSmetricsAPI sharedAPI(String apiKey, Context context) {
        if (sShared == null) {
            sShared = new KISSmetricsAPI();
            Log.i(TAG, "started with key " + apiKey);
        }
        return sShared;
    }

    /** The shared instance; null until {@link #sharedAPI(String, Context)} was called. */
    public static synchronized KISSmetricsAPI sharedAPI() {
        return sShared;
    }

    public void identify(String identity) {
        mIdentity = identity;
        Log.i(TAG, "identify " + mIdentity);
    }
}
