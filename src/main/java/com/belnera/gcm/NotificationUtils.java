/*
 * Builds and posts one notification whose tap opens the given activity, creating the chat channel
 * first on Android 8 and later.
 */
package com.belnera.gcm;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.belnera.R;

/**
 * Shows a notification that opens a screen of the app when tapped.
 */
public class NotificationUtils {

    private static final String CHANNEL_ID = "chat";

    public static void showNotification(Context context, Class<? extends Activity> activity, String title,
                                        String message, int icon, int notificationId) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android 8, and there a notification without its channel is not
        // shown. Creating a channel whose id already exists leaves it in place, so this runs on
        // every call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.chat_notifications), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(context, activity);
        // NEW_TASK lets a non-activity context, such as a service, start the activity. CLEAR_TOP
        // reuses a running instance and closes the screens above it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with the same activity makes the intents match, so UPDATE_CURRENT reuses
        // one pending intent per activity. IMMUTABLE stops other apps from changing it.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // A second call with the same notificationId replaces the shown notification instead of
        // adding one.
        manager.notify(notificationId, builder.build());
    }
}
