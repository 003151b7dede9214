/*
 * Declares the realmGet$/realmSet$ accessor pairs through which Realm reads and writes each stored
 * field of an appointment record.
 */
package io.realm;

import java.util.Date;

public interface AppointmentRealmProxyInterface {
    /**
     * id, duration and userIdAssignedTo use boxed Integer, so unlike the int fields on other
     * records they can hold null.
     */
    public Integer realmGet$id();
    public void realmSet$id(Integer value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$description();
    public void realmSet$description(String value);
    public Date realmGet$start();
    public void realmSet$start(Date value);
    public Integer realmGet$duration();
    public void realmSet$duration(Integer value);
    public String realmGet$location();
    public void realmSet$location(String value);
    public Integer realmGet$userIdAssignedTo();
    public void realmSet$userIdAssignedTo(Integer value);
    public String realmGet$pinId();
    public void realmSet$pinId(String value);
}
