package com.google.android.gms.maps.model;

/** Stand-in for Google Play services maps: where the camera looks (target), how close (zoom) and which way (bearing, degrees clockwise from north). */
public final class CameraPosition {

    public final LatLng target;
    public final float zoom;
    public final float tilt;
    public final float bearing;

    public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
        this.target = target;
        this.zoom = zoom;
        this.tilt = tilt;
        this.bearing = bearing;
    }
}
