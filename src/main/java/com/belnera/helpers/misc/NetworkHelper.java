/*
 * Reports whether the active network is connected, through the application context; with no active
 * network at all, it reports offline.
 */
package com.belnera.helpers.misc;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.belnera.SPApplication;

/**
 * Tells whether the device has a network connection.
 */
public class NetworkHelper {

    public static boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) SPApplication.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
