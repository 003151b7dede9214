/*
 * Realm model for a custom field definition keyed by a unique int id. It holds a name, a type, an
 * ordering number, a built-in-section flag and a settings string, read and written through
 * proxy-interface accessors over the public fields.
 */
package com.belnera.realm;

import io.realm.FieldRealmProxyInterface;
import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.internal.RealmObjectProxy;

// MARK: Custom Fields

public class Field extends RealmObject implements FieldRealmProxyInterface {
    /**
     * Realm enforces one Field per id, so inserting a second Field with the same id fails unless
     * the write uses an insert-or-update call.
     */
    @PrimaryKey
    public int id;
    public String name;
    public String type;
    /**
     * This class applies no sorting; callers decide how order arranges the fields.
     */
    public int order;
    public boolean sectionIsBuiltIn;
    /**
     * Settings are kept as raw text and are not parsed here.
     */
    public String settings;

    public Field() {
        if (this instanceof RealmObjectProxy) {
            ((RealmObjectProxy) this).realm$injectObjectContext();
        }
    }

    @Override
    public int realmGet$id() {
        return id;
    }

    @Override
    public String realmGet$name() {
        return name;
    }

    @Override
    public int realmGet$order() {
        return order;
    }

    @Override
    public boolean realmGet$sectionIsBuiltIn() {
        return sectionIsBuiltIn;
    }

    @Override
    public String realmGet$settings() {
        return settings;
    }

    @Override
    public String realmGet$type() {
        return type;
    }

    @Override
    public void realmSet$id(int id) {
        this.id = id;
    }

    @Override
    public void realmSet$name(String name) {
        this.name = name;
    }

    @Override
    public void realmSet$order(int order) {
        this.order = order;
    }

    @Override
    public void realmSet$sectionIsBuiltIn(boolean sectionIsBuiltIn) {
        this.sectionIsBuiltIn = sectionIsBuiltIn;
    }

    @Override
    public void realmSet$settings(String settings) {
        this.settings = settings;
    }

    @Override
    public void realmSet$type(String type) {
        this.type = type;
    }
}
