package com.belnera.helpers.location;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Draws a small badge in a status colour beside a pin, labelled with how often its status changed.
 */
public class StatusCountRender {
    private final Context mContext;
    private final GoogleMap mMap;

    public StatusCountRender(Context context, GoogleMap map) {
        mContext = context;
        mMap = map;
    }

    /**
     * The badge sits up and to the right of the position, beside the top of the pin's icon.
     */
    public Marker addIcon(String text, int count, LatLng position, int color) {
        int size = ClusterRenderer.bubbleSize(mContext, 14, count);
        return mMap.addMarker(new MarkerOptions().position(position).anchor(-0.2f, 2f)
                .icon(BitmapDescriptorFactory.fromBitmap(ClusterRenderer.bubble(text, size, color))));
    }
}
