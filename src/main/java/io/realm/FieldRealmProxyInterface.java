/*
 * Declares the Realm accessor pairs for a field definition record; every field is a primitive or a
 * String, with no links to other objects.
 */
package io.realm;

public interface FieldRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$name();
    public void realmSet$name(String value);
    public String realmGet$type();
    public void realmSet$type(String value);
    public int realmGet$order();
    public void realmSet$order(int value);
    public String realmGet$settings();
    public void realmSet$settings(String value);
    public boolean realmGet$sectionIsBuiltIn();
    public void realmSet$sectionIsBuiltIn(boolean value);
}
