/*
 * Declares getter and setter pairs for a string key and value.
 */
package io.realm;

public interface SettingRealmProxyInterface {
    public String realmGet$key();
    public void realmSet$key(String value);
    public String realmGet$value();
    public void realmSet$value(String value);
}
