package io.realm;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for Realm's class schema: the names of its fields.
 */
public class RealmObjectSchema {

    private final Set<String> fields = new HashSet<>();

    RealmObjectSchema() {
    }

    /**
     * Ignores type and attributes; Realm applies both.
     */
    public RealmObjectSchema addField(String fieldName, Class<?> fieldType, FieldAttribute... attributes) {
        if (!fields.add(fieldName)) throw new IllegalArgumentException("Field already exists: " + fieldName);
        return this;
    }

    public boolean hasField(String fieldName) {
        return fields.contains(fieldName);
    }
}
