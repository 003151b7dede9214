package io.realm;

/**
 * Stand-in for Realm's model base class: keeps whether the object is unmanaged, stored or deleted.
 * Equality stays identity, which is what one instance per row gives.
 */
public abstract class RealmObject implements RealmModel {

    static final int UNMANAGED = 0;
    static final int MANAGED = 1;
    static final int DELETED = 2;

    transient int state = UNMANAGED;

    /** False once the object has been deleted from the store. */
    public final boolean isValid() {
        return state != DELETED;
    }

    public final void deleteFromRealm() {
        Realm.delete(this);
    }

    public final <E extends RealmModel> void addChangeListener(RealmChangeListener<E> listener) {
        Realm.listen(this, listener, true);
    }

    public final <E extends RealmModel> void removeChangeListener(RealmChangeListener<E> listener) {
        Realm.listen(this, listener, false);
    }
}
