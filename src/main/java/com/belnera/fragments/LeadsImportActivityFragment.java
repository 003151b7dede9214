/*
 * Lets the user outline an area on a map, counts the leads inside it and hands the area on to a
 * criteria screen and a finishing screen. Map taps add points, markers and a red polyline until a
 * tap on the first marker closes the outline into a polygon and starts an asynchronous count. The
 * count fills a results panel whose buttons open the criteria screen, which sends back search
 * parameters, a count and a preset that trigger a recount, or the finishing screen, whose
 * RESULT_IMPORTED result ends the hosting activity. The menu's clear item resets the map so the
 * user can start over.
 */
package com.belnera.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.belnera.R;
import com.belnera.activities.FinishLeadsImportActivity;
import com.belnera.activities.LeadCriteriaActivity;
import com.belnera.helpers.location.LocationUtils;
import com.belnera.helpers.managers.LeadsHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.retrofit.LeadSearchParam;

import java.util.ArrayList;
import java.util.List;

public class LeadsImportActivityFragment extends SupportMapFragment implements OnMapReadyCallback, GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener {
    private static final int CRITERIA_REQUEST = 1;
    private static final int FINISH_REQUEST = 2;

    @InjectView(R.id.leadImportResultsLayout) RelativeLayout resultLayout;
    /**
     * Not injected; both are inflated and attached in onCreateView, so they are null before it
     * runs.
     */
    RelativeLayout leadImportTutorialPopup;
    FrameLayout progressViewWrapper;

