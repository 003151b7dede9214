package com.belnera.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * An ArrayAdapter that inflates its row layout, keeps a ViewHolder in each row and lets the
 * subclass bind the item.
 */
public abstract class BaseArrayAdapter<T> extends ArrayAdapter<T> {

    private final int rowLayoutRes;

    public BaseArrayAdapter(Context context, int rowLayoutRes, List<T> data) {
        super(context, rowLayoutRes, data);
        this.rowLayoutRes = rowLayoutRes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(rowLayoutRes, parent, false);
            convertView.setTag(new ViewHolder(convertView));
        }
        initView((ViewHolder) convertView.getTag(), position);
        return convertView;
    }

    protected abstract void initView(ViewHolder holder, int position);
}
