package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services maps: a line through points, kept in its map's list. */
public final class Polyline {

    private final List<Polyline> mOwner;
    private final Runnable mRedraw;
    private final float mWidth;
    private List<LatLng> mPoints = new ArrayList<>();
    private int mColor;

    /** Made by the map, which passes the list that holds it and how to redraw. */
    public Polyline(PolylineOptions options, List<Polyline> owner, Runnable redraw) {
        mOwner = owner;
        mRedraw = redraw;
        mWidth = options.width;
        mColor = options.color;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
        mRedraw.run();
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
        mRedraw.run();
    }

    public float getWidth() {
        return mWidth;
    }

    public void remove() {
        mOwner.remove(this);
        mRedraw.run();
    }
}
