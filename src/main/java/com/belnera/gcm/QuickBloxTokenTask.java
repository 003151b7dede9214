/*
 * Builds on TokenTask. Once the background fetch has produced a GCM token, onPostExecute sends a
 * QuickBlox subscription that pairs the token with the device id in the production environment.
 * The request runs asynchronously; success is ignored and failure is only logged.
 */
package com.belnera.gcm;

import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.messages.QBPushNotifications;
import com.quickblox.messages.model.QBEnvironment;
import com.quickblox.messages.model.QBNotificationChannel;
import com.quickblox.messages.model.QBSubscription;

import java.util.ArrayList;

/**
 * Subscribes this device (its id, which needs READ_PHONE_STATE) to QuickBlox push with its GCM token,
 * so that chat messages arrive as pushes.
 */
public class QuickBloxTokenTask extends TokenTask {

    public QuickBloxTokenTask(Context context) {
        super(context);
    }

    @Override
    protected void onPostExecute(String token) {
        if (token == null) {
            return;
        }
        TelephonyManager telephony = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        QBSubscription subscription = new QBSubscription();
        subscription.setNotificationChannel(QBNotificationChannel.GCM);
        subscription.setEnvironment(QBEnvironment.PRODUCTION);
        // The device id names this phone on the QuickBlox side, next to the registration token
        // that reaches it.
        subscription.setDeviceUdid(telephony.getDeviceId());
        subscription.setRegistrationID(token);
        // performAsync returns at once; one of the callbacks runs later.
        QBPushNotifications.createSubscription(subscription).performAsync(new QBEntityCallback<ArrayList<QBSubscription>>() {
            @Override
            public void onSuccess(ArrayList<QBSubscription> subscriptions, Bundle params) {
            }

            @Override
            public void onError(QBResponseException e) {
                Log.e("chat", "push subscription failed: " + e.getLocalizedMessage());
            }
        });
    }
}
