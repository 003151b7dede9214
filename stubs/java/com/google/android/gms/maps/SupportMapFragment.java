package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Google Play services maps: a fragment whose view is a MapView over one map kept for
 * the fragment's life; getMapAsync answers at once once the view exists, else from onActivityCreated.
 */
public class SupportMapFragment extends Fragment {

    private final GoogleMap mMap = new GoogleMap();
    private final List<OnMapReadyCallback> mPending = new ArrayList<>();
    private boolean mReady;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new MapView(inflater.getContext(), null, mMap);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mReady = true;
        while (!mPending.isEmpty()) {
            mPending.remove(0).onMapReady(mMap);
        }
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (mReady) {
            callback.onMapReady(mMap);
        } else {
            mPending.add(callback);
        }
    }
}
