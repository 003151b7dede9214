package com.belnera.activities;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.belnera.R;
import com.belnera.fragments.SPFragment;
import com.belnera.helpers.managers.TerritoryHelper;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.CommonHelpers;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.retrofit.Territory;
import com.belnera.views.BaseArrayAdapter;
import com.belnera.views.ViewHolder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The company's territories, filtered by name: a row tap shows or hides the territory on the home
 * map, and the host opens a territory for editing or starts a new one.
 */
public class TerritoriesFragment extends SPFragment {

    private static final String HIDDEN_KEY = "hiddenterritories";

    ListView mListView;
    EditText mSearchEdit;
    Button mClearButton;

    /**
     * The rows shown: the territories whose name holds the search text.
     */
    List<Territory> mTerritories = new ArrayList<>();
    /**
     * Ids (as strings) of the territories the home map leaves out.
     */
    Set<String> mHiddenTerritories;

    private List<Territory> mAllTerritories = new ArrayList<>();
    private TerritoriesAdapter mAdapter;
    private OnTerritoriesInteraction mListener;

    public static TerritoriesFragment newInstance() {
        return new TerritoriesFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        getActionBar().setTitle("Territories");
        // A copy: storing back the very set SharedPreferences handed out would save nothing.
        mHiddenTerritories = new HashSet<>(SPHelper.getInstance().getSharer()
                .getStringSet(HIDDEN_KEY, new HashSet<String>()));
    }

    @Override
    public View getRootView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_territories, container, false);
    }

    @Override
    public void initUI() {
        mAdapter = new TerritoriesAdapter(getContext(), mTerritories);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new TerritoriesItemClickListener(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fetched on every return, so a territory saved or deleted in the editor shows at once.
        TerritoryHelper.getInstance().fetchTerritories(new AsyncCallback<List<Territory>>() {
            @Override
            public void onOperationCompleted(List<Territory> result) {
                if (isAdded()) {
                    mAllTerritories = result;
                    filter();
                }
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof OnTerritoriesInteraction) {
            mListener = (OnTerritoriesInteraction) activity;
        } else {
            throw new RuntimeException(activity.toString() + " must implement OnTerritoriesInteraction");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.territories, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.add_territory:
                mListener.onAddTerritory();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    void onFocus(View v, boolean hasFocus) {
        if (!hasFocus) {
            CommonHelpers.hideKeyboard(getActivity());
        }
    }

    void onTextChanged() {
        mClearButton.setVisibility(mSearchEdit.length() > 0 ? View.VISIBLE : View.GONE);
        filter();
    }

    void onClearButtonClicked() {
        // Fires onTextChanged, which hides the button and shows every territory.
        mSearchEdit.setText("");
    }

    /**
     * Rebuilds mTerritories in place (the adapter shows that list) from the search text, matched
     * anywhere in the name, ignoring case.
     */
    private void filter() {
        String text = mSearchEdit.getText().toString().trim().toLowerCase(Locale.getDefault());
        mTerritories.clear();
        for (Territory t : mAllTerritories) {
            if (t.name != null && t.name.toLowerCase(Locale.getDefault()).contains(text)) {
                mTerritories.add(t);
            }
        }
        mAdapter.notifyDataSetChanged();
    }

    /**
     * A row: the visibility box, the territory's colour and name, and its Edit button.
     */
    private class TerritoriesAdapter extends BaseArrayAdapter<Territory> {

        TerritoriesAdapter(Context context, List<Territory> territories) {
            super(context, R.layout.territory_list_item, territories);
        }

        @Override
        protected void initView(ViewHolder holder, int position) {
            final Territory t = getItem(position);
            ((CheckBox) holder.getView(R.id.checkbox)).setChecked(!mHiddenTerritories.contains(t.id + ""));
            holder.getView(R.id.territory_color).setBackgroundColor(CommonHelpers.parseColor(t.color));
            ((TextView) holder.getView(R.id.territory_name)).setText(t.name);
            holder.getView(R.id.territory_edit).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.onTerritorySelected(t);
                }
            });
        }
    }

    /**
     * Implemented by the host, which opens the territory editor.
     */
    public interface OnTerritoriesInteraction {
        void onTerritorySelected(Territory territory);

        void onAddTerritory();
    }
}
