/*
 * Keeps pins in a Realm database and syncs them with the REST backend through Retrofit. Server
 * markers and paged lists are merged into local Pin rows by pin(SpotioMarker) and savePagedPins,
 * which leave pins with unsent edits alone. addEditPin stores an edit with hasLocalChanges set,
 * fills a missing address by reverse geocoding, and uploads it. A successful upload replaces the
 * local row with the server copy and, 20 seconds later, tryToSync uploads the next pending pin
 * through handler and syncRunnable. A rejected upload opens a dialog that lets the user reopen the
 * editor or drop the edit. Detail and history requests are held to one per pin id by the
 * fetchingPin and fetchingHistory sets.
 */
package com.belnera.helpers.managers;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.belnera.R;
import com.belnera.SPApplication;
import com.belnera.activities.pins.AddEditActivity;
import com.belnera.fragments.list.SortHolder;
import com.belnera.helpers.location.LocationUtils;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.SDDefine;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.helpers.misc.ToastHelper;
import com.belnera.models.Filter;
import com.belnera.models.LocalUser;
import com.belnera.realm.Change;
import com.belnera.realm.CustomValue;
import com.belnera.realm.Field;
import com.belnera.realm.Pin;
import com.belnera.realm.Status;
import com.belnera.realm.User;
import com.belnera.retrofit.Appointment;
import com.belnera.retrofit.BulkInput;
import com.belnera.retrofit.HistoryItem;
import com.belnera.retrofit.NonVisiblePin;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;
import com.belnera.retrofit.SpotioMarker;

import io.realm.Realm;
import io.realm.RealmQuery;
import io.realm.RealmResults;
import io.realm.Sort;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every Realm object this helper returns belongs to its own realm field, so callers must use those
 * objects on the thread that built the helper. All Realm writes happen inside transactions this
 * class opens itself.
 */
public class PinHelper {
    private Context context;
    /**
     * Ids of pins with a detail request in flight; fetchPin drops a second request for the same id
     * until the first callback removes it.
     */
    private Set<String> fetchingPin = new HashSet<>();
    /**
     * Ids of pins with a history request in flight, added and removed by fetchHistory and its
     * callbacks so each pin has at most one pending history call.
     */
    private Set<String> fetchingHistory = new HashSet<>();
    /**
     * Opened in the constructor and closed either by finalize or when initialize replaces this
     * helper.
     */
    public Realm realm;

    /**
     * Shared helper set by initialize and returned by getInstance.
     */
    private static PinHelper instance;

    public PinHelper(Context context) {
        this.context = context;
        realm = Realm.getDefaultInstance();
    }

    @Override
    protected void finalize() throws Throwable {
        realm.close();

        super.finalize();
    }

    /**
     * Replaces any previous instance and closes its Realm on this thread, since finalize runs on
     * the finalizer's thread, where Realm may not be closed. getInstance returns null until this
     * has been called.
     */
    public static void initialize(Context context) {
        // The new helper is stored before the old Realm is closed, so getInstance never returns a
        // helper whose Realm is already closed.
        PinHelper old = instance;
        instance = new PinHelper(context);
        if (old != null) old.realm.close();
    }

    public static PinHelper getInstance() {
        return instance;
    }

    /**
     * Pins the server reports but does not draw, keyed by pinKey; storeNonVisiblePins replaces the
     * whole map at once.
     */
    private Map<String, NonVisiblePin> nonVisiblePins = new HashMap<>();

    public void storeNonVisiblePins(List<NonVisiblePin> nvps) {
        // The map is cleared first so pins missing from the new list stop matching; if two entries
        // share a key, the later one wins.
        nonVisiblePins.clear();
        for (NonVisiblePin p : nvps)
            nonVisiblePins.put(pinKey(p.houseNumber, p.street, p.city, p.unit), p);
    }

    public NonVisiblePin nonVisiblePin(String houseNumber, String street, String city, String unit) {
        return nonVisiblePins.get(pinKey(houseNumber, street, city, unit));
    }

    /**
     * Trims each part and joins them with no separator; a null house number, street or city
     * becomes the text "null", while a null unit adds nothing. Example: "12 ", "Main St",
     * "Austin", null gives "12Main StAustin".
     */
    private String pinKey(String houseNumber, String street, String city, String unit) {
        if (houseNumber != null) houseNumber = houseNumber.trim();
        if (street != null) street = street.trim();
        if (city != null) city = city.trim();
        if (unit != null) unit = unit.trim();
        return houseNumber + street + city + (unit == null ? "" : unit);
    }

    /**
     * Looks up a stored pin by exact house number, street and city. The unit is only matched when
     * it is non-empty, so an empty unit matches a pin with any unit and returns the first hit.
     * Returns null when nothing matches or the found object is no longer valid.
     */
    public Pin pin(String houseNumber, String street, String city, String unit) {
        RealmQuery<Pin> q = realm.where(Pin.class).equalTo("houseNumber", houseNumber).equalTo("street", street).equalTo("city", city);
        if (!TextUtils.isEmpty(unit)) q = q.equalTo("unit", unit);

        Pin p = q.findFirst();
        if (p != null && !p.isValid()) p = null;
        return p;
    }

