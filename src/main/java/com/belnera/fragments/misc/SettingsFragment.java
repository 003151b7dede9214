/*
 * Runs the settings screen. Rows for user management, report sharing and find-my-team are shown
 * only when the cached SPActivity.Me grants them, and the click handlers either open another
 * activity or first fetch Me and act on its permissions. Sharing a report goes through a
 * write-storage permission check: the host's SettingsListener.shareReport is called at once if the
 * permission is held, otherwise after a grant arrives in onRequestPermissionsResult. The host
 * activity must implement SettingsListener, which also receives logout requests.
 */
package com.belnera.fragments.misc;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import butterknife.InjectView;
import butterknife.OnClick;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.activities.AboutActivity;
import com.belnera.activities.FindMyTeamSettingsActivity;
import com.belnera.activities.NotificationsSettingsActivity;
import com.belnera.activities.UsersHierarchyActivity;
import com.belnera.activities.pins.CompanyImagesActivity;
import com.belnera.fragments.SPFragment;
import com.belnera.helpers.managers.ChurnZero;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.ToastHelper;
import com.belnera.retrofit.Me;
import com.zendesk.sdk.model.access.AnonymousIdentity;
import com.zendesk.sdk.model.access.Identity;
import com.zendesk.sdk.network.impl.ZendeskConfig;
import com.zendesk.sdk.support.SupportActivity;
import com.zopim.android.sdk.prechat.ZopimChatActivity;

public class SettingsFragment extends SPFragment {

    // region ::: Injections
    @InjectView(R.id.settings_users_container)
    RelativeLayout usersContainer;

    @InjectView(R.id.settings_reports_container)
    RelativeLayout reportsContainer;

