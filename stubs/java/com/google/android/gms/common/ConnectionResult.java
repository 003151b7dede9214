package com.google.android.gms.common;

/** Stand-in for Google Play services base: why a client could not connect (the stand-in client always connects, so none is made). */
public final class ConnectionResult {
}
