/*
 * Shows the user's lead imports in a list and lets them start a new import from the options menu.
 * The list is filled asynchronously from LeadsHelper's imports call when the UI is initialised,
 * and again whenever the started import activity returns RESULT_OK. Each refresh replaces the
 * list's adapter with a new LeadImportsAdapter over the returned list, and a header row is added
 * once the activity exists.
 */
package com.belnera.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.InjectView;

import com.belnera.R;
import com.belnera.activities.LeadsImportActivity;
import com.belnera.helpers.managers.LeadsHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.CommonHelpers;
import com.belnera.retrofit.LeadImport;

import java.util.List;
import java.util.Locale;

public class LeadMachineFragment extends SPFragment {

    @InjectView(R.id.list) ListView mListView;

    public static LeadMachineFragment newInstance() {
        return new LeadMachineFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu is not invoked, so the add item
        // would never appear.
        setHasOptionsMenu(true);
        getActionBar().setTitle("Lead Machine");
        getActivity().invalidateOptionsMenu();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Inflated without a parent, so layout attributes on the header's root that need a parent
        // are not applied.
        View headerView = getActivity().getLayoutInflater().inflate(R.layout.lead_import_list_header, null);
        mListView.addHeaderView(headerView);
    }

    @Override
    public View getRootView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_leadsimports, container, false);
    }

    @Override
    public void initUI() {
        refresh();
    }

    private void refresh() {
        LeadsHelper.getInstance().imports(new AsyncCallback<List<LeadImport>>() {
            @Override
            public void onOperationCompleted(List<LeadImport> result) {
                // The callback can arrive after the fragment was detached; skipping it then avoids
                // building an adapter with no context.
                if (isAdded()) {
                    mListView.setAdapter(new LeadImportsAdapter(getContext(), result));
                }
            }
        });
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.leadimports, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch(id) {
            case R.id.add_leadimport: {
                newLeadsImport();
                return true;
            }
            default: {
                return super.onOptionsItemSelected(item);
            }
        }
    }

    private void newLeadsImport() {
        Intent intent = new Intent(getActivity(), LeadsImportActivity.class);
        // The request code is not checked in onActivityResult, so any RESULT_OK result triggers a
        // refresh.
        startActivityForResult(intent, 1234);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Set before refresh so the flag is already raised when refresh calls the helper's
            // imports.
            LeadsHelper.getInstance().importsNeedRefresh = true;
            refresh();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Binds each LeadImport to one row; getView inflates its own row layout instead of the
     * resource passed to the superclass, which is 0 here.
     */
    public class LeadImportsAdapter extends ArrayAdapter<LeadImport> {
        private LayoutInflater inflater;

        public LeadImportsAdapter(Context context, List<LeadImport> imports) {
            super(context, 0, imports);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Only a missing row is inflated; a recycled convertView already has the layout, so
            // the texts below are overwritten.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.lead_import_list_item, parent, false);
            }

            LeadImport leadImport = getItem(position);
            TextView date = convertView.findViewById(R.id.dateTextView);
            date.setText(CommonHelpers.getDayLabel(leadImport.date));

            TextView pins = convertView.findViewById(R.id.pinsTextView);
            pins.setText(String.format(Locale.getDefault(), "%d", leadImport.numberOfItems));

            TextView credits = convertView.findViewById(R.id.creditsTextView);
            // E.g. a cost of 40 shows as "40 LC".
            credits.setText(String.format(Locale.getDefault(), "%d LC", leadImport.cost));

            TextView progress = convertView.findViewById(R.id.progressTextView);
            // %% is a literal percent sign, so progress 75 shows as "75%".
            progress.setText(String.format(Locale.getDefault(), "%d%%", leadImport.progress));
            return convertView;
        }
    }
}
