/*
 * Realm model holding one value for a custom Field, with a slot for each kind: string, date, int
 * and double. Only stringValue and dateValue can be null. intValue and doubleValue default to 0
 * and 0.0, so this class cannot tell a stored zero from an unset number.
 */
package com.belnera.realm;

import io.realm.CustomValueRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.internal.RealmObjectProxy;

import java.util.Date;

public class CustomValue extends RealmObject implements CustomValueRealmProxyInterface {
    /**
     * Realm stores this as a link to the Field definition object, not as a copy of it.
     */
    public Field field;
    public String stringValue;
    public Date dateValue;
    public int intValue;
    public double doubleValue;

    public CustomValue() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public Date realmGet$dateValue() {
        return dateValue;
    }

    @Override
    public double realmGet$doubleValue() {
        return doubleValue;
    }

    @Override
    public Field realmGet$field() {
        return field;
    }

    @Override
    public int realmGet$intValue() {
        return intValue;
    }

    @Override
    public String realmGet$stringValue() {
        return stringValue;
    }

    @Override
    public void realmSet$dateValue(Date dateValue) {
        this.dateValue = dateValue;
    }

    @Override
    public void realmSet$doubleValue(double doubleValue) {
        this.doubleValue = doubleValue;
    }

    @Override
    public void realmSet$field(Field field) {
        this.field = field;
    }

    @Override
    public void realmSet$intValue(int intValue) {
        this.intValue = intValue;
    }

    @Override
    public void realmSet$stringValue(String stringValue) {
        this.stringValue = stringValue;
    }
}
