package com.google.android.gms.maps.model;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;

import com.google.android.gms.maps.Projection;

import java.util.List;

/** Stand-in for Google Play services maps: a marker kept in its map's list; the map draws it and hit-tests it by its icon box. */
public final class Marker {

    private static final float DOT_SIZE = 24;

    private final List<Marker> mOwner;
    private final Runnable mRedraw;
    private final float mAnchorU;
    private final float mAnchorV;
    private final boolean mDraggable;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private Object mTag;

    /** Made by the map, which passes the list that holds it and how to redraw. */
    public Marker(MarkerOptions options, List<Marker> owner, Runnable redraw) {
        mOwner = owner;
        mRedraw = redraw;
        mPosition = options.position;
        mAnchorU = options.anchorU;
        mAnchorV = options.anchorV;
        mDraggable = options.draggable;
        setIcon(options.icon);
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
        mRedraw.run();
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon != null ? icon : BitmapDescriptorFactory.defaultMarker();
        mRedraw.run();
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public boolean isDraggable() {
        return mDraggable;
    }

    public void remove() {
        mOwner.remove(this);
        mRedraw.run();
    }

    /** The screen box of the icon under the given projection. */
    public RectF iconBounds(Projection projection) {
        Point p = projection.toScreenLocation(mPosition);
        float w = mIcon.bitmap != null ? mIcon.bitmap.getWidth() : DOT_SIZE;
        float h = mIcon.bitmap != null ? mIcon.bitmap.getHeight() : DOT_SIZE;
        float left = p.x - mAnchorU * w;
        float top = p.y - mAnchorV * h;
        return new RectF(left, top, left + w, top + h);
    }

    public void draw(Canvas canvas, Projection projection) {
        RectF box = iconBounds(projection);
        if (mIcon.bitmap != null) {
            canvas.drawBitmap(mIcon.bitmap, null, box, null);
        } else {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.HSVToColor(new float[] {mIcon.hue, 1, 1}));
            canvas.drawCircle(box.centerX(), box.centerY(), box.width() / 2, paint);
        }
    }
}
