package com.belnera.helpers.misc;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.CalendarContract;

import com.belnera.SPApplication;

/**
 * Builds the intents that hand a pin's address, phone or e-mail to other apps.
 */
public class IntentHelper {

    public static Intent getIntentAddToCalendar(String title, long begin, long end, String location, String notes) {
        return new Intent(Intent.ACTION_INSERT, CalendarContract.Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, begin)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, end)
                .putExtra(CalendarContract.Events.TITLE, title)
                .putExtra(CalendarContract.Events.EVENT_LOCATION, location)
                .putExtra(CalendarContract.Events.DESCRIPTION, notes);
    }

    /**
     * Turn-by-turn directions in the maps app; starting it throws ActivityNotFoundException when
     * that app is missing.
     */
    public static Intent getDirectionsIntent(double latitude, double longitude) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + latitude + "," + longitude));
        intent.setPackage("com.google.android.apps.maps");
        return intent;
    }

    public static boolean isTelephonyEnabled() {
        return SPApplication.getInstance().getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    /**
     * Opens the dialer with the number filled in; the user places the call.
     */
    public static Intent makeCall(String phoneNumber) {
        return new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(phoneNumber)));
    }

    public static Intent sendSMS(String phoneNumber) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + Uri.encode(phoneNumber)));
    }

    public static Intent sendEmail(String address) {
        return new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
    }
}
