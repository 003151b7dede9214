/*
 * Builds a new OkHttp client and Retrofit service on each createService call, with an interceptor
 * that adds the Basic auth header and watches responses. When a call made with a token gets 401
 * and has no forceAuth header, onLoggedOut posts to the main thread, shows the logged-out dialog
 * over the current SPActivity and opens the login screen once the dialog is dismissed. The static
 * loggingOut flag keeps several 401s arriving together from opening more than one dialog.
 */
package com.belnera.retrofit;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.SPApplication;
import com.belnera.helpers.managers.SpotioConfig;
import com.belnera.views.LoggedOutAlertDialogBuilder;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Makes Retrofit services for the backend at the configured API address, signed with Basic auth.
 * A 401 on any call but a login tells the user they were logged out and sends them to sign in.
 */
public class ServiceGenerator {

    /**
     * A marker header that lets a request opt out of the logout handling; the interceptor removes
     * it before the request is sent.
     */
    private static final String FORCE_AUTH = "forceAuth";

    /**
     * Read and written only inside the Runnable posted to the main looper and the dismiss
     * listener, both on the main thread.
     */
    private static boolean loggingOut;

    public static <S> S createService(Class<S> serviceClass, final String authToken) {
        return createService(serviceClass, authToken, SpotioConfig.getInstance().apiAddress());
    }

    public static <S> S createService(Class<S> serviceClass, final String authToken, String baseUrl) {
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request original = chain.request();
                // The header is removed from the outgoing copy but checked on original below, so
                // it steers the client without reaching the server.
                Request.Builder builder = original.newBuilder().removeHeader(FORCE_AUTH);
                if (authToken != null) {
                    // The token goes in exactly as given after "Basic ", so it must already be the
                    // encoded credentials; a null token sends no header.
                    builder.header("Authorization", "Basic " + authToken);
                }
                Response response = chain.proceed(builder.build());
                // With no token there is no session to lose, so a 401 on an anonymous call is only
                // returned to the caller.
                if (response.code() == 401 && original.header(FORCE_AUTH) == null && authToken != null) {
                    onLoggedOut();
                }
                return response;
            }
        }).build();

        // Per Retrofit's rules, a baseUrl with a path must end with "/" or build throws; Gson maps
        // the JSON bodies to the service's types.
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(serviceClass);
    }

    private static void onLoggedOut() {
        // The interceptor runs on an OkHttp thread, so the dialog work is posted to the main
        // looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final Activity activity = SPApplication.getInstance().currentActivity;
                // When a dialog is already up or the current activity is not an SPActivity,
                // nothing is shown and the flag stays as it was, so a later 401 tries again.
                if (loggingOut || !(activity instanceof SPActivity)) {
                    return;
                }
                loggingOut = true;
                new LoggedOutAlertDialogBuilder(activity)
                        .show(activity.getString(R.string.logged_out_title), activity.getString(R.string.logged_out_message))
                        .setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Cleared before the login screen opens, so a later 401 can warn
                                // again.
                                loggingOut = false;
                                ((SPActivity) activity).showLogin();
                            }
                        });
            }
        });
    }
}
