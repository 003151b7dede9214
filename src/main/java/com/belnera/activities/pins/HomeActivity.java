/*
 * Hosts the main screen: a drawer and a toolbar around one fragment container that shows the map,
 * the pin list or a drawer page. onCreate starts the helper fetches and the user profile request,
 * and the profile callback identifies the user to analytics, support chat, push tags and chat.
 * onStart connects the location client and registers the push receiver, and onStop undoes both.
 * Location fixes and status updates go out to fragments that registered as listeners. Sub-screens
 * started for a result report back through onActivityResult, which passes each request code on to
 * the map and list fragments. Chat messages and pushes both set an unread marker that swaps the
 * menu icon.
 */
package com.belnera.activities.pins;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.model.LatLng;
import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.activities.LeadsImportActivity;
import com.belnera.chat.core.ChatService;
import com.belnera.chat.ui.fragments.DialogsFragment;
import com.belnera.fragments.AppointmentsFragment;
import com.belnera.fragments.list.PinsListFragment;
import com.belnera.fragments.listeners.SPLocationListener;
import com.belnera.fragments.listeners.StatusListener;
import com.belnera.fragments.map.SPMapFragment;
import com.belnera.fragments.misc.LeaderboadFragment;
import com.belnera.fragments.misc.NavigationDrawerFragment;
import com.belnera.fragments.misc.SettingsFragment;
import com.belnera.gcm.QuickBloxTokenTask;
import com.belnera.gcm.TokenTask;
import com.belnera.helpers.managers.ChurnZero;
import com.belnera.helpers.managers.FieldHelper;
import com.belnera.helpers.managers.PinHelper;
import com.belnera.helpers.managers.ReportManager;
import com.belnera.helpers.managers.SettingsHelper;
import com.belnera.helpers.managers.StatusHelper;
import com.belnera.helpers.managers.TerritoryHelper;
import com.belnera.helpers.managers.TrackingHelper;
import com.belnera.helpers.managers.UserHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.CommonHelpers;
import com.belnera.helpers.misc.FanOutHelper;
import com.belnera.helpers.misc.NetworkHelper;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.helpers.misc.ToastHelper;
import com.belnera.realm.Pin;
import com.belnera.retrofit.Me;
import com.belnera.retrofit.Status;
import com.kissmetrics.sdk.KISSmetricsAPI;
import com.onesignal.OneSignal;
import com.quickblox.chat.QBChatService;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;
import com.segment.analytics.Analytics;
import com.segment.analytics.Traits;
import com.zopim.android.sdk.api.ZopimChat;
import com.zopim.android.sdk.model.VisitorInfo;

import java.util.ArrayList;
import java.util.List;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.OrFilter;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main container activity
 */
