/*
 * A map screen for drawing and editing one territory outline. Each map tap adds a vertex with a
 * draggable marker in the territory's hue; one vertex is drawn as a polyline and two or more as a
 * filled polygon. Dragging a marker moves its vertex, and the toolbar offers Clear and Save. The
 * Territory passed to newInstance supplies the starting outline, colour, name and assigned users.
 * Saving sends it to the server, optionally reassigns pins inside the outline to a chosen user,
 * and then tells the host activity through OnDrawTerritoryInteraction. Every camera change also
 * reloads pins and clusters for the visible region as separate, non-editable markers.
 */
package com.belnera.activities;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.belnera.R;
import com.belnera.helpers.location.ClusterRenderer;
import com.belnera.helpers.location.LocationUtils;
import com.belnera.helpers.location.StatusCountRender;
import com.belnera.helpers.managers.PinHelper;
import com.belnera.helpers.managers.StatusHelper;
import com.belnera.helpers.managers.UserHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.CommonHelpers;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.helpers.misc.ToastHelper;
import com.belnera.models.Filter;
import com.belnera.models.LocalUser;
import com.belnera.realm.Status;
import com.belnera.realm.User;
import com.belnera.retrofit.ClustersResult;
import com.belnera.retrofit.HierarchyUser;
import com.belnera.retrofit.Pin;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;
import com.belnera.retrofit.SpotioMarker;
import com.belnera.retrofit.Territory;
import com.belnera.views.DialogUtils;
import com.woalk.apps.lib.colorpicker.ColorPickerDialog;
import com.woalk.apps.lib.colorpicker.ColorPickerSwatch;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class DrawTerritoryFragment
        extends SupportMapFragment
        implements OnMapReadyCallback,
            GoogleMap.OnMapClickListener, GoogleMap.OnMarkerDragListener,
        GoogleMap.OnMarkerClickListener, GoogleMap.OnCameraChangeListener {

    /**
     * Filled by the generated injector in onCreateView; null before that and after a reset.
     */
    @InjectView(R.id.colorView)
    View mColorView;

    @InjectView(R.id.titleEditText)
    EditText mNameEditText;

    @InjectView(R.id.assignedToTextView)
    TextView mAssignedToTextView;

    /**
     * Overlays added over the map in onCreateView; onCameraChange slides them off screen and
     * onAssignedToClick slides them back.
     */
    View mOptionsView;
    View mDeleteView;

    /**
     * The host activity, set in onAttach and cleared in onDetach; finish and the delete callback
     * check it for null because a network reply can arrive after detach.
     */
    private OnDrawTerritoryInteraction mListener;
    private GoogleMap mMap;

    /**
     * Markers for the most recent pin and cluster result. oldMarkersList keeps the previous set
     * until the new set has been added, so the map is never left empty between requests.
     */
    private List<Marker> newMarkersList;
    private List<Marker> oldMarkersList;
    private ClusterRenderer mClusterRenderer;
    private StatusCountRender mStatusCountRenderer;


    private Territory mTerritory;

    /**
     * mPolyline is used while the outline has one point; from two points on, mPolygon is used
     * instead.
     */
    private Polyline mPolyline;
    private Polygon mPolygon;

    /**
     * mPoints and mMarkers are parallel lists: the marker at index i belongs to vertex i.
     * onMarkerDrag relies on this to find the vertex to move.
     */
    private List<LatLng> mPoints = new ArrayList<>();
    private List<Marker> mMarkers = new ArrayList<>();
    /**
     * An ARGB int. When stored on the territory it becomes "#RRGGBB", and the alpha is dropped.
     */
    private int mColor;
    /**
     * Active users from getUsers; used for the assignment dialog and to turn user ids into names.
     */
    List<HierarchyUser> mUsers = new ArrayList<>();

    /**
     * Set just before a programmatic camera move, so onCameraChange skips the panel-hiding for
     * that one change and then resets it.
     */
    private Boolean mInitialMove = false;
    /**
     * The bounds update for an existing outline; cleared once it has been applied.
     */
    private CameraUpdate pendingCameraUpdate = null;

    private static final String TERRITORY_KEY = "territory";
    public static final String COLOR_KEY = "color";
    /**
     * Swatches offered by the colour picker in onColorClick; the current mColor is passed
     * alongside as the selection.
     */
    private static final int[] COLORS = {
            Color.parseColor("#ffffff"), Color.parseColor("#c6c6c6"),
            Color.parseColor("#8e8e8e"), Color.parseColor("#545454"), Color.parseColor("#1c1c1c"),
            Color.parseColor("#005446"), Color.parseColor("#00967d"), Color.parseColor("#00d8b4"),
            Color.parseColor("#49ffe0"), Color.parseColor("#d8fff8"), Color.parseColor("#d8ffeb"),
            Color.parseColor("#6dffb6"), Color.parseColor("#00ff7f"), Color.parseColor("#00a854"),
            Color.parseColor("#005446"), Color.parseColor("#005b00"), Color.parseColor("#00ad00"),
            Color.parseColor("#00ff00"), Color.parseColor("#6dff6d"), Color.parseColor("#d8ffd8"),
            Color.parseColor("#ebffd8"), Color.parseColor("#b6ff6d"), Color.parseColor("#7fff00"),
            Color.parseColor("#59b200"), Color.parseColor("#336600"), Color.parseColor("#545400"),
            Color.parseColor("#969600"), Color.parseColor("#d8d800"), Color.parseColor("#ffff49"),
            Color.parseColor("#ffffd8"), Color.parseColor("#fff5d8"), Color.parseColor("#ffdf82"),
            Color.parseColor("#ffca2b"), Color.parseColor("#cc9900"), Color.parseColor("#664c00"),
            Color.parseColor("#703800"), Color.parseColor("#d16800"), Color.parseColor("#ff952b"),
            Color.parseColor("#ffc082"), Color.parseColor("#ffebd8"), Color.parseColor("#ffe2d8"),
            Color.parseColor("#ffa182"), Color.parseColor("#ff602b"), Color.parseColor("#d63500"),
            Color.parseColor("#7a1e00"), Color.parseColor("#700000"), Color.parseColor("#d10000"),
            Color.parseColor("#ff2b2b"), Color.parseColor("#ff8282"), Color.parseColor("#ffd8d8"),
            Color.parseColor("#ffd8eb"), Color.parseColor("#ff82c0"), Color.parseColor("#ff2b95"),
            Color.parseColor("#cc0066"), Color.parseColor("#660033"), Color.parseColor("#5b005b"),
            Color.parseColor("#ad00ad"), Color.parseColor("#ff00ff"), Color.parseColor("#ff6dff"),
            Color.parseColor("#ffd8ff"), Color.parseColor("#ebd8ff"), Color.parseColor("#c082ff"),
            Color.parseColor("#952bff"), Color.parseColor("#6600cc"), Color.parseColor("#330066"),
            Color.parseColor("#000070"), Color.parseColor("#0000d1"), Color.parseColor("#2b2bff"),
            Color.parseColor("#8282ff"), Color.parseColor("#d8d8ff"), Color.parseColor("#d8e5ff"),
            Color.parseColor("#82abff"), Color.parseColor("#2b71ff"), Color.parseColor("#0044cc"),
            Color.parseColor("#002266"), Color.parseColor("#003d5b"), Color.parseColor("#0073ad"),
            Color.parseColor("#00a9ff"), Color.parseColor("#6dceff"), Color.parseColor("#d8f2ff")
    };

    public DrawTerritoryFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the territory as a Parcelable argument, which onCreate reads back. onActivityCreated
     * and onResume read mTerritory without a null check, so the fragment needs this argument.
     */
    public static DrawTerritoryFragment newInstance(Territory territory) {
        DrawTerritoryFragment fragment = new DrawTerritoryFragment();
        Bundle args = new Bundle();
        args.putParcelable(TERRITORY_KEY, territory);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Converts the territory's colour string to an int and its vertices to LatLng points before
     * the map is requested. onMapReady can then draw the existing outline as soon as the map is
     * ready.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard closed on entry, even though the name field is an EditText.
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setHasOptionsMenu(true);

        oldMarkersList = new ArrayList<>();
        newMarkersList = new ArrayList<>();

        if (getArguments() != null) {
            mTerritory = getArguments().getParcelable(TERRITORY_KEY);
            mColor = CommonHelpers.parseColor(mTerritory.color);
            mPoints = pointsArrayList(mTerritory.polygon);
        }

        getMapAsync(this);
    }

    /**
     * Puts the editor's controls on top of the map: the first child of the map's view is treated
     * as a FrameLayout. The options panel is stacked over it and the delete bar is pinned to the
     * bottom, then the views are injected. The casts depend on SupportMapFragment's view having
     * that shape.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup vg = (ViewGroup)super.onCreateView(inflater, container, savedInstanceState);

        FrameLayout l = (FrameLayout)vg.getChildAt(0);
        mOptionsView = inflater.inflate(R.layout.fragment_territory_options, container, false);
        l.addView(mOptionsView);
        mDeleteView = inflater.inflate(R.layout.draw_territory_delete, container, false);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM;
        l.addView(mDeleteView, params);

        ButterKnife.inject(this, vg);
        return vg;
    }

    /**
     * Rebuilt whenever a drawing step calls invalidateOptionsMenu. Clear appears from one point
     * and Save from three, so with two points only Clear shows.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.draw_territory, menu);

        MenuItem cancel = menu.findItem(R.id.clear);
        cancel.setVisible(mPoints.size() > 0);
        MenuItem save = menu.findItem(R.id.save);
        save.setVisible(mPoints.size() > 2);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Starts the user download, paints the colour swatch with the territory's colour and fills in
     * any existing name.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getUsers();
        mColorView.setBackgroundColor(mColor);
        if(mTerritory.name != null) {
            mNameEditText.setText(mTerritory.name);
        }
    }

    /**
     * An id above zero marks a territory that already exists on the server, which also decides
     * between edit and add in save.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mTerritory.id > 0) {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Edit Territory");
        }
        else {
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Add Territory");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The territory in the arguments is saved with the fragment, so a re-created editor starts
        // from the outline and colour drawn so far. The name field keeps its own text.
        mTerritory.color = String.format("#%06X", (0xFFFFFF & mColor));
        mTerritory.polygon = vertexArrayList(mPoints);
    }

    /**
     * Returns true for Clear and Save, which are handled here; every other item is left to the
     * superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        int id = item.getItemId();

        switch (id) {
            case R.id.clear:
                clear();
                break;
            case R.id.save:
                save();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    /**
     * Fails fast with a RuntimeException if the host activity does not implement
     * OnDrawTerritoryInteraction, because the save and delete flows report back through it.
     */
    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        if (context instanceof OnDrawTerritoryInteraction) {
            mListener = (OnDrawTerritoryInteraction) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Converts map points to territory vertices in the same order, so the saved outline keeps its
     * drawing order.
     */
    List<Territory.Vertex> vertexArrayList(List<LatLng> points) {
        List<Territory.Vertex> list = new ArrayList<>();

        for(LatLng point : points) {
            Territory.Vertex v = new Territory.Vertex();
            v.latitude = point.latitude;
            v.longitude = point.longitude;
            list.add(v);
        }

        return list;
    }

    /**
     * The reverse of vertexArrayList, used in onCreate to load an existing outline.
     */
    List<LatLng> pointsArrayList(List<Territory.Vertex> vertexes) {
        List<LatLng> list = new ArrayList<>();

        for(Territory.Vertex v : vertexes) {
            list.add(new LatLng(v.latitude, v.longitude));
        }

        return list;
    }

    /**
     * A blank or whitespace-only name only shows a toast, and nothing is sent. Otherwise name,
     * colour and outline are copied into mTerritory and the territory is sent while a progress
     * dialog is shown.
     */
    private void save() {
        String name = mNameEditText.getText().toString().trim();
        if(name.length() == 0) {
            ToastHelper.makeSingletoneToast(R.string.enter_name, Gravity.CENTER);
        } else {
            hideKeyboard();
            mTerritory.name = name;
            // Masking drops the alpha before formatting: 0xFF3366CC becomes "#3366CC".
            mTerritory.color = String.format("#%06X", (0xFFFFFF & mColor));
            mTerritory.polygon = vertexArrayList(mPoints);
            final MaterialDialog mProgressDialog = DialogUtils.getDefaultProgressDialog(getActivity());
            SpotioEndpoint service =
                    ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(getActivity()).getAuthToken());
            Call<Territory> call;

            // An existing territory is updated by its id; a new one (id 0 or below) is created.
            if (mTerritory.id > 0) {
                call = service.editTerritory(mTerritory.id, mTerritory);
            }
            else {
                call = service.addTerritory(mTerritory);
            }

            call.enqueue(new Callback<Territory>() {
                @Override
                public void onResponse(Call<Territory> call, Response<Territory> response) {
                    mProgressDialog.cancel();
                    // Only a status below 400 moves on to the reassign prompt, and only while the
                    // fragment is still in its activity. Errors and failures close the progress
                    // dialog, say so and leave the editor open.
                    if (response.code() < 400 && isAdded()) {
                        askReassign();
                    } else if (response.code() >= 400) {
                        ToastHelper.makeSingletoneToast("The territory could not be saved");
                    }
                }

                @Override
                public void onFailure(Call<Territory> call, Throwable t) {
                    mProgressDialog.cancel();
                    ToastHelper.makeSingletoneToast("The territory could not be saved");
                }
            });
        }
    }

    /**
     * Reports with a null territory, whereas onDeleteClick passes the territory itself, so the
     * listener receives null after a save.
     */
    private void finish() {
        if(mListener != null) {
            mListener.onTerritorySaved(null);
        }
    }

    /**
     * Choosing Yes leads to the user list; No or dismissing the dialog ends the flow through
     * finish.
     */
    private void askReassign() {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        showUsers();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        finish();
                        break;
                }
            }
        };
        new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle)
                .setTitle("Reassign Pins?")
                .setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener)
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Builds the names from UserHelper's users in the same order as the list, so the tapped index
     * picks the matching user. Cancelling also finishes.
     */
    private void showUsers() {
        final List<User> users = UserHelper.getInstance().users();
        List<String> names = new ArrayList<>();
        for (User u : users) {
            names.add(u.realmGet$fullName());
        }
        new AlertDialog.Builder(getContext(), R.style.MyAlertDialogStyle)
                .setTitle("User")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        reassign(users.get(which).realmGet$emailAddress());
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    /**
     * Sends the chosen user's email and the outline points to PinHelper. finish runs once the
     * operation completes, whatever the result string is.
     */
    private void reassign(String emailAddress) {
        PinHelper.getInstance().bulkReassign(emailAddress, mPoints, new AsyncCallback<String>() {
            @Override
            public void onOperationCompleted(String result) {
                finish();
            }
        });
    }

    /**
     * Removes the overlays and every marker and empties the point list. The menu refresh then
     * hides both Clear and Save, since there are zero points.
     */
    private void clear() {
        if(mPolygon != null) {
            mPolygon.remove();
        }
        if(mPolyline != null) {
            mPolyline.remove();
        }
        mPoints.clear();
        for(Marker m : mMarkers) {
            m.remove();
        }
        mMarkers.clear();
        mPolygon = null;
        mPolyline = null;
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Creates an empty 8-pixel line in the current colour; updatePolyline then gives it the
     * points.
     */
    private void drawPolyline() {
        PolylineOptions options = new PolylineOptions().width(8).color(mColor);
        mPolyline = mMap.addPolyline(options);
        updatePolyline();
    }

    /**
     * Each redraw also refreshes the menu, so the visibility of Clear and Save follows the point
     * count.
     */
    private void updatePolyline() {
        mPolyline.setPoints(mPoints);
        getActivity().invalidateOptionsMenu();
    }

    private void updatePolygon() {
        mPolygon.setPoints(mPoints);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Fills at alpha 90 of 255, about 35% opacity, over a fully opaque 8-pixel stroke in the same
     * colour.
     */
    private void drawPolygon() {
        int transpColor = Color.argb(90,
                Color.red(mColor),
                Color.green(mColor),
                Color.blue(mColor));
        PolygonOptions options = new PolygonOptions().strokeWidth(8)
                .fillColor(transpColor)
                .strokeColor(mColor);
        for (LatLng point : mPoints) {
            options.add(point);
        }
        mPolygon = mMap.addPolygon(options);
        getActivity().invalidateOptionsMenu();
    }

    /**
     * An existing outline is fitted to the territory's bounds with 50 pixels of padding, but only
     * while the fragment is visible. With no points, the camera goes to the device location at
     * zoom 15 if one is returned. In both cases mInitialMove is set first, so onCameraChange
     * treats the move as programmatic.
     */
    private void moveMapToInitialPosition() {
        if(mPoints.size() > 0) {
            pendingCameraUpdate = CameraUpdateFactory.newLatLngBounds(Territory.getBounds(mTerritory), 50);
            if(isVisible()) {
                mInitialMove = true;
                mMap.moveCamera(pendingCameraUpdate);
                pendingCameraUpdate = null;
            }
        }
        else {
            LocationUtils.getInstance(getActivity()).getUserLocation(new AsyncCallback<Location>() {
                @Override
                public void onOperationCompleted(Location result) {
                    if(result != null) {
                        mInitialMove = true;
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(result.getLatitude(), result.getLongitude()), 15));
                    }
                }
            });
        }
    }

    /**
     * Only the hue of mColor is used for the default marker, so saturation and brightness are
     * lost. A pure red colour has hue 0 and gives the red default pin. The marker is appended so
     * it keeps the same index as its point.
     */
    private void addMarker(LatLng latLng) {
        float[] vals = new float[3];
        Color.colorToHSV(mColor, vals);
        Marker marker = mMap.addMarker(new MarkerOptions().draggable(true)
                .icon(BitmapDescriptorFactory.defaultMarker(vals[0]))
                .position(latLng));
        mMarkers.add(marker);
    }

    /**
     * With one point, a polyline is drawn or updated. With two or more, the polyline is taken off
     * the map and a polygon is drawn the first time and updated afterwards. With zero points,
     * nothing is drawn.
     */
    private void update() {
        if(mPoints.size() == 1) {
            if(mPolyline == null) {
                drawPolyline();
            }
            updatePolyline();
        }
        else if(mPoints.size() > 1) {
            if(mPolyline != null) {
                mPolyline.remove();
            }
            if(mPolygon == null) {
                drawPolygon();
            }
            else {
                updatePolygon();
            }
        }
    }

    private void hideKeyboard() {
        CommonHelpers.hideKeyboard(getActivity());
        mNameEditText.clearFocus();
    }

    /**
     * Recolours everything already drawn, using the same hue-only marker rule and 90-alpha fill
     * used when these items were created.
     */
    private void updateColors() {
        float[] vals = new float[3];
        Color.colorToHSV(mColor, vals);
        for(Marker m : mMarkers) {
            m.setIcon(BitmapDescriptorFactory.defaultMarker(vals[0]));
        }
        if(mPolyline != null) {
            mPolyline.setColor(mColor);
        }
        if(mPolygon != null) {
            int transpColor = Color.argb(90,
                    Color.red(mColor),
                    Color.green(mColor),
                    Color.blue(mColor));
            mPolygon.setFillColor(transpColor);
            mPolygon.setStrokeColor(mColor);
        }
    }

    /**
     * The picker opens with the current colour selected. A pick changes the swatch and all
     * drawings at once, but it only reaches the territory on save or in onSaveInstanceState.
     */
    @OnClick(R.id.chooseColorRelativeLayout)
    public void onColorClick(View view) {
        hideKeyboard();
        final ColorPickerDialog dialog =
                ColorPickerDialog.newInstance("Select Color", COLORS, mColor, 5, ColorPickerDialog.SIZE_SMALL);
        dialog.setOnColorSelectedListener(new ColorPickerSwatch.OnColorSelectedListener() {
            @Override
            public void onColorSelected(int color) {
                mColor = color;
                mColorView.setBackgroundColor(mColor);
                updateColors();
            }
        });
        dialog.show(getFragmentManager(), COLOR_KEY);
    }

    /**
     * Deletes the territory by its id. Only a status below 400 notifies the listener, passing the
     * territory itself; the progress dialog is closed on every outcome.
     */
    @OnClick(R.id.deleteButton)
    public void onDeleteClick(View view) {
        final MaterialDialog mProgressDialog = DialogUtils.getDefaultProgressDialog(getActivity());
        SpotioEndpoint service =
                ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(getActivity()).getAuthToken());
        Call<Void> call = service.deleteTerritory(mTerritory.id);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.code() < 400 && mListener != null) {
                    mListener.onTerritorySaved(mTerritory);
                }
                mProgressDialog.cancel();
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                mProgressDialog.cancel();
            }
        });
    }

    /**
     * When the options panel has been slid up by onCameraChange, its Y is negative and a tap only
     * brings both panels back. Otherwise it opens the multi-choice dialog of assignable users.
     */
    @OnClick(R.id.assignedToRelativeLayout)
    public void onAssignedToClick(View view) {
        if (mOptionsView.getY() < 0) {
            mOptionsView.animate().translationY(0);
            mDeleteView.animate().translationY(0);
        }
        else {
            hideKeyboard();

            // A copy, so that Cancel leaves the territory's users as they were; OK puts it in place.
            final List<Integer> selectedUsers = new ArrayList<>(mTerritory.userIds);

            // Each row is pre-checked when its user id is already among the territory's assigned
            // ids.
            String[] names = new String[mUsers.size()];
            boolean[] checks = new boolean[mUsers.size()];

            for (int i = 0; i < names.length; i++) {
                names[i] = mUsers.get(i).fullName();
                checks[i] = selectedUsers.contains(mUsers.get(i).userId);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle("Assigned to:")
                    .setMultiChoiceItems(names, checks, new DialogInterface.OnMultiChoiceClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                            // Unchecking removes by the index from indexOf. This makes
                            // List.remove(int) drop the id itself rather than whatever element
                            // sits at the position equal to the id's value.
                            if (isChecked) {
                                selectedUsers.add(mUsers.get(which).userId);
                            } else if (selectedUsers.contains(mUsers.get(which).userId)) {
                                selectedUsers.remove(selectedUsers.indexOf(mUsers.get(which).userId));
                            }
                        }
                    })
                    // Set the action buttons
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // OK replaces the territory's id list with the edited copy and
                            // refreshes the displayed names.
                            mTerritory.userIds = selectedUsers;
                            updateAssignedNames();
                        }
                    })
                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

            builder.show();
        }
    }

    /**
     * Returns an empty string for an id not in mUsers, for example a user filtered out as
     * inactive, which leaves an empty entry between commas.
     */
    private String getUserName(int id) {
        for(HierarchyUser u : mUsers) {
            if(u.userId == id) {
                return u.fullName();
            }
        }
        return "";
    }

    /**
     * Joins the names with ", " and no trailing separator: ids for two known users give "first,
     * second", and an empty list clears the text.
     */
    private void updateAssignedNames() {
        StringBuilder sb = new StringBuilder();
        String prefix = "";
        for(Integer i : mTerritory.userIds) {
            sb.append(prefix);
            prefix = ", ";
            sb.append(getUserName(i));
        }
        mAssignedToTextView.setText(sb.toString());
    }

    /**
     * Flattens the user hierarchy from the server and keeps users whose status is neither inactive
     * nor invited (compared ignoring case), then shows their names. On an error status or a
     * failure mUsers keeps its previous contents, which are empty at first, so the assignment
     * dialog lists whatever is there.
     */
    private void getUsers() {
        SpotioEndpoint service =
                ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(getActivity()).getAuthToken());

        Call<HierarchyUser> call = service.userHierarchy();
        call.enqueue(new Callback<HierarchyUser>() {
            @Override
            public void onResponse(Call<HierarchyUser> call, Response<HierarchyUser> response) {
                if (response.code() < 400) {
                    mUsers = new ArrayList<>();
                    List<HierarchyUser> users = HierarchyUser.flatArrayFromUser(response.body());
                    for (HierarchyUser hu : users) {
                        if(!hu.status.equalsIgnoreCase("inactive") && !hu.status.equalsIgnoreCase("invited")) {
                            mUsers.add(hu);
                        }
                    }
                    updateAssignedNames();
                }
            }

            @Override
            public void onFailure(Call<HierarchyUser> call, Throwable t) {

            }
        });
    }

    /**
     * Builds the cluster query from the visible region's corners and the zoom cast to int, so 14.7
     * is sent as 14. Each saved filter field is added only when it is set and not empty.
     */
    public void getPins() {
        LatLngBounds mapBounds = mMap.getProjection().getVisibleRegion().latLngBounds;
        if (mapBounds != null) {
            Filter filter = SPHelper.getInstance().getFilter();
            SpotioEndpoint service =
                    ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(getActivity()).getAuthToken());

            Map<String, Object> map = new HashMap<>();
            map.put("nelat", mapBounds.northeast.latitude);
            map.put("nelon", mapBounds.northeast.longitude);
            map.put("swlat", mapBounds.southwest.latitude);
            map.put("swlon", mapBounds.southwest.longitude);
            map.put("zoomLevel", (int) mMap.getCameraPosition().zoom);

            if (filter.getStatuses() != null && filter.getStatuses().size() > 0)
                map.put("statuses", filter.getServerFormattedStatuses());

            if (filter.getUsers() != null && filter.getUsers().size() > 0)
                map.put("users", filter.getServerFormattedUsers());

            if (filter.getDateFrom() != null && !filter.getDateFrom().equals(""))
                map.put("startDate", filter.getDateFrom());

            if (filter.getDateTo() != null && !filter.getDateTo().equals(""))
                map.put("endDate", filter.getDateTo());

            Call<ClustersResult> call = service.clusters(map);
            call.enqueue(new Callback<ClustersResult>() {
                @Override
                public void onResponse(Call<ClustersResult> call, Response<ClustersResult> response) {
                    if (response.code() < 400 && isAdded()) {
                        addPinsAndClusters(response.body());
                    }
                }

                @Override
                public void onFailure(Call<ClustersResult> call, Throwable t) {
                }
            });
        }
    }

    /**
     * Entries without an id are clusters and are labelled with their count; the others become
     * status pins. The previous markers are removed only after the new ones are on the map.
     */
    public void addPinsAndClusters(ClustersResult response) {
        oldMarkersList = cloneList(newMarkersList);
        newMarkersList.clear();

        Marker marker;

        for (SpotioMarker sm : response.markers) {
            if (sm.id == null) {
                marker = mClusterRenderer.addIcon(Integer.toString(sm.count), sm.count, new LatLng(sm.latitude, sm.longitude));
                newMarkersList.add(marker);
            } else {
                Pin pin = new Pin();
                pin.id = sm.id;
                pin.status = sm.status;
                pin.latitude = sm.latitude;
                pin.longitude = sm.longitude;
                pin.statusNumberOfChanges = sm.statusNumberOfChanges;

                addPinToMap(pin);
            }
        }
        removeOldMarkers(oldMarkersList);
    }

    /**
     * A shallow copy, so clearing newMarkersList afterwards does not empty the list of markers
     * still to be removed.
     */
    public List<Marker> cloneList(List<Marker> list) {
        List<Marker> clone = new ArrayList<Marker>(list.size());
        for (int i = 0; i < list.size(); i++) clone.add(list.get(i));
        return clone;
    }

    public void removeOldMarkers(List<Marker> list) {
        for(int i = 0; i < list.size(); i++) list.get(i).remove();
    }

    /**
     * Pins whose status is unknown to StatusHelper are skipped. With the status-count preference
     * on, a second marker shows the number of status changes in the status's colour, and both
     * markers are tracked for the next refresh.
     */
    public void addPinToMap(Pin pin) {
        Status status = StatusHelper.getInstance().status(pin.status);
        if (status != null) {
            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(status.smallIcon()))
                    .position(new LatLng(pin.latitude, pin.longitude));

            Marker pinMarker = mMap.addMarker(markerOptions);
            newMarkersList.add(pinMarker);

            Boolean statusCountPreference = SPHelper.getInstance().getSharer().getBoolean("status_count_key", false);

            if (statusCountPreference) {
                int color = status.realmGet$color();
                Marker marker = mStatusCountRenderer.addIcon(Integer.toString(pin.statusNumberOfChanges), pin.statusNumberOfChanges, new LatLng(pin.latitude, pin.longitude), color);
                newMarkersList.add(marker);
            }
        }
    }

    /**
     * Registers this fragment for clicks, drags and camera changes and creates the two renderers.
     * It then draws the outline loaded in onCreate. The camera move waits for the first layout,
     * because a bounds-based camera update needs the map's size.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMyLocationEnabled(true);
        mMap.getUiSettings().setCompassEnabled(true);
        mMap.setOnMapClickListener(this);
        mMap.setOnMarkerClickListener(this);
        mMap.setOnMarkerDragListener(this);
        mMap.setOnCameraChangeListener(this);

        mClusterRenderer = new ClusterRenderer(getActivity(), mMap);
        mStatusCountRenderer = new StatusCountRender(getActivity(), mMap);

        // On the first call the marker list is empty, so any outline loaded from the arguments
        // gets one marker per point, in point order.
        if(mPoints.size() != mMarkers.size()) {
            for (LatLng p : mPoints) {
                addMarker(p);
            }
        }

        update();

        final View mapView = getView();
        if (mapView.getViewTreeObserver().isAlive()) {
            mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @SuppressLint("NewApi") // We check which build version we are using.
                @Override
                public void onGlobalLayout() {
                    // The listener removes itself, so the initial camera move happens only once;
                    // older platforms only have the removeGlobalOnLayoutListener name.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                        mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    } else {
                        mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                    moveMapToInitialPosition();
                }
            });
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    /**
     * Each tap appends a vertex at the end of the outline, with its marker at the same index.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        mPoints.add(latLng);
        addMarker(latLng);
        update();
    }

    @Override
    public void onMarkerDragStart(Marker marker) {

    }

    /**
     * Moves the vertex with the same index as the marker on every drag event, so the shape follows
     * the marker while it is dragged.
     */
    @Override
    public void onMarkerDrag(Marker marker) {
        int idx = mMarkers.indexOf(marker);
        mPoints.set(idx, marker.getPosition());
        update();
    }

    @Override
    public void onMarkerDragEnd(Marker marker) {

    }

    /**
     * A move made by the user hides the keyboard and slides the options panel up until only the
     * assigned-to row shows. It also pushes the delete bar down by its own height. The initial
     * programmatic move skips this once. Pins are reloaded after every camera change.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (!mInitialMove) {
            hideKeyboard();
            int textHeight = mAssignedToTextView.getHeight();
            textHeight += mAssignedToTextView.getPaddingBottom();
            textHeight += mAssignedToTextView.getPaddingTop();
            mOptionsView.animate().translationY(
                    -mOptionsView.getHeight() + textHeight + mOptionsView.getPaddingBottom());
            mDeleteView.animate().translationY(
                    mDeleteView.getHeight());
        }
        else {
            mInitialMove = false;
        }
        getPins();
    }

    /**
     * Returning true consumes the click, so the map neither centres on the marker nor opens an
     * info window, and dragging stays the only marker interaction.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        return true;
    }

    /**
     * Called with null after the save flow ends and with the territory after a successful delete.
     */
    public interface OnDrawTerritoryInteraction {
       void onTerritorySaved(Territory territory);
    }
}
