package com.belnera.helpers.managers;

import com.belnera.SPActivity;
import com.belnera.SPApplication;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.models.LocalUser;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;
import com.belnera.retrofit.Territory;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps the company's territories from the last fetch and tells the screens when a fetch brings
 * new ones.
 */
public class TerritoryHelper {

    private static TerritoryHelper instance;

    /**
     * Set when the kept territories may be out of date; the next territories() call fetches them.
     */
    public boolean needsRefresh;

    private List<Territory> territories = new ArrayList<>();

    public static TerritoryHelper getInstance() {
        if (instance == null) {
            instance = new TerritoryHelper();
        }
        return instance;
    }

    /**
     * The kept territories, at once (empty before the first fetch). When needsRefresh is set a
     * fetch starts too, and ACTION_TERRITORIES_UPDATED follows when it has brought them.
     */
    public List<Territory> territories() {
        if (needsRefresh) {
            fetchTerritories(null);
        }
        return territories;
    }

    /**
     * GET api/territories. On success keeps them and tells the screens; the callback (if any) then
     * gets the kept territories, the old ones when the fetch failed.
     */
    public void fetchTerritories(final AsyncCallback<List<Territory>> callback) {
        // Cleared now so that calls made while this fetch runs do not start another one.
        needsRefresh = false;
        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(SPApplication.getInstance()).getAuthToken());
        service.territories().enqueue(new Callback<List<Territory>>() {
            @Override
            public void onResponse(Call<List<Territory>> call, Response<List<Territory>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    territories = response.body();
                    SPActivity.notifyChanged(SPApplication.getInstance(), SPActivity.ACTION_TERRITORIES_UPDATED);
                } else {
                    needsRefresh = true;
                }
                if (callback != null) {
                    callback.onOperationCompleted(territories);
                }
            }

            @Override
            public void onFailure(Call<List<Territory>> call, Throwable t) {
                needsRefresh = true;
                if (callback != null) {
                    callback.onOperationCompleted(territories);
                }
            }
        });
    }
}
