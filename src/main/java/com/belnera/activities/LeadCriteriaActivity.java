/*
 * Editor for lead search criteria over a set of map points. The criteria list comes from
 * LeadsHelper, and each row taps into a single- or multi-choice dialog. Every edit goes into
 * mSearchParams, one param per criterion code, then shows the save menu item, redraws the rows and
 * asks for a recount. Presets can be loaded into mSearchParams, removed, or saved from the current
 * params under a new name. Pressing back returns the params, the preset name and the last count
 * with RESULT_OK.
 */
package com.belnera.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.google.android.gms.maps.model.LatLng;
import com.belnera.R;
import com.belnera.SPActivity;
import com.belnera.helpers.managers.LeadsHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.ToastHelper;
import com.belnera.retrofit.CriterionInfo;
import com.belnera.retrofit.LeadSearchParam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LeadCriteriaActivity extends SPActivity implements AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * These four keys name the extras both when the screen is started and in the result it
     * returns.
     */
    public static final String POINTS = "POINTS";

    public static final String SEARCHPARAMS = "SEARCHPARAMS";

    public static final String COUNT = "COUNT";

    public static final String PRESET = "PRESET";

    private List<LatLng> mPoints;

    /**
     * Set from the extras, then by each accepted recount reply.
     */
    private Integer mCount;

    /** The latest recount asked for; an older reply is dropped. */
    private Object mCountRequest;

    /**
     * Empty until the presets reply arrives, so a preset dialog opened before that lists nothing.
     */
    private List<String> mPresets = new ArrayList<String>();

    /**
     * Set to null by the Remove choice in the preset dialog.
     */
    private String mSelectedPreset;

    /**
     * Read by onPrepareOptionsMenu to show or hide the save item.
     */
    private boolean changed;

    /**
     * Keyed by criterion code, so each criterion holds at most one param. A copy of the values is
     * what count, savePreset and the back result send.
     */
    private Map<String, LeadSearchParam> mSearchParams = new HashMap<String, LeadSearchParam>();

    /**
     * The two header views are found by hand in onCreate, because they live in the inflated header
     * rather than the activity layout that ButterKnife binds.
     */
    TextView presetTextView;

    TextView countTextView;

    @InjectView(R.id.list)
    ListView mListView;

    /**
     * Null until the criteria reply arrives.
     */
    private CriteriaAdapter mCriteriaAdapter;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lead_criteria);

        ButterKnife.inject(this);

        // adding header
        View header = getLayoutInflater().inflate(R.layout.leadcriteriaheader, null);
        final View presetLayout = header.findViewById(R.id.presetRelativeLayout);

        countTextView = header.findViewById(R.id.leadsCountTextView);
        presetTextView = header.findViewById(R.id.presetTextView);
        presetLayout.setOnClickListener(this);
        // The header is added as not selectable, so its taps reach only the preset listener and
        // never onItemClick.
        mListView.addHeaderView(header, null, false);
        mListView.setOnItemClickListener(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(R.string.lead_machine);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // accept data from intent
        Bundle arguments = getIntent().getExtras();
        if (arguments != null) {
            mPoints = arguments.getParcelableArrayList(POINTS);
            // getInt returns 0 when the count key is absent, and the value is boxed into mCount.
            mCount = arguments.getInt(COUNT);
            mSelectedPreset = arguments.getString(PRESET);
            presetTextView.setText(mSelectedPreset);

            List<LeadSearchParam> ps = arguments.getParcelableArrayList(SEARCHPARAMS);
            // The incoming params replace the map's contents, keyed by code.
            mapSearchParams(ps);
            countTextView.setText(mCount.toString());
        }

        // Both loads are asynchronous, so the criteria and the preset names may arrive in either
        // order.
        loadCriteria();
        loadPresets();
    }

    /**
     * invalidateOptionsMenu makes the framework call onPrepareOptionsMenu again, which reads the
     * new flag.
     */
    private void showHideSave(boolean ch) {
        changed = ch;
        invalidateOptionsMenu();
    }

    private void loadCriteria() {
        LeadsHelper.getInstance().criteria(new AsyncCallback<List<CriterionInfo>>() {
            @Override
            public void onOperationCompleted(List<CriterionInfo> result) {
                // A new adapter is set on each reply. Its rows read mSearchParams when drawn, so
                // later edits need only notifyDataSetChanged.
                mCriteriaAdapter = new CriteriaAdapter(LeadCriteriaActivity.this, result);
                mListView.setAdapter(mCriteriaAdapter);
            }
        });
    }

    private void loadPresets() {
        LeadsHelper.getInstance().presets(new AsyncCallback<List<String>>() {
            @Override
            public void onOperationCompleted(List<String> result) {
                mPresets = result;
            }
        });
    }

    /**
     * A null reply keeps the current params. The rows and the count are still refreshed. Unlike
     * the dialog edits, this path does not set changed.
     */
    private void loadSelectedPreset() {
        LeadsHelper.getInstance().preset(mSelectedPreset, new AsyncCallback<List<LeadSearchParam>>() {
            @Override
            public void onOperationCompleted(List<LeadSearchParam> result) {
                if (result != null) {
                    mapSearchParams(result);
                }

                if (!isDestroyed)
                    mCriteriaAdapter.notifyDataSetChanged();

                count();
            }
        });
    }

    private void mapSearchParams(List<LeadSearchParam> params) {
        // Clearing first means params absent from the new list do not survive. If two params share
        // a code, the later one wins.
        mSearchParams.clear();
        for (LeadSearchParam sp : params)
            mSearchParams.put(sp.code, sp);
    }

    /**
     * A recount is requested after every change. The replies are asynchronous, and only the reply
     * to the latest request sets mCount.
     */
    private void count() {
        // For example, two quick edits create requests r1 and r2. If r1's reply arrives after
        // r2's, r1 no longer equals mCountRequest, so it is ignored and the count for r2 stands.
        final Object request = mCountRequest = new Object();
        // A copy of the values is sent, so edits made while the request is pending do not alter
        // it.
        LeadsHelper.getInstance().count(mPoints, new ArrayList<LeadSearchParam>(mSearchParams.values()), new AsyncCallback<Integer>() {
            @Override
            public void onOperationCompleted(Integer result) {
                if (request == mCountRequest)
                    saveCount(result);
            }
        });
    }

    private void saveCount(Integer count) {
        // mCount is updated even after destruction. Only the view update is skipped.
        mCount = count;

        if (!isDestroyed)
            countTextView.setText(mCount.toString());
    }

    @Override
    public void onBackPressed() {
        // The result is set before super.onBackPressed so that it is in place when the activity
        // finishes.
        Intent data = new Intent();
        data.putParcelableArrayListExtra(SEARCHPARAMS, new ArrayList<LeadSearchParam>(mSearchParams.values()));
        data.putExtra(PRESET, mSelectedPreset);
        data.putExtra(COUNT, mCount);
        setResult(RESULT_OK, data);

        super.onBackPressed();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_edit, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.action_add_edit_save);
        // The save item is visible only when changed is true.
        menuItem.setVisible(changed);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_add_edit_save) {
            savePreset();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Prompts for a name. An empty name sends nothing and gives no message. Otherwise the current
     * params are saved under that name.
     */
    private void savePreset() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        final EditText edittext = new EditText(this);
        alert.setTitle("Save Preset");
        alert.setView(edittext);

        alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                final String newName = edittext.getText().toString();
                if (!TextUtils.isEmpty(newName)) {
                    LeadsHelper.getInstance().savePreset(newName, new ArrayList<LeadSearchParam>(mSearchParams.values()), new AsyncCallback<Boolean>() {
                        @Override
                        public void onOperationCompleted(Boolean result) {
                            // The new name is applied only when the server took the preset.
                            if (!result) {
                                ToastHelper.makeSingletoneToast("The preset could not be saved");
                                return;
                            }
                            mSelectedPreset = newName;
                            presetTextView.setText(mSelectedPreset);
                        }
                    });
                }
            }
        });

        alert.show();
    }

    @Override
    public void onClick(View view) {
        // The titles are copied from mPresets as it stands when the dialog opens, so which indexes
        // the same list.
        String[] titles = new String[mPresets.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = mPresets.get(i);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle("Preset")
                .setItems(titles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mSelectedPreset = mPresets.get(which);
                        presetTextView.setText(mSelectedPreset);

                        // The chosen name is shown at once. The params, the rows and the count
                        // update when the preset reply arrives.
                        loadSelectedPreset();
                    }
                })
                .setNegativeButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Remove drops the preset and every criterion value, marks the screen
                        // changed and recounts.
                        mSelectedPreset = null;
                        presetTextView.setText(mSelectedPreset);

                        mSearchParams.clear();
                        showHideSave(true);
                        mCriteriaAdapter.notifyDataSetChanged();
                        count();
                    }
                });

        builder.show();
    }

    public void showSingleDialog(final CriterionInfo ci) {
        // Each entry pairs a key, which is stored in value1 and sent to the server, with the label
        // shown in the list.
        final List<Map.Entry<String, String>> vs = ci.possibleValuesList();

        String[] titles = new String[vs.size()];
        for (int i = 0; i < titles.length; i++)
            titles[i] = vs.get(i).getValue();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(ci.name)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // A new param object replaces the old one, which may belong to a cached
                        // preset and must not change with this edit.
                        LeadSearchParam sp = new LeadSearchParam();
                        sp.code = ci.code;

                        sp.value1 = vs.get(which).getKey();
                        mSearchParams.put(ci.code, sp);
                        showHideSave(true);
                        mCriteriaAdapter.notifyDataSetChanged();
                        count();
                    }
                })
                .setNegativeButton("Remove", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes only this criterion's param. Removing a criterion that was never
                        // set changes nothing in the map, but still marks the screen changed and
                        // recounts.
                        mSearchParams.remove(ci.code);
                        showHideSave(true);
                        mCriteriaAdapter.notifyDataSetChanged();
                        count();
                    }
                });
        builder.show();
    }

    public void showMultiDialog(final CriterionInfo ci) {
        // The dialog edits a new param that copies only value1. Closing without OK leaves
        // mSearchParams as it was.
        final LeadSearchParam param = new LeadSearchParam();

        LeadSearchParam p = mSearchParams.get(ci.code);
        param.code = ci.code;
        if (p != null)
            param.value1 = p.value1;

        final List<String> keys = new ArrayList<String>();
        // value1 holds comma-separated keys. For example, "a,c" with possible keys a, b and c
        // pre-checks the first and third items.
        if (param.value1 != null)
            keys.addAll(Arrays.asList(param.value1.split(",")));

        final List<Map.Entry<String, String>> vs = ci.possibleValuesList();

        String[] titles = new String[vs.size()];
        boolean[] checks = new boolean[vs.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = vs.get(i).getValue();
            checks[i] = keys.contains(vs.get(i).getKey());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
                .setTitle(ci.name)
                .setMultiChoiceItems(titles, checks, new DialogInterface.OnMultiChoiceClickListener() {
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Checking adds the key at the end. Unchecking removes one occurrence of
                        // it.
                        if (isChecked)
                            keys.add(vs.get(which).getKey());
                        else if (keys.contains(vs.get(which).getKey()))
                            keys.remove(vs.get(which).getKey());
                    }
                })
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The join keeps the pre-existing keys first and the newly checked ones in
                        // tap order. For example, "a,c" plus a tap on b gives "a,c,b".
                        param.value1 = TextUtils.join(",", keys);

                        // An empty selection deletes the criterion rather than storing a param
                        // with an empty value.
                        if (TextUtils.isEmpty(param.value1))
                            mSearchParams.remove(ci.code);
                        else
                            mSearchParams.put(ci.code, param);

                        showHideSave(true);
                        mCriteriaAdapter.notifyDataSetChanged();
                        count();
                    }
                });

        builder.show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // getItemAtPosition accounts for the header row, so position maps to the right criterion.
        // Types other than Single and Multi open no dialog.
        CriterionInfo ci = (CriterionInfo) parent.getItemAtPosition(position);
        if (ci.type() == CriterionInfo.Type.Single)
            showSingleDialog(ci);
        else if (ci.type() == CriterionInfo.Type.Multi)
            showMultiDialog(ci);
    }


    /**
     * Each row shows the criterion name on the left. On the right it shows the criterion's
     * prettyText of the matching param, or nothing if no param is set.
     */
    public class CriteriaAdapter extends ArrayAdapter<CriterionInfo> {

        private LayoutInflater inflater;

        public CriteriaAdapter(Context context, List<CriterionInfo> slots) {
            super(context, 0, slots);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;

            // A new row inflates its layout and caches its two text views in a ViewHolder tag. A
            // recycled row reuses that holder.
            if (convertView == null) {
                holder = new ViewHolder();

                convertView = inflater.inflate(R.layout.timeslots_list_item, parent, false);

                holder.leftTextView = convertView.findViewById(R.id.leftTextView);
                holder.rightTextView = convertView.findViewById(R.id.rightTextView);

                convertView.setTag(holder);
            }
            else
                holder = (ViewHolder) convertView.getTag();

            CriterionInfo ci = getItem(position);

            holder.leftTextView.setText(ci.name);

            if (mSearchParams.containsKey(ci.code))
                holder.rightTextView.setText(ci.prettyText(mSearchParams.get(ci.code)));
            else
                holder.rightTextView.setText(null);

            return convertView;
        }
    }

    /**
     * Cached per row so getView skips findViewById on recycled views.
     */
    public static class ViewHolder {
        public TextView leftTextView;
        public TextView rightTextView;
    }
}
