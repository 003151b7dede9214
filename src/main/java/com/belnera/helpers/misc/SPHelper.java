/*
 * Wraps the default SharedPreferences. The pin filter is kept as one Gson JSON string and read
 * back fresh on each call, and a one-way flag records the roof tap. The singleton holds no state
 * of its own, so every read goes to the preferences.
 */
package com.belnera.helpers.misc;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.belnera.SPApplication;
import com.belnera.models.Filter;
import com.google.gson.Gson;

/**
 * The app's preferences: the default SharedPreferences, the saved pin filter and a few flags.
 */
public class SPHelper {

    private static final String FILTER = "filter";
    private static final String TAPPED_ON_ROOF = "tapped_on_roof";

    private static SPHelper instance;

    public static SPHelper getInstance() {
        if (instance == null) {
            instance = new SPHelper();
        }
        return instance;
    }

    public SharedPreferences getSharer() {
        return PreferenceManager.getDefaultSharedPreferences(SPApplication.getInstance());
    }

    /**
     * The saved filter, or an empty one.
     */
    public Filter getFilter() {
        // With nothing saved, fromJson gets null and returns null, so an empty filter with every
        // field null is returned instead.
        Filter filter = new Gson().fromJson(getSharer().getString(FILTER, null), Filter.class);
        return filter != null ? filter : new Filter(null, null, null, null, null);
    }

    public void saveFilter(Filter filter) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // a getFilter right after sees the new value.
        getSharer().edit().putString(FILTER, new Gson().toJson(filter)).apply();
    }

    /**
     * True when the saved filter picks statuses, users or dates.
     */
    public boolean checkFilter() {
        Filter filter = getFilter();
        // Empty lists count as unset, e.g. statuses [] and users null with no dates gives false.
        return (filter.getStatuses() != null && !filter.getStatuses().isEmpty())
                || (filter.getUsers() != null && !filter.getUsers().isEmpty())
                || filter.getDateFrom() != null || filter.getDateTo() != null;
    }

    public boolean isOffline() {
        // Checked live on each call; nothing is stored.
        return !NetworkHelper.isOnline();
    }

    public void setTappedOnRoof() {
        getSharer().edit().putBoolean(TAPPED_ON_ROOF, true).apply();
    }

    public boolean hasTappedOnRoof() {
        return getSharer().getBoolean(TAPPED_ON_ROOF, false);
    }
}
