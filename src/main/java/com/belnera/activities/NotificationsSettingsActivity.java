/*
 * Lists the user's notification permissions as check rows and syncs toggles with the server.
 * onCreate binds the list, then fetches the permission list into mPermissions, which also backs
 * the adapter. A tap flips one entry's enabled flag locally and schedules an upload of the whole
 * list one second later. Each new tap cancels the pending upload. After the upload gets a
 * response, the list is fetched again, so the rows show what the server returns.
 */
package com.belnera.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.models.LocalUser;
import com.belnera.retrofit.NotificationPermissionType;
import com.belnera.retrofit.NotificationPermissionType.NotificationPermission;
import com.belnera.retrofit.ServiceGenerator;
import com.belnera.retrofit.SpotioEndpoint;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class NotificationsSettingsActivity extends SPActivity {

    @InjectView(R.id.notifications_settings_listview)
    ListView mNotificationsListView;

    private ArrayAdapter<NotificationPermission> mSettingsArrayAdapter;
    /**
     * Created during construction on the main thread, so posted runnables run there. putRunnable
     * holds the pending upload so a newer tap can cancel it.
     */
    final Handler handler = new Handler();
    Runnable putRunnable;

    /**
     * Shared by the adapter, the click listener and both network calls. The adapter is built on
     * this same list, so clearing or filling it and then calling notifyDataSetChanged is how the
     * rows update.
     */
    private List<NotificationPermission> mPermissions = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notifications_settings);
        ButterKnife.inject(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mSettingsArrayAdapter = new ArrayAdapter<NotificationPermission>(this, android.R.layout.simple_list_item_multiple_choice, mPermissions) {
            @Override
            @NonNull
            public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                CheckedTextView textView = (CheckedTextView) super.getView(position, convertView, parent);
                NotificationPermission notificationPermission = getItem(position);
                textView.setText(notificationPermission.title());
                ((ListView) parent).setItemChecked(position, notificationPermission.enabled);
                return textView;
            }
        };

        mNotificationsListView.setAdapter(mSettingsArrayAdapter);
        mNotificationsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Flips the model's enabled flag at once; the server only hears of it after the
                // delay below.
                NotificationPermission permission = mPermissions.get(position);

                permission.enabled = !permission.enabled;

                mSettingsArrayAdapter.notifyDataSetChanged();

                // debounce: only the last toggle within a second triggers the upload
                if (putRunnable != null)
                    handler.removeCallbacks(putRunnable);

                // Example: taps at 0 ms, 400 ms and 900 ms leave only the last runnable, which
                // uploads at 1900 ms with the final state of every row.
                handler.postDelayed(putRunnable = new Runnable() {
                    @Override
                    public void run() {
                        putNotificationPermissions();
                    }
                }, 1000);

            }
        });
        fetchNotificationsPermissions();
    }

    void fetchNotificationsPermissions() {
        SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());

        Call<NotificationPermissionType> call = service.notificationPermissionType();

        call.enqueue(new Callback<NotificationPermissionType>() {
            @Override
            public void onResponse(Call<NotificationPermissionType> call, Response<NotificationPermissionType> response) {
                // Retrofit also calls onResponse for HTTP error codes, with a null body. The list
                // is cleared first either way, so an error or an empty reply shows an empty list.
                if (response != null ) {
                    NotificationPermissionType notificationPermissionType = response.body();
                    mPermissions.clear();
                    if (notificationPermissionType != null && notificationPermissionType.notificationPermissionType != null)
                        mPermissions.addAll(notificationPermissionType.notificationPermissionType);
                    mSettingsArrayAdapter.notifyDataSetChanged();
                    Log.d("NotificationsSettings", "response");
                }
            }

            @Override
            public void onFailure(Call<NotificationPermissionType> call, Throwable t) {
                Log.d("NotificationsSettings", "failure");
            }
        });
    }


    /**
     * Sends the whole current list, not just the row that changed.
     */
    void putNotificationPermissions() {
        if (mPermissions != null ) {
            SpotioEndpoint service = ServiceGenerator.createService(SpotioEndpoint.class, LocalUser.getInstance(this).getAuthToken());
            NotificationPermissionType notificationPermissionType = new NotificationPermissionType(mPermissions);

            Call<Void> callPut = service.putNotificationPermission(notificationPermissionType);
            callPut.enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    // Re-fetches after any response, including an error status. On a network
                    // failure the local toggles stay as they are.
                    Log.d("NotificationsSettings", "put ok");
                    fetchNotificationsPermissions();
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    Log.d("NotificationsSettings", "put failure");
                }
            });
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;
        }

        // After onBackPressed the item is still passed to the superclass, and its result is
        // returned.
        return super.onOptionsItemSelected(item);
    }
}
