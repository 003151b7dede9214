package com.belnera.fragments.listeners;

import com.belnera.retrofit.Status;

import java.util.List;

/**
 * This listener is used by objects which can consume statuses.
 */
public interface StatusListener {
    /**
     * Receives the complete current status list on each update.
     */
    void onStatusUpdated(List<Status> statuses);

    /**
     * This interface is used by objects which can produce status notifications.
     */
    interface StatusNotificationSource {
        /**
         * Adds the listener so it receives status updates from this source.
         */
        void onRegistered(StatusListener listener);
        /**
         * Removes the listener so it stops receiving status updates.
         */
        void onUnregistered(StatusListener listener);
    }
}