    /**
     * Returns the pin with this id, creating an empty row with needsRefresh set when none exists
     * yet. Detail and history are then requested in the background, so callers get the row at once
     * and it fills in later when the callbacks write to it.
     */
    public Pin pin(String id) {
        Pin p = realm.where(Pin.class).equalTo("id", id).findFirst();
        if (p == null) {
            realm.beginTransaction();
            p = realm.createObject(Pin.class, id);

            //fetch pin at first
            p.realmSet$needsRefresh(true);
            // Realm may only create and update rows inside a transaction, so the row is written
            // before it is committed and handed on.
            realm.copyToRealmOrUpdate(p);
            realm.commitTransaction();
        }

        // fixPin runs before needsRefresh is checked because it can set needsRefresh on a pin
        // without a status, which turns that pin into one that gets fetched.
        fixPin(p);

        if (needsRefresh(p)) {
            fetchPin(id, p);
            fetchHistory(p);
        }
        return p;
    }

    /**
     * Matches two capital letters with a space on each side, such as " TX "; getUSStateCode uses
     * it on the upper-cased address text.
     */
    static Pattern pattern = Pattern.compile(" [A-Z]{2} ");

    /**
     * Returns pins that match the saved filter, sorted by the chosen field and direction. Only
     * rows with an updateDate count, so the empty rows made by pin(String) stay out of the list
     * until a save gives them a date. Empty status or user lists add no condition.
     */
    public List<Pin> pins(SortHolder sortType) {
        Filter filter = SPHelper.getInstance().getFilter();
        RealmQuery<Pin> q = realm.where(Pin.class).isNotNull("updateDate");

        // DATE and any other sort type fall back to updateDate.
        String sortField = "updateDate";
        Sort sort = sortType.isAscending() ? Sort.ASCENDING : Sort.DESCENDING;
        switch (sortType.getType()) {
            case DATE:
                sortField = "updateDate";
                break;
            case ADDRESS:
                sortField = "street";
                break;
            case STATUS:
                sortField = "sortStatus";
                break;
        }

        if (filter.getStatuses() != null && filter.getStatuses().size() > 0) {
            // Statuses are matched by name through the linked Status object.
            q.in("status.name", filter.getStatuses().toArray(new String[0]));
        }


        List<String> userMails = new ArrayList<>();
        if (filter.getUsers() != null) {
            for (String u : filter.getUsers())
                userMails.add(u);

            // Users are matched by the email address of the linked User.
            if (userMails.size()>0) q.in("user.emailAddress", userMails.toArray(new String[0]));
        }



        try {
            if (filter.getDateFrom()!=null && !filter.getDateFrom().equals("")){
                String d = filter.getDateFrom();

                // Both bounds are exclusive: a pin updated exactly at dateFrom or dateTo is left
                // out.
                Date date = SDDefine.getServerFormat().parse(d);
                q.greaterThan("updateDate", date);
            }
            if (filter.getDateTo()!=null && !filter.getDateTo().equals("")){
                String d = filter.getDateTo();

                Date date = SDDefine.getServerFormat().parse(d);
                q.lessThan("updateDate", date);
            }
        } catch (ParseException e) {}

        List<Pin> pp = new ArrayList<>();
        // Each result goes through fixPin before it is added, and the list holds live Realm
        // objects, not copies.
        RealmResults<Pin> pins = q.findAllSorted(sortField, sort);
        for (Pin p : pins) {
            fixPin(p);
            pp.add(p);
        }
        return pp;
    }

    /**
     * Builds map markers from every pin with unsent changes. Id comes from the Realm row, while
     * status, coordinates and location come from its retroPin form. Invalid rows are skipped.
     */
    public List<SpotioMarker> localMarkers() {
        List<SpotioMarker> markers = new ArrayList<>();
        RealmResults<Pin> results = realm.where(Pin.class).equalTo("hasLocalChanges", true).findAll();
        for (Pin p : results) {
            if (p.isValid()) {
                SpotioMarker m = new SpotioMarker();
                com.belnera.retrofit.Pin retroPin = p.retroPin();
                m.id = p.realmGet$id();
                m.status = retroPin.status;
                m.latitude = retroPin.latitude;
                m.longitude = retroPin.longitude;
                m.location = retroPin.location;
                markers.add(m);
            }
        }
        return markers;
    }

    /**
     * Gives a pin without a status the status named by an empty string, creating that Status row
     * if StatusHelper has none, and marks the pin for refresh. It opens its own transaction, so
     * calling it while a Realm transaction is open would fail.
     */
    void fixPin(Pin p) {
        if (p.realmGet$status() == null) {
            realm.beginTransaction();
            Status status = StatusHelper.getInstance().status("");
            if (status == null) status = realm.createObject(Status.class, "");
            p.realmSet$status(status);

            p.realmSet$needsRefresh(true);
            realm.copyToRealmOrUpdate(p);
            realm.commitTransaction();
        }
    }

