package io.realm;

/**
 * Stand-in for Realm's handle on an async transaction; the stand-in runs the transaction at once,
 * so there is nothing left to control.
 */
public interface RealmAsyncTask {
}
