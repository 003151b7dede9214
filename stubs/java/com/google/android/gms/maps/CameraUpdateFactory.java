/*
 * Builds camera changes that are worked out only when applied, with zoom held to a fixed [0, 21]
 * rather than the map's own zoom limits.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Stand-in for Google Play services maps: makes camera changes; zoom is held to [0, 21]. */
public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(LatLng target) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(target, c.zoom, c.tilt, c.bearing);
        });
    }

    public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return new CameraUpdate(map -> {
            CameraPosition c = map.getCameraPosition();
            return new CameraPosition(target, clamp(zoom), c.tilt, c.bearing);
        });
    }

    public static CameraUpdate newCameraPosition(CameraPosition p) {
        return new CameraUpdate(map -> new CameraPosition(p.target, clamp(p.zoom), p.tilt, p.bearing));
    }

    /** Centres the box and takes the largest zoom at which it fits inside the map less padding px on each side; north up. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        // Before the map view is laid out, this fits the box to a 1080x1920 size, where Play
        // services throws IllegalStateException.
        return new CameraUpdate(map -> {
            double west = Projection.worldX(bounds.southwest);
            double east = Projection.worldX(bounds.northeast);
            if (east < west) {
                east += 1;
            }
            double north = Projection.worldY(bounds.northeast);
            double south = Projection.worldY(bounds.southwest);
            int[] pad = map.mPadding;
            double width = Math.max(1, map.width() - pad[0] - pad[2] - 2 * padding);
            double height = Math.max(1, map.height() - pad[1] - pad[3] - 2 * padding);
            double scale = Math.min(width / (east - west), height / (south - north)) / Projection.TILE;
            LatLng centre = Projection.fromWorld((west + east) / 2, (north + south) / 2);
            return new CameraPosition(centre, clamp((float) (Math.log(scale) / Math.log(2))), 0, 0);
        });
    }

    static float clamp(float zoom) {
        return Math.max(0, Math.min(21, zoom));
    }
}