    /**
     * Merges one server marker into the local row with the same id and returns it. It returns null
     * before any write when the marker's status name is unknown.
     */
    public Pin pin(SpotioMarker sm) {
        Status status = StatusHelper.getInstance().status(sm.status);
        if (status == null) {
           return null;
        }

        realm.beginTransaction();
        Pin pin = realm.where(Pin.class).equalTo("id", sm.id).findFirst();
        if (pin == null) pin = realm.createObject(Pin.class, sm.id);
        // A pin with unsent local changes keeps its own fields, so a marker refresh cannot
        // overwrite an edit that has not yet been uploaded; the row is still returned.
        if (!pin.realmGet$hasLocalChanges()) {
            // Marker data is partial, so the row is flagged for a full detail fetch the next time
            // pin(String) is asked for it.
            pin.realmSet$needsRefresh(true);
            pin.realmSet$status(status);
            pin.realmSet$sortStatus(sm.status);
            pin.realmSet$latitude(sm.latitude);
            pin.realmSet$longitude(sm.longitude);
            // A marker without a location keeps whatever address the row already had.
            if (sm.location != null) {
                pin.realmSet$houseNumber(sm.location.houseNumber);
                pin.realmSet$street(sm.location.street);
                pin.realmSet$unit(sm.location.unit);
                pin.realmSet$city(sm.location.city);
                pin.realmSet$zip(sm.location.zip);
                pin.realmSet$state(sm.location.state);
                pin.realmSet$country(sm.location.country);
            }
            pin.realmSet$statusNumberOfChanges(sm.statusNumberOfChanges);
        }
        realm.copyToRealmOrUpdate(pin);
        realm.commitTransaction();
        return pin;
    }

    /**
     * The server delete is sent without waiting for its result, and the local row is removed at
     * once. The Pin must not be used after this call.
     */
    public void deletePin(final Pin pin) {
        deleteFromServer(pin.realmGet$id());

        realm.beginTransaction();
        pin.deleteFromRealm();
        realm.commitTransaction();
    }

    /**
     * Saves the edited pin locally with hasLocalChanges set, then uploads it. When the saved pin
     * has no street, the address is first looked up from its coordinates. Returns null, and
     * uploads nothing, when the pin's status or user is unknown; otherwise the returned row may
     * still get its address filled in by the geocoder callback.
     */
    public Pin addEditPin(final com.belnera.retrofit.Pin pin) {
        final Pin p = savePin(pin, true);
        if (p!=null && TextUtils.isEmpty(p.realmGet$street())) {
            LocationUtils.getAddressFromLocation(p.realmGet$latitude(), p.realmGet$longitude(), context, new AsyncCallback<Address>() {
                @Override
                public void onOperationCompleted(Address address) {
                    if (address == null) {
                        // Without an address the pin is not uploaded; the failure dialog lets the
                        // user reopen the editor or drop the change.
                        handleSaveFailure(p,"Can't find the address");
                    }
                    else {

                        // The geocoded address is written to the Realm row and mirrored into the
                        // request object pin, and uploadPinToServer then builds its request from
                        // the row.
                        realm.beginTransaction();
                        p.realmSet$street(address.getThoroughfare());
                        p.realmSet$houseNumber(address.getSubThoroughfare());
                        p.realmSet$state(getUSStateCode(address));
                        p.realmSet$city(address.getLocality());
                        p.realmSet$zip(address.getPostalCode());
                        p.realmSet$country(address.getCountryName());
                        realm.copyToRealmOrUpdate(p);
                        realm.commitTransaction();


                        pin.location.street = p.realmGet$street();
                        pin.location.houseNumber = p.realmGet$houseNumber();
                        pin.location.state = p.realmGet$state();
                        pin.location.city = p.realmGet$city();
                        pin.location.zip = p.realmGet$zip();
                        pin.location.country = p.realmGet$country();

                        uploadPinToServer(p);
                    }
                }
            });
        }
        else if (p!=null) uploadPinToServer(p);

        return p;
    }

    /**
     * Joins all address lines with leading spaces, upper-cases the text, and keeps only the part
     * before the first "USA". The last two-letter match in that part is taken as the state.
     * Example: " 1 MAIN ST, AUSTIN, TX 78701, USA" gives "TX", because " ST," has no trailing
     * space. Returns null when the text has no "USA" or no match.
     */
    private static String getUSStateCode(Address USAddress){
        String fullAddress = "";

        for (int j = 0; j <= USAddress.getMaxAddressLineIndex(); j++) {
            if (USAddress.getAddressLine(j)!=null) fullAddress += " " + USAddress.getAddressLine(j);
        }

        String stateCode = null;

        int idx = fullAddress.toUpperCase().indexOf("USA");
        if (idx>-1) {
            String helper = fullAddress.toUpperCase().substring(0, idx);

            Matcher matcher = pattern.matcher(helper);
            while (matcher.find()) {
                stateCode = matcher.group().trim();
            }

        }

        return stateCode;
    }


