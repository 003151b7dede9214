/*
 * Declares the Realm accessor pairs for a change record, which links to a User object and a Status
 * object rather than storing their ids.
 */
package io.realm;

import com.belnera.realm.Status;
import com.belnera.realm.User;

import java.util.Date;

public interface ChangeRealmProxyInterface {
    public Date realmGet$date();
    public void realmSet$date(Date value);
    public User realmGet$user();
    public void realmSet$user(User value);
    /**
     * The coordinates are primitive doubles, so unlike date, user and status they cannot be null.
     */
    public double realmGet$userCurrentLatitude();
    public void realmSet$userCurrentLatitude(double value);
    public double realmGet$userCurrentLongitude();
    public void realmSet$userCurrentLongitude(double value);
    public Status realmGet$status();
    public void realmSet$status(Status value);
    public boolean realmGet$verified();
    public void realmSet$verified(boolean value);
}
