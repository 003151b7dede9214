package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Google Play services maps: a filled closed outline, kept in its map's list. */
public final class Polygon {

    private final List<Polygon> mOwner;
    private final Runnable mRedraw;
    private final float mStrokeWidth;
    private List<LatLng> mPoints;
    private int mStrokeColor;
    private int mFillColor;

    /** Made by the map, which passes the list that holds it and how to redraw. */
    public Polygon(PolygonOptions options, List<Polygon> owner, Runnable redraw) {
        mOwner = owner;
        mRedraw = redraw;
        mPoints = new ArrayList<>(options.points);
        mStrokeWidth = options.strokeWidth;
        mStrokeColor = options.strokeColor;
        mFillColor = options.fillColor;
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(mPoints);
    }

    public void setPoints(List<LatLng> points) {
        mPoints = new ArrayList<>(points);
        mRedraw.run();
    }

    public int getStrokeColor() {
        return mStrokeColor;
    }

    public void setStrokeColor(int color) {
        mStrokeColor = color;
        mRedraw.run();
    }

    public int getFillColor() {
        return mFillColor;
    }

    public void setFillColor(int color) {
        mFillColor = color;
        mRedraw.run();
    }

    public float getStrokeWidth() {
        return mStrokeWidth;
    }

    public void remove() {
        mOwner.remove(this);
        mRedraw.run();
    }
}
