/*
 * Caches lead-import lookup data from the server behind one static instance, which `initialize`
 * must set before `getInstance` returns non-null. Each lookup (`imports`, `criteria`, `presets`,
 * `preset`) answers at once from its field when that field counts as fresh or filled. Otherwise it
 * enqueues a Retrofit call carrying the local user's auth token and passes the callback the
 * field's contents whether or not the call succeeded. A failed first fetch therefore yields an
 * empty list, or null for a preset name never loaded. `savePreset` updates the preset caches only
 * after the server accepts. `count` and `importLeads` send a polygon with search params and keep
 * no state.
 */
package com.belnera.helpers.managers;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonParser;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.models.LocalUser;
import com.belnera.retrofit.CriterionInfo;
import com.belnera.retrofit.LeadImport;
import com.belnera.retrofit.LeadImportInput;
import com.belnera.retrofit.LeadLatLon;
import com.belnera.retrofit.LeadSearchParam;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Manager for API Leads calls and in memory data.
 */
public class LeadsHelper {
    /**
     * Assigned only by `initialize`; `getInstance` returns null until then, and a second
     * `initialize` replaces the instance along with all its caches.
     */
    private static LeadsHelper instance;
    private Context context;

    public LeadsHelper(Context context) {
        this.context = context;
    }

    public static void initialize(Context context) {
        instance = new LeadsHelper(context);
    }

    public static LeadsHelper getInstance() {
        return instance;
    }

    /**
     * Starts empty and is replaced by the response body on success; a failed fetch leaves the
     * previous list in place.
     */
    List<LeadImport> imports = new ArrayList<>();
    List<CriterionInfo> criteria = new ArrayList<>();
    /**
     * Public so callers can set it back to true; the next `imports` call then fetches again
     * instead of answering from the list.
     */
    public boolean importsNeedRefresh = true;
    public boolean criteriaNeedRefresh = true;
    /**
     * Emptiness is the cache test, so while this list is empty every `presets` call goes to the
     * server, including after a successful reply with no names.
     */
    private List<String> presets = new ArrayList<>();
    /**
     * Set only by a successful presets fetch; `savePreset` checks it before appending a name.
     */
    private boolean presetsFetched = false;
    /**
     * Parameter lists per preset name, filled by `preset` and `savePreset`; nothing in this class
     * removes an entry.
     */
    private Map<String,List<LeadSearchParam>> presetsMap = new HashMap<>();

    public void imports(final AsyncCallback<List<LeadImport>> callback) {
        if(!importsNeedRefresh) {
            callback.onOperationCompleted(imports);
        } else {
            // A service is built per call, so each request carries whatever token the local user
            // holds at that moment.
            SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
            Call<List<LeadImport>> call = service.leadsImports();
            call.enqueue(new Callback<List<LeadImport>>() {
                @Override
                public void onResponse(Call<List<LeadImport>> call, Response<List<LeadImport>> response) {
                    if(response.isSuccessful()) {
                        imports = response.body();
                        importsNeedRefresh = false;
                    }
                    // Reached on error statuses too, in which case the callback gets the older
                    // cached list and the refresh flag stays true for a retry.
                    callback.onOperationCompleted(imports);
                }

                @Override
                public void onFailure(Call<List<LeadImport>> call, Throwable t) {
                    callback.onOperationCompleted(imports);
                }
            });
        }
    }

    public void criteria(final AsyncCallback<List<CriterionInfo>> callback) {
        if(!criteriaNeedRefresh) {
            callback.onOperationCompleted(criteria);
        } else {
            SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
            Call<List<CriterionInfo>> call = service.criteria();
            call.enqueue(new Callback<List<CriterionInfo>>() {
                @Override
                public void onResponse(Call<List<CriterionInfo>> call, Response<List<CriterionInfo>> response) {
                    if(response.isSuccessful()) {
                        List<CriterionInfo> cs = new ArrayList<>();
                        for(CriterionInfo ci : response.body()) {
                            // Keeps only criteria whose type is single or multi choice, ignoring
                            // case. Example: a reply typed [singlechoice, text, MultiChoice]
                            // caches the first and third.
                            if(ci.type.equalsIgnoreCase("singlechoice") || ci.type.equalsIgnoreCase("multichoice")) {
                                cs.add(ci);
                            }
                        }
                        // The filtered list replaces the cache in one assignment, so callers never
                        // see a half-built list.
                        criteria = cs;
                        criteriaNeedRefresh = false;
                    }
                    callback.onOperationCompleted(criteria);
                }

                @Override
                public void onFailure(Call<List<CriterionInfo>> call, Throwable t) {
                    callback.onOperationCompleted(criteria);
                }
            });
        }
    }

    public void presets(final AsyncCallback<List<String>> callback) {
        if(!presets.isEmpty()) {
            callback.onOperationCompleted(presets);
        } else {
            SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
            Call<List<String>> call = service.presets();
            call.enqueue(new Callback<List<String>>() {
                @Override
                public void onResponse(Call<List<String>> call, Response<List<String>> response) {
                    if(response.isSuccessful()){
                        // This becomes the list `savePreset` later appends to.
                        presets = response.body();
                        presetsFetched = true;
                    }
                    callback.onOperationCompleted(presets);
                }

                @Override
                public void onFailure(Call<List<String>> call, Throwable t) {
                    callback.onOperationCompleted(presets);
                }
            });
        }
    }

