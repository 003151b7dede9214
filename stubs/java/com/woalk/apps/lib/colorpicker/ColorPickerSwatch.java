package com.woalk.apps.lib.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/** Stand-in for the woalk colour picker: a round swatch of one colour, ringed when it is the selected one. */
public class ColorPickerSwatch extends View {

    public ColorPickerSwatch(Context context, final int color, boolean checked,
            final OnColorSelectedListener listener) {
        super(context);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(color);
        if (checked) {
            circle.setStroke((int) (3 * getResources().getDisplayMetrics().density), Color.BLACK);
        }
        setBackground(circle);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onColorSelected(color);
            }
        });
    }

    /** Told the colour of a tapped swatch. */
    public interface OnColorSelectedListener {

        void onColorSelected(int color);
    }
}
