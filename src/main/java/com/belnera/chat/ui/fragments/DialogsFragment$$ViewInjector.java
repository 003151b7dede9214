/*
 * Binds a DialogsFragment to its views through ButterKnife: inject looks up the list, the progress
 * bar and two create-chat rows in the given source and sends their clicks to the fragment, and
 * reset drops the field references.
 */
package com.belnera.chat.ui.fragments;

import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import butterknife.ButterKnife;

import com.belnera.R;

public class DialogsFragment$$ViewInjector {
    /**
     * Each lookup fails when its id is absent, and the quoted text names the field or method in
     * that failure.
     */
    public static void inject(ButterKnife.Finder finder, final DialogsFragment target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.roomsList, "field 'dialogsListView'");
        target.dialogsListView = (ListView) view;
        view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
        target.progressBar = (ProgressBar) view;
        view = finder.findRequiredView(source, R.id.directMessageRelativeLayout, "method 'onDirectMessageClick'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                    android.view.View p0) {
                target.onDirectMessageClick(p0);
            }
        });
        view = finder.findRequiredView(source, R.id.groupRelativeLayout, "method 'onGroupClick'");
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(
                    android.view.View p0) {
                target.onGroupClick(p0);
            }
        });
    }

    /**
     * Only the two fields are cleared; the click listeners stay attached to their views.
     */
    public static void reset(DialogsFragment target) {
        target.dialogsListView = null;
        target.progressBar = null;
    }
}
