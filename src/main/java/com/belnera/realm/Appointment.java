/*
 * Realm model for an appointment: an id, name, start date, duration, description, location,
 * assigned user id and pin id. Every field is a boxed or reference type, so each one may be null.
 * The realmGet$ and realmSet$ methods implement the proxy interface by reading and writing the
 * public fields.
 */
package com.belnera.realm;

import io.realm.AppointmentRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class Appointment extends RealmObject implements AppointmentRealmProxyInterface {
    public Integer id;
    public String name;
    public Date start;
    public Integer duration;
    public String description;
    public String location;
    /**
     * The user and the pin are linked by id values only, not by Realm object references, so Realm
     * does not check that they exist.
     */
    public Integer userIdAssignedTo;
    public String pinId;

    public Appointment() {
        // The object context is injected only when this instance is a RealmObjectProxy; a plainly
        // constructed Appointment skips this step.
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public String realmGet$description() {
        return description;
    }

    @Override
    public Integer realmGet$duration() {
        return duration;
    }

    @Override
    public Integer realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$location() {
        return location;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public String realmGet$pinId() {
        return pinId;
    }

    @Override
    public Date realmGet$start() {
        return start;
    }

    @Override
    public Integer realmGet$userIdAssignedTo() {
        return userIdAssignedTo;
    }

    @Override
    public void realmSet$description(String description) {
        this.description = description;
    }

    @Override
    public void realmSet$duration(Integer duration) {
        this.duration = duration;
    }

    @Override
    public void realmSet$id(Integer id) {
        this.id = id;
    }

    @Override
    public void realmSet$location(String location) {
        this.location = location;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$pinId(String pinId) {
        this.pinId = pinId;
    }

    @Override
    public void realmSet$start(Date start) {
        this.start = start;
    }

    @Override
    public void realmSet$userIdAssignedTo(Integer userIdAssignedTo) {
        this.userIdAssignedTo = userIdAssignedTo;
    }
}
