/*
 * Three check boxes mirror map layer preferences: getRootView presets them, each change handler
 * builds a preferences edit for its own key, and save applies the edit and then, if the target
 * fragment is an SPMapFragment, calls its applyMapOptions.
 */
package com.belnera.fragments.map;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import com.google.android.gms.maps.GoogleMap;
import com.belnera.R;
import com.belnera.fragments.SPFragment;
import com.belnera.helpers.misc.SPHelper;
import com.belnera.helpers.misc.SPMapHelper;

/**
 * Map layer switches: satellite imagery, territories and status counts. Each change is kept in the
 * shared preferences, and a map set as target fragment applies it at once.
 */
public class LayerChangeFragment extends SPFragment {

    @Override
    public View getRootView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_layer_change, container, false);
        // Set before injection adds the change listeners, so presetting saves nothing.
        SharedPreferences sharer = SPHelper.getInstance().getSharer();
        ((CheckBox) view.findViewById(R.id.layer_change_show_satellite_check_box))
                .setChecked(sharer.getInt(SPMapHelper.MAP_TYPE_KEY, GoogleMap.MAP_TYPE_NORMAL) != GoogleMap.MAP_TYPE_NORMAL);
        ((CheckBox) view.findViewById(R.id.layer_change_show_territory_check_box))
                .setChecked(sharer.getBoolean("territory_key", false));
        ((CheckBox) view.findViewById(R.id.layer_status_count_check_box))
                .setChecked(sharer.getBoolean("status_count_key", false));
        return view;
    }

    /**
     * Empty because getRootView already presets the boxes.
     */
    @Override
    public void initUI() {
    }

    void onSatelliteCheckChanged(boolean checked) {
        // The preset test treats any type other than normal as satellite, so a stored hybrid type
        // shows checked; unchecking always stores MAP_TYPE_NORMAL.
        save(SPHelper.getInstance().getSharer().edit()
                .putInt(SPMapHelper.MAP_TYPE_KEY, checked ? GoogleMap.MAP_TYPE_SATELLITE : GoogleMap.MAP_TYPE_NORMAL));
    }

    void onTerritoryCheckChanged(boolean checked) {
        // These keys must match the ones getRootView reads, or the box would not reflect the saved
        // choice.
        save(SPHelper.getInstance().getSharer().edit().putBoolean("territory_key", checked));
    }

    void onStatusCountChanged(boolean checked) {
        save(SPHelper.getInstance().getSharer().edit().putBoolean("status_count_key", checked));
    }

    private void save(SharedPreferences.Editor editor) {
        // apply updates the in-memory preferences at once and writes to disk later, so a read
        // right after it sees the new value.
        editor.apply();
        // Without a matching target the change is only saved.
        if (getTargetFragment() instanceof SPMapFragment) {
            ((SPMapFragment) getTargetFragment()).applyMapOptions();
        }
    }
}
