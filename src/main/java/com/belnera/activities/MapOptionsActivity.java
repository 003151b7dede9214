/*
 * Hosts a map options screen in R.id.content and swaps in the layers, territories or lead machine
 * fragment when the options fragment reports a choice. Layers opens at once. Territories and lead
 * machine first wait for an asynchronous Me reply and open only when its matching permission flag
 * is set; otherwise they show a toast. Each swapped-in fragment is pushed on the back stack, so
 * Back or Up returns to the options list. Picking or adding a territory leaves this activity for
 * TerritoryActivity.
 */
package com.belnera.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.fragments.LeadMachineFragment;
import com.belnera.fragments.map.LayerChangeFragment;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.ToastHelper;
import com.belnera.retrofit.Me;
import com.belnera.retrofit.Territory;

public class MapOptionsActivity extends SPActivity implements MapOptionsFragment
        .OnOptionSelectedListener, TerritoriesFragment.OnTerritoriesInteraction {

    public static final int VIEW_ON_MAP_RESULT_CODE =99;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_options);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The options fragment goes in without a back-stack entry, so it is the base screen, and
        // the next Back leaves the activity.
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fm.beginTransaction()
                .replace(R.id.content, MapOptionsFragment.newInstance());
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is routed to onBackPressed, which pops a pushed fragment first. From layers,
        // territories or lead machine it therefore returns to the options list instead of closing
        // the activity.
        boolean handled = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
        }
        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    @Override
    public void onLayersSelected() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content, new LayerChangeFragment())
                .addToBackStack(null)
                .commit();
    }

    @Override
    public void onTerritoriesSelected() {

        // The Me reply arrives after an asynchronous wait. If the inherited isDestroyed flag is
        // set by then, nothing is shown.
        me(new AsyncCallback<Me>() {
            @Override
            public void onOperationCompleted(Me me) {
                if (!isDestroyed) {
                    if (!me.canAccessTerritories)
                        ToastHelper.makeSingletoneToast("You don't have permission to access territories");
                    else {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction()
                                .replace(R.id.content, TerritoriesFragment.newInstance())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .addToBackStack(null);
                        // commitAllowingStateLoss is used because the reply may come after the
                        // activity's state was saved, when a plain commit would throw.
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
            }
        });
    }

    @Override
    public void onLeadMachineSelected() {

        me(new AsyncCallback<Me>() {
            @Override
            public void onOperationCompleted(Me me) {
                if (!isDestroyed) {
                    // Same gate as territories, but it checks canAccessLeadMachine and takes its
                    // denial text from a string resource.
                    if (!me.canAccessLeadMachine)
                        ToastHelper.makeSingletoneToast(getString(R.string.lead_machine_access_denied));
                    else {
                        FragmentManager fm = getSupportFragmentManager();
                        FragmentTransaction fragmentTransaction = fm.beginTransaction()
                                .replace(R.id.content, LeadMachineFragment.newInstance())
                                .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .addToBackStack(null);
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
            }
        });
    }

    @Override
    public void onTerritorySelected(Territory territory) {
        // Passes the chosen territory under the "territory" extra; onAddTerritory starts the same
        // activity without that extra.
        startActivity(new Intent(this, TerritoryActivity.class).putExtra("territory", territory));
    }

    @Override
    public void onAddTerritory() {
        startActivity(new Intent(this, TerritoryActivity.class));
    }
}
