package io.realm.internal;

/**
 * Stand-in for Realm's generated proxy interface; no stand-in class implements it, so model
 * constructors skip the context injection.
 */
public interface RealmObjectProxy {
    void realm$injectObjectContext();
}
