package com.belnera.views;

import android.util.SparseArray;
import android.view.View;

/**
 * Keeps the views of a list row so each is looked up once.
 */
public class ViewHolder {

    private final View root;
    private final SparseArray<View> views = new SparseArray<>();

    public ViewHolder(View root) {
        this.root = root;
    }

    public View getView(int id) {
        View view = views.get(id);
        if (view == null) {
            view = root.findViewById(id);
            views.put(id, view);
        }
        return view;
    }
}
