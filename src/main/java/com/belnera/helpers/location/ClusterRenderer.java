package com.belnera.helpers.location;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belnera.R;

/**
 * Draws a cluster of pins as a round bubble labelled with its pin count; bigger counts get bigger
 * bubbles.
 */
public class ClusterRenderer {
    private final Context mContext;
    private final GoogleMap mMap;

    public ClusterRenderer(Context context, GoogleMap map) {
        mContext = context;
        mMap = map;
    }

    public Marker addIcon(String text, int count, LatLng position) {
        int size = bubbleSize(mContext, 36, count);
        Bitmap icon = bubble(text, size, ContextCompat.getColor(mContext, R.color.map_cluster));
        return mMap.addMarker(new MarkerOptions().position(position).anchor(0.5f, 0.5f)
                .icon(BitmapDescriptorFactory.fromBitmap(icon)));
    }

    /**
     * Bubble diameter in pixels: the base size in dp, plus 4 dp for each digit of the count.
     */
    static int bubbleSize(Context context, int baseDp, int count) {
        int digits = Integer.toString(Math.abs(count)).length();
        return (int) ((baseDp + 4 * digits) * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A filled circle with a white rim and the text centred in white.
     */
    public static Bitmap bubble(String text, int size, int color) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        float radius = size / 2f;

        paint.setColor(Color.WHITE);
        canvas.drawCircle(radius, radius, radius, paint);
        paint.setColor(color);
        canvas.drawCircle(radius, radius, radius * 0.85f, paint);

        paint.setColor(Color.WHITE);
        paint.setFakeBoldText(true);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.min(size * 0.4f, size * 1.2f / Math.max(text.length(), 1)));
        canvas.drawText(text, radius, radius - (paint.descent() + paint.ascent()) / 2, paint);
        return bitmap;
    }
}
