/*
 * Converts between points and view pixels with Web Mercator for a fixed camera, view size and
 * padding, rotating by bearing but ignoring tilt, which Play services applies.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Stand-in for Google Play services maps: Web Mercator (256 px world at zoom 0) between points and
 * view pixels, for one camera, view size and padding; the target sits at the centre of the padded area.
 */
public final class Projection {

    static final int TILE = 256;

    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;
    private final double mCentreX;
    private final double mCentreY;
    private final double mWorld;
    private final double mCos;
    private final double mSin;

    Projection(CameraPosition camera, int width, int height, int[] padding) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
        mCentreX = padding[0] + (width - padding[0] - padding[2]) / 2.0;
        mCentreY = padding[1] + (height - padding[1] - padding[3]) / 2.0;
        mWorld = TILE * Math.pow(2, camera.zoom);
        mCos = Math.cos(Math.toRadians(camera.bearing));
        mSin = Math.sin(Math.toRadians(camera.bearing));
    }

    /** West-to-east position as a fraction of the world's width. */
    static double worldX(LatLng point) {
        return (point.longitude + 180) / 360;
    }

    /** North-to-south position as a fraction of the world's height. */
    static double worldY(LatLng point) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(point.latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static LatLng fromWorld(double x, double y) {
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
    }

    public Point toScreenLocation(LatLng location) {
        double dx = worldX(location) - worldX(mCamera.target);
        dx = (dx - Math.floor(dx + 0.5)) * mWorld;
        double dy = (worldY(location) - worldY(mCamera.target)) * mWorld;
        return new Point((int) Math.round(mCentreX + dx * mCos + dy * mSin),
                (int) Math.round(mCentreY - dx * mSin + dy * mCos));
    }

    LatLng at(double x, double y) {
        double[] w = world(x, y);
        return fromWorld(w[0], w[1]);
    }

    private double[] world(double x, double y) {
        double sx = x - mCentreX;
        double sy = y - mCentreY;
        return new double[] {worldX(mCamera.target) + (sx * mCos - sy * mSin) / mWorld,
                worldY(mCamera.target) + (sx * mSin + sy * mCos) / mWorld};
    }

    public VisibleRegion getVisibleRegion() {
        double west = Double.MAX_VALUE;
        double east = -Double.MAX_VALUE;
        double north = Double.MAX_VALUE;
        double south = -Double.MAX_VALUE;
        for (int[] corner : new int[][] {{0, 0}, {mWidth, 0}, {0, mHeight}, {mWidth, mHeight}}) {
            double[] w = world(corner[0], corner[1]);
            west = Math.min(west, w[0]);
            east = Math.max(east, w[0]);
            north = Math.min(north, w[1]);
            south = Math.max(south, w[1]);
        }
        if (east - west >= 1) {
            west = 0;
            east = 1;
        }
        return new VisibleRegion(new LatLngBounds(fromWorld(west, south), fromWorld(east, north)));
    }
}