    public void preset(final String name, final AsyncCallback<List<LeadSearchParam>> callback) {
        // A name whose params are already cached is answered without a request.
        if(presetsMap.containsKey(name)) {
            callback.onOperationCompleted(presetsMap.get(name));
        } else {
            SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
            Call<List<LeadSearchParam>> call = service.preset(name);
            call.enqueue(new Callback<List<LeadSearchParam>>() {
                @Override
                public void onResponse(Call<List<LeadSearchParam>> call, Response<List<LeadSearchParam>> response) {
                    if(response.isSuccessful()) {
                        presetsMap.put(name, response.body());
                    }
                    // On error or failure this is the earlier cached value, or null if the name
                    // was never loaded.
                    callback.onOperationCompleted(presetsMap.get(name));
                }

                @Override
                public void onFailure(Call<List<LeadSearchParam>> call, Throwable t) {
                    callback.onOperationCompleted(presetsMap.get(name));
                }
            });
        }
    }

    /**
     * The caches change only after the server accepts the save; saving over a name replaces its
     * cached params. The name joins the list only once the list has been fetched.
     */
    public void savePreset(final String name, final List<LeadSearchParam> searchParams, final AsyncCallback<Boolean> callback) {
        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
        Call<Void> call = service.savePreset(name, searchParams);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                if(response.isSuccessful()) {
                    // Appending before a fetch would make the list non-empty, so `presets` would
                    // skip its fetch and return only the saved name. The contains check stops a
                    // duplicate when a preset is saved over.
                    if(presetsFetched && !presets.contains(name)) {
                        presets.add(name);
                    }
                    // Caches the caller's list object itself, so later changes to that list show
                    // up in `preset` results.
                    presetsMap.put(name, searchParams);
                    callback.onOperationCompleted(true);
                } else {
                    callback.onOperationCompleted(false);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                callback.onOperationCompleted(false);
            }
        });
    }

    /**
     * Converts the polygon into the request's lat/lon points, as `importLeads` does, and asks the
     * server how many leads match.
     */
    public void count(List<LatLng> polygon, List<LeadSearchParam> searchParams, final AsyncCallback<Integer> callback) {
        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
        LeadImportInput input = new LeadImportInput();
        List<LeadLatLon> p = new ArrayList<>();
        for(LatLng point : polygon) {
            LeadLatLon ll = new LeadLatLon();
            ll.lat = point.latitude;
            ll.lon = point.longitude;
            p.add(ll);
        }
        input.polygon = p;
        input.searchParams = searchParams;
        Call<Integer> call = service.count(input);
        call.enqueue(new Callback<Integer>() {
            @Override
            public void onResponse(Call<Integer> call, Response<Integer> response) {
                // An error status or a transport failure reports 0, which the callback cannot tell
                // apart from an area with no leads.
                int c = 0;
                if(response.isSuccessful()) {
                    c = response.body();
                }
                callback.onOperationCompleted(c);
            }

            @Override
            public void onFailure(Call<Integer> call, Throwable t) {
                callback.onOperationCompleted(0);
            }
        });
    }

    /**
     * The callback gets null on success and a message on any failure, so null is the success
     * signal.
     */
    public void importLeads(List<LatLng> polygon, List<LeadSearchParam> searchParams, String status,
                            boolean territory, String territoryName, boolean dnc, String userName, final AsyncCallback<String> callback) {
        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
        LeadImportInput input = new LeadImportInput();
        List<LeadLatLon> p = new ArrayList<>();
        for(LatLng point : polygon) {
            LeadLatLon ll = new LeadLatLon();
            ll.lat = point.latitude;
            ll.lon = point.longitude;
            p.add(ll);
        }
        input.polygon = p;
        input.searchParams = searchParams;
        // `territory` becomes `createTerritory`, `dnc` becomes `agreementSigned`, `userName`
        // becomes `userAssignedTo` and `status` becomes `targetStatus`.
        input.createTerritory = territory;
        input.territoryName = territoryName;
        input.agreementSigned = dnc;
        input.userAssignedTo = userName;
        input.targetStatus = status;
        Call<JSONObject> call = service.leadsImport(input);
        call.enqueue(new Callback<JSONObject>() {
            @Override
            public void onResponse(Call<JSONObject> call, Response<JSONObject> response) {
                String message = null;
                if(!response.isSuccessful()) {
                    // The default text stays if the error body cannot be read, is not a JSON
                    // object or lacks a string "message" field; the parse exception is swallowed.
                    message = "Something went wrong";
                    try {
                        JsonParser parser = new JsonParser();
                        message = parser.parse(response.errorBody().string()).getAsJsonObject().get("message").getAsString();
                    } catch (Exception e) {

                    }
                }
                // Success does not supply a message
                callback.onOperationCompleted(message);
            }

            @Override
            public void onFailure(Call<JSONObject> call, Throwable t) {
                // A transport failure gets its own fixed text, separate from server error
                // messages.
                callback.onOperationCompleted("Connection Error");
            }
        });
    }
}
