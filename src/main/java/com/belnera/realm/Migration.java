/*
 * Upgrades the Realm schema one version at a time from the stored version. Each if block handles
 * one version, adds its classes or fields and then increments oldVersion. A database at version 0
 * therefore runs all four blocks in order, while one at version 2 runs only the last two.
 */
package com.belnera.realm;

import io.realm.DynamicRealm;
import io.realm.FieldAttribute;
import io.realm.RealmMigration;
import io.realm.RealmSchema;

public class Migration implements RealmMigration {

    @Override
    public void migrate(DynamicRealm realm, long oldVersion, long newVersion) {
        RealmSchema schema = realm.getSchema();

        if (oldVersion == 0) {
            schema.get("User")
                    .addField("isActive", boolean.class);
            // The increment is what lets the next if block run in the same call.
            oldVersion++;
        }

        if (oldVersion == 1) {
            schema.create("Setting")
                    .addField("key", String.class, FieldAttribute.PRIMARY_KEY)
                    .addField("value", String.class);
            oldVersion++;
        }

        if (oldVersion == 2) {
            schema.get("User")
                    .addField("team", String.class);

            schema.get("Change")
                    .addField("verified", boolean.class)
                    .addField("userCurrentLatitude", double.class)
                    .addField("userCurrentLongitude", double.class);

            oldVersion++;
        }

        if (oldVersion == 3) {
            // kpiGroupName is added only if Status does not already have it, so this step does not
            // fail on a schema that already holds that field.
            if (!schema.get("Status").hasField("kpiGroupName")){
                schema.get("Status")
                        .addField("kpiGroupName", String.class);
            }

            schema.get("Pin")
                    .addField("canEdit", boolean.class);

            oldVersion++;
        }
    }
}
