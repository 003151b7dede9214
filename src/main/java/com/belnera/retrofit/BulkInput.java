/*
 * Request body carrying a list of map points in boundingpoligon.
 */
package com.belnera.retrofit;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

public class BulkInput {
    public List<LatLng> boundingpoligon;
}
