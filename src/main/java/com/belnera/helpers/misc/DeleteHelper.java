package com.belnera.helpers.misc;

import android.app.Activity;

import com.belnera.SPActivity;
import com.belnera.helpers.managers.PinHelper;
import com.belnera.models.LocalUser;
import com.belnera.realm.Pin;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;

import io.realm.Realm;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Deletes a pin on the server and then from Realm. The callback gets null when the pin is gone,
 * or the error text when it was kept.
 */
public class DeleteHelper {

    public static void deletePin(final Pin pin, final Activity activity, final AsyncCallback<String> callback) {
        if (!pin.isValid()) {
            callback.onOperationCompleted("This pin no longer exists");
            return;
        }
        // A pin that never reached the server has nothing to delete there.
        if (pin.realmGet$isLocalId()) {
            deleteLocal(pin, activity);
            callback.onOperationCompleted(null);
            return;
        }

        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(activity).getAuthToken());
        service.deletePin(pin.realmGet$id()).enqueue(new Callback<Void>() {
            @Override
            public void onResponse(Call<Void> call, Response<Void> response) {
                // 404: the server no longer has it either.
                if (response.code() < 400 || response.code() == 404) {
                    deleteLocal(pin, activity);
                    ToastHelper.makeSingletoneToast("Pin deleted");
                    callback.onOperationCompleted(null);
                } else {
                    fail("The pin could not be deleted", callback);
                }
            }

            @Override
            public void onFailure(Call<Void> call, Throwable t) {
                fail("The pin could not be deleted: " + t.getMessage(), callback);
            }
        });
    }

    private static void deleteLocal(Pin pin, Activity activity) {
        if (pin.isValid()) {
            Realm realm = PinHelper.getInstance().realm;
            realm.beginTransaction();
            pin.deleteFromRealm();
            realm.commitTransaction();
        }
        SPActivity.notifyChanged(activity, SPActivity.ACTION_PINS_CHANGED);
    }

    private static void fail(String message, AsyncCallback<String> callback) {
        ToastHelper.makeSingletoneToast(message);
        callback.onOperationCompleted(message);
    }
}
