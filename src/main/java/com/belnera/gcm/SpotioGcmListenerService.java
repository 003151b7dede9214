/*
 * Handles an incoming push message that carries a "message" entry. It marks chat as unread in the
 * shared preferences, then either broadcasts the text inside the app when SPActivity.sessionDepth
 * is above zero, or posts a system notification. Data without "message" is ignored entirely.
 */
package com.belnera.gcm;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.gcm.GcmListenerService;
import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.helpers.misc.SPHelper;

public class SpotioGcmListenerService extends GcmListenerService {
    @Override
    public void onMessageReceived(String from, Bundle data) {
        String message = data.getString("message");

        if (message != null) {
            // commit writes synchronously, so the unread flag is stored before the broadcast or
            // notification goes out.
            SPHelper.getInstance().getSharer().edit().putBoolean("unread", true).commit();
            if (SPActivity.sessionDepth > 0) {
                sendPushMessageBroadcast(message);
            } else {
                showNotification(message);
            }
        }
    }

    protected void showNotification(String message) {
        NotificationUtils.showNotification(this, HomeActivity.class, "Chat", message, R.drawable.spotio_launcher, 1);
    }

    protected void sendPushMessageBroadcast(String message) {
        // Receivers have to register for the "NEW_MESSAGE" action and read the text from
        // "MESSAGE_EXTRA".
        Intent gcmBroadcastIntent = new Intent("NEW_MESSAGE");
        gcmBroadcastIntent.putExtra("MESSAGE_EXTRA", message);
        LocalBroadcastManager.getInstance(this).sendBroadcast(gcmBroadcastIntent);
    }
}
