/*
 * Base activity that the app's screens extend. It caches the signed-in user in the static Me
 * field, fetches it through SpotioEndpoint when needed, and clears it along with the stored
 * credentials on logout. While started, each instance listens for the three local broadcasts that
 * notifyChanged sends and turns them into the overridable hooks onStatusesUpdated,
 * onTerritoriesUpdated and onPinsChanged. Its lifecycle methods count the started screens and
 * record the resumed one in SPApplication.currentActivity.
 */
package com.belnera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.belnera.activities.initialization.LogInActivity;
import com.belnera.chat.core.ApplicationSessionStateCallback;
import com.belnera.helpers.managers.StatusHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.models.LocalUser;
import com.belnera.retrofit.Me;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;
import com.belnera.retrofit.Status;
import com.quickblox.chat.QBChatService;
import com.segment.analytics.Analytics;
import com.segment.analytics.Properties;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Base of the app's screens: the signed-in user, analytics, logout, and the hooks that run when
 * statuses, territories or pins change.
 */
public abstract class SPActivity extends AppCompatActivity implements ApplicationSessionStateCallback {

    /**
     * Actions of the local broadcasts that notifyChanged sends; onStart registers the receiver for
     * all three.
     */
    public static final String ACTION_STATUSES_UPDATED = "com.belnera.STATUSES_UPDATED";
    public static final String ACTION_TERRITORIES_UPDATED = "com.belnera.TERRITORIES_UPDATED";
    public static final String ACTION_PINS_CHANGED = "com.belnera.PINS_CHANGED";

    /**
     * Signed-in user shared by every screen in the process; me fills it and showLogin sets it back
     * to null.
     */
    public static Me Me;
    /**
     * Number of screens between onStart and onStop; onStop never lowers it below 0.
     */
    public static int sessionDepth = 0;

    /**
     * Set in onDestroy so that a user fetch finishing afterwards skips its callback.
     */
    protected boolean isDestroyed;

    private final BroadcastReceiver changeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_STATUSES_UPDATED.equals(intent.getAction())) {
                // Statuses arrive with the list StatusHelper last fetched, not with data carried
                // in the intent.
                onStatusesUpdated(StatusHelper.getInstance().lastFetched);
            } else if (ACTION_TERRITORIES_UPDATED.equals(intent.getAction())) {
                onTerritoriesUpdated();
            } else {
                // Any other action lands here; the filter built in onStart lets only the pins
                // action reach this branch.
                onPinsChanged();
            }
        }
    };

    /**
     * Tells every screen that started listening that this kind of data changed.
     */
    public static void notifyChanged(Context context, String action) {
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(action));
    }

    @Override
    protected void onStart() {
        super.onStart();
        sessionDepth++;
        IntentFilter filter = new IntentFilter(ACTION_STATUSES_UPDATED);
        filter.addAction(ACTION_TERRITORIES_UPDATED);
        filter.addAction(ACTION_PINS_CHANGED);
        // Registered here and removed in onStop, so the hooks run only while the screen is
        // started; LocalBroadcastManager does not replay broadcasts sent while the screen was
        // stopped.
        LocalBroadcastManager.getInstance(this).registerReceiver(changeReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (sessionDepth > 0) {
            sessionDepth--;
        }
        LocalBroadcastManager.getInstance(this).unregisterReceiver(changeReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SPApplication.getInstance().currentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the field only while it still points here, so an entry another screen has already
        // set is left in place.
        if (SPApplication.getInstance().currentActivity == this) {
            SPApplication.getInstance().currentActivity = null;
        }
    }

    @Override
    protected void onDestroy() {
        isDestroyed = true;
        super.onDestroy();
    }

    /**
     * The signed-in user: the one fetched before, else fetched now. The callback runs only on success.
     */
    public void me(AsyncCallback<Me> callback) {
        me(false, callback);
    }

    /**
     * With force false and a cached user, the callback runs at once. Otherwise the user is fetched
     * with the stored auth token, cached, and its external payments id is saved to shared
     * preferences. A failed or empty response runs nothing.
     */
    public void me(boolean force, final AsyncCallback<Me> callback) {
        if (Me != null && !force) {
            callback.onOperationCompleted(Me);
            return;
        }
        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
        service.me().enqueue(new Callback<Me>() {
            @Override
            public void onResponse(Call<Me> call, Response<Me> response) {
                if (response.isSuccessful() && response.body() != null) {
                    Me = response.body();
                    SPHelper.getInstance().getSharer().edit()
                            .putString("ExternalPaymentsSystemId", Me.externalPaymentsSystemId).apply();
                    // A destroyed screen still fills the cache; only its callback is skipped.
                    if (!isDestroyed) {
                        callback.onOperationCompleted(Me);
                    }
                }
            }

            @Override
            public void onFailure(Call<Me> call, Throwable t) {
            }
        });
    }

    public void track(String category, String action) {
        // The action becomes the Segment event name and the category is sent as a property.
        Analytics.with(this).track(action, new Properties().putValue("category", category));
    }

    /**
     * Forgets the signed-in user and opens the sign-in screen in a new task.
     */
    public void showLogin() {
        // LogInActivity checks these three keys to skip its form, so removing them makes the
        // sign-in screen show the form again.
        SPHelper.getInstance().getSharer().edit().remove("EMAIL").remove("PASSWORD").remove("COMPANY").apply();
        LocalUser.getInstance(this).logout();
        Me = null;
        // The chat session is closed only when one is open.
        if (QBChatService.getInstance().isLoggedIn()) {
            QBChatService.getInstance().logout(null);
        }
        Intent intent = new Intent(this, LogInActivity.class);
        // Clearing the task leaves no earlier screen for Back to return to.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Fetches the statuses; onStatusesUpdated follows when they arrive.
     */
    public void requestStatuses(boolean force) {
        // Fetches when forced or when nothing is cached. Otherwise the hook runs at once with the
        // last fetched list, before this method returns.
        if (force || StatusHelper.getInstance().statuses().isEmpty()) {
            StatusHelper.getInstance().fetchStatuses();
        } else {
            onStatusesUpdated(StatusHelper.getInstance().lastFetched);
        }
    }

    /**
     * Does nothing by default and screens override it. The broadcast receiver and requestStatuses
     * both call it.
     */
    protected void onStatusesUpdated(List<Status> statuses) {
    }

    protected void onTerritoriesUpdated() {
    }

    protected void onPinsChanged() {
    }

    @Override
    public void onStartSessionRecreation() {
    }

    @Override
    public void onFinishSessionRecreation(boolean success) {
    }
}
