/*
 * Declares the realmGet$/realmSet$ accessor pairs Realm uses for a pin record, which holds an
 * address, two pairs of coordinates and several flags. It links to a single User and a single
 * Status, and to lists of Change, CustomValue and Appointment objects.
 */
package io.realm;

import com.belnera.realm.Appointment;
import com.belnera.realm.Change;
import com.belnera.realm.CustomValue;
import com.belnera.realm.Status;
import com.belnera.realm.User;

import java.util.Date;

public interface PinRealmProxyInterface {
    /**
     * The id is a String, unlike the numeric ids on appointments and fields, and isLocalId is
     * stored beside it as a separate flag.
     */
    public String realmGet$id();
    public void realmSet$id(String value);
    public boolean realmGet$isLocalId();
    public void realmSet$isLocalId(boolean value);
    public Date realmGet$creationDate();
    public void realmSet$creationDate(Date value);
    public Date realmGet$updateDate();
    public void realmSet$updateDate(Date value);
    /**
     * RealmList fields hold ordered to-many links; history holds Change records, each with its own
     * date, user, coordinates and status.
     */
    public RealmList<Change> realmGet$history();
    public void realmSet$history(RealmList<Change> value);
    public boolean realmGet$canEdit();
    public void realmSet$canEdit(boolean value);
    /**
     * Every address part is a String, so values such as a zip or house number are stored as text,
     * not numbers.
     */
    public String realmGet$houseNumber();
    public void realmSet$houseNumber(String value);
    public String realmGet$street();
    public void realmSet$street(String value);
    public String realmGet$unit();
    public void realmSet$unit(String value);
    public String realmGet$city();
    public void realmSet$city(String value);
    public String realmGet$state();
    public void realmSet$state(String value);
    public String realmGet$zip();
    public void realmSet$zip(String value);
    public String realmGet$country();
    public void realmSet$country(String value);
    /**
     * latitude and longitude are the pin's own position; userCurrentLatitude and
     * userCurrentLongitude below are separate fields, matching the pair on Change.
     */
    public double realmGet$latitude();
    public void realmSet$latitude(double value);
    public double realmGet$longitude();
    public void realmSet$longitude(double value);
    public User realmGet$user();
    public void realmSet$user(User value);
    /**
     * sortStatus is a plain String, while status below links to a Status object; these accessors
     * store the two independently.
     */
    public String realmGet$sortStatus();
    public void realmSet$sortStatus(String value);
    public boolean realmGet$sameStatus();
    public void realmSet$sameStatus(boolean value);
    public double realmGet$userCurrentLatitude();
    public void realmSet$userCurrentLatitude(double value);
    public double realmGet$userCurrentLongitude();
    public void realmSet$userCurrentLongitude(double value);
    /**
     * statusNumberOfChanges is a stored int kept apart from the history list; these accessors do
     * not compute it from that list.
     */
    public int realmGet$statusNumberOfChanges();
    public void realmSet$statusNumberOfChanges(int value);
    public boolean realmGet$hasLocalChanges();
    public void realmSet$hasLocalChanges(boolean value);
    public boolean realmGet$needsRefresh();
    public void realmSet$needsRefresh(boolean value);
    public Status realmGet$status();
    public void realmSet$status(Status value);
    public RealmList<CustomValue> realmGet$customValues();
    public void realmSet$customValues(RealmList<CustomValue> value);
    public RealmList<Appointment> realmGet$appointments();
    public void realmSet$appointments(RealmList<Appointment> value);
}
