package com.google.android.gms.maps.model;

import android.graphics.Color;

/** Stand-in for Google Play services maps: stroke of a new polyline (width in pixels). */
public final class PolylineOptions {

    float width = 10;
    int color = Color.BLACK;

    public PolylineOptions width(float width) {
        this.width = width;
        return this;
    }

    public PolylineOptions color(int color) {
        this.color = color;
        return this;
    }
}
