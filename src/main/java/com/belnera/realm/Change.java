/*
 * Realm model for one status change: the user, date and Status, a verified flag, and the user's
 * latitude and longitude, read and written through proxy-interface accessors over the public
 * fields. niceDate formats the date for display as a day label on one line and a 12-hour time on
 * the next.
 */
package com.belnera.realm;

import com.belnera.helpers.misc.CommonHelpers;

import io.realm.ChangeRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import java.text.SimpleDateFormat;
import java.util.Date;

public class Change extends RealmObject implements ChangeRealmProxyInterface {
    public User user;
    public Date date;
    public Status status;
    /**
     * verified and the two coordinates are primitives, so unset values read as false and 0.0
     * rather than null.
     */
    public boolean verified;
    public double userCurrentLatitude;
    public double userCurrentLongitude;

    public Change() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    public String niceDate() {
        // A missing date gives an empty string, so callers can display the result without a null
        // check.
        if (realmGet$date() == null) {
            return "";
        }

        // h:mm a turns 15:07 into 3:07 PM; the AM/PM text follows the default locale. A new
        // formatter is built on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat d = new SimpleDateFormat("h:mm a");
        String time = d.format(realmGet$date());
        // The day label comes from CommonHelpers, so the result is that label, a newline, then "at
        // 3:07 PM".
        String day = CommonHelpers.getDayLabel(realmGet$date());

        return day + "\nat " + time;
    }

    @Override
    public Date realmGet$date() {
        return date;
    }

    @Override
    public Status realmGet$status() {
        return status;
    }

    @Override
    public User realmGet$user() {
        return user;
    }

    @Override
    public double realmGet$userCurrentLatitude() {
        return userCurrentLatitude;
    }

    @Override
    public double realmGet$userCurrentLongitude() {
        return userCurrentLongitude;
    }

    @Override
    public boolean realmGet$verified() {
        return verified;
    }

    @Override
    public void realmSet$date(Date date) {
        this.date = date;
    }

    @Override
    public void realmSet$status(Status status) {
        this.status = status;
    }

    @Override
    public void realmSet$user(User user) {
        this.user = user;
    }

    @Override
    public void realmSet$userCurrentLatitude(double userCurrentLatitude) {
        this.userCurrentLatitude = userCurrentLatitude;
    }

    @Override
    public void realmSet$userCurrentLongitude(double userCurrentLongitude) {
        this.userCurrentLongitude = userCurrentLongitude;
    }

    @Override
    public void realmSet$verified(boolean verified) {
        this.verified = verified;
    }
}
