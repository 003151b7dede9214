package com.woalk.apps.lib.colorpicker;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.GridLayout;
import android.widget.ScrollView;

/** Stand-in for the woalk colour picker: a dialog with a grid of colour swatches; a tap picks one and closes it. */
public class ColorPickerDialog extends DialogFragment implements ColorPickerSwatch.OnColorSelectedListener {

    public static final int SIZE_SMALL = 2;

    /**
     * Unlike the library dialog, this stub has no setColors or setSelectedColor, so the colours
     * are fixed by newInstance's arguments.
     */
    private ColorPickerSwatch.OnColorSelectedListener mListener;

    public static ColorPickerDialog newInstance(String title, int[] colors, int selectedColor, int columns,
            int size) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putIntArray("colors", colors);
        args.putInt("selected_color", selectedColor);
        args.putInt("columns", columns);
        args.putInt("size", size);
        ColorPickerDialog dialog = new ColorPickerDialog();
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnColorSelectedListener(ColorPickerSwatch.OnColorSelectedListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        float density = getResources().getDisplayMetrics().density;
        int side = (int) ((args.getInt("size") == SIZE_SMALL ? 40 : 64) * density);
        int margin = (int) (4 * density);
        GridLayout grid = new GridLayout(getActivity());
        grid.setColumnCount(args.getInt("columns"));
        grid.setPadding(margin * 4, margin * 4, margin * 4, margin * 4);
        for (int color : args.getIntArray("colors")) {
            ColorPickerSwatch swatch = new ColorPickerSwatch(getActivity(), color,
                    color == args.getInt("selected_color"), this);
            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            params.width = side;
            params.height = side;
            params.setMargins(margin, margin, margin, margin);
            grid.addView(swatch, params);
        }
        ScrollView scroll = new ScrollView(getActivity());
        scroll.addView(grid);
        return new AlertDialog.Builder(getActivity())
                .setTitle(args.getString("title"))
                .setView(scroll)
                .create();
    }

    @Override
    public void onColorSelected(int color) {
        if (mListener != null) {
            mListener.onColorSelected(color);
        }
        dismiss();
    }
}
