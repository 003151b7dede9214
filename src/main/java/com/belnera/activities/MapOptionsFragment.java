/*
 * Reads the status counter flag and the map type from shared preferences when shown and writes
 * each change straight back, one key per setting. The signed-in user, fetched through the host
 * SPActivity, decides whether the lead machine and territories rows are visible. Row taps go to
 * the host activity through OnOptionSelectedListener, which onAttach requires the host to
 * implement.
 */
package com.belnera.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.belnera.R;
import com.belnera.fragments.SPFragment;
import com.belnera.helpers.misc.AsyncCallback;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.helpers.misc.SPMapHelper;
import com.belnera.retrofit.Me;

/**
 * Map options: the status counter and the map type, kept in the shared preferences the map reads
 * when it shows again, and the rows that open the layers, and territories and the lead machine for
 * users who may.
 */
public class MapOptionsFragment extends SPFragment {

    /**
     * The host opens the screen of the chosen row.
     */
    public interface OnOptionSelectedListener {
        void onLayersSelected();

        void onTerritoriesSelected();

        void onLeadMachineSelected();
    }

    CheckedTextView mCheckedTextView;
    RadioButton standardRadioButton;
    RadioButton satelliteRadioButton;
    RadioButton hybridRadioButton;
    View mLeadMachineSeparator;
    RelativeLayout mLeadMachineRelativeLayout;
    View mTerretoriesSeparator;
    RelativeLayout mTerritoriesRelativeLayout;

    private OnOptionSelectedListener mListener;

    public static MapOptionsFragment newInstance() {
        return new MapOptionsFragment();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host that does not implement the listener fails this cast with a ClassCastException.
        mListener = (OnOptionSelectedListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View getRootView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_map_options, container, false);
        // The layers row is wired here and hands the tap straight to the host.
        view.findViewById(R.id.layersRelativeLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onLayersSelected();
            }
        });
        return view;
    }

    @Override
    public void initUI() {
        getActionBar().setTitle(R.string.map_options);
        SharedPreferences sharer = SPHelper.getInstance().getSharer();
        // The counter stays off until it has been set once.
        mCheckedTextView.setChecked(sharer.getBoolean("status_count_key", false));
        // Defaults to the normal map; any stored value other than satellite or hybrid, terrain for
        // example, checks the standard button.
        int mapType = sharer.getInt(SPMapHelper.MAP_TYPE_KEY, GoogleMap.MAP_TYPE_NORMAL);
        if (mapType == GoogleMap.MAP_TYPE_SATELLITE) {
            satelliteRadioButton.setChecked(true);
        } else if (mapType == GoogleMap.MAP_TYPE_HYBRID) {
            hybridRadioButton.setChecked(true);
        } else {
            standardRadioButton.setChecked(true);
        }

        // The user may come from the cache or from a fetch. The callback runs only on success, so
        // after a failure the rows keep the visibility the layout gave them.
        getSPActivity().me(new AsyncCallback<Me>() {
            @Override
            public void onOperationCompleted(Me me) {
                // Skips the update when the row view is not set by the time the user arrives.
                if (mLeadMachineRelativeLayout != null) {
                    // Only an explicit true shows a row; null or false hides it together with its
                    // separator.
                    int leadMachine = Boolean.TRUE.equals(me.canAccessLeadMachine) ? View.VISIBLE : View.GONE;
                    mLeadMachineRelativeLayout.setVisibility(leadMachine);
                    mLeadMachineSeparator.setVisibility(leadMachine);
                    int territories = Boolean.TRUE.equals(me.canAccessTerritories) ? View.VISIBLE : View.GONE;
                    mTerritoriesRelativeLayout.setVisibility(territories);
                    mTerretoriesSeparator.setVisibility(territories);
                }
            }
        });
    }

    void onCounterClick(View view) {
        // Toggles first and then saves the new state, so the stored flag always matches the box.
        mCheckedTextView.toggle();
        SPHelper.getInstance().getSharer().edit().putBoolean("status_count_key", mCheckedTextView.isChecked()).apply();
    }

    void onStandardRadioButtonClick(View view) {
        saveMapType(GoogleMap.MAP_TYPE_NORMAL);
    }

    void onSatelliteRadioButtonClick(View view) {
        saveMapType(GoogleMap.MAP_TYPE_SATELLITE);
    }

    void onHybridRadioButtonClick(View view) {
        saveMapType(GoogleMap.MAP_TYPE_HYBRID);
    }

    /**
     * Uses the same key initUI reads. For example, a satellite tap saves MAP_TYPE_SATELLITE, and
     * the next display checks the satellite button.
     */
    private void saveMapType(int mapType) {
        SPHelper.getInstance().getSharer().edit().putInt(SPMapHelper.MAP_TYPE_KEY, mapType).apply();
    }

    void onLeadMachineClick(View view) {
        mListener.onLeadMachineSelected();
    }

    void onTerritoriesClick(View view) {
        mListener.onTerritoriesSelected();
    }
}
