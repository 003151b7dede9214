package io.realm;

/**
 * Stand-in for Realm's change listener, called after a commit that changed the object.
 */
public interface RealmChangeListener<T> {
    void onChange(T element);
}