    /**
     * Sends the pin to the server: addPin for a pin that still has a locally made id, editPin with
     * saveTheSameStatus for a server pin. Any scheduled sync is cancelled first, so only this
     * request's callback decides when the next sync runs.
     */
    private void uploadPinToServer( final Pin p) {
        handler.removeCallbacks(syncRunnable);
        final com.belnera.retrofit.Pin pin = p.retroPin();
        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
        Call<com.belnera.retrofit.Pin> call;
        if (!p.realmGet$isLocalId()) {
            call = service.editPin(pin.id, pin, pin.saveTheSameStatus);
        } else {
            call = service.addPin(pin);
        }

        call.enqueue(new Callback<com.belnera.retrofit.Pin>() {
            @Override
            public void onResponse(Call<com.belnera.retrofit.Pin> call, Response<com.belnera.retrofit.Pin> response) {
                handler.removeCallbacks(syncRunnable);
                if (response.code() < 400) {
                    // A pin with a local id is deleted first, so savePin finds the old row invalid
                    // and stores the server copy under the server id. A server pin is updated in
                    // place. Either way hasLocalChanges ends up false.
                    if (p.isValid() && p.realmGet$isLocalId()) {
                        realm.beginTransaction();
                        p.deleteFromRealm();
                        realm.commitTransaction();
                    }
                    savePin(p, response.body(), false);
                    fetchHistory(p);
                    ToastHelper.makeSingletoneToast("Pin saved");

                    handler.removeCallbacks(syncRunnable);
                    // Twenty seconds later tryToSync uploads the next pending pin, so successes
                    // chain through the queue until no pin has local changes.
                    handler.postDelayed(syncRunnable, 20000);
                } else if (response.code() == 404) {
                    // The server no longer has this pin, so the local row is removed and no
                    // further sync is scheduled.
                    if (p.isValid()) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                p.deleteFromRealm();
                            }
                        });
                    }
                } else {
                    // Error bodies carry either pinId and hasPermissions for a pin at the same
                    // address, or a message. No retry is scheduled on this path, so the pin stays
                    // flagged until the dialog settles it. A body that can't be read this way gets
                    // the same dialog with a general message.
                    try {
                        JsonParser parser = new JsonParser();
                        JsonObject o = parser.parse(response.errorBody().string()).getAsJsonObject();
                        if (o.has("pinId")) {
                            final String pinId = o.get("pinId").getAsString();
                            if (o.get("hasPermissions").getAsBoolean()) {
                                handleConflict(p, pinId);
                            } else {
                                handleSaveFailure(p,"There's another pin at this same address that you don't have permission to edit.");
                            }
                        } else {
                            final String message = o.get("message").getAsString();

                            handleSaveFailure(p,message);
                        }
                    }
                    catch (Exception e) {
                        handleSaveFailure(p, "Something went wrong");
                    }
                }
            }

            @Override
            public void onFailure(Call<com.belnera.retrofit.Pin> call, Throwable t) {
                // The pin keeps hasLocalChanges, so the sync scheduled here tries a pending pin
                // again after 20 seconds.
                ToastHelper.makeSingletoneToast(t.getMessage());

                handler.removeCallbacks(syncRunnable);
                handler.postDelayed(syncRunnable, 20000);
            }
        });
    }

    /**
     * Uploads only the first pin that has local changes; the rest are reached one after another
     * through the schedule set after each successful upload.
     */
    public void tryToSync() {
        handler.removeCallbacks(syncRunnable);
        RealmQuery<Pin> q = realm.where(Pin.class).equalTo("hasLocalChanges", true);
        final Pin p = q.findFirst();
        if (p != null && p.isValid()) {
            uploadPinToServer(p);
        }
    }

    /**
     * Shows the message with two buttons, and only when an activity is current and the pin is
     * still valid; otherwise nothing happens and the pin stays pending. OK opens the editor with
     * ISCONFLICT and leaves the pin pending.
     */
    private void handleSaveFailure(final Pin p, final String message) {
        final Activity activity = SPApplication.getInstance().currentActivity;
        if (activity != null && p != null && p.isValid()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
            builder.setMessage(message);
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    Intent editIntent = new Intent(activity, AddEditActivity.class);
                    editIntent.putExtra("pinId", p.realmGet$id());
                    editIntent.putExtra("ISCONFLICT", true);
                    activity.startActivity(editIntent);
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            // Cancel, back, or tapping outside the dialog drops the edit: hasLocalChanges is
            // cleared and needsRefresh set, so the next pin(String) call reloads the server copy.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (p != null && p.isValid()) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                p.realmSet$hasLocalChanges(false);
                                p.realmSet$needsRefresh(true);
                            }
                        });
                    }
                }
            });
            builder.setCancelable(true);

            builder.show();
        }
    }

    /**
     * Offers three choices when the server already has a pin at this address that the user may
     * edit. Add Unit Pin reopens the local pin in the editor with ISCONFLICT, and Cancel drops the
     * edit the same way as in handleSaveFailure.
     */
    private void handleConflict(final Pin p, final String pinId) {
        final Activity activity = SPApplication.getInstance().currentActivity;
        if (activity != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.MyAlertDialogStyle);
            builder.setTitle("There's already a pin at this address, would you like to");
            builder.setNegativeButton("Add Unit Pin", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    if (p.isValid()) {
                        Intent editIntent = new Intent(activity, AddEditActivity.class);
                        editIntent.putExtra("pinId", p.realmGet$id());
                        editIntent.putExtra("ISCONFLICT", true);
                        activity.startActivity(editIntent);
                    }
                }
            });
            builder.setPositiveButton("Edit this Pin", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // Edit this Pin deletes the local pin and its unsent changes, then opens the
                    // editor on the server's pin id.
                    realm.beginTransaction();
                    p.deleteFromRealm();
                    realm.commitTransaction();
                    Intent editIntent = new Intent(activity, AddEditActivity.class);
                    editIntent.putExtra("pinId", pinId);
                    activity.startActivity(editIntent);
                }
            });
            builder.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    if (p != null && p.isValid()) {
                        realm.executeTransaction(new Realm.Transaction() {
                            @Override
                            public void execute(Realm realm) {
                                p.realmSet$hasLocalChanges(false);
                                p.realmSet$needsRefresh(true);
                            }
                        });
                    }
                }
            });
            builder.setCancelable(true);

            builder.show();
        }
    }

    /**
     * Returns the pin's live history list straight away, which may be empty or stale. A background
     * fetch is started when the list is empty or the pin needs a refresh, and it later replaces
     * the list's contents in place. An invalid pin gives a new empty list.
     */
    public List<Change> pinHistory(Pin pin) {
        List<Change> h = new ArrayList<>();
        if (!pin.isValid()) {
            return h;
        }

        List<Change> history = pin.realmGet$history();
        if (history == null || history.size() == 0 || pin.realmGet$needsRefresh()) {
            fetchHistory(pin);
        }
        return history;
    }

    /**
     * Skips null or invalid pins, pins already being fetched, and pins with a local id, since the
     * server has no history for those.
     */
    private void fetchHistory(final Pin pin) {
        if (pin == null || !pin.isValid() || fetchingHistory.contains(pin.realmGet$id()) || pin.realmGet$isLocalId()) {
            return;
        }
        // The id is kept outside the Realm object so the callbacks can still clear the in-flight
        // entry after the pin has been deleted.
        final String id = pin.realmGet$id();
        fetchingHistory.add(id);

        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
        Call<List<HistoryItem>> call = service.pinHistory(pin.realmGet$id());
        call.enqueue(new Callback<List<HistoryItem>>() {
            @Override
            public void onResponse(Call<List<HistoryItem>> call, Response<List<HistoryItem>> response) {
                if (response.code() < 400) {
                    saveHistory(pin, response.body());
                }
                fetchingHistory.remove(id);
            }

            @Override
            public void onFailure(Call<List<HistoryItem>> call, Throwable t) {
                fetchingHistory.remove(id);
            }
        });
    }

    /**
     * Replaces the pin's history with the server's list, in server order, inside one transaction.
     * Items whose status or user name is unknown are dropped, and an unparsable date is stored as
     * the current time. Nothing is written if the pin became invalid while the request was in
     * flight.
     */
    private void saveHistory(final Pin pin, final List<HistoryItem> response) {
        if (pin.isValid()) {
            realm.beginTransaction();
            pin.realmGet$history().clear();

            for (HistoryItem hi : response) {
                Status status = StatusHelper.getInstance().status(hi.newStatus);
                User user = UserHelper.getInstance().user(hi.updateUserName);
                if (user == null || status == null) {
                    continue;
                }

                Change change = realm.createObject(Change.class);
                change.realmSet$user(user);
                change.realmSet$status(status);
                change.realmSet$verified(hi.verified);
                change.realmSet$userCurrentLatitude(hi.userCurrentLatitude);
                change.realmSet$userCurrentLongitude(hi.userCurrentLongitude);
                try {
                    change.realmSet$date(SDDefine.getServerFormat().parse(hi.updateDate));
                } catch (ParseException e) {
                    change.realmSet$date(new Date());
                }
                pin.realmGet$history().add(change);
            }

            realm.copyToRealmOrUpdate(pin);
            realm.commitTransaction();
        }
    }

    /**
     * Sends the delete and ignores the result; a failure leaves the pin on the server.
     */
    private void deleteFromServer(String id) {
        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
        Call<Void> call = service.deletePin(id);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if (response.code() < 400) {

                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
            }
        });
    }


    /**
     * Merges one page of server pins in a single transaction and returns the rows it updated. Pins
     * with an unknown status or user are skipped. Pins with local changes are neither touched nor
     * returned. A pin seen for the first time is created with needsRefresh so pin(String) later
     * loads its full detail.
     */
    public List<Pin> savePagedPins(List<com.belnera.retrofit.Pin> ps) {
        List<Pin> pp = new ArrayList<>();

        realm.beginTransaction();
        for (com.belnera.retrofit.Pin p : ps) {
            Status status = StatusHelper.getInstance().status(p.status);
            User user = UserHelper.getInstance().user(p.userName);
            if (status == null || user == null) {
                continue;
            }

            Pin pin = realm.where(Pin.class).equalTo("id", p.id).findFirst();
            if (pin == null) {
                pin = realm.createObject(Pin.class, p.id);

                //fetch pin at first
                pin.realmSet$needsRefresh(true);
            }
            if (!pin.realmGet$hasLocalChanges()) {
                pin.realmSet$status(status);
                pin.realmSet$sortStatus(p.status);
                pin.realmSet$latitude(p.latitude);
                pin.realmSet$longitude(p.longitude);
                pin.realmSet$houseNumber(p.location.houseNumber);
                pin.realmSet$street(p.location.street);
                pin.realmSet$unit(p.location.unit);
                pin.realmSet$city(p.location.city);
                pin.realmSet$zip(p.location.zip);
                pin.realmSet$state(p.location.state);
                pin.realmSet$country(p.location.country);
                pin.realmSet$user(user);
                pin.realmGet$customValues().clear();
                // Custom values are rebuilt from scratch, skipping unknown fields and appointment
                // fields. Non-string values use String.valueOf as they are, so a number 3.0 is
                // stored as "3.0" here, while savePin stores "3".
                for (com.belnera.retrofit.Pin.CustomValue cv : p.customValues) {
                    Field f = FieldHelper.getInstance().field(cv.definitionId);
                    if (f == null || f.realmGet$type().equalsIgnoreCase("Appointment")) {
                        continue;
                    }
                    CustomValue customValue = realm.createObject(CustomValue.class);
                    customValue.realmSet$field(f);
                    if (cv.stringValue != null) {
                        customValue.realmSet$stringValue(cv.stringValue);
                    } else {
                        customValue.realmSet$stringValue(String.valueOf(cv.value));
                    }
                    pin.realmGet$customValues().add(customValue);
                }

                // A missing creation date becomes now, and a missing update date leaves the old
                // one. A parse failure stops at the field that failed.
                try {
                    if (p.creationDate != null) {
                        pin.realmSet$creationDate(SDDefine.getSimpleServerFormat().parse(p.creationDate));
                    } else {
                        pin.realmSet$creationDate(new Date());
                    }
                    if (p.updateDate != null) {
                        pin.realmSet$updateDate(SDDefine.getSimpleServerFormat().parse(p.updateDate));
                    }
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                realm.copyToRealmOrUpdate(pin);
                pp.add(pin);
            }
        }
        realm.commitTransaction();
        return pp;
    }

    /**
     * Returns true for a null or invalid pin. Otherwise it is false when the pin has local
     * changes, has a local id, or is not flagged. Example: a server pin with needsRefresh true and
     * no local changes gives true.
     */
    private static boolean needsRefresh(Pin p) {
        boolean refresh = true;
        if (p != null && p.isValid()) {
            if (p != null && p.realmGet$hasLocalChanges()) {
                refresh = false;
            } else if (p.realmGet$isLocalId() || !p.realmGet$needsRefresh()) {
                refresh = false;
            }
        }

        return refresh;
    }

    /**
     * Loads the pin's full detail once per id at a time and merges it into the given row through
     * savePin with local false, which clears needsRefresh. On an error response or a failed call
     * the row is left unchanged.
     */
    private void fetchPin(final String id, final Pin pin) {
        if (fetchingPin.contains(id)) {
            return;
        }
        fetchingPin.add(id);

        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
        Call<com.belnera.retrofit.Pin> call = service.pinDetails(id);
        call.enqueue(new Callback<com.belnera.retrofit.Pin>() {
            @Override
            public void onResponse(Call<com.belnera.retrofit.Pin> call, Response<com.belnera.retrofit.Pin> response) {
                if (response.code() < 400) {
                    final com.belnera.retrofit.Pin p = response.body();
                    savePin(pin, p, false);
                }

                fetchingPin.remove(id);
            }

            @Override
            public void onFailure(Call<com.belnera.retrofit.Pin> call, Throwable t) {
                fetchingPin.remove(id);
            }
        });
    }

    /**
     * Saves without an existing row; savePin looks up the row by the data's id or creates one.
     */
    private Pin savePin(com.belnera.retrofit.Pin p, boolean local) {
        return savePin(null, p, local);
    }

    /**
     * Writes request data into Realm and returns the saved row, or null before any write when the
     * status or user name is unknown. With a valid oldPin, the row with the data's id wins if it
     * exists and oldPin is then deleted; otherwise oldPin itself is updated. Without one, the row
     * with that id is updated or a new row is created.
     */
    private Pin savePin( Pin oldPin,  com.belnera.retrofit.Pin p, boolean local) {
        Status status = StatusHelper.getInstance().status(p.status);
        User user = UserHelper.getInstance().user(p.userName);
        if (status == null || user == null) {
            return null;
        }

        Pin pin = null;
        // Pins not yet known to the server get the current time, formatted with the server date
        // format, as their id, and isLocalId marks them until an upload returns a server id.
        String newId = p.id != null ? p.id : SDDefine.getServerFormat().format(new Date());

            realm.beginTransaction();

            if (oldPin != null && oldPin.isValid()) {
                if (p.id != null) {
                    pin = realm.where(Pin.class).equalTo("id", p.id).findFirst();
                }
                if (pin== null) {
                    pin = oldPin;
                }
                else  if (!pin.equals(oldPin)) {
                    oldPin.deleteFromRealm();
                }
            }
            else {
                if (p.id != null) {
                    pin = realm.where(Pin.class).equalTo("id", p.id).findFirst();
                }

                if ( pin==null || !pin.isValid()) {
                    pin = realm.createObject(Pin.class, newId);

                    pin.realmSet$isLocalId(p.id == null);

                    // A brand new row starts with one status change.
                    pin.realmSet$statusNumberOfChanges(1);
                }
            }

            // local true marks the pin as waiting for upload; server data (local false) clears
            // both flags, since the row now matches the server.
            pin.realmSet$needsRefresh(false);
            pin.realmSet$hasLocalChanges(local);

            if (local) {
                pin.realmSet$sameStatus(p.saveTheSameStatus);

                // The old status is compared before the status line below overwrites it. A change
                // entry is put at the top of the history when the status differs or the user chose
                // to save the same status again.
                if (!status.equals(pin.realmGet$status()) || pin.realmGet$sameStatus()) {
                    Change change = realm.createObject(Change.class);
                    change.realmSet$user(user);
                    change.realmSet$status(status);
                    change.realmSet$date(new Date());
                    pin.realmGet$history().add(0, change);
                }
            }
            pin.realmSet$status(status);


            pin.realmSet$canEdit(p.canEdit);

            pin.realmSet$sortStatus(p.status);


            pin.realmSet$latitude(p.latitude);
            pin.realmSet$longitude(p.longitude);
            pin.realmSet$userCurrentLatitude(p.userCurrentLatitude);
            pin.realmSet$userCurrentLongitude(p.userCurrentLongitude);
            pin.realmSet$houseNumber(p.location.houseNumber);
            pin.realmSet$street(p.location.street);
            pin.realmSet$unit(p.location.unit);
            pin.realmSet$city(p.location.city);
            pin.realmSet$zip(p.location.zip);
            pin.realmSet$state(p.location.state);
            pin.realmSet$country(p.location.country);
            pin.realmSet$user(user);
            pin.realmGet$customValues().clear();
            // Custom values are replaced, skipping unknown fields and appointment fields. For
            // "number" fields the raw value is cast to Double, so such values must arrive as
            // Double. Whole numbers are stored without a fraction: 3.0 becomes "3", while 2.5
            // stays "2.5".
            for (com.belnera.retrofit.Pin.CustomValue cv : p.customValues) {
                Field f = FieldHelper.getInstance().field(cv.definitionId);
                if (f == null || f.realmGet$type().equalsIgnoreCase("Appointment")) {
                    continue;
                }
                CustomValue customValue = realm.createObject(CustomValue.class);
                customValue.realmSet$field(f);
                if (cv.stringValue != null) {
                    customValue.realmSet$stringValue(cv.stringValue);
                }
                else {
                    if (f.realmGet$type().equalsIgnoreCase("number")) {
                        Double dv = (Double)cv.value;
                        if (dv % 1==0) customValue.realmSet$stringValue(String.valueOf(dv.longValue()));
                        else customValue.realmSet$stringValue(String.valueOf(dv));
                    }
                    else customValue.realmSet$stringValue(String.valueOf(cv.value));
                }
                pin.realmGet$customValues().add(customValue);
            }

            // Appointments are replaced wholesale by the server's list, keeping their server ids.
            pin.realmGet$appointments().clear();
            for (com.belnera.retrofit.Appointment a : p.appointments) {
                com.belnera.realm.Appointment app = realm.createObject(com.belnera.realm.Appointment.class);
                app.realmSet$id(a.id);
                app.realmSet$name(a.name);
                app.realmSet$location(a.location);
                app.realmSet$description(a.description);
                app.realmSet$start(a.start);
                app.realmSet$duration(a.duration);
                app.realmSet$userIdAssignedTo(a.userIdAssignedTo);
                pin.realmGet$appointments().add(app);
            }

            try {
                // A date that cannot be parsed keeps the previous updateDate; a row that never
                // gets one stays out of pins().
                pin.realmSet$updateDate(SDDefine.getSimpleServerFormat().parse(p.updateDate));
            } catch (ParseException e) {
                e.printStackTrace();
            }

            realm.copyToRealmOrUpdate(pin);
            realm.commitTransaction();


        return pin;
    }

    /**
     * Adds the appointment to the pin locally without an id, then uploads it; the id is filled in
     * only when the server accepts it. The caller must not be inside a Realm transaction.
     */
    public void addAppointment(Appointment a, Pin pin) {
        realm.beginTransaction();
        com.belnera.realm.Appointment app = realm.createObject(com.belnera.realm.Appointment.class);
        app.realmSet$name(a.name);
        app.realmSet$location(a.location);
        app.realmSet$description(a.description);
        app.realmSet$start(a.start);
        app.realmSet$duration(a.duration);
        app.realmSet$userIdAssignedTo(a.userIdAssignedTo);
        pin.realmGet$appointments().add(app);
        realm.copyToRealmOrUpdate(pin);
        realm.commitTransaction();

        uploadAppointmentToServer(a, app);
    }

    private void uploadAppointmentToServer(Appointment a, final com.belnera.realm.Appointment app) {
        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
        Call<Appointment> call = service.addAppointment(a);
        call.enqueue(new Callback<com.belnera.retrofit.Appointment>() {
            @Override
            public void onResponse(Call<Appointment> call, Response<com.belnera.retrofit.Appointment> response) {
                // The server's id is written onto the local appointment; a failed upload only
                // shows a toast, and the appointment stays without an id.
                if (response.code() < 400) {
                    Appointment res = response.body();
                    realm.beginTransaction();
                    app.realmSet$id(res.id);
                    realm.commitTransaction();
                }
            }

            @Override
            public void onFailure(Call<com.belnera.retrofit.Appointment> call, Throwable t) {
                ToastHelper.makeSingletoneToast(t.getMessage());
            }
        });
    }

    Timer timer = new Timer();

    /**
     * Bound to the looper of the thread that builds this helper, so syncRunnable runs tryToSync on
     * that same thread as the Realm.
     */
    private Handler handler = new Handler();
    private Runnable syncRunnable = new Runnable() {
        @Override
        public void run() {
            tryToSync();
        }
    };

    /**
     * Asks the server to delete every pin inside the polygon. The callback gets null on success,
     * "error" for an HTTP error, and "Connection Error" when the call fails; local Realm rows are
     * not changed here.
     */
    public void bulkDelete(List<LatLng> polygon, final AsyncCallback<String> callback) {
        BulkInput input = new BulkInput();
        input.boundingpoligon = polygon;

        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
        Call<JSONObject> call = service.bulkDelete(input);

        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    callback.onOperationCompleted(null);
                } else{
                    callback.onOperationCompleted("error");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.onOperationCompleted("Connection Error");
            }
        });
    }

    /**
     * Sets the given status on every pin inside the polygon on the server; the callback values are
     * the same as for bulkDelete, and local rows change only when later syncs bring the new data.
     */
    public void bulkStatus(String status,List<LatLng> polygon, final AsyncCallback<String> callback) {
        BulkInput input = new BulkInput();
        input.boundingpoligon = polygon;

        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
        Call<JSONObject> call = service.bulkStatus(status,input);

        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    callback.onOperationCompleted(null);
                } else{
                    callback.onOperationCompleted("error");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.onOperationCompleted("Connection Error");
            }
        });
    }

    /**
     * Reassigns every pin inside the polygon to the given user name on the server, reporting
     * through the callback the same way as bulkDelete.
     */
    public void bulkReassign(String username, List<LatLng> polygon, final AsyncCallback<String> callback) {
        BulkInput input = new BulkInput();
        input.boundingpoligon = polygon;

        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
        Call<JSONObject> call = service.bulkReassign(username,input);

        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                if (response.isSuccessful()) {
                    callback.onOperationCompleted(null);
                } else{
                    callback.onOperationCompleted("error");
                }
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                callback.onOperationCompleted("Connection Error");
            }
        });
    }


    /**
     * Gets from the server how many pins lie inside the polygon. An HTTP error or a failed call
     * also reports 0, so the caller cannot tell a failure from an empty area.
     */
    public void bulkCount(List<LatLng> polygon, final AsyncCallback<Integer> callback) {
        BulkInput input = new BulkInput();
        input.boundingpoligon = polygon;

        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
        Call<Integer> call = service.bulkCount(input);

        call.enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                if (response.isSuccessful()) {
                    callback.onOperationCompleted(response.body());
                } else{
                    callback.onOperationCompleted(0);
                }
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
                callback.onOperationCompleted(0);
            }
        });
    }
}
