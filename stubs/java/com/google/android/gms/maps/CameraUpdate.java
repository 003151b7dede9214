package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** Stand-in for Google Play services maps: a camera change, worked out against the map it is applied to. */
public final class CameraUpdate {

    /** Works out the new camera for a map. */
    interface Change {

        CameraPosition apply(GoogleMap map);
    }

    private final Change mChange;

    CameraUpdate(Change change) {
        mChange = change;
    }

    CameraPosition apply(GoogleMap map) {
        return mChange.apply(map);
    }
}
