/*
 * Declares the Realm accessor pairs for a status record: a name and group name as text, order and
 * color as ints, and two icons as raw byte arrays.
 */
package io.realm;

public interface StatusRealmProxyInterface {
    public String realmGet$name();
    public void realmSet$name(String value);
    public int realmGet$order();
    public void realmSet$order(int value);
    public String realmGet$kpiGroupName();
    public void realmSet$kpiGroupName(String value);
    public int realmGet$color();
    public void realmSet$color(int value);
    public byte[] realmGet$iconBytes();
    public void realmSet$iconBytes(byte[] value);
    public byte[] realmGet$smallIconBytes();
    public void realmSet$smallIconBytes(byte[] value);
}
