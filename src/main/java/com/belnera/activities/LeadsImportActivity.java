/*
 * Shows the lead-import screen under a toolbar titled with the lead machine string, and lets the
 * toolbar's Up arrow act as Back.
 */
package com.belnera.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.belnera.R;
import com.belnera.SPActivity;

public class LeadsImportActivity extends SPActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_leads_import);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.lead_machine);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the Up arrow (android.R.id.home) is handled here; any other item falls through to
        // the superclass, and its answer is returned.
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
}
