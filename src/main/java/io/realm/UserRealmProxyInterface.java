/*
 * Declares a getter and setter for each user field: integer id, full name, email address, team and
 * active flag.
 */
package io.realm;

public interface UserRealmProxyInterface {
    public int realmGet$id();
    public void realmSet$id(int value);
    public String realmGet$fullName();
    public void realmSet$fullName(String value);
    public String realmGet$emailAddress();
    public void realmSet$emailAddress(String value);
    public String realmGet$team();
    public void realmSet$team(String value);
    public boolean realmGet$isActive();
    public void realmSet$isActive(boolean value);
}
