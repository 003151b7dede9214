package com.quickblox.messages;

import android.os.Bundle;

import com.quickblox.core.server.Performer;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for the QuickBlox SDK: push subscriptions kept in memory, one per device; no push is sent. */
public class QBPushNotifications {

    private static final Map<String, QBSubscription> SUBSCRIPTIONS = new LinkedHashMap<>();

    /** Saves the subscription under its device udid, replacing that device's earlier one, and answers it. */
    public static Performer<ArrayList<QBSubscription>> createSubscription(final QBSubscription subscription) {
        return new Performer<>(new Performer.Task<ArrayList<QBSubscription>>() {
            @Override
            public ArrayList<QBSubscription> run(Bundle params) {
                SUBSCRIPTIONS.put(subscription.getDeviceUdid(), Performer.copy(subscription));
                ArrayList<QBSubscription> created = new ArrayList<>();
                created.add(Performer.copy(subscription));
                return created;
            }
        });
    }
}
