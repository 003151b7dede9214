package com.belnera.fragments.listeners;

import android.location.Location;

/**
 * This listener is used by objects which can consume location of the device.
 */
public interface SPLocationListener {
    /**
     * Receives each new device location from a LocationNotificationSource.
     */
    void onLocationChanged(Location location);

    /**
     * This interface is used by objects which can produce location notifications.
     */
    interface LocationNotificationSource {
        /**
         * Called when a consumer registers with this source of location updates.
         */
        void onRegistered(SPLocationListener listener);
    }
}
