/*
 * Screen that shows one pin's details by hosting a PinDetailFragment built from the pin id, which
 * comes from the launching intent or from saved state. The id is kept in a field and reused by
 * every later step: building the fragment, enabling the edit menu item, and passing it to the
 * editor. Choosing edit first asks LocationUtils for the user's location and only then opens
 * AddEditActivity with it. Whatever result the editor returns is passed back to this screen's
 * caller, and a deletion also closes this screen.
 */
package com.belnera.activities.pins;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.fragments.map.PinDetailFragment;
import com.belnera.helpers.location.LocationUtils;
import com.belnera.helpers.managers.ChurnZero;
import com.belnera.helpers.managers.PinHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.realm.Pin;

public class PinDetailActivity extends SPActivity {
    public static final String PIN_ID = "pin_id";
    public static final int PIN_DETAIL_RESULT_OK = 9123;

    @InjectView(R.id.pin_details_toolbar)
    Toolbar mToolbar;

    private String pinId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_detail);
        ButterKnife.inject(this);

        // Intent extras win: if the intent carries any extras, saved state is not read even when
        // PIN_ID is absent from the extras, so pinId can stay null.
        if (getIntent().getExtras() != null) {
            pinId = (String)getIntent().getSerializableExtra(PIN_ID);
        } else if (savedInstanceState != null) {
            pinId = (String)savedInstanceState.getSerializable(PIN_ID);
        }

        mToolbar.setTitle(R.string.pin_details);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        initPinDetailFragment();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs each time the screen becomes visible, including on return from the editor,
        // so the event is sent once per showing and not once per creation.
        ChurnZero.getInstance().trackEvent("Mobile Pin Details Viewed", null);
    }

    public void initPinDetailFragment() {
        // After a configuration change the fragment manager restores the old fragment into the
        // container, so a new one is added only when none is there; otherwise two fragments would
        // stack.
        PinDetailFragment currFrag = (PinDetailFragment)getSupportFragmentManager().findFragmentById(R.id.pin_details_container);

        if (currFrag == null) {
            PinDetailFragment pinFragment = PinDetailFragment.getInstance(pinId);
            getSupportFragmentManager().beginTransaction().replace(R.id.pin_details_container, pinFragment).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_pin_detail, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        //Ensure the user has right to edit this pin
        Pin p = PinHelper.getInstance().pin(pinId);
        // menu.getItem(0) assumes the edit action is the first item in menu_pin_detail; when the
        // pin is not found or is no longer valid, the item keeps the enabled state the menu
        // resource gives it.
        if (p != null && p.isValid()) {
            menu.getItem(0).setEnabled(p.realmGet$canEdit());
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the id lets the saved-state branch in onCreate restore it when the intent has no
        // extras.
        outState.putSerializable(PIN_ID, pinId);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        int id = item.getItemId();
        if (id == R.id.action_edit) {
            track("pinDetails", "pinEdit");

            //we need to get the user's current location
            LocationUtils.getInstance(PinDetailActivity.this).getUserLocation(new AsyncCallback<Location>() {
                @Override
                public void onOperationCompleted(Location result) {
                    // Runs only once the location lookup calls back, so the editor always receives
                    // the location that was looked up, which may be null.
                    Intent editIntent = new Intent(PinDetailActivity.this, AddEditActivity.class);
                    editIntent.putExtra("mUserLocation", result);
                    editIntent.putExtra("edit", true);
                    editIntent.putExtra("pinId", pinId);
                    // Request code 1234 is not checked on return; onActivityResult treats every
                    // result the same way.
                    startActivityForResult(editIntent, 1234);
                }
            });
        } else if (id == android.R.id.home) {
            onBackPressed();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The editor's result code is forwarded as this screen's own result, so the caller sees
        // whatever AddEditActivity returned.
        setResult(resultCode);

        // result code 9: the pin was deleted in the editor
        if (resultCode == AddEditActivity.RESULT_DELETED) {
            setResult(AddEditActivity.RESULT_DELETED);
            // A deleted pin cannot be shown, so this screen closes and hands the deletion result
            // to its caller.
            finish();
        }
    }
}
