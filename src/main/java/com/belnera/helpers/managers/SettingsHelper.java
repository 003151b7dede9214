/*
 * Mirrors three server settings into Realm and reads them back by key. `fetchSettings` enqueues a
 * request unless one is already in flight. On success `saveSettings` upserts `dnc_agreement`,
 * `connect_google_drive` and `mapbox_enabled` in one transaction. `setting` queries the same Realm
 * instance and returns "" for any key not stored. That Realm is opened in the constructor, kept
 * for the helper's lifetime and closed in `finalize`.
 */
package com.belnera.helpers.managers;

import android.content.Context;

import com.belnera.models.LocalUser;
import com.belnera.realm.Setting;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;

import io.realm.Realm;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SettingsHelper {
    private static SettingsHelper instance;
    private Context context;
    Realm realm;
    /**
     * True while a request is in flight, so repeated calls do not stack requests; it is cleared on
     * response and on failure so a later call can fetch again.
     */
    private boolean fetching;

    public SettingsHelper(Context context) {
        this.context = context;
        realm = Realm.getDefaultInstance();
    }

    @Override
    protected void finalize() throws Throwable {
        realm.close();
        super.finalize();
    }

    public static void initialize(Context context) {
        instance = new SettingsHelper(context);
    }

    public static SettingsHelper getInstance() {
        return instance;
    }

    public String setting(String key) {
        Setting result = realm.where(Setting.class).equalTo("key", key).findFirst();
        // A stored null value is returned as null, not "".
        return result != null ? result.value : "";
    }

    public void fetchSettings() {
        if(!fetching) {
            fetching = true;
            SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(context).getAuthToken());
            Call<Map<String, Map<String, String>>> call = service.settings();
            call.enqueue(new Callback<Map<String, Map<String, String>>>() {
                @Override
                public void onResponse(Call<Map<String, Map<String, String>>> call, Response<Map<String, Map<String, String>>> response) {
                    if(response.isSuccessful()) {
                        saveSettings(response.body());
                    }
                    fetching = false;
                }

                @Override
                public void onFailure(Call<Map<String, Map<String, String>>> call, Throwable t) {
                    fetching = false;
                }
            });
        }
    }

    private void saveSettings(Map<String, Map<String, String>> map) {
        List<String> keys = Arrays.asList("dnc_agreement", "connect_google_drive", "mapbox_enabled");
        realm.beginTransaction();
        for(String k : keys) {
            // A key missing from the response leaves its stored setting untouched; a missing
            // "value" entry stores null.
            Map<String, String> m = map.get(k);
            if(m != null) {
                String v = m.get("value");
                Setting s = realm.where(Setting.class).equalTo("key", k).findFirst();
                if(s == null) {
                    // The key is passed as the new object's primary key.
                    s = realm.createObject(Setting.class, k);
                }
                s.value = v;
                realm.copyToRealmOrUpdate(s);
            }
        }
        realm.commitTransaction();
    }
}
