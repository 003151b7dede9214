/*
 * Signs the user in against the API and keeps the credentials for later reuse. login builds a
 * service authorised with a token made from company, username and password, calls the login
 * endpoint, and on success stores the returned user in SPActivity.Me and the credentials in
 * default shared preferences. refreshToken repeats login with the credentials LocalUser reads
 * back. initialize has to run before getInstance, which returns null until then.
 */
package com.belnera.helpers.managers;

import android.content.Context;
import android.preference.PreferenceManager;

import com.belnera.SPActivity;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.models.LocalUser;
import com.belnera.retrofit.Me;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class Auth {
    private static Auth instance;
    private final Context context;

    public Auth(Context context) {
        this.context = context;
    }

    public static void initialize(Context context) {
        instance = new Auth(context);
    }

    /**
     * Checks the credentials with api/me. On success they are stored as the signed-in user and
     * SPActivity.Me is set; the callback gets whether they were accepted.
     */
    public void login(final String username, final String password, final String company, final AsyncCallback<Boolean> callback) {
        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.authToken(company, username, password));
        service.login().enqueue(new Callback<Me>() {
            @Override
            public void onResponse(Call<Me> call, Response<Me> response) {
                // A 2xx reply with an empty body counts as a failure, so SPActivity.Me is never
                // set to null here.
                boolean success = response.isSuccessful() && response.body() != null;
                if (success) {
                    SPActivity.Me = response.body();
                    // These keys are shared with other readers; ChurnZero reads EMAIL from the
                    // same preferences.
                    PreferenceManager.getDefaultSharedPreferences(context).edit()
                            .putString("EMAIL", username)
                            .putString("PASSWORD", password)
                            .putString("COMPANY", company)
                            .apply();
                    // Runs after the preferences edit, whose in-memory values apply() updates at
                    // once, so the held LocalUser is dropped only once the new credentials are
                    // readable.
                    LocalUser.setInstance(null);
                }
                callback.onOperationCompleted(success);
            }

            @Override
            public void onFailure(Call<Me> call, Throwable t) {
                // Network errors report false, the same as rejected credentials.
                callback.onOperationCompleted(false);
            }
        });
    }

    /**
     * Signs in again with the stored credentials.
     */
    public void refreshToken(final AsyncCallback<Boolean> callback) {
        LocalUser user = LocalUser.getInstance(context);
        login(user.getEmail(), user.getPassword(), user.getCompany(), callback);
    }

    public static Auth getInstance() {
        return instance;
    }

}
