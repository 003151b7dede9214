/*
 * Binds the planner layout's views to PlannerFragment's fields, and clears them again. inject
 * first runs the base calendar injector for the inherited fields. It then looks up each id in
 * source and casts the view to the field's widget type. reset mirrors this by nulling the base
 * fields and then these five.
 */
package com.belnera.fragments;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.belnera.R;

public class PlannerFragment$$ViewInjector {
    public static void inject(ButterKnife.Finder finder, PlannerFragment target, Object source) {
        CalendarFragmentBase$$ViewInjector.inject(finder, target, source);
        View view;
        // The text passed with each id names the field, so a missing view is reported against the
        // field it was meant for; a view of another type fails at the cast that follows.
        view = finder.findRequiredView(source, R.id.listView, "field 'mListView'");
        target.mListView = (ListView) view;
        view = finder.findRequiredView(source, R.id.titleTextView, "field 'durationTitleTextView'");
        target.durationTitleTextView = (TextView) view;
        view = finder.findRequiredView(source, R.id.durationTabLayout, "field 'durationTabLayout'");
        target.durationTabLayout = (TabLayout) view;
        view = finder.findRequiredView(source, R.id.appointmentsScrollView, "field 'scrollView'");
        target.scrollView = (ScrollView) view;
        view = finder.findRequiredView(source, R.id.scrollContent, "field 'scrollContentLayout'");
        target.scrollContentLayout = (RelativeLayout) view;
    }
    public static void reset(PlannerFragment target) {
        // Nulling these lets the fragment drop its references to widgets of a view it no longer
        // shows; the base fields are cleared first, in the same order as inject.
        CalendarFragmentBase$$ViewInjector.reset(target);
        target.mListView = null;
        target.durationTitleTextView = null;
        target.durationTabLayout = null;
        target.scrollView = null;
        target.scrollContentLayout = null;
    }
}
