/*
 * Final step of a lead import, reached with map points, a lead count and search params in the
 * intent extras. The screen shows the count, a default status and user, a territory option and a
 * do-not-call option. The user and status rows open pick-lists that replace mUserEmail and
 * mStatus. The import menu item passes every choice to LeadsHelper.importLeads. A null error ends
 * the activity with RESULT_IMPORTED, and any other error is shown as a toast.
 */
package com.belnera.activities;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.google.android.gms.maps.model.LatLng;
import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.helpers.managers.LeadsHelper;
import com.belnera.helpers.managers.SettingsHelper;
import com.belnera.helpers.managers.StatusHelper;
import com.belnera.helpers.managers.UserHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.helpers.misc.ToastHelper;
import com.belnera.realm.Status;
import com.belnera.realm.User;
import com.belnera.retrofit.LeadSearchParam;

import java.util.ArrayList;
import java.util.List;

public class FinishLeadsImportActivity extends SPActivity {

    /**
     * Result code the caller receives after a successful import. Leaving through the up button or
     * back does not set it.
     */
    public static final int RESULT_IMPORTED = 123;

    /**
     * The points and params start as empty lists and are replaced by the extras in onCreate. They
     * are then passed unchanged to importLeads.
     */
    private List<LatLng> mPoints = new ArrayList<LatLng>();
    private List<LeadSearchParam> mParams = new ArrayList<LeadSearchParam>();
    /**
     * When the extras exist, getInt fills this field with 0 if the count key is absent. Without
     * any extras it stays null.
     */
    private Integer mCount;

    @InjectView(R.id.toolbar)
    Toolbar mToolbar;

    @InjectView(R.id.userTextView)
    TextView mUserTextView;

    @InjectView(R.id.statusTextView)
    TextView mStatusTextView;

    @InjectView(R.id.territoryCheckedTextView)
    CheckBox territoryCheckBox;

    @InjectView(R.id.dncCheckedTextView)
    CheckBox dncCheckBox;

    @InjectView(R.id.headerTextView)
    TextView mHeaderTextView;

    @InjectView(R.id.territoryNameRelativeLayout)
    RelativeLayout mTerritoryNameLayout;

    @InjectView(R.id.territoryNameEditText)
    EditText mTerritoryName;

    /**
     * The email, not the displayed full name, identifies the chosen user to importLeads.
     */
    private String mUserEmail;
    private String mStatus;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finishleadsimport);

        // The injection must follow setContentView, because the required views are looked up in
        // the inflated layout.
        ButterKnife.inject(this);

        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.lead_machine);

        // manage default status
        mStatus = StatusHelper.getInstance().statuses().get(0).realmGet$name();
        // The default status is entry 0 of StatusHelper's list, so that list must hold at least
        // one status when the screen opens. The same name is sent to importLeads unless the status
        // dialog replaces it.
        mStatusTextView.setText(mStatus);

        // manage default user
        mUserEmail = SPHelper.getInstance().getSharer().getString("EMAIL", null);
        // The default user is the one whose email is stored under the "EMAIL" key in shared
        // preferences.
        mUserTextView.setText(UserHelper.getInstance().user(mUserEmail).realmGet$fullName());

        // retrieve passed leads data
        Bundle arguments = getIntent().getExtras();
        // The extras are read under LeadCriteriaActivity's key constants, so whoever starts this
        // screen must use those same keys.
        if (arguments != null) {
            mPoints = arguments.getParcelableArrayList(LeadCriteriaActivity.POINTS);
            mCount = arguments.getInt(LeadCriteriaActivity.COUNT);
            mParams = arguments.getParcelableArrayList(LeadCriteriaActivity.SEARCHPARAMS);
        }

        // For example, a count of 42 shows "Way to go! You have 42 new leads." followed by a
        // second line, "One last thing.".
        mHeaderTextView.setText("Way to go! You have " + mCount + " new leads.\nOne last thing.");
        // The do-not-call checkbox label is the "dnc_agreement" setting text.
        dncCheckBox.setText(SettingsHelper.getInstance().setting("dnc_agreement"));

        // show/hide territory name input
        territoryCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Hiding the name field does not clear it. importLeads receives its text together
                // with the checked flag either way.
                mTerritoryNameLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });
    }

    @OnClick(R.id.userRelativeLayout)
    public void onUserClick(View v) {
        // The names are built in the same order as users, so the dialog's which index maps
        // straight back to the matching User.
        final List<User> users = UserHelper.getInstance().users();

        List<String> userFullNames = new ArrayList<String>();
        for (User u : users)
            userFullNames.add(u.realmGet$fullName());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("User");
        builder.setItems(userFullNames.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                User user = users.get(which);
                // The selection replaces both the email sent on import and the name shown in the
                // row.
                mUserEmail = user.realmGet$emailAddress();
                mUserTextView.setText(user.realmGet$fullName());
            }
        });

        builder.show();
    }

    @OnClick(R.id.statusRelativeLayout)
    public void onStatusClick(View v) {
        // The same index-matching pattern as the user picker. Only the status name is kept, in
        // mStatus.
        final List<Status> statuses = StatusHelper.getInstance().statuses();

        List<String> names = new ArrayList<String>();
        for (Status s : statuses)
            names.add(s.realmGet$name());

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Status");
        builder.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Status s = statuses.get(which);
                mStatus = s.realmGet$name();
                mStatusTextView.setText(mStatus);
            }
        });

        builder.show();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The finishleadsimport menu supplies the import item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.finishleadsimport, menu);
        return super.onCreateOptionsMenu(menu);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button and the import item are reported as handled. Every other item goes to the
        // superclass.
        boolean result = true;
        int id = item.getItemId();

        if (id == android.R.id.home)
            onBackPressed();
        else if (id == R.id.finishleadsimport_import)
            importLeads();
        else
            result = super.onOptionsItemSelected(item);

        return result;
    }

    private void importLeads() {
        // All current selections are read at the moment of the tap. The callback's string is an
        // error message, and null means the import succeeded.
        LeadsHelper.getInstance().importLeads(mPoints, mParams, mStatus, territoryCheckBox.isChecked(), mTerritoryName.getText().toString(), dncCheckBox.isChecked(), mUserEmail, new AsyncCallback<String>() {
            @Override
            public void onOperationCompleted(String error) {
                if (error == null) {
                    // The result is set before finish so the caller receives RESULT_IMPORTED. On
                    // error the screen stays open for another try.
                    setResult(RESULT_IMPORTED);
                    finish();
                } else {
                    ToastHelper.makeSingletoneToast(error);
                }
            }
        });
    }
}
