package com.google.android.gms.gcm;

/** Stand-in for Google Play services GCM: the token scope for messaging. */
public final class GoogleCloudMessaging {

    public static final String INSTANCE_ID_SCOPE = "GCM";

    private GoogleCloudMessaging() {
    }
}
