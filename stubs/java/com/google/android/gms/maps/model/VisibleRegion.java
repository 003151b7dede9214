package com.google.android.gms.maps.model;

/** Stand-in for Google Play services maps: the box of the map that the view shows. */
public final class VisibleRegion {

    public final LatLngBounds latLngBounds;

    public VisibleRegion(LatLngBounds latLngBounds) {
        this.latLngBounds = latLngBounds;
    }
}
