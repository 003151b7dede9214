package io.realm;

/**
 * Stand-in for Realm's configuration: the in-memory store starts empty in each process, so the
 * schema version and migration never apply.
 */
public class RealmConfiguration {

    private RealmConfiguration() {
    }

    /** Builds a configuration; the settings have no effect on the in-memory store. */
    public static class Builder {

        public Builder schemaVersion(long schemaVersion) {
            return this;
        }

        public Builder migration(RealmMigration migration) {
            return this;
        }

        public RealmConfiguration build() {
            return new RealmConfiguration();
        }
    }
}
