package com.google.android.gms.common.api;

/** Stand-in for Google Play services base: an API a client is built with (the stand-in client needs nothing from it). */
public final class Api {
}