    @InjectView(R.id.settings_findmyteam_container)
    RelativeLayout fmtContainer;
    @InjectView(R.id.settings_docs_container)
    RelativeLayout companyDocsContainer;
    /**
     * Request code passed to requestPermissions; onRequestPermissionsResult acts only when the
     * same code comes back.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_STORAGE = 448;
    // endregion

    // region ::: Private Fields
    private SettingsListener mListener;
    // endregion

    // region ::: Instantiations
    public static SettingsFragment getInstance() {
        // Each call builds a new fragment with no arguments.
        return new SettingsFragment();
    }
    // endregion

    // region ::: Lifecycle
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement SettingsListener.
        mListener = (SettingsFragment.SettingsListener)activity;
    }
    // endregion

    @Override
    public View getRootView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    @Override
    public void initUI() {
        // Without this, onCreateOptionsMenu below is not called for this fragment.
        setHasOptionsMenu(true);
        getActionBar().setTitle(R.string.settings);
        
        // Visibility uses the cached Me. When Me is null, all three rows are hidden.
        usersContainer.setVisibility(SPActivity.Me != null && SPActivity.Me.canManageUsers ? View.VISIBLE : View.GONE);
        reportsContainer.setVisibility(SPActivity.Me != null && SPActivity.Me.canShareReports ? View.VISIBLE : View.GONE);
        fmtContainer.setVisibility(SPActivity.Me != null && SPActivity.Me.canAccessFindMyTeam ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items already in the menu, so the bar shows only settings_menu.
        menu.clear();
        inflater.inflate(R.menu.settings_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    // region ::: Events
    @OnClick(R.id.settings_users_container)
    public void onUsersClick() {
        // The click still re-checks canManageUsers on the Me delivered to the callback. If it is
        // false, a toast is shown and nothing is tracked or opened.
        getSPActivity().me(true, new AsyncCallback<Me>() {
            @Override
            public void onOperationCompleted(Me result) {
                if(!result.canManageUsers){
                    ToastHelper.makeSingletoneToast("You don't have permissions to manage users");
                    return;
                }
                ChurnZero.getInstance().trackEvent("Mobile User Management Accessed",null);
                Intent hierarchy = new Intent(getActivity(), UsersHierarchyActivity.class);
                startActivity(hierarchy);
            }
        });
    }

    public void shareReport() {
        // There are three outcomes. If the permission is held, the listener shares at once. If a
        // rationale should be shown, a dialog offers to request it, and "Proceed" just closes the
        // dialog without sharing. Otherwise the permission is requested directly. In both request
        // cases sharing waits for onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                        .setMessage("Spotio needs to save generated report")
                        .setPositiveButton("Grant permission", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Uses the fragment's own requestPermissions, so the answer comes
                                // back to this fragment's onRequestPermissionsResult.
                                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
                            }
                        });
                builder.setNegativeButton("Proceed", null);
                builder.create().show();
            } else {
                // No explanation needed, we can request the permission.
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_STORAGE);
            }
        } else
            mListener.shareReport();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Other request codes are ignored. A denial or a cancelled request (empty arrays) leaves
        // the report unshared without any message.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    mListener.shareReport();
                }
                break;
            }
        }
    }

    @OnClick(R.id.settings_reports_container)
    public void onReportClick() {
        // The event is tracked and shareReport runs only when the fetched Me allows sharing
        // reports; otherwise a toast explains why.
        getSPActivity().me(new AsyncCallback<Me>() {
            @Override
            public void onOperationCompleted(Me result) {
                if (!result.canShareReports) {
                    ToastHelper.makeSingletoneToast("You don't have permission to share reports");
                    return;
                }
                ChurnZero.getInstance().trackEvent("Mobile Email Report",null);
                shareReport();
            }
        });

    }

    @OnClick(R.id.settings_docs_container)
    public void onDocsClick() {
        ChurnZero.getInstance().trackEvent("Mobile Company Docs Accessed",null);
        Intent intent = new Intent(getActivity(), CompanyImagesActivity.class);
        // The activity receives its screen title through the "TITLE" extra.
        intent.putExtra("TITLE", "Company Docs");
        startActivity(intent);
    }

    @OnClick(R.id.settings_about_container)
    public void onAboutClick(){
        ChurnZero.getInstance().trackEvent("Mobile About Accessed",null);
        Intent intent = new Intent(getActivity(), AboutActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.settings_findmyteam_container)
    public void onFindMyTeamSettingsClick(){
        Intent intent = new Intent(getActivity(), FindMyTeamSettingsActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.settings_notifications_container)
    public void onNotificationsClick(){
        ChurnZero.getInstance().trackEvent("Mobile Notifications Accessed",null);
        Intent intent = new Intent(getActivity(), NotificationsSettingsActivity.class);
        startActivity(intent);
    }

    @OnClick(R.id.settings_help_container)
    public void onHelpClick() {
        ChurnZero.getInstance().trackEvent("Mobile Support Forums Accessed",null);
        // The tracking event is sent before Me is fetched. The support screen opens only after the
        // callback has set the support identity.
        getSPActivity().me(new AsyncCallback<Me>() {
            @Override
            public void onOperationCompleted(Me result) {

                // The identity is rebuilt from the user's full name and email on each click, so
                // the support session matches the current Me.
                Identity identity = new AnonymousIdentity.Builder()
                        .withNameIdentifier(result.fullName())
                        .withEmailIdentifier(result.emailAddress)
                        .build();
                // The identity is set before the support screen is shown, so that screen is opened
                // under this user's identity.
                ZendeskConfig.INSTANCE.setIdentity(identity);
                new SupportActivity.Builder()
                        .show(getActivity());
            }
        });
    }

    @OnClick(R.id.settings_feedback_container)
    public void onFeedbackClick() {
        ChurnZero.getInstance().trackEvent("Mobile Chat with Us Accessed",null);
        startActivity(new Intent(getActivity(), ZopimChatActivity.class));
    }

    @OnClick(R.id.logout)
    public void onLogOutClicked() {
        ChurnZero.getInstance().trackEvent("Mobile Log Out",null);
        // The fragment only tracks the logout; the host activity carries it out through the
        // listener.
        mListener.logOutRequested();
    }
    // endregion

    // region ::: Settings Fragment Listener
    /**
     * Defines the events that can be raised from this fragment.
     */
    public interface SettingsListener {
        void logOutRequested();
        /**
         * Called only after write-storage permission is known to be granted, either right away in
         * shareReport or from onRequestPermissionsResult.
         */
        void shareReport();
    }
    // endregion
}
