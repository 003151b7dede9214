/*
 * Fragment around a Google map that, each time the camera settles, saves the camera position to
 * shared preferences, asks the server for the clusters and pins inside the visible bounds, and
 * draws them as cluster, unit and status-count markers. Each marker that stands for pins is mapped
 * to its Unit in mUnits, so a tap can open the bottom pin panel or the unit popup. mMap is set in
 * onMapReady and cleared in onDestroyView, and the map-using methods and network callbacks check
 * it before drawing. The selected pin carries a Realm change listener so the panel refreshes when
 * the pin changes. While mDrawingController is non-null, map and marker taps go to it instead,
 * until onClear ends drawing mode.
 */
package com.belnera.fragments.map;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.activities.MapOptionsActivity;
import com.belnera.activities.pins.HomeActivity;
import com.belnera.fragments.SPFragment;
import com.belnera.fragments.listeners.SPLocationListener;
import com.belnera.fragments.listeners.StatusListener;
import com.belnera.helpers.DrawingController;
import com.belnera.helpers.location.ClusterRenderer;
import com.belnera.helpers.location.LocationUtils;
import com.belnera.helpers.location.StatusCountRender;
import com.belnera.helpers.managers.PinHelper;
import com.belnera.helpers.managers.StatusHelper;
import com.belnera.helpers.managers.TerritoryHelper;
import com.belnera.helpers.managers.UserHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.CommonHelpers;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.helpers.misc.SPMapHelper;
import com.belnera.helpers.misc.ToastHelper;
import com.belnera.models.Filter;
import com.belnera.models.LocalUser;
import com.belnera.models.Unit;
import com.belnera.realm.Pin;
import com.belnera.realm.User;
import com.belnera.retrofit.ClustersResult;
import com.belnera.retrofit.ClustersV3Result;
import com.belnera.retrofit.Me;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;
import com.belnera.retrofit.SpotioMarker;
import com.belnera.retrofit.Status;
import com.belnera.retrofit.StatusCount;
import com.belnera.retrofit.Territory;
import com.belnera.retrofit.TrackingLocation;
import com.belnera.views.TouchableWrapper;

import io.realm.RealmChangeListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The map screen: the pins, clusters and units of the visible region with their counters, the pin
 * panel, the unit popup, territories, the team's positions and selecting pins by drawing.
 */
