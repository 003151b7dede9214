/*
 * Lets the user outline an area on a Google map and apply a bulk action to the pins inside it.
 * Each map tap adds a point and a marker and extends a red polyline. Tapping the first marker once
 * three exist closes a filled polygon, asks PinHelper how many pins lie inside, and offers to
 * change status, reassign or delete. One mPoints list feeds the polyline, the polygon and every
 * bulk request. The delete, reassign and status actions end in clear() once their request replies,
 * and cancelling any of the dialogs also calls clear(); it removes all shapes, empties the lists
 * and notifies the listener.
 */
package com.belnera.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.belnera.R;
import com.belnera.helpers.managers.PinHelper;
import com.belnera.helpers.managers.StatusHelper;
import com.belnera.helpers.managers.UserHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.realm.Status;
import com.belnera.realm.User;

import java.util.ArrayList;
import java.util.List;

public class DrawingController {
    private final Context context;
    private GoogleMap mMap;
    private Polyline mPolyline;
    private Polygon mPolygon;
    /**
     * Points in tap order; the polygon and every PinHelper bulk call are built from this list.
     */
    private List<LatLng> mPoints = new ArrayList<>();
    /**
     * Markers in the same order as mPoints; index 0 is the first tap, the only marker that closes
     * the shape.
     */
    private List<Marker> mMarkers = new ArrayList<>();
    /**
     * Pin count from bulkCount, set just before askForAction reads it.
     */
    private Integer mCount;
    private final DrawingListener drawingListener;

    public interface DrawingListener {
        /**
         * Called at the end of every clear(), after the drawing has been removed from the map.
         */
        void onClear();
    }

    public DrawingController(Context ctx, GoogleMap map, DrawingListener listener) {
        mMap = map;
        context = ctx;
        drawingListener = listener;
    }

    private void addMarker(LatLng latLng) {
        Marker marker = mMap.addMarker(new MarkerOptions().position(latLng));
        mMarkers.add(marker);
    }

    private void updatePolyline() {
        // The polyline is created on the first tap and then reused; setPoints redraws it from the
        // full list on each tap.
        if (mPolyline == null) {
            PolylineOptions options = new PolylineOptions().width(8).color(Color.RED);
            mPolyline = mMap.addPolyline(options);
        }
        mPolyline.setPoints(mPoints);
    }

    private void drawPolygon() {
        // Semi-transparent red fill (alpha 90 of 255) under a red stroke of width 8.
        PolygonOptions options = new PolygonOptions().strokeWidth(8).fillColor(Color.argb(90, 255, 0, 0)).strokeColor(Color.RED);

        for(LatLng point: mPoints) {
            options.add(point);
        }

        // The polyline is left on the map under the polygon; clear() removes both.
        mPolygon = mMap.addPolygon(options);
    }

    public void onMapClick(LatLng latLng) {
        // Once a polygon exists, taps are ignored until clear() sets mPolygon back to null.
        if (mPolygon == null) {
            mPoints.add(latLng);
            addMarker(latLng);
            updatePolyline();
        }
    }

    public void clear() {
        // The null checks let clear() run at any stage, even before the first tap.
        if (mPolyline != null) {
            mPolyline.remove();
        }
        if (mPolygon != null) {
            mPolygon.remove();
        }

        for (Marker m : mMarkers) {
            m.remove();
        }
        // Resetting mPolygon to null reopens onMapClick for a new drawing.
        mPolygon = null;
        mPolyline = null;
        mPoints.clear();
        mMarkers.clear();
        drawingListener.onClear();
    }

    public void onMarkerClick(Marker marker) {
        // Closing needs three or more markers and a tap on the first one, e.g. three taps give a
        // triangle. Taps on other markers, or once the polygon is drawn, do nothing.
        if (mPolygon == null && mMarkers.size() > 2 && marker.equals(mMarkers.get(0))) {
            drawPolygon();
            // The count runs asynchronously, and the dialog appears only when the result arrives;
            // the polygon stays visible meanwhile.
            PinHelper.getInstance().bulkCount(mPoints, new AsyncCallback<Integer>(){
                @Override
                public void onOperationCompleted(Integer result){
                    mCount = result;
                    askForAction();
                }
            });
        }
    }

    private void askForAction() {
        // With no pins inside, or a failed count, drawing ends.
        if (mCount == 0) {
            clear();
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle);
        builder.setTitle("Selected Pins (" + mCount + ")");

        // Item positions 0, 1 and 2 match the switch cases below, so reordering one means
        // reordering the other.
        String[] types = {"Change Status", "Reassign Pins", "Delete Pins"};
        // Picking an item does not clear the drawing; the follow-up dialog or its request does, so
        // mPoints is still filled for the bulk call.
        builder.setItems(types, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case 0:
                        changeStatus();
                        break;
                    case 1:
                        reassign();
                        break;
                    case 2:
                        deletePins();
                        break;
                    default:
                        break;
                }
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                clear();
            }
        }).show();
    }

    private void deletePins() {
        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle("Delete Pins")
                .setMessage("Do you want to delete " + mCount + " pins?")
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        clear();
                    }
                })
                .setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The drawing is cleared only when bulkDelete reports back, not when
                        // Delete is tapped.
                        PinHelper.getInstance().bulkDelete(mPoints, new AsyncCallback<String>() {
                            @Override
                            public void onOperationCompleted(String result) {
                                clear();
                            }
                        });
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clear();
                    }
                })
                .show();
    }

    private void reassign() {
        final List<User> users = UserHelper.getInstance().users();
        final List<String> names = new ArrayList<>();
        // names is filled in the same order as users, so the tapped index maps straight back to
        // the user whose email is sent.
        for (User u : users) names.add(u.fullName);

        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle("User")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doReassign(users.get(which).emailAddress);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clear();
                    }
                })
                .show();
    }
    private void doReassign(String emailAddress) {
        // Reassigns the pins inside mPoints to the given email and clears once the request reports
        // back.
        PinHelper.getInstance().bulkReassign(emailAddress,mPoints, new AsyncCallback<String>() {
            @Override
            public void onOperationCompleted(String result) {
                clear();
            }
        });
    }
    private void changeStatus() {
        final List<Status> statuses = StatusHelper.getInstance().statuses();
        final List<String> names = new ArrayList<>();
        // As in reassign, the index of the tapped status name picks the Status whose name is sent.
        for (Status s : statuses) names.add(s.name);

        new AlertDialog.Builder(context, R.style.MyAlertDialogStyle)
                .setTitle("Status")
                .setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        doChangeStatus(statuses.get(which).name);
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        clear();
                    }
                })
                .show();
    }
    private void doChangeStatus(String name) {
        // Applies the chosen status to the pins inside mPoints and clears once the request reports
        // back.
        PinHelper.getInstance().bulkStatus(name, mPoints, new AsyncCallback<String>() {
            @Override
            public void onOperationCompleted(String result) {
                clear();
            }
        });
    }
}
