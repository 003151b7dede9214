/*
 * Template for the app's fragments: onCreateView runs getRootView, then ButterKnife injection on
 * the returned view, then initUI, and onDestroyView undoes the injection; two getters cast the
 * host activity.
 */
package com.belnera.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belnera.SPActivity;

import butterknife.ButterKnife;

/**
 * Base of the app's fragments: inflates the root view, injects its views and sets up the UI.
 */
public abstract class SPFragment extends Fragment {

    public abstract View getRootView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState);

    public abstract void initUI();

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = getRootView(inflater, container, savedInstanceState);
        // Must come before initUI, which relies on the injected view fields.
        ButterKnife.inject(this, view);
        initUI();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clears the injected view references so they do not outlive the destroyed view.
        ButterKnife.reset(this);
    }

    public ActionBar getActionBar() {
        // Throws ClassCastException if the host is not an AppCompatActivity.
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    public SPActivity getSPActivity() {
        return (SPActivity) getActivity();
    }
}