public class SPMapFragment extends SPFragment implements OnMapReadyCallback,
        GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraIdleListener,
        SPLocationListener, StatusListener, DrawingController.DrawingListener {

    /**
     * The host's answers to a tap on the map and to the pin panel's buttons.
     */
    public interface MapFragmentListener {
        /**
         * Called from onMapClick with fullAddress false, and only when the user may tap on roofs
         * and no panel is open.
         */
        void onMapClicked(LatLng point, boolean fullAddress);

        /**
         * Called with the pin from editPinClicked and from onEditButtonClicked.
         */
        void onEditClicked(Pin pin);

        /**
         * Called from onPanelHeaderClicked, only while a pin is selected.
         */
        void onViewPinDetailsClicked(Pin pin);
    }

    /**
     * Used as a float for location-based moves and cast to int (15) as the default saved zoom.
     */
    private static final float DEFAULT_ZOOM = 15;
    /**
     * Default zoom when centring on a pin, used only if no last_zoom has been saved yet.
     */
    private static final int PIN_ZOOM = 18;
    /**
     * Result code of the pin details screen after the pin was deleted.
     */
    private static final int PIN_DELETED_RESULT = 9;

    MapView mMapView;
    TextView mTotalPinsTextView;
    LinearLayout mStatusPinsContainer;
    View mStatusPinsContainerNonPadded;
    TextView mTapOnRoofTextView;
    TouchableWrapper mTouchableWrapper;
    View mBottomPanelContainer;
    TextView mStatusTextView;
    TextView mNameTextView;
    TextView mStreetNameTextView;
    TextView mUpdatedAtTextView;
    FloatingActionButton mEditPinButton;
    FloatingActionButton mAddPinButton;
    ImageButton compassButton;
    ImageButton findMyTeamButton;
    ConstraintLayout mFmtInfoPanel;

    /**
     * The unit whose popup is open, or null.
     */
    public Unit mCurrentlySelectedUnit;

    /**
     * Set in onAttach by casting the context, so a host that does not implement
     * MapFragmentListener fails there with a ClassCastException; null after onDetach.
     */
    private MapFragmentListener mListener;
    /**
     * Null until onMapReady and again after onDestroyView; methods that touch the map return early
     * or skip work while it is null.
     */
    private GoogleMap mMap;
    /**
     * Both renderers are built in onMapReady against that map and are used by drawPins only after
     * the mMap null check in the response.
     */
    private ClusterRenderer mClusterRenderer;
    private StatusCountRender mStatusCountRenderer;
    /**
     * Non-null exactly while drawing mode is on; onMapClick and onMarkerClick hand their events to
     * it.
     */
    private DrawingController mDrawingController;
    /**
     * Added lazily by showUnitPanel and set back to null when it is removed, so a non-null value
     * means the popup is in the fragment manager.
     */
    private UnitPopupFragment mUnitPopup;
    /**
     * The pin to centre on once the map is ready.
     */
    private Pin mCenterPin;
    /**
     * The pin shown in the bottom panel, or null.
     */
    private Pin mSelectedPin;
    /**
     * Latest fix from the location source; myLocationClicked uses it before asking LocationUtils.
     */
    private Location mLastLocation;
    /**
     * Kept across detach and attach of the same instance, so re-attaching does not register the
     * listener a second time.
     */
    private boolean mLocationRegistered;
    /**
     * Set by moveCamera; until then every location update moves the camera, afterwards updates are
     * only stored.
     */
    private boolean mCameraPlaced;
    /**
     * Toggled by onFindMyTeamClick and re-checked in the network response, so a reply arriving
     * after the user switched the team off draws nothing.
     */
    private boolean mShowingTeam;

    /**
     * Pin, cluster and badge markers of the last fetch; pin and badge markers lead to their unit.
     */
    private List<Marker> mMarkers = new ArrayList<>();
    /**
     * Rebuilt on every drawPins; cluster markers are never put here, which is how onMarkerClick
     * tells a cluster from a pin or unit.
     */
    private Map<Marker, Unit> mUnits = new HashMap<>();
    /**
     * Team member markers and the location each stands for, filled by onFindMyTeamClick.
     */
    private Map<Marker, TrackingLocation> mTeamMarkers = new HashMap<>();
    /**
     * Polygons added by drawTerritories, removed and emptied by clearTerritories.
     */
    private List<Polygon> mTerritoryPolygons = new ArrayList<>();

    /**
     * Kept in a field so the very same instance can be removed from the previous pin in selectPin.
     */
    private final RealmChangeListener<Pin> mPinChangeListener = new RealmChangeListener<Pin>() {
        @Override
        public void onChange(Pin pin) {
            fillInfoPanel();
        }
    };

    /**
     * The map centres on the given pin, if any, when it first shows.
     */
    public static SPMapFragment getInstance(Pin center) {
        SPMapFragment fragment = new SPMapFragment();
        // Consumed by placeCamera when the map becomes ready.
        fragment.mCenterPin = center;
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement MapFragmentListener.
        mListener = (MapFragmentListener) context;
        // Status notifications are registered on every attach and unregistered in onDetach.
        if (context instanceof StatusListener.StatusNotificationSource) {
            ((StatusListener.StatusNotificationSource) context).onRegistered(this);
        }
        // The location source has no way to unregister, so this fragment registers only once.
        if (!mLocationRegistered && context instanceof SPLocationListener.LocationNotificationSource) {
            ((SPLocationListener.LocationNotificationSource) context).onRegistered(this);
            mLocationRegistered = true;
        }
    }

    @Override
    public void onDetach() {
        // Only the status registration is undone here; the location registration stays for the
        // life of the instance.
        if (getActivity() instanceof StatusListener.StatusNotificationSource) {
            ((StatusListener.StatusNotificationSource) getActivity()).onUnregistered(this);
        }
        mListener = null;
        super.onDetach();
    }

    @Override
    public View getRootView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_sp_map, container, false);
    }

    @Override
    public void initUI() {
        // Panels start hidden; the team button and the roof hint appear only after the user
        // profile arrives below.
        mBottomPanelContainer.setVisibility(View.GONE);
        mEditPinButton.setVisibility(View.GONE);
        mFmtInfoPanel.setVisibility(View.GONE);
        mStatusPinsContainerNonPadded.setVisibility(View.GONE);
        mTapOnRoofTextView.setVisibility(View.GONE);
        findMyTeamButton.setVisibility(View.GONE);
        // Any touch on the map hides the soft keyboard.
        mTouchableWrapper.setOnTouchDownListener(new TouchableWrapper.OnTouchDownListener() {
            @Override
            public void onTouchDown() {
                CommonHelpers.hideKeyboard(getActivity());
            }
        });

        // Runs asynchronously; Boolean.TRUE.equals treats a missing permission flag as no access.
        getSPActivity().me(new AsyncCallback<Me>() {
            @Override
            public void onOperationCompleted(Me me) {
                if (findMyTeamButton != null) {
                    findMyTeamButton.setVisibility(Boolean.TRUE.equals(me.canAccessFindMyTeam) ? View.VISIBLE : View.GONE);
                    // The roof hint shows only to users allowed to tap on roofs and only until
                    // SPHelper records that they have done it once.
                    boolean hint = Boolean.TRUE.equals(me.canAccessTapOnRoof) && !SPHelper.getInstance().hasTappedOnRoof();
                    mTapOnRoofTextView.setVisibility(hint ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // MapView needs its lifecycle calls forwarded; onCreate must come before getMapAsync,
        // which later calls onMapReady.
        mMapView.onCreate(savedInstanceState);
        mMapView.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // The fragment handles taps, marker taps and camera idle itself; camera idle drives every
        // fetch.
        mMap = googleMap;
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnCameraIdleListener(this);
        // New renderers for each new map, since markers belong to the map that made them.
        mClusterRenderer = new ClusterRenderer(getContext(), mMap);
        mStatusCountRenderer = new StatusCountRender(getContext(), mMap);
        // Places the camera, which ends in onCameraIdle and the first fetch.
        placeCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        // Runs on every resume, including the return from MapOptionsActivity; it does nothing
        // before the map is ready.
        applyMapOptions();
    }

    @Override
    public void onPause() {
        // MapView is paused before the fragment so it stops drawing first.
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // The view may not exist yet when the system asks to trim memory.
        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mMapView != null) {
            mMapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        // The next view gets a new map, so nothing drawn on this one is kept.
        updateInfoPanelData(null);
        // MapView must be destroyed with the view it belongs to.
        mMapView.onDestroy();
        mMap = null;
        mDrawingController = null;
        mShowingTeam = false;
        mMarkers.clear();
        mUnits.clear();
        mTeamMarkers.clear();
        mTerritoryPolygons.clear();
        super.onDestroyView();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Closes the panel of a deleted pin; every other result still refetches because the pin
        // may have been edited.
        if (resultCode == PIN_DELETED_RESULT) {
            updateInfoPanelData(null);
        }
        fetchPins();
    }

    /**
     * Centres the map on the pin; with SPMapHelper.showPopUp set, its panel opens too.
     */
    public void setCurrentlySelectedPin(Pin pin) {
        // Stored even when the map is not ready, so onMapReady centres on it later.
        mCenterPin = pin;
        if (mMap != null && pin != null) {
            placeCamera();
        }
    }

    /**
     * The pin to centre on, else the last camera position, else the device's location.
     */
    private void placeCamera() {
        SharedPreferences sharer = SPHelper.getInstance().getSharer();
        if (mCenterPin != null) {
            // Cleared before use so a later placeCamera call does not centre on the same pin
            // again.
            Pin pin = mCenterPin;
            mCenterPin = null;
            // The Realm object may have been deleted since it was handed in; then the camera is
            // left where it is.
            if (pin.isValid()) {
                // A saved zoom wins: with last_zoom 12 saved the camera goes to zoom 12, with
                // nothing saved to PIN_ZOOM 18.
                moveCamera(new LatLng(pin.realmGet$latitude(), pin.realmGet$longitude()), sharer.getInt("last_zoom", PIN_ZOOM));
                if (SPMapHelper.showPopUp) {
                    SPMapHelper.showPopUp = false;
                    showPinClicked(pin);
                }
            }
            return;
        }
        // -1 marks a position never saved; e.g. saved 40.7 and -74.0 move the camera there at the
        // saved zoom or 15.
        float lat = sharer.getFloat("user_last_lat", -1);
        float lon = sharer.getFloat("user_last_long", -1);
        if (lat != -1 && lon != -1) {
            moveCamera(new LatLng(lat, lon), sharer.getInt("last_zoom", (int) DEFAULT_ZOOM));
        } else {
            // No saved position yet, so the device location is asked for instead.
            LocationUtils.getInstance(getContext()).getUserLocation(new AsyncCallback<Location>() {
                @Override
                public void onOperationCompleted(Location result) {
                    // Without a fix, the first location update places the camera.
                    if (result != null) {
                        moveCamera(new LatLng(result.getLatitude(), result.getLongitude()), DEFAULT_ZOOM);
                    }
                }
            });
        }
    }

    private void moveCamera(LatLng target, float zoom) {
        if (mMap != null) {
            // Set before the move completes so that onLocationChanged stops recentring from now
            // on.
            mCameraPlaced = true;
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, zoom));
        }
    }

    /**
     * Keeps where the map looks for the next start, then loads what is there.
     */
    @Override
    public void onCameraIdle() {
        // A move posted before the view went away reports after it.
        if (mMap == null) {
            return;
        }
        // Zoom is stored truncated: 15.8 is saved as 15, so the next start opens slightly further
        // out.
        CameraPosition camera = mMap.getCameraPosition();
        SPHelper.getInstance().getSharer().edit()
                .putFloat("user_last_lat", (float) camera.target.latitude)
                .putFloat("user_last_long", (float) camera.target.longitude)
                .putInt("last_zoom", (int) camera.zoom)
                .apply();
        // Every pan or zoom that settles triggers a fresh fetch of the visible region.
        fetchPins();
    }

    /**
     * Applies the map type, territory and status count choices of the map options.
     */
    void applyMapOptions() {
        if (mMap != null) {
            // Map type comes from the options screen, with the normal map as default.
            mMap.setMapType(SPHelper.getInstance().getSharer().getInt(SPMapHelper.MAP_TYPE_KEY, GoogleMap.MAP_TYPE_NORMAL));
            // Clearing first means turning the territory layer off removes the polygons and
            // redrawing never duplicates them.
            clearTerritories();
            drawTerritories();
            // The status count option only takes effect in drawPins, so the pins are fetched
            // again.
            fetchPins();
        }
    }

    /**
     * Loads the pins and clusters of the visible region, filtered by the saved filter, and draws
     * them.
     */
    public void fetchPins() {
        if (mMap == null) {
            return;
        }
        // The request covers exactly what is on screen, by its north-east and south-west corners.
        LatLngBounds bounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        Filter filter = SPHelper.getInstance().getFilter();
        Map<String, Object> query = new HashMap<>();
        query.put("nelat", bounds.northeast.latitude);
        query.put("nelon", bounds.northeast.longitude);
        query.put("swlat", bounds.southwest.latitude);
        query.put("swlon", bounds.southwest.longitude);
        // The server gets the whole zoom level, e.g. 15.8 becomes 15.
        query.put("zoomLevel", (int) mMap.getCameraPosition().zoom);
        // Each filter goes into the query only when it has content; null, empty lists and empty
        // date strings are left out.
        if (filter.getStatuses() != null && filter.getStatuses().size() > 0)
            query.put("statuses", filter.getServerFormattedStatuses());
        if (filter.getUsers() != null && filter.getUsers().size() > 0)
            query.put("users", filter.getServerFormattedUsers());
        if (filter.getDateFrom() != null && !filter.getDateFrom().equals(""))
            query.put("startDate", filter.getDateFrom());
        if (filter.getDateTo() != null && !filter.getDateTo().equals(""))
            query.put("endDate", filter.getDateTo());

        SpotioEndpoint service =
                ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(getActivity()).getAuthToken());
        service.clustersV3(query).enqueue(new Callback<ClustersV3Result>() {
            @Override
            public void onResponse(Call<ClustersV3Result> call, Response<ClustersV3Result> response) {
                ClustersV3Result result = response.body();
                // The mMap check drops replies that arrive after the view was destroyed;
                // unsuccessful replies leave the old markers in place.
                if (response.isSuccessful() && result != null && mMap != null) {
                    if (result.nonVisiblePins != null) {
                        // Pins the server reports as not visible are handed to PinHelper to store.
                        PinHelper.getInstance().storeNonVisiblePins(result.nonVisiblePins);
                    }
                    if (result.clusters != null) {
                        // ClustersV3Result is passed where drawPins takes a ClustersResult.
                        drawPins(result.clusters);
                    }
                }
            }

            @Override
            public void onFailure(Call<ClustersV3Result> call, Throwable t) {
            }
        });
    }

    /**
     * Draws clusters, and pins grouped by address: one pin shows its status icon, several show the
     * unit icon. Pins with unsynced local changes are added. The new markers are drawn before the
     * old ones go, so the map never flashes empty.
     */
    private void drawPins(ClustersResult result) {
        // The old list is kept aside and removed only at the end, after the new markers are on the
        // map.
        List<Marker> oldMarkers = mMarkers;
        mMarkers = new ArrayList<>();
        mUnits.clear();

        List<SpotioMarker> markers = new ArrayList<>();
        if (result.markers != null) {
            markers.addAll(result.markers);
        }
        // Local markers come after the server ones, so for an id present in both the server copy
        // is the one used.
        markers.addAll(PinHelper.getInstance().localMarkers());

        Set<String> ids = new HashSet<>();
        // LinkedHashMap keeps units in first-seen order, and a unit's first pin decides its marker
        // position.
        Map<String, Unit> units = new LinkedHashMap<>();
        for (SpotioMarker sm : markers) {
            // A marker without an id is a cluster, drawn with its pin count as the label.
            if (sm.id == null) {
                mMarkers.add(mClusterRenderer.addIcon(Integer.toString(sm.count), sm.count, new LatLng(sm.latitude, sm.longitude)));
            } else if (ids.add(sm.id)) {
                Pin pin = PinHelper.getInstance().pin(sm);
                // Markers that PinHelper cannot turn into a pin get no marker at all.
                if (pin != null) {
                    // A pin without an address stays on its own.
                    String key = pin.addressHash() != 0 ? "address" + pin.addressHash() : "pin" + sm.id;
                    Unit unit = units.get(key);
                    if (unit == null) {
                        units.put(key, new Unit(pin));
                    } else {
                        unit.addPin(pin);
                    }
                }
            }
        }

        boolean statusCounts = SPHelper.getInstance().getSharer().getBoolean("status_count_key", false);
        for (Unit unit : units.values()) {
            Pin pin = unit.first();
            LatLng position = new LatLng(pin.realmGet$latitude(), pin.realmGet$longitude());
            // A unit of two or more pins gets the unit icon in the unit's colour; a single pin
            // gets its status icon, and with no icon the default marker is used.
            Bitmap icon = unit.pinsCount() > 1 ? Unit.unitIcon(getContext(), unit.color()) : pin.realmGet$status().smallIcon();
            MarkerOptions options = new MarkerOptions().position(position);
            if (icon != null) {
                options.icon(BitmapDescriptorFactory.fromBitmap(icon));
            }
            Marker marker = mMap.addMarker(options);
            mMarkers.add(marker);
            mUnits.put(marker, unit);

            // Badges appear only for single-pin units with the status count option on; the badge
            // maps to the same unit, so tapping it opens that pin.
            if (statusCounts && unit.pinsCount() == 1) {
                int changes = pin.realmGet$statusNumberOfChanges();
                Marker badge = mStatusCountRenderer.addIcon(Integer.toString(changes), changes, position, pin.realmGet$status().realmGet$color());
                mMarkers.add(badge);
                mUnits.put(badge, unit);
            }
        }

        // Removing the old markers last keeps the map from showing empty between the two sets.
        for (Marker marker : oldMarkers) {
            marker.remove();
        }
        showCounters(result);
    }

    /**
     * The total, and one row per status with its icon and count.
     */
    private void showCounters(ClustersResult result) {
        // The total comes from the server's count, not from the number of markers drawn.
        mTotalPinsTextView.setText(getString(R.string.map_total_pins, result.count));
        mStatusPinsContainer.removeAllViews();
        List<StatusCount> counts = result.metadata != null ? result.metadata.statusCounts : null;
        if (counts != null) {
            for (StatusCount count : counts) {
                TextView row = new TextView(getContext());
                row.setGravity(Gravity.CENTER_VERTICAL);
                // setCompoundDrawablePadding takes pixels, so the gap is 8 px whatever the screen
                // density.
                row.setCompoundDrawablePadding(8);
                row.setText(getString(R.string.map_status_count, count.status, count.count));
                // The local status matching the count row supplies the icon; an unknown status
                // leaves a text-only row.
                com.belnera.realm.Status status = StatusHelper.getInstance().status(count.status);
                if (status != null && status.smallIcon() != null) {
                    row.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), status.smallIcon()), null, null, null);
                }
                mStatusPinsContainer.addView(row);
            }
        }
        // The counter box is hidden when the server sends no status counts.
        mStatusPinsContainerNonPadded.setVisibility(counts != null && !counts.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // In drawing mode every marker tap goes to the drawing controller and nothing else
        // happens.
        if (mDrawingController != null) {
            mDrawingController.onMarkerClick(marker);
            return true;
        }
        // Team markers are checked first; a marker in neither map is a cluster.
        TrackingLocation member = mTeamMarkers.get(marker);
        Unit unit = mUnits.get(marker);
        if (member != null) {
            showTeamMember(member);
        } else if (unit == null) {
            // A cluster: zoom in so that it splits up.
            mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(marker.getPosition(), mMap.getCameraPosition().zoom + 2));
        } else if (unit.pinsCount() > 1) {
            // Opening a unit popup clears any selected pin so only one panel is shown.
            selectPin(null);
            mCurrentlySelectedUnit = unit;
            showUnitPanel(true);
        } else {
            // A one-pin unit opens that pin's panel directly.
            showPinClicked(unit.first());
        }
        // Returning true stops the map's default behaviour of centring and showing an info window.
        return true;
    }

    /**
     * While drawing, taps add corners. Otherwise a tap closes an open panel, or adds a pin on the
     * tapped roof when the user may.
     */
    @Override
    public void onMapClick(LatLng point) {
        if (mDrawingController != null) {
            mDrawingController.onMapClick(point);
        } else if (mSelectedPin != null || mCurrentlySelectedUnit != null || mFmtInfoPanel.getVisibility() == View.VISIBLE) {
            updateInfoPanelData(null);
            mFmtInfoPanel.setVisibility(View.GONE);
        } else if (SPActivity.Me != null && Boolean.TRUE.equals(SPActivity.Me.canAccessTapOnRoof)) {
            // The hint is hidden as soon as the user taps a roof.
            mTapOnRoofTextView.setVisibility(View.GONE);
            mListener.onMapClicked(point, false);
        }
    }

    void showPinClicked(Pin pin) {
        // Closes any unit popup before the pin panel opens.
        mCurrentlySelectedUnit = null;
        showUnitPanel(false);
        // Looked up again so that a pin not yet loaded in full gets fetched.
        selectPin(PinHelper.getInstance().pin(pin.realmGet$id()));
    }

    /**
     * Forwards to the host, which decides how editing starts.
     */
    void editPinClicked(Pin pin) {
        mListener.onEditClicked(pin);
    }

    /**
     * Shows the pin in the bottom panel; null closes the panel and the unit popup.
     */
    void updateInfoPanelData(Pin pin) {
        // A null pin also closes the unit popup; a non-null one leaves the popup as it is.
        if (pin == null) {
            mCurrentlySelectedUnit = null;
            showUnitPanel(false);
        }
        selectPin(pin);
    }

    private void selectPin(Pin pin) {
        // Only a pin still valid in Realm has the listener removed; a deleted one is simply
        // dropped.
        if (mSelectedPin != null && mSelectedPin.isValid()) {
            mSelectedPin.removeChangeListener(mPinChangeListener);
        }
        // The listener moves to the new pin, so at most one pin is watched at a time.
        mSelectedPin = pin;
        if (pin != null) {
            pin.addChangeListener(mPinChangeListener);
        }
        fillInfoPanel();
    }

    private void fillInfoPanel() {
        // The panel may be refilled by the Realm listener after the view is gone; then nothing is
        // done.
        if (mBottomPanelContainer == null) {
            return;
        }
        // A selected pin deleted from Realm hides the panel instead of reading its fields.
        boolean shown = mSelectedPin != null && mSelectedPin.isValid();
        mBottomPanelContainer.setVisibility(shown ? View.VISIBLE : View.GONE);
        // The edit button shows only for a pin the user may edit.
        mEditPinButton.setVisibility(shown && mSelectedPin.realmGet$canEdit() ? View.VISIBLE : View.GONE);
        if (shown) {
            mStatusTextView.setText(mSelectedPin.realmGet$status().realmGet$name());
            mNameTextView.setText(mSelectedPin.name());
            mStreetNameTextView.setText(mSelectedPin.oneLineAddress());
            mUpdatedAtTextView.setText(mSelectedPin.oneLineDate());
        }
    }

    /**
     * Opens the popup of mCurrentlySelectedUnit, or closes it.
     */
    public void showUnitPanel(boolean show) {
        // Needs mCurrentlySelectedUnit set first; show with no unit does nothing.
        if (show && mCurrentlySelectedUnit != null) {
            if (mUnitPopup == null) {
                mUnitPopup = new UnitPopupFragment();
                // The popup reports back through its target, which must share its fragment manager.
                mUnitPopup.setTargetFragment(this, 0);
                // Committed now so the popup exists before setUnit and show below are called on
                // it.
                getFragmentManager().beginTransaction().add(R.id.unit_popup_container, mUnitPopup).commitNowAllowingStateLoss();
            }
            mUnitPopup.setUnit(mCurrentlySelectedUnit);
            mUnitPopup.show(true);
        } else if (!show && mUnitPopup != null) {
            // Removed even if state is saved; the field is cleared so the next show builds a fresh
            // popup.
            getFragmentManager().beginTransaction().remove(mUnitPopup).commitAllowingStateLoss();
            mUnitPopup = null;
            CommonHelpers.hideKeyboard(getActivity());
        }
    }

    void onPanelHeaderClicked() {
        if (mSelectedPin != null) {
            mListener.onViewPinDetailsClicked(mSelectedPin);
        }
    }

    void onEditButtonClicked() {
        if (mSelectedPin != null) {
            mListener.onEditClicked(mSelectedPin);
        }
    }

    /**
     * Casts the host to HomeActivity, so any other host throws ClassCastException here.
     */
    void onAddButtonClicked() {
        ((HomeActivity) getActivity()).showAddPin();
    }

    void onCompassClick() {
        if (mMap != null) {
            CameraPosition camera = mMap.getCameraPosition();
            // Keeps target and zoom and resets bearing and tilt to 0, turning the map north up and
            // flat.
            mMap.animateCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(camera.target, camera.zoom, 0, 0)));
        }
    }

    void myLocationClicked() {
        // Uses the cached fix first and asks LocationUtils only when none has arrived.
        if (mLastLocation != null) {
            showLocation(mLastLocation);
        } else {
            LocationUtils.getInstance(getContext()).getUserLocation(new AsyncCallback<Location>() {
                @Override
                public void onOperationCompleted(Location result) {
                    if (result != null) {
                        showLocation(result);
                    } else {
                        ToastHelper.makeSingletoneToast(R.string.map_location_unknown);
                    }
                }
            });
        }
    }

    private void showLocation(Location location) {
        if (mMap != null) {
            // Never zooms out: at zoom 12 the camera goes to 15, at zoom 17 it stays at 17.
            float zoom = Math.max(mMap.getCameraPosition().zoom, DEFAULT_ZOOM);
            moveCamera(new LatLng(location.getLatitude(), location.getLongitude()), zoom);
        }
    }

    void onChangeMapTypeClicked() {
        // The choices are applied in onResume when the options screen closes.
        startActivity(new Intent(getActivity(), MapOptionsActivity.class));
    }

    /**
     * Shows or hides the last known positions of the active team members.
     */
    void onFindMyTeamClick() {
        // Both turning on and off start by removing the current team markers and the info panel.
        mShowingTeam = !mShowingTeam;
        findMyTeamButton.setSelected(mShowingTeam);
        for (Marker marker : mTeamMarkers.keySet()) {
            marker.remove();
        }
        mTeamMarkers.clear();
        mFmtInfoPanel.setVisibility(View.GONE);
        if (!mShowingTeam) {
            return;
        }

        SpotioEndpoint service =
                ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(getActivity()).getAuthToken());
        // The reply is drawn only if team display is still on and the map still exists.
        service.activeUsers(false).enqueue(new Callback<List<TrackingLocation>>() {
            @Override
            public void onResponse(Call<List<TrackingLocation>> call, Response<List<TrackingLocation>> response) {
                List<TrackingLocation> members = response.body();
                // A late reply after the user toggled off, or after the view was destroyed, is
                // dropped.
                if (!mShowingTeam || mMap == null || !response.isSuccessful() || members == null) {
                    return;
                }
                for (TrackingLocation member : members) {
                    Marker marker = mMap.addMarker(new MarkerOptions().position(new LatLng(member.lat, member.lon))
                            .anchor(0.5f, 0.5f)
                            .icon(BitmapDescriptorFactory.fromBitmap(SPMapHelper.userBitmap(member.userName))));
                    mTeamMarkers.put(marker, member);
                }
                // An empty list still leaves the toggle on and only shows a toast.
                if (members.isEmpty()) {
                    ToastHelper.makeSingletoneToast(R.string.map_no_active_users);
                }
            }

            @Override
            public void onFailure(Call<List<TrackingLocation>> call, Throwable t) {
                ToastHelper.makeSingletoneToast(R.string.error_no_internet_connection);
            }
        });
    }

    private void showTeamMember(TrackingLocation member) {
        // The local user's full name is shown when known, else the user name from the location.
        User user = UserHelper.getInstance().user(member.userName);
        TextView name = mFmtInfoPanel.findViewById(R.id.fmt_info_panel_name_text_view);
        name.setText(user != null ? user.realmGet$fullName() : member.userName);
        TextView date = mFmtInfoPanel.findViewById(R.id.fmt_info_panel_date_text_view);
        // A null date shows nothing; otherwise the day label, then the time in 12-hour form, e.g.
        // 15:05 as 3:05 PM.
        date.setText(member.date == null ? "" :
                CommonHelpers.getDayLabel(member.date) + " at " + new SimpleDateFormat("h:mm a").format(member.date));
        mFmtInfoPanel.setVisibility(View.VISIBLE);
    }

    public void clearTerritories() {
        for (Polygon polygon : mTerritoryPolygons) {
            polygon.remove();
        }
        mTerritoryPolygons.clear();
    }

    /**
     * Draws the territories when the territory layer is on, leaving out the ones the user hid.
     */
    public void drawTerritories() {
        SharedPreferences sharer = SPHelper.getInstance().getSharer();
        // Nothing is drawn unless the territory layer is switched on in the options.
        if (mMap == null || !sharer.getBoolean("territory_key", false)) {
            return;
        }
        // Hidden territories are stored as id strings, so each id is turned into a string before
        // the lookup.
        Set<String> hidden = sharer.getStringSet("hiddenterritories", new HashSet<String>());
        for (Territory territory : TerritoryHelper.getInstance().territories()) {
            if (hidden.contains(territory.id + "")) {
                continue;
            }
            int color = CommonHelpers.parseColor(territory.color);
            // The fill uses the same colour at alpha 60 of 255, about a quarter opaque, under a 4
            // px stroke.
            PolygonOptions options = new PolygonOptions().strokeWidth(4).strokeColor(color)
                    .fillColor(Color.argb(60, Color.red(color), Color.green(color), Color.blue(color)));
            for (Territory.Vertex vertex : territory.polygon) {
                options.add(new LatLng(vertex.latitude, vertex.longitude));
            }
            mTerritoryPolygons.add(mMap.addPolygon(options));
        }
    }

    /**
     * Map taps outline an area; closing it offers bulk actions on the pins inside.
     */
    public void startDrawing() {
        if (mMap != null) {
            // Panels close first so taps in drawing mode do not act on a selected pin.
            updateInfoPanelData(null);
            // The controller calls back onClear through this fragment as its listener when drawing
            // ends.
            mDrawingController = new DrawingController(getContext(), mMap, this);
            ToastHelper.makeSingletoneToast(R.string.map_drawing_hint);
        }
    }

    @Override
    public void onClear() {
        // Leaving drawing mode restores normal taps and refetches, since bulk actions may have
        // changed pins.
        mDrawingController = null;
        fetchPins();
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        // Only moves the camera until something has placed it; later fixes are just stored.
        if (!mCameraPlaced) {
            showLocation(location);
        }
    }

    /**
     * Icons of newly known statuses can now be drawn.
     */
    @Override
    public void onStatusUpdated(List<Status> statuses) {
        // Redrawing lets pins whose status was unknown before get their icons.
        fetchPins();
    }
}
