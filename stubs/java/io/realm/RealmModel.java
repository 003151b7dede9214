package io.realm;

/**
 * Stand-in for Realm's marker interface of model classes.
 */
public interface RealmModel {
}
