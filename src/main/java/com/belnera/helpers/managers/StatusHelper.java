/*
 * fetchStatuses reads the company's pin statuses from the server. saveStatuses then keeps that
 * list in lastFetched and parses each colour. It upserts one Realm Status per name with its order,
 * KPI group, colour and two PNG circles, and afterwards a broadcast tells the screens. status and
 * statuses read back from the same Realm, and the icon maps are emptied on each save.
 */
package com.belnera.helpers.managers;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.belnera.SPActivity;
import com.belnera.SPApplication;
import com.belnera.helpers.misc.CommonHelpers;
import com.belnera.models.LocalUser;
import com.belnera.realm.Status;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.realm.Realm;
import io.realm.Sort;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Keeps the company's pin statuses in Realm, with a round icon in each status colour, and the
 * decoded icons cached by status name.
 */
public class StatusHelper {

    /**
     * Pixel edges of the big and small PNG circles stored with each status.
     */
    private static final int ICON_SIZE = 48;
    private static final int SMALL_ICON_SIZE = 24;

    private static StatusHelper instance;

    public final Map<String, Bitmap> smallIcons = new HashMap<>();
    public final Map<String, Bitmap> bigIcons = new HashMap<>();
    /**
     * The statuses of the last fetch, as the server sent them.
     */
    public List<com.belnera.retrofit.Status> lastFetched = new ArrayList<>();

    /**
     * Opened once for the singleton. A Realm instance may be used only on the thread that opened
     * it, so all methods must run there; Retrofit delivers the callback below on the Android main
     * thread.
     */
    private final Realm realm = Realm.getDefaultInstance();

    public static StatusHelper getInstance() {
        if (instance == null) {
            instance = new StatusHelper();
        }
        return instance;
    }

    public Status status(String name) {
        // findFirst gives null when no status has this name, which saveStatuses uses to decide
        // whether to create one.
        return realm.where(Status.class).equalTo("name", name).findFirst();
    }

    public List<Status> statuses() {
        // Sorted by the server's order. Realm results stay live, so they reflect later saves.
        return realm.where(Status.class).findAllSorted("order", Sort.ASCENDING);
    }

    /**
     * GET api/statuses, then stores them and tells the screens.
     */
    public void fetchStatuses() {
        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(SPApplication.getInstance()).getAuthToken());
        service.statuses().enqueue(new Callback<List<com.belnera.retrofit.Status>>() {
            @Override
            public void onResponse(Call<List<com.belnera.retrofit.Status>> call, Response<List<com.belnera.retrofit.Status>> response) {
                if (response.isSuccessful() && response.body() != null) {
                    saveStatuses(response.body());
                    // Sent only after the commit, so receivers read the new statuses.
                    SPActivity.notifyChanged(SPApplication.getInstance(), SPActivity.ACTION_STATUSES_UPDATED);
                }
            }

            @Override
            public void onFailure(Call<List<com.belnera.retrofit.Status>> call, Throwable t) {
            }
        });
    }

    /**
     * Statuses are matched by name. Existing ones are updated in place, new names are created with
     * the name as primary key, and stored statuses missing from the list are kept.
     */
    void saveStatuses(List<com.belnera.retrofit.Status> statuses) {
        lastFetched = statuses;
        smallIcons.clear();
        bigIcons.clear();
        // One transaction covers the whole list, so readers see the old set or the new one.
        realm.beginTransaction();
        for (com.belnera.retrofit.Status s : statuses) {
            // The parsed colour is also written onto the server object, so lastFetched carries it
            // too.
            s.realColor = CommonHelpers.parseColor(s.color);
            Status status = status(s.name);
            if (status == null) {
                status = realm.createObject(Status.class, s.name);
            }
            status.realmSet$order(s.order);
            status.realmSet$kpiGroupName(s.kpiGroupName);
            status.realmSet$color(s.realColor);
            status.realmSet$iconBytes(circle(s.realColor, ICON_SIZE));
            status.realmSet$smallIconBytes(circle(s.realColor, SMALL_ICON_SIZE));
        }
        realm.commitTransaction();
    }

    private static byte[] circle(int color, int size) {
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        // The radius is a pixel short of half, so the anti-aliased edge is not cut at the bitmap
        // border: 48 gives centre 24 and radius 23.
        new Canvas(bitmap).drawCircle(size / 2f, size / 2f, size / 2f - 1, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG keeps the transparent corners. Its compression is lossless, so the quality value has
        // no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