    /**
     * Outline points in tap order; the polyline, the polygon, the count request and both started
     * activities all read this list.
     */
    private List<LatLng> mPoints = new ArrayList<>();
    private Polyline mPolyline;
    /**
     * Non-null once the outline is closed; onMapClick ignores taps while it is set, and clear
     * resets it.
     */
    private Polygon mPolygon;
    /**
     * Set in onMapReady, which getMapAsync triggers later; clear, addMarker and drawPolygon use it
     * without a null check.
     */
    private GoogleMap mMap;
    private List<Marker> mMarkers = new ArrayList<>();
    private List<LeadSearchParam> mSearchParams = new ArrayList<>();
    /**
     * Latest count, from count's callback or from a returned activity; it stays null until the
     * first result arrives.
     */
    private Integer mCount;
    private String mPreset;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getMapAsync(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The code treats the first child of the map's view group as the map frame; the results
        // popup goes into that frame, while the tutorial and progress overlays are added to the
        // outer group afterwards, so they are drawn above the map.
        ViewGroup vg = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout mapFrame = (FrameLayout)vg.getChildAt(0);
        View view = inflater.inflate(R.layout.leadimportresultpopup, container, false);
        mapFrame.addView(view);

        // Must follow the addView above, because resultLayout lives inside that popup and
        // findRequiredView would fail without it.
        ButterKnife.inject(this, vg);

        leadImportTutorialPopup = (RelativeLayout) inflater.inflate(R.layout.leadimport_tutorial_popup, container, false);
        View.OnClickListener hideTutorialClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideTutorial();
            }
        };

        View.OnClickListener hideResultClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideResult();
            }
        };

        leadImportTutorialPopup.findViewById(R.id.leadimport_overlay).setOnClickListener(hideTutorialClickListener);
        leadImportTutorialPopup.findViewById(R.id.leadimport_tutorial_button).setOnClickListener(hideTutorialClickListener);
        // Tapping the overlay of either popup hides that popup.
        resultLayout.findViewById(R.id.leadimport_result_overlay).setOnClickListener(hideResultClickListener);

        vg.addView(leadImportTutorialPopup);

        progressViewWrapper = (FrameLayout) inflater.inflate(R.layout.leadimport_progress_wrapper, container, false);
        vg.addView(progressViewWrapper);

        return vg;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The tutorial is shown again each time the view is created.
        showTutorial();
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.clear);
        // Re-evaluated after each invalidateOptionsMenu call, which clear and onMapClick make
        // after changing mPoints, so clear only shows once a point exists.
        menuItem.setVisible(mPoints.size() > 0);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.leadsimport, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.clear: {
                clear();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    /**
     * mMap.clear removes markers, polyline and polygon from the map, so a fresh empty polyline is
     * added for the next taps, and mPolygon is nulled so onMapClick accepts points again.
     */
    private void clear() {
        mPolygon = null;

        mPoints.clear();
        mMarkers.clear();

        mMap.clear();

        PolylineOptions options = new PolylineOptions()
                .width(8)
                .color(Color.RED);

        mPolyline = mMap.addPolyline(options);

        hideResult();

        getActivity().invalidateOptionsMenu();
    }

    private void addMarker(LatLng latLng) {
        Marker marker = mMap.addMarker(new MarkerOptions()
                .position(latLng));
        mMarkers.add(marker);
    }

    private void updatePolyline() {
        // Called after each added point so the line follows the whole list.
        mPolyline.setPoints(mPoints);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);

        // Same style as in clear: 8 pixels wide and red.
        PolylineOptions options = new PolylineOptions()
                .width(8)
                .color(Color.RED);

        mPolyline = mMap.addPolyline(options);

        positionMap();
    }

    /**
     * -1 marks a missing stored coordinate. With either coordinate missing, the camera waits for
     * the user's location and uses zoom 15; otherwise it moves to the stored position with the
     * stored zoom, which also defaults to 15, e.g. a stored position with no stored zoom opens at
     * zoom 15.
     */
    private void positionMap() {
        float lastLat = SPHelper.getInstance().getSharer().getFloat("user_last_lat", -1);
        float lastLon = SPHelper.getInstance().getSharer().getFloat("user_last_long", -1);
        int zoom = SPHelper.getInstance().getSharer().getInt("last_zoom", 15);

        if (lastLat == -1 || lastLon == -1) {
            LocationUtils.getInstance(getActivity()).getUserLocation(new AsyncCallback<Location>() {
                @Override
                public void onOperationCompleted(Location result) {
                    // The location may be null or arrive after the fragment is detached; both
                    // cases leave the camera where it is.
                    if (mMap != null && result != null) {
                        if (isAdded()) {
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(result.getLatitude(), result.getLongitude()), 15));
                        }
                    }
                }
            });
        } else {
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lastLat, lastLon), zoom));
        }
    }

    @Override
    public void onMapClick(LatLng latLng) {
        // Once the polygon is closed, further taps are ignored until clear runs.
        if (mPolygon == null) {
            mPoints.add(latLng);
            addMarker(latLng);
            updatePolyline();
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Closing needs at least three markers and a tap on the first one. A later tap recounts
        // and shows the result again over the one polygon.
        if (marker.equals(mMarkers.get(0)) && mMarkers.size() > 2) {
            if (mPolygon == null)
                drawPolygon();
            count();

            // The progress overlay stays up until count's callback hides it.
            showProgressBar();
        }

        // Returning true consumes the click, so the map skips its default marker behaviour.
        return true;
    }

    private void showProgressBar() {
        progressViewWrapper.setVisibility(View.VISIBLE);
    }

    private void count() {
        // Sends the outline and the current search parameters to LeadsHelper; the callback stores
        // the count, writes it to the panel and hides the progress overlay.
        LeadsHelper.getInstance().count(mPoints, mSearchParams, new AsyncCallback<Integer>() {
            @Override
            public void onOperationCompleted(Integer result) {
                mCount = result;

                ((TextView)resultLayout.findViewById(R.id.leadimport_result_count)).setText(String.format("%d", mCount));
                progressViewWrapper.setVisibility(View.INVISIBLE);

                // disable and dim get leads button if 0 leads found
                Button getLeadsButton = resultLayout.findViewById(R.id.leadimport_result_get_button);
                // E.g. a count of 3 enables the button at full opacity, while 0 disables it at
                // opacity 0.5.
                getLeadsButton.setEnabled(result > 0);
                getLeadsButton.setAlpha(result > 0 ? 1.0f : 0.5f);

                // If clear ran while the request was pending, mPoints is empty and the panel stays
                // hidden.
                if (mPoints.size() > 0) {
                    showResult();
                }
            }
        });
    }

    private void showResult() {
        resultLayout.setVisibility(View.VISIBLE);
    }

    private void hideResult() {
        resultLayout.setVisibility(View.GONE);
    }

    private void drawPolygon() {
        // The fill is red at alpha 90 of 255, so the map shows through; the stroke matches the
        // polyline.
        PolygonOptions options = new PolygonOptions()
                .strokeWidth(8)
                .fillColor(Color.argb(90, 255, 0, 0))
                .strokeColor(Color.RED);

        // Points go in tap order; the polygon joins the last point back to the first on its own.
        for (LatLng point : mPoints) {
            options.add(point);
        }

        mPolygon = mMap.addPolygon(options);
    }

    @OnClick(R.id.leadimport_result_apply_button)
    public void onCriteriaClick(View view) {
        Intent intent = new Intent(getActivity(), LeadCriteriaActivity.class);
        intent.putParcelableArrayListExtra("POINTS", (ArrayList<? extends Parcelable>) mPoints);
        intent.putExtra("COUNT", mCount);
        intent.putExtra("PRESET", mPreset);
        intent.putExtra("SEARCHPARAMS", (ArrayList<? extends Parcelable>) mSearchParams);
        startActivityForResult(intent, CRITERIA_REQUEST);
    }

    @OnClick(R.id.leadimport_result_get_button)
    public void onGetLeadsClick(View view) {
        if (mCount > 0) {
            Intent intent = new Intent(getActivity(), FinishLeadsImportActivity.class);
            intent.putParcelableArrayListExtra("POINTS", (ArrayList<? extends Parcelable>) mPoints);
            intent.putExtra("COUNT", mCount);
            intent.putExtra("SEARCHPARAMS", (ArrayList<? extends Parcelable>) mSearchParams);
            startActivityForResult(intent, FINISH_REQUEST);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Branches on the result code only, so a RESULT_OK from either started activity takes the
        // first path.
        switch (resultCode) {
            case Activity.RESULT_OK: {
                mSearchParams = data.getParcelableArrayListExtra("SEARCHPARAMS");
                // A reply without COUNT keeps the current value, e.g. 12 stays 12.
                mCount = data.getIntExtra("COUNT", mCount);

                ((TextView)resultLayout.findViewById(R.id.leadimport_result_count)).setText(String.format("%d", mCount));

                mPreset = data.getStringExtra("PRESET");
                TextView narrowTextView = resultLayout.findViewById(R.id.leadimport_result_narrow);

                Button criteriaButton = resultLayout.findViewById(R.id.leadimport_result_apply_button);
                TextView presetTextView = resultLayout.findViewById(R.id.leadimport_result_preset);
                // A non-empty preset switches the panel to show the chosen criteria and a change
                // label on the button; an empty or missing one restores the default texts.
                if (!TextUtils.isEmpty(mPreset)) {
                    narrowTextView.setText("Selected criteria:");
                    presetTextView.setText(mPreset);
                    presetTextView.setVisibility(View.VISIBLE);
                    criteriaButton.setText(R.string.leadimport_result_button_change);
                } else {
                    presetTextView.setVisibility(View.GONE);
                    narrowTextView.setText(R.string.leadimport_result_narrow);
                    criteriaButton.setText(R.string.leadimport_result_button_apply);
                }

                // Recounts with the new search parameters; until the callback arrives, the panel
                // shows the count returned by the activity.
                count();

                break;
            }
            // RESULT_IMPORTED ends the whole flow: the hosting activity finishes with RESULT_OK.
            case FinishLeadsImportActivity.RESULT_IMPORTED: {
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
                break;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private void showTutorial() {
        leadImportTutorialPopup.setVisibility(View.VISIBLE);
    }

    /**
     * Called from both the tutorial overlay and its button.
     */
    private void hideTutorial() {
        leadImportTutorialPopup.setVisibility(View.GONE);
    }
}