public class HomeActivity extends SPActivity
        implements PinsListFragment.OnPinListItemSelectedListener,
        SPMapFragment.MapFragmentListener,
        LocationListener,
        SPLocationListener.LocationNotificationSource,
        NavigationDrawerFragment.OnNavigationDrawerItemSelectedListener,
        SettingsFragment.SettingsListener,
        StatusListener.StatusNotificationSource,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {


    /**
     * The Request Code for Add a pin
     */
    private static final int ADD_PIN = 12345;
    /**
     * The Request Code for Edit a pin
     */
    private static final int EDIT_PIN_CODE = 1212;
    /**
     * Request code to pick a filter from a list
     */
    private final static int FILTER_REQUEST = 11122;
    /**
     * Request code for the lead import screen. onActivityResult refreshes pins and territories for
     * it only when the screen returns RESULT_OK.
     */
    private final static int LEAD_MACHINE = 12346;
    /**
     * Maximum number of pins that can be shared
     */
    private final static int MAX_PINS_COUNT_FOR_SHARE = 150;
    /**
     * Created in initToolbar, which runs inside onCreate. onPostCreate, onConfigurationChanged and
     * the unread-icon code rely on it being set by then.
     */
    ActionBarDrawerToggle mDrawerToggle;
    private WebView webView;
    /**
     * Built once in createGoogleApiClient, connected in onStart and disconnected in onStop. For
     * that reason onResume and onPause check isConnected before they touch location updates.
     */
    GoogleApiClient mGoogleApiClient;
    /**
     * Pin that should be centered when map is shown
     */
    private Pin mPinCenter;
    /**
     * Current pins list fragment
     */
    private PinsListFragment mPinsListFragment;
    /**
     * Current map fragment instance
     */
    private SPMapFragment mMapFragment;
    /**
     * List of fragments who listen for location change events
     */
    private ArrayList<SPLocationListener> mLocationListeners = new ArrayList<SPLocationListener>();
    /**
     * List of fragments who lister for status change events
     */
    private ArrayList<StatusListener> mStatusListeners = new ArrayList<StatusListener>();
    /**
     * Reference to last found location
     */
    private Location mLocation;
    /**
     * Reference to the last location managed
     */
    private Location mLastLocation;

    /**
     * Bound by HomeActivity$$ViewInjector when ButterKnife.inject runs in onCreate. It stays null
     * before setContentView and inject.
     */
    @InjectView(R.id.toolbar)
    Toolbar mToolbar;
    @InjectView(R.id.drawer_layout)
    DrawerLayout mNavigationDrawerLayout;
    /**
     * Request code for the pin detail screen. A PIN_DETAIL_RESULT_OK answer that carries a pin id
     * recenters the map on that pin.
     */
    private static final int PIN_DETAIL_REQUEST_CODE = 12341;
    /**
     * Found by its layout id in onCreate. Calling initUI rebuilds the drawer rows, for example
     * after the profile arrives or the unread marker changes.
     */
    NavigationDrawerFragment navigationDrawer;
    /**
     * Created in onCreate, registered for local NEW_MESSAGE broadcasts in onStart and unregistered
     * in onStop.
     */
    PushBroadcastReceiver pushBroadcastReceiver;
    private static final int MAPOPTIONS_REQUESTCODE = 99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //init the helpers
        FieldHelper.getInstance().fetchFields();
        UserHelper.getInstance().fetchUsers();
        StatusHelper.getInstance().fetchStatuses();
        SettingsHelper.getInstance().fetchSettings();
        // Marks territories for a refetch. The profile callback sets the flag again when the user
        // has territory rights.
        TerritoryHelper.getInstance().needsRefresh = true;
        TrackingHelper.getInstance().fetchUserConfiguration(null);
        TrackingHelper.getInstance().sendUserLocation();

        //init the broadcast receiver
        pushBroadcastReceiver = new PushBroadcastReceiver();
        // Both values are read from shared preferences. With no stored EMAIL, the profile request
        // and every identify step below are skipped.
        final String email = SPHelper.getInstance().getSharer().getString("EMAIL", null);
        final String company = SPHelper.getInstance().getSharer().getString("COMPANY", null);

        if (email != null) {
            // Fetches the signed-in user's profile through SPActivity. Every identify step below
            // waits for this result, and the callback also uses navigationDrawer, which is
            // assigned later in onCreate.
            me(true, new AsyncCallback<Me>() {
                @Override
                public void onOperationCompleted(final Me result) {
                    //segment
                    Traits ts = new Traits()
                            .putName(result.firstName + " " + result.lastName)
                            .putEmail(email);
                    // Joins company and user id with a bar. For example, company "north" and user
                    // 42 give "north|42", and a null company gives "null|42".
                    String id = company + "|" + result.userId;
                    Analytics
                            .with(HomeActivity.this)
                            .identify(id, ts, null);
                    KISSmetricsAPI.sharedAPI().identify(email);
                    VisitorInfo visitorData = new VisitorInfo.Builder()
                            .name(result.fullName())
                            .email(result.emailAddress)
                            .build();
                    // Prefills the support chat visitor with the profile's full name and email.
                    ZopimChat.setVisitorInfo(visitorData);

                    new TokenTask(HomeActivity.this).execute();
                    // Caches the display name under "fullname" in the same preferences that hold
                    // EMAIL and COMPANY.
                    SPHelper.getInstance().getSharer().edit().
                            putString("fullname", result.firstName + " " + result.lastName).commit();
                    // Only users with chat rights log in to chat. onStart repeats the same check
                    // against the cached SPActivity Me.
                    if (result.canAccessChat) {
                        loginToChat(email, company, result.firstName + " " + result.lastName);
                    }
                    if (result.canAccessTerritories) {
                        TerritoryHelper.getInstance().needsRefresh = true;
                    }
                    // The drawer may have been built before Me arrived: rebuild its rows for these rights.
                    navigationDrawer.initUI();

                    // If put throws a JSONException, no tags are sent and the error is only
                    // logged.
                    try {
                        JSONObject oneSignalTags = new JSONObject();
                        oneSignalTags.put("email", result.emailAddress);
                        oneSignalTags.put("companyName", company);
                        oneSignalTags.put("userId", result.userId);
                        OneSignal.sendTags(oneSignalTags);
                    } catch (JSONException e) {
                        Log.e("ONE_SIGNAL", "Failed to send tags " + e.getLocalizedMessage());
                    }
                }
            });
        }
        // setContentView must come before ButterKnife.inject, because inject looks up the toolbar
        // and drawer in this layout.
        setContentView(R.layout.activity_home);
        ButterKnife.inject(this);
        navigationDrawer = (NavigationDrawerFragment) getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer);

        // Runs on the first launch only. It defaults status_count_key to true and territory_key to
        // false, then clears first_run so later launches keep any values changed since.
        if (SPHelper.getInstance().getSharer().getBoolean("first_run", true)) {
            SPHelper.getInstance().getSharer().edit().
                    putBoolean("status_count_key", true).commit();
            SPHelper.getInstance().getSharer().edit().
                    putBoolean("territory_key", false).commit();
            SPHelper.getInstance().getSharer().edit().
                    putBoolean("first_run", false).commit();
        }

        // initToolbar needs the injected views. It also shows the first fragment when the
        // container is empty.
        initToolbar();
        //locations
        createGoogleApiClient();

    }

    /**
     * Builds the location client only once, so a repeat call keeps the existing client, but it
     * always rebuilds the location request.
     */
    void createGoogleApiClient() {
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        createLocationRequest();
    }

    LocationRequest mLocationRequest;

    protected void createLocationRequest() {
        // Asks for high-accuracy fixes about every 10000 ms, and accepts them as often as every
        // 5000 ms when they are available sooner.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(10000);
        mLocationRequest.setFastestInterval(5000);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    /**
     * Called only when fine location permission is known to be granted. Fixes then arrive in
     * onLocationChanged with this activity as the listener.
     */
    protected void startLocationUpdatesInternal() {
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient,
                mLocationRequest, this);
    }

    /**
     * Matched in onRequestPermissionsResult, where a grant starts location updates.
     */
    final int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 446;

    /**
     * With the permission held, updates start at once. Otherwise the system prompt is requested,
     * behind a rationale dialog when the platform says one should be shown, and updates start from
     * onRequestPermissionsResult after a grant.
     */
    protected void startLocationUpdates() {
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this).setMessage("PinMapper can't work without location permission")
                                .setPositiveButton("Grant permission", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ActivityCompat
                                                .requestPermissions(HomeActivity.this,
                                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                                        MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
                                    }
                                })
                                .setNegativeButton("Proceed", null);

                // Choosing Proceed only closes the dialog, and location updates stay off until
                // this method runs again.
                builder.create().show();

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }
        } else {

            startLocationUpdatesInternal();
        }
    }

    /**
     * Request code for the phone state permission, which subscribeForPush needs before it runs
     * QuickBloxTokenTask.
     */
    final int MY_PERMISSIONS_REQUEST_READ_PHONE_STATE = 447;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Answers to a fragment's request (the report's storage permission) go on to that fragment.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A cancelled request gives empty result arrays, and a denied one gives a non-granted
        // first entry. In both cases updates or push registration stay off, and nothing here asks
        // again.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startLocationUpdatesInternal();

                }
                return;
            }

            case MY_PERMISSIONS_REQUEST_READ_PHONE_STATE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // This is the same task subscribeForPush runs when the permission is already
                    // held.
                    new QuickBloxTokenTask(this).execute();
                }
                return;
            }
        }
    }

    /**
     * Removes this activity as the fix listener. onPause calls it only while the client is
     * connected.
     */
    protected void stopLocationUpdates() {
        LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
    }

    /**
     * Tries to sign in to chat. Any sign-in error falls through to a sign-up with the same user,
     * and either success leads on to subscribeForPush.
     */
    public void loginToChat(final String email, final String company, String fullName) {
        ChatService.getInstance().addConnectionListener(chatConnectionListener);
        final QBUser user = new QBUser();
        user.setLogin(email);
        user.setEmail(email);
        user.setPassword(email);
        // The company goes into both the custom data and the website field of the chat user.
        user.setCustomData(company);
        user.setWebsite("http://pinmapper.example/" + company);
        user.setFullName(fullName);
        QBUsers.signIn(user).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                // After sign-in, updateUser sends the local name, company and website fields to
                // the account. Both of its outcomes are ignored.
                user.setOldPassword(email);
                QBUsers.updateUser(user).performAsync(new QBEntityCallback<QBUser>() {
                    @Override
                    public void onSuccess(QBUser qbUser, Bundle bundle) {

                    }

                    @Override
                    public void onError(QBResponseException error) {
                    }
                });
                // Push subscription starts right after sign-in, without waiting for the update to
                // finish.
                subscribeForPush();
            }

            @Override
            public void onError(QBResponseException error) {
                // Any sign-in error, not only an unknown account, leads to a sign-up attempt.
                signupForChat(user);
            }
        });
    }

    /**
     * Each time chat connects, it adds a listener for chat and group chat messages that raises the
     * unread marker.
     */
    ConnectionListener chatConnectionListener = new ConnectionListener() {

        @Override
        public void connected(XMPPConnection xmppConnection) {
            StanzaFilter filter = new OrFilter(MessageTypeFilter.GROUPCHAT, MessageTypeFilter.CHAT);
            xmppConnection.addAsyncStanzaListener(new StanzaListener() {
                @Override
                public void processPacket(Stanza packet) {
                    Message message = (Message) packet;
                    // Saves the unread marker before it touches any views, so onStart can restore
                    // the icon if the screen was stopped when the message came.
                    SharedPreferences.Editor e = SPHelper.getInstance().getSharer().edit();
                    e.putBoolean("unread", true);
                    e.commit();
                    // Async stanza listeners run off the main thread, so the view changes are
                    // posted to the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mNavigationDrawerLayout.invalidate();
                            mDrawerToggle.setDrawerIndicatorEnabled(false);
                            mToolbar.setNavigationIcon(R.drawable.menunew);
                            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    mNavigationDrawerLayout.openDrawer(Gravity.LEFT);
                                }
                            });
                            mDrawerToggle.syncState();
                            // initUI runs here only while the drawer fragment is attached, unlike
                            // invalidateDot, which always calls it.
                            if (navigationDrawer.isAdded())
                                navigationDrawer.initUI();
                        }
                    });
                }
            }, filter);
        }

        @Override
        public void authenticated(XMPPConnection xmppConnection, boolean b) {
        }

        @Override
        public void connectionClosed() {
        }

        @Override
        public void connectionClosedOnError(Exception e) {

        }

        @Override
        public void reconnectionSuccessful() {

        }

        @Override
        public void reconnectingIn(int i) {

        }

        @Override
        public void reconnectionFailed(Exception e) {

        }
    };

    /**
     * A sign-up failure is only logged, so chat and push stay off until the next login attempt.
     */
    private void signupForChat(QBUser user) {

        QBUsers.signUp(user).performAsync(new QBEntityCallback<QBUser>() {
            @Override
            public void onSuccess(QBUser qbUser, Bundle bundle) {
                subscribeForPush();
            }

            @Override
            public void onError(QBResponseException error) {
                Log.e("chat", error.getLocalizedMessage());
            }
        });
    }

    /**
     * Follows the same pattern as startLocationUpdates for READ_PHONE_STATE. The token task runs
     * at once if the permission is held, and otherwise after a grant in
     * onRequestPermissionsResult.
     */
    private void subscribeForPush() {

        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                AlertDialog.Builder builder =
                        new AlertDialog.Builder(this).setMessage("PinMapper needs your device id to enable push notifications")
                                .setPositiveButton("Grant permission", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ActivityCompat
                                                .requestPermissions( HomeActivity.this,
                                                        new String[]{Manifest.permission.READ_PHONE_STATE},
                                                        MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
                                    }
                                })
                                .setNegativeButton("Proceed", null);

                builder.create().show();

            } else {

                // No explanation needed, we can request the permission.
                ActivityCompat
                        .requestPermissions(this,
                                new String[]{Manifest.permission.READ_PHONE_STATE},
                                MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            }
        } else {

            new QuickBloxTokenTask(this).execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Recolors the filter icon only when the menu exists and its second item is the filter
        // action. When checkFilter is true, the orange icon is shown.
        if (homeMenu != null && homeMenu.size() >= 2 && homeMenu.getItem(1).getItemId() == R.id.action_filter) {
            if (SPHelper.getInstance().checkFilter()) {
                homeMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_filter_orange));
            }
            else {
                homeMenu.getItem(1).setIcon(getResources().getDrawable(R.drawable.def_a_ic_filter));
            }
        }
        // Updates run only while the screen is visible and are stopped again in onPause. If the
        // client is not connected yet, onConnected starts them instead.
        if (mGoogleApiClient.isConnected()) {
            startLocationUpdates();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mGoogleApiClient.isConnected()) {
            stopLocationUpdates();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        //since we have the drawer toggle, we need to sync before work with it.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        //sync the drawer state if the configuration changes
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onStart() {
        super.onStart();
        webView = FanOutHelper.getWebView(this);
        // connect returns at once. onConnected later reads the last location and starts updates.
        mGoogleApiClient.connect();
        // The receiver is registered only between onStart and onStop. Broadcasts sent outside that
        // window only show up through the saved unread flag.
        LocalBroadcastManager.getInstance(this).registerReceiver(pushBroadcastReceiver, new IntentFilter("NEW_MESSAGE"));
        // A push that came while this screen was stopped (or closed) only set "unread".
        if (SPHelper.getInstance().getSharer().getBoolean("unread", false)) {
            invalidateDot();
        }
        // Uses the profile cached in SPActivity. While it is still null, chat login is left to the
        // profile callback from onCreate.
        Me me = SPActivity.Me;
        final String company = SPHelper.getInstance().getSharer().getString("COMPANY", null);
        if (me != null && me.canAccessChat) {

            loginToChat(me.emailAddress, company, me.fullName());
        }

    }

    @Override
    public void onStop() {
        // Unregisters before super.onStop, which pairs it with the registration in onStart.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushBroadcastReceiver);
        super.onStop();
        // Ends the location client's session. onStart connects it again.
        mGoogleApiClient.disconnect();
    }

    /**
     * Needs the injected toolbar and drawer. It also picks the first content fragment when nothing
     * has been restored into the container.
     */
    public void initToolbar() {
        if (mToolbar != null) {
            mToolbar.setTitle(R.string.app_name);
            setSupportActionBar(mToolbar);
        }
        // The toggle links the drawer to the toolbar. The overridden open and close callbacks only
        // call through to it.
        mDrawerToggle = new ActionBarDrawerToggle(this, mNavigationDrawerLayout, mToolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

            }
        };
        // Show Map if nothing is on the fragment
        if (getSupportFragmentManager().findFragmentById(R.id.container) == null) {

            // When offline, the screen starts on the list, and otherwise on the map.
            if (SPHelper.getInstance().isOffline()) {
                onListSelected();
            } else {
                onMapSelected();
            }


        }

        // Turns off the built-in indicator and replaces it with the menu drawable. A tap then goes
        // to the listener below, which opens the start drawer.
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        final Drawable drawable = ResourcesCompat.getDrawable(getResources(), R.drawable.menu, getTheme());
        mDrawerToggle.setHomeAsUpIndicator(drawable);
        mDrawerToggle.setToolbarNavigationClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNavigationDrawerLayout.openDrawer(Gravity.START);
            }
        });
        mNavigationDrawerLayout.setDrawerListener(mDrawerToggle);
        // menu is the normal icon. invalidateDot switches to menunew to mark unread chat, and
        // opening the chat page switches it back.
        mToolbar.setNavigationIcon(R.drawable.menu);
    }

    /**
     * Shows the unread state: it swaps in the menunew icon, keeps taps opening the drawer and
     * rebuilds the drawer rows. It must run on the UI thread after initToolbar and onCreate's
     * drawer lookup.
     */
    void invalidateDot() {
        mNavigationDrawerLayout.invalidate();
        mDrawerToggle.setDrawerIndicatorEnabled(false);
        mToolbar.setNavigationIcon(R.drawable.menunew);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigationDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });
        mDrawerToggle.syncState();
        navigationDrawer.initUI();
    }

    /**
     * A fragment is registering for location changes to be notified of a change
     */
    @Override
    public void onRegistered(SPLocationListener listener) {
        // There is no duplicate check, so a listener registered twice is notified twice for each
        // fix.
        mLocationListeners.add(listener);
    }

    /**
     * A fragment is registering for status changes to be notified of a change
     */
    @Override
    public void onRegistered(StatusListener listener) {

        mStatusListeners.add(listener);
    }

    /**
     * A fragment is unregistering for status changes
     */
    @Override
    public void onUnregistered(StatusListener listener) {
        // Removes the first matching entry. A listener that was never registered leaves the list
        // unchanged.
        mStatusListeners.remove(listener);
    }

    /**
     * Location change and notify listeners
     */
    @Override
    public void onLocationChanged(Location location) {
        // Keeps the latest fix for the add and edit intents, then notifies listeners in the order
        // they registered.
        mLocation = location;

        // Listeners must not register or unregister during this loop, or the list iterator throws
        // ConcurrentModificationException.
        for (SPLocationListener listener : mLocationListeners) {
            listener.onLocationChanged(location);
        }
    }

    /**
     * Notify the listeners of a new status
     */
    @Override
    protected void onStatusesUpdated(List<Status> statuses) {
        super.onStatusesUpdated(statuses);
        // Every registered listener gets the same list object, in the order they registered.
        for (StatusListener listener : mStatusListeners) {
            listener.onStatusUpdated(statuses);
        }
    }

    /**
     * Territories are updated. Map fragment can redraw them
     */
    @Override
    protected void onTerritoriesUpdated() {
        super.onTerritoriesUpdated();

        // The redraw runs only while the map fragment is attached. Old shapes are cleared first so
        // territories are not drawn twice.
        if (mMapFragment != null && mMapFragment.isAdded()) {
            mMapFragment.clearTerritories();
            mMapFragment.drawTerritories();
        }
    }

    /**
     * Pin data has been updated. Bubble these notifications to the fragments
     */
    @Override
    protected void onPinsChanged() {
        super.onPinsChanged();

        // Each fragment refreshes only while it is attached, and both can refresh on the same
        // change.
        if (mMapFragment != null && mMapFragment.isAdded()) {
            mMapFragment.fetchPins();
        }

        if (mPinsListFragment != null && mPinsListFragment.isAdded()) {
            mPinsListFragment.refresh();
        }
    }

    /**
     * Saved in onCreateOptionsMenu so onResume can recolor the filter icon. It stays null until
     * the menu is first created.
     */
    private Menu homeMenu;

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {

        super.onPrepareOptionsMenu(menu);
        menu.setGroupVisible(R.id.home_menu_group, true);

        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.home, menu);
        // Items are picked by position. Items 0 and 1 are hidden when offline, and item 1 is the
        // filter, which turns orange when checkFilter is true.
        if (SPHelper.getInstance().isOffline()) {
            menu.getItem(0).setVisible(false);
            menu.getItem(1).setVisible(false);
        } else if (SPHelper.getInstance().checkFilter()) {
            menu.getItem(1).setIcon(getResources().getDrawable(R.drawable.ic_filter_orange));
        }

        homeMenu = menu;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        //hide keyboard
        CommonHelpers.hideKeyboard(this);

        // The four handled actions return true. Any other item returns whatever the superclass
        // reports.
        boolean shouldPropagate = true;

        switch (item.getItemId()) {
            case R.id.action_navigate_list_view:
                track("pins", "switchToList");
                ChurnZero.getInstance().trackEvent("Mobile List View", null);
                onListSelected();
                shouldPropagate = true;
                break;
            case R.id.action_filter:
                track("pins", "filter");
                showFilter();
                shouldPropagate = true;
                break;
            case R.id.add_pin:
                askIfAdd();
                shouldPropagate = true;
                break;
            case R.id.action_map:
                track("pins", "switchToMap");
                onMapSelected();
                shouldPropagate = true;
                break;
            default:
                shouldPropagate = super.onOptionsItemSelected(item);
                break;
        }
        return shouldPropagate;
    }

    /**
     * Option positions map to actions: 0 adds a pin, 1 starts selecting pins on the map, and 2
     * opens lead import. Lead import is listed only when Me allows it, and Boolean.TRUE.equals
     * treats a null flag as no.
     */
    private void askIfAdd() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.MyAlertDialogStyle);
        builder.setTitle("Select Action");
        List<String> items = new ArrayList<>();
        items.add("Add Pin");
        items.add("Select Pins");
        if (Me != null && Boolean.TRUE.equals(Me.canAccessLeadMachine))
            items.add("Lead Machine");
        builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which - the number of the selected value
                switch (which) {
                    case 0:
                        showAddPin();
                        break;
                    case 1:
                        // Selecting pins needs the map to be attached. From the list view this
                        // choice does nothing.
                        if (mMapFragment != null && mMapFragment.isAdded()) {
                            mMapFragment.startDrawing();
                        }
                        break;
                    case 2:
                        onLeadMachineSelected();
                        break;
                }
            }
        })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {

                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                }).show();
    }

    @Override
    public void onNavigationItemClicked(final int itemId) {

        mNavigationDrawerLayout.closeDrawers();
        CommonHelpers.hideKeyboard(this);
        Fragment mSelectedFragment = null;

        // Drawer positions are 0 home (the list when offline, else the map), 1 leaderboard, 2 chat
        // dialogs, 3 appointments and 4 settings. Any other id selects no page.
        switch (itemId) {
            case 0:
                if (SPHelper.getInstance().isOffline())
                    onListSelected();
                else {
                    onMapSelected();

                }
                break;
            case 1:
                ChurnZero.getInstance().trackEvent("Mobile Leaderboard", null);
                mSelectedFragment = LeaderboadFragment.getInstance();
                break;
            case 2:
                ChurnZero.getInstance().trackEvent("Mobile Chat Accessed", null);
                // Opening chat clears the unread marker, restores the normal menu icon and
                // rebuilds the drawer rows.
                mNavigationDrawerLayout.invalidate();
                mDrawerToggle.setDrawerIndicatorEnabled(false);
                mToolbar.setNavigationIcon(R.drawable.menu);
                mDrawerToggle.syncState();
                SharedPreferences.Editor e = SPHelper.getInstance().getSharer().edit();
                e.putBoolean("unread", false);
                e.commit();
                navigationDrawer.initUI();
                mSelectedFragment = DialogsFragment.getInstance();
                break;
            case 3:
                ChurnZero.getInstance().trackEvent("Mobile Appointments Viewed", null);
                mSelectedFragment = AppointmentsFragment.newInstance();
                break;
            case 4:
                mSelectedFragment = SettingsFragment.getInstance();
                break;

        }

        // Choosing any item other than chat logs out of the chat service when it is logged in, and
        // the result is ignored.
        if (itemId != 2 && QBChatService.getInstance().isLoggedIn()) {
            QBChatService.getInstance().logout(new QBEntityCallback<Void>() {
                @Override
                public void onSuccess(Void aVoid, Bundle bundle) {

                }

                @Override
                public void onError(QBResponseException e) {

                }
            });
        }

        //leave the map just like that.
        if (mSelectedFragment != null) {
            // Pages are added to the back stack, so Back returns to the content shown before.
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager
                    .beginTransaction()
                    .replace(R.id.container, mSelectedFragment)
                    .addToBackStack(null);

            transaction.commit();
        }
    }

    @Override
    public void onPinListItemSelected(Pin pin) {
        onViewPinDetailsClicked(pin);
    }

    /**
     * User tapped map. Show new add pin fragment.
     */
    @Override
    public void onMapClicked(LatLng point, boolean fullAddress) {
        track("pins", "addMap");
        SPHelper.getInstance().setTappedOnRoof();

        // This Location, with an empty provider name, only carries the tapped coordinates to
        // AddEditActivity.
        Location newLocation = new Location("");
        newLocation.setLatitude(point.latitude);
        newLocation.setLongitude(point.longitude);
        showAddPin(newLocation, fullAddress);
    }




    @Override
    public void onEditClicked(Pin pin) {
        Intent intent = new Intent(this, AddEditActivity.class);
        // Passes the pin id rather than the Realm object, along with the latest fix, which is null
        // before any fix arrives.
        intent.putExtra("pinId", pin.realmGet$id());
        intent.putExtra("mUserLocation", mLocation);
        intent.putExtra("edit", true);
        startActivityForResult(intent, EDIT_PIN_CODE);
    }

    @Override
    public void onViewPinDetailsClicked(Pin pin) {
        // A pin that is no longer valid in Realm is ignored, because its id can't be read.
        if (pin.isValid()) {
            Intent detailIntent = new Intent(this, PinDetailActivity.class);
            detailIntent.putExtra("pin_id", pin.realmGet$id());
            startActivityForResult(detailIntent, PIN_DETAIL_REQUEST_CODE);
        }
    }

    @Override
    public void logOutRequested() {
        showLogin();
    }

    @Override
    public void shareReport() {
        sendReport();
    }

    public void onMapSelected() {
        // Reuses the map fragment once it exists, so mPinCenter only seeds a new instance.
        // setCurrentlySelectedPin hands the pin to an existing one as well.
        mMapFragment = (mMapFragment != null) ? mMapFragment : SPMapFragment.getInstance(mPinCenter);
        mMapFragment.setCurrentlySelectedPin(mPinCenter);
        //set title
        mToolbar.setTitle(R.string.map);

        //List view may still be on the back stack
        FragmentManager fragmentManager = getSupportFragmentManager();
        // Clearing the whole back stack first makes the map the root content. Back from the map
        // then leaves the activity instead of showing the list.
        fragmentManager.popBackStackImmediate(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);

        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .replace(R.id.container, mMapFragment);

        transaction.commit();
    }

    public void onListSelected() {
        // The list fragment is reused and goes on the back stack, so Back returns to what was
        // shown before. onMapSelected clears that stack later.
        mPinsListFragment = (mPinsListFragment != null) ? mPinsListFragment : PinsListFragment.getInstance();

        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction()
                .replace(R.id.container, mPinsListFragment)
                .addToBackStack(null);
        transaction.commit();
    }

    /**
     * A null location leaves out map_clicked_loc, as on the plus-button path. fulladdress and the
     * user's last fix are always sent.
     */
    public void showAddPin(Location pinLocation, boolean fullAddress) {

        Intent intent = new Intent(HomeActivity.this, AddEditActivity.class);
        if (pinLocation != null) {
            intent.putExtra("map_clicked_loc", pinLocation);
        }
        intent.putExtra("fulladdress", fullAddress);
        intent.putExtra("mUserLocation", mLocation);
        startActivityForResult(intent, ADD_PIN);
    }

    @Override
    public void onBackPressed() {
        // Pass on back events that affect the map
        if (mMapFragment != null && mMapFragment.isAdded() && mMapFragment.mCurrentlySelectedUnit != null) {
            mMapFragment.mCurrentlySelectedUnit = null;
            mMapFragment.showUnitPanel(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        super.onActivityResult(requestCode, resultCode, data);
        //child fragments are supposed to handle their own stuff independently. BUT, some of the stuff are
        //being achieved on home from other places other than home. i.e FILTER (from search, home), STATUS (from list, home)...
        if (requestCode == PIN_DETAIL_REQUEST_CODE) {
            // The details page asked to show the pin: center it on the map
            if (resultCode == PinDetailActivity.PIN_DETAIL_RESULT_OK) {
                // Without data there is no pin id, so nothing is centered. Zoom 19 is saved so the
                // map opens close in on the chosen pin.
                if (data != null) {
                    String pinId = data.getStringExtra("pin_detail");
                    mPinCenter = PinHelper.getInstance().pin(pinId);
                    SPHelper.getInstance().getSharer().edit().putInt("last_zoom",19).commit();
                    onMapSelected();
                }
            }


            // The map fragment also gets every detail result, whatever its result code, as long as
            // it is attached.
            if (mMapFragment != null && mMapFragment.isAdded()) {
                mMapFragment.onActivityResult(requestCode, resultCode, data);
            }
            return;

        } else if (requestCode == FILTER_REQUEST || requestCode == EDIT_PIN_CODE || requestCode == ADD_PIN) {

            // Filter, edit and add results go to each attached fragment, so the list and the map
            // can both handle the same result.
            if (mPinsListFragment != null && mPinsListFragment.isAdded()) {
                mPinsListFragment.onActivityResult(requestCode, resultCode, data);
            }

            if (mMapFragment != null && mMapFragment.isAdded()) {
                mMapFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == LEAD_MACHINE && resultCode == RESULT_OK) {
            // A finished import made new pins, and a territory when asked.
            onPinsChanged();
            // Passing a null callback means the territory refetch is not awaited here.
            TerritoryHelper.getInstance().fetchTerritories(null);
        }

    }

    public void showFilter() {

        // Filtering needs a connection. When offline, a toast is shown and the filter screen never
        // opens.
        if (!NetworkHelper.isOnline()) {
            ToastHelper.makeSingletoneToast(R.string.error_no_internet_connection);
        } else {
            Intent filterIntent = new Intent(this, NewFilterActivity.class);
            startActivityForResult(filterIntent, FILTER_REQUEST);
        }
    }

    public void sendReport() {
        generatePinReport();
    }

    /**
     * Generates a pin report and offers to share the resulting file.
     */
    public void generatePinReport() {
        // An indeterminate progress dialog stays up until the report callback dismisses it, on
        // success or failure.
        final MaterialDialog progressDialog = new MaterialDialog.Builder(this)
                .title(R.string.please_wait)
                .content(R.string.generating_report)
                .progress(true,0)
                .show();

        // The report holds at most MAX_PINS_COUNT_FOR_SHARE pins, which is 150.
        new ReportManager(MAX_PINS_COUNT_FOR_SHARE, this).generatePinReport(new AsyncCallback<Uri>() {
            @Override
            public void onOperationCompleted(Uri xlsUri) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                // No file: the request or the write failed, so there is nothing to share.
                if (xlsUri == null) {
                    ToastHelper.makeSingletoneToast("The report could not be generated");
                    return;
                }
                try {
                    // Shares the file with any app that handles ACTION_SEND and grants it read
                    // access to the uri. If no app can take it, the mail toast is shown.
                    Intent mailIntent = new Intent(Intent.ACTION_SEND);
                    mailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    mailIntent.putExtra(Intent.EXTRA_SUBJECT, "Spreadsheet");
                    mailIntent.putExtra(Intent.EXTRA_STREAM, xlsUri);
                    mailIntent.setType("text/html");
                    startActivity(mailIntent);
                } catch (ActivityNotFoundException anfe) {
                    ToastHelper.makeSingletoneToast(R.string.toast_mail_app_not_installed);
                }

            }
        });
    }

    @Override
    public void onStartSessionRecreation() {
        // empty implementation
    }

    @Override
    public void onFinishSessionRecreation(boolean success) {
        // empty implementation
    }

    void onLeadMachineSelected() {
        Intent intent = new Intent(this, LeadsImportActivity.class);
        startActivityForResult(intent, LEAD_MACHINE);
    }

    public void showAddPin() {
        track("pins", "addPlus");

        showAddPin(null, true);
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // getLastLocation can return null when no fix is cached, so mLocation may stay null until
        // onLocationChanged runs.
        mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        mLocation = mLastLocation;
        // Asks for the permission here if it is missing. Updates then start from
        // onRequestPermissionsResult.
        startLocationUpdates();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d("location", "connection suspended");
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        Log.d("location", "connection failed");
    }

    /**
     * Local broadcasts are delivered on the main thread, so onReceive can call invalidateDot
     * directly for each NEW_MESSAGE.
     */
    private class PushBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("MESSAGE_EXTRA");

            invalidateDot();

        }
    }

}
