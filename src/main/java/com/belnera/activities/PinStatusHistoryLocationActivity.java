/*
 * Shows on a map where a pin status was set, next to the stored position of that pin. Intent
 * extras drive it: onCreate picks the title from VERIFIED. When the map is ready, the camera is
 * placed on the LAT/LONG point. When tiles have loaded, initMap adds a marker there with an icon
 * built from UPDATED_BY, adds the pin's own marker using the scaled STATUS_BITMAP, and animates to
 * fit both. The activity forwards its lifecycle calls to the MapView, as the Maps API requires.
 */
package com.belnera.activities;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.helpers.managers.PinHelper;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.helpers.misc.SPMapHelper;
import com.belnera.realm.Pin;

public class PinStatusHistoryLocationActivity extends SPActivity {

    MapView mMapView;
    private GoogleMap mMap;
    /**
     * Keys for the intent extras; PinStatusLocationVerificationPopupActivity reads the same keys.
     */
    public static final String DISTANCE = "DISTANCE";
    public static final String LAT = "LAT";
    public static final String LONG = "LONG";
    public static final String STATUS_NAME = "STATUS_NAME";
    public static final String LAST_UPDATED = "LAST_UPDATED";
    public static final String PIN_ID = "PIN_ID";
    public static final String UPDATED_BY = "UPDATED_BY";
    public static final String STATUS_BITMAP = "STATUS_BITMAP";
    public static final String VERIFIED = "VERIFIED";
    private int zoomLevel = 18;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean verified = getIntent().getExtras().getBoolean(VERIFIED);
        setTitle(getString(verified ?
                R.string.title_activity_pin_status_history_location_verified :
                R.string.title_activity_pin_status_history_location_not_verified));

        setContentView(R.layout.activity_pin_status_history_location);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mMapView = findViewById(R.id.verification_map_view);
        // The MapView needs onCreate with the saved state forwarded before getMapAsync is called.
        mMapView.onCreate(savedInstanceState);

        mMapView.getMapAsync(mapReadyCallback());
    }

    private OnMapReadyCallback mapReadyCallback() {
        return new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {

                Bundle extras = getIntent().getExtras();
                mMap = googleMap;
                mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                mMap.setMyLocationEnabled(true);
                mMap.setBuildingsEnabled(true);
                mMap.getUiSettings().setZoomControlsEnabled(true);
                // Uses the zoom stored under "last_zoom", with zoomLevel (18) as the default.
                int zoom = SPHelper.getInstance().getSharer().getInt("last_zoom", zoomLevel);
                double lat = extras.getDouble(LAT);
                double lon = extras.getDouble(LONG);
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lon), zoom));
                // Markers and the bounds fit wait for the map to load, because newLatLngBounds
                // with padding needs the map's size and throws before layout.
                mMap.setOnMapLoadedCallback(mapLoadedCallback());
            }
        };
    }

    private GoogleMap.OnMapLoadedCallback mapLoadedCallback() {
        return new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                initMap();
            }
        };
    }

    @Override
    public void onResume() {
        // Resume is forwarded before super; pause, destroy and low memory are also forwarded so
        // the map follows the activity's state.
        mMapView.onResume();
        super.onResume();
    }

    @Override
    public void onPause() {
        mMapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        mMapView.onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mMapView.onLowMemory();
    }

    private void initMap() {
        Bundle extras = getIntent().getExtras();

        String pinId = extras.getString(PIN_ID);
        double lat = extras.getDouble(LAT);
        double lon = extras.getDouble(LONG);
        String updatedBy = extras.getString(UPDATED_BY);
        Bitmap newStatusBitmap = extras.getParcelable(STATUS_BITMAP);

        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        // set user location
        MarkerOptions userLocationMarkerOptions = new MarkerOptions();
        // Each marker is built in its own try block, so if one fails (for example, pin is null)
        // the other marker and the camera fit still go ahead.
        try {
            LatLng userLocation = new LatLng(lat, lon);
            // The LAT/LONG point is drawn with an icon made from the UPDATED_BY text.
            Bitmap userBitmap = SPMapHelper.userBitmap(updatedBy);
            userLocationMarkerOptions.icon(BitmapDescriptorFactory.fromBitmap(userBitmap))
                    .position(userLocation);
            mMap.addMarker(userLocationMarkerOptions);
            builder.include(userLocation);
        } catch (Exception e) {
            e.printStackTrace();
        }

        Pin pin = PinHelper.getInstance().pin(pinId);

        // set status icon
        MarkerOptions pinMarkerOptions = new MarkerOptions();
        try {
            LatLng pinLocation = new LatLng(pin.realmGet$latitude(), pin.realmGet$longitude());
            // Halves the status bitmap with integer division and no filtering; for example,
            // 101x150 becomes 50x75.
            pinMarkerOptions.icon(BitmapDescriptorFactory
                    .fromBitmap(Bitmap.createScaledBitmap(newStatusBitmap,
                            newStatusBitmap.getWidth() / 2,
                            newStatusBitmap.getHeight() / 2, false)))
                    .position(pinLocation);
            builder.include(pinLocation);
            mMap.addMarker(pinMarkerOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The bounds cover whichever points were included. The 100-pixel padding keeps the markers
        // away from the map edges.
        LatLngBounds bounds = builder.build();
        int padding = 100;
        CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
        mMap.animateCamera(cu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        return super.onOptionsItemSelected(item);
    }
}
