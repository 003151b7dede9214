/*
 * Declares the Realm accessor pairs for a custom value record, with one slot per value type and a
 * link to a Field object.
 */
package io.realm;

import com.belnera.realm.Field;

import java.util.Date;

public interface CustomValueRealmProxyInterface {
    public Date realmGet$dateValue();
    public void realmSet$dateValue(Date value);
    /**
     * Only dateValue and stringValue can be null; the numeric slots are primitives.
     */
    public double realmGet$doubleValue();
    public void realmSet$doubleValue(double value);
    public int realmGet$intValue();
    public void realmSet$intValue(int value);
    public String realmGet$stringValue();
    public void realmSet$stringValue(String value);
    public Field realmGet$field();
    public void realmSet$field(Field value);
}
