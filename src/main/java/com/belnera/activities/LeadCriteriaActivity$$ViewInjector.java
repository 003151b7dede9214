/*
 * Binds LeadCriteriaActivity's list view to its required id, failing if the layout lacks it, and
 * clears it in reset.
 */
package com.belnera.activities;

import android.view.View;

import butterknife.ButterKnife;

import com.belnera.R;

public class LeadCriteriaActivity$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, final com.belnera.activities.LeadCriteriaActivity target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.list, "field 'mListView'");
        target.mListView = (android.widget.ListView) view;
    }

    public static void reset(com.belnera.activities.LeadCriteriaActivity target) {
        target.mListView = null;
    }
}
