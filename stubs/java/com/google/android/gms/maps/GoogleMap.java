/*
 * Holds the map's shapes, camera and listeners and turns one-finger touches into taps, pans and
 * marker drags. Unlike Play services, it draws no tiles, so satellite and hybrid share one flat
 * colour. It handles no pinch or double-tap zoom, and it moves the camera at once even when asked
 * to animate. drawMap paints polygons, then lines, then markers through a Projection of the
 * current camera.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services maps: keeps markers, lines, polygons, camera, map type and
 * listeners; draws its shapes on a plain background (no tiles); a tap becomes a marker click or a
 * map click, a drag pans the camera, a long press drags a draggable marker. Camera listeners are
 * told on the main looper after each camera change.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_HYBRID = 4;

    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;
    private static final float TAP_RADIUS = 24;

    final int[] mPadding = new int[4];
    private final List<Marker> mMarkers = new ArrayList<>();
    private final List<Polyline> mPolylines = new ArrayList<>();
    private final List<Polygon> mPolygons = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private View mView;
    private final Runnable mRedraw = () -> {
        if (mView != null) {
            mView.invalidate();
        }
    };
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mMapType = MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private boolean mBuildingsEnabled;
    private OnMapClickListener mMapClickListener;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMarkerDragListener mMarkerDragListener;
    private OnCameraChangeListener mCameraChangeListener;
    private OnCameraIdleListener mCameraIdleListener;

    private float mDownX;
    private float mDownY;
    private float mLastX;
    private float mLastY;
    private boolean mPanning;
    private Marker mPressed;
    private Marker mDragged;
    private final Runnable mStartDrag = () -> {
        mDragged = mPressed;
        if (mMarkerDragListener != null) {
            mMarkerDragListener.onMarkerDragStart(mDragged);
        }
    };

    GoogleMap() {
    }

    /** A new view for this map (a FrameLayout that callers may add views to); it becomes the map's view. */
    FrameLayout newSurface(Context context) {
        FrameLayout surface = new FrameLayout(context) {
            @Override
            protected void onDraw(Canvas canvas) {
                drawMap(canvas);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                return touch(event);
            }
        };
        surface.setWillNotDraw(false);
        mView = surface;
        return surface;
    }

    int width() {
        return mView != null && mView.getWidth() > 0 ? mView.getWidth() : DEFAULT_WIDTH;
    }

    int height() {
        return mView != null && mView.getHeight() > 0 ? mView.getHeight() : DEFAULT_HEIGHT;
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, mMarkers, mRedraw);
        mMarkers.add(marker);
        mRedraw.run();
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options, mPolylines, mRedraw);
        mPolylines.add(polyline);
        mRedraw.run();
        return polyline;
    }

    public final Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, mPolygons, mRedraw);
        mPolygons.add(polygon);
        mRedraw.run();
        return polygon;
    }

    public final void clear() {
        mMarkers.clear();
        mPolylines.clear();
        mPolygons.clear();
        mRedraw.run();
    }

    public final CameraPosition getCameraPosition() {
        return mCamera;
    }

    public final void moveCamera(CameraUpdate update) {
        moveTo(update.apply(this), null);
    }

    public final void animateCamera(CameraUpdate update) {
        moveTo(update.apply(this), null);
    }

    /** Moves at once; the callback's onFinish comes with the camera listeners. */
    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        // onCancel is never called, because a camera change here cannot be interrupted.
        moveTo(update.apply(this), callback);
    }

    private void moveTo(CameraPosition camera, final CancelableCallback callback) {
        mCamera = camera;
        mRedraw.run();
        mHandler.post(() -> {
            if (mCameraChangeListener != null) {
                mCameraChangeListener.onCameraChange(mCamera);
            }
            if (callback != null) {
                callback.onFinish();
            }
            if (mCameraIdleListener != null) {
                mCameraIdleListener.onCameraIdle();
            }
        });
    }

    public final Projection getProjection() {
        return new Projection(mCamera, width(), height(), mPadding);
    }

    public final void setPadding(int left, int top, int right, int bottom) {
        mPadding[0] = left;
        mPadding[1] = top;
        mPadding[2] = right;
        mPadding[3] = bottom;
        mRedraw.run();
    }

    public final int getMapType() {
        return mMapType;
    }

    public final void setMapType(int type) {
        mMapType = type;
        mRedraw.run();
    }

    /**
     * Only remembers the flag: no location dot or button appears, and no SecurityException comes
     * without location permission, unlike Play services.
     */
    public final void setMyLocationEnabled(boolean enabled) {
        mMyLocationEnabled = enabled;
    }

    /**
     * Only remembered; nothing is drawn for buildings.
     */
    public final void setBuildingsEnabled(boolean enabled) {
        mBuildingsEnabled = enabled;
    }

    public final UiSettings getUiSettings() {
        return mUiSettings;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public final void setOnMarkerDragListener(OnMarkerDragListener listener) {
        mMarkerDragListener = listener;
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        mCameraIdleListener = listener;
    }

    /** The map has nothing to load, so the callback comes on the next main-looper turn. */
    public final void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
        if (callback != null) {
            mHandler.post(callback::onMapLoaded);
        }
    }

    private void drawMap(Canvas canvas) {
        canvas.drawColor(mMapType == MAP_TYPE_NORMAL ? 0xFFF2EFE9 : 0xFF55664F);
        Projection projection = getProjection();
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (Polygon polygon : mPolygons) {
            Path path = path(polygon.getPoints(), projection);
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.getFillColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(polygon.getStrokeWidth());
            paint.setColor(polygon.getStrokeColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.STROKE);
        for (Polyline polyline : mPolylines) {
            paint.setStrokeWidth(polyline.getWidth());
            paint.setColor(polyline.getColor());
            canvas.drawPath(path(polyline.getPoints(), projection), paint);
        }
        for (Marker marker : mMarkers) {
            marker.draw(canvas, projection);
        }
    }

    private static Path path(List<LatLng> points, Projection projection) {
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            Point p = projection.toScreenLocation(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        return path;
    }

    private boolean touch(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = x;
                mDownY = mLastY = y;
                mPanning = false;
                mDragged = null;
                mPressed = markerAt(x, y);
                if (mPressed != null && mPressed.isDraggable()) {
                    mHandler.postDelayed(mStartDrag, ViewConfiguration.getLongPressTimeout());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mDragged != null) {
                    mDragged.setPosition(getProjection().at(x, y));
                    if (mMarkerDragListener != null) {
                        mMarkerDragListener.onMarkerDrag(mDragged);
                    }
                } else if (mPanning || Math.hypot(x - mDownX, y - mDownY)
                        > ViewConfiguration.get(mView.getContext()).getScaledTouchSlop()) {
                    mPanning = true;
                    mHandler.removeCallbacks(mStartDrag);
                    Projection projection = getProjection();
                    Point centre = projection.toScreenLocation(mCamera.target);
                    mCamera = new CameraPosition(projection.at(centre.x + mLastX - x, centre.y + mLastY - y),
                            mCamera.zoom, mCamera.tilt, mCamera.bearing);
                    mRedraw.run();
                }
                mLastX = x;
                mLastY = y;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mHandler.removeCallbacks(mStartDrag);
                if (mDragged != null) {
                    if (mMarkerDragListener != null) {
                        mMarkerDragListener.onMarkerDragEnd(mDragged);
                    }
                } else if (mPanning) {
                    moveTo(mCamera, null);
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    tap(x, y);
                }
                mDragged = null;
                break;
            default:
                break;
        }
        return true;
    }

    private void tap(float x, float y) {
        Marker marker = markerAt(x, y);
        if (marker != null) {
            if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
                // Unlike Play services, an unhandled marker click only centres the camera; no info
                // window opens.
                animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            }
        } else if (mMapClickListener != null) {
            mMapClickListener.onMapClick(getProjection().at(x, y));
        }
    }

    /** The marker whose icon is nearest the point, within TAP_RADIUS px; the top one on a tie. */
    private Marker markerAt(float x, float y) {
        Projection projection = getProjection();
        Marker nearest = null;
        double best = TAP_RADIUS;
        for (int i = mMarkers.size() - 1; i >= 0; i--) {
            RectF box = mMarkers.get(i).iconBounds(projection);
            double d = Math.hypot(Math.max(0, Math.max(box.left - x, x - box.right)),
                    Math.max(0, Math.max(box.top - y, y - box.bottom)));
            if (nearest == null ? d <= best : d < best) {
                nearest = mMarkers.get(i);
                best = d;
            }
        }
        return nearest;
    }

    /** Told the point under a tap that hit no marker. */
    public interface OnMapClickListener {

        void onMapClick(LatLng point);
    }

    /** Told a tapped marker; returning false also centres the map on it. */
    public interface OnMarkerClickListener {

        boolean onMarkerClick(Marker marker);
    }

    /** Told as a draggable marker is long-pressed, moved and let go. */
    public interface OnMarkerDragListener {

        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    /** Told the camera after it changed. */
    public interface OnCameraChangeListener {

        void onCameraChange(CameraPosition position);
    }

    /** Told when the camera has stopped after a change. */
    public interface OnCameraIdleListener {

        void onCameraIdle();
    }

    /** Told once the map can be framed. */
    public interface OnMapLoadedCallback {

        void onMapLoaded();
    }

    /** Told when an animated camera change ends. */
    public interface CancelableCallback {

        void onFinish();

        void onCancel();
    }
}
