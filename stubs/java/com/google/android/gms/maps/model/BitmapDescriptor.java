package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Stand-in for Google Play services maps: a marker image, either a bitmap or (bitmap null) a dot of the given hue. */
public final class BitmapDescriptor {

    final Bitmap bitmap;
    final float hue;

    BitmapDescriptor(Bitmap bitmap, float hue) {
        this.bitmap = bitmap;
        this.hue = hue;
    }
}
