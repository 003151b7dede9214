package io.realm;

/**
 * Stand-in for Realm's migration callback; the in-memory store never calls it.
 */
public interface RealmMigration {
    void migrate(DynamicRealm realm, long oldVersion, long newVersion);
}
