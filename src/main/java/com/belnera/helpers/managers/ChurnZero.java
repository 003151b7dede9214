/*
 * Sends usage events and contact attributes to an external tracking endpoint. Each public method
 * reads the account id and email from default shared preferences and fills a flat string map with
 * the fixed app key and an action name. It hands the map to send, which posts it without waiting
 * for or checking the reply. getInstance creates the single instance on first use.
 */
package com.belnera.helpers.managers;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnera.SPApplication;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ChurnZero {

    private static ChurnZero instance;
    private static final String appKey = "YOUR_CHURNZERO_APP_KEY";

    private ChurnZero() {}

    public static ChurnZero getInstance() {
        if(instance == null) {
            instance = new ChurnZero();
        }
        return instance;
    }

    /**
     * Created once per instance from the Retrofit object held in ChurnZeroService.
     */
    ChurnZeroService service = ChurnZeroService.retrofit.create(ChurnZeroService.class);

    public void trackEvent(String name, String description){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SPApplication.getInstance().getApplicationContext());
        // Falls back to "unknown" when no account id is stored; email is null until Auth.login has
        // saved one.
        String company = sharedPreferences.getString("ExternalPaymentsSystemId", "unknown");
        String email = sharedPreferences.getString("EMAIL", null);

        Map<String, String> map = new HashMap<>();
        map.put("appKey", appKey);
        map.put("accountExternalId", company);
        map.put("contactExternalId", email);
        // The action value picks the operation: trackEvent here, setAttribute and
        // incrementAttribute in the methods below.
        map.put("action", "trackEvent");
        map.put("eventName", name);
        map.put("description", description);

        send(map);
    }

    public void trackAttribute(String name, String value){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SPApplication.getInstance().getApplicationContext());
        String company = sharedPreferences.getString("ExternalPaymentsSystemId", "unknown");
        String email = sharedPreferences.getString("EMAIL", null);

        Map<String, String> map = new HashMap<>();
        map.put("appKey", appKey);
        map.put("accountExternalId", company);
        map.put("contactExternalId", email);
        map.put("action", "setAttribute");
        // Attributes are set on the contact, identified by email, rather than on the account.
        map.put("entity", "contact");
        map.put("name", name);
        map.put("value", value);

        send(map);
    }

    public void trackAttributeIncrement(String name){
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(SPApplication.getInstance().getApplicationContext());
        String company = sharedPreferences.getString("ExternalPaymentsSystemId", "unknown");
        String email = sharedPreferences.getString("EMAIL", null);

        Map<String, String> map = new HashMap<>();
        map.put("appKey", appKey);
        map.put("accountExternalId", company);
        map.put("contactExternalId", email);
        map.put("action", "incrementAttribute");
        map.put("entity", "contact");
        map.put("name", name);
        // The step is fixed at 1; a larger increase takes repeated calls.
        map.put("value", "1");

        send(map);
    }

    private void send(Map<String, String> map) {
        // Both callbacks are empty, so failed sends are dropped silently and nothing is retried.
        Call<Void> call = service.track(map);
        call.enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {

            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {

            }
        });
    }
}
