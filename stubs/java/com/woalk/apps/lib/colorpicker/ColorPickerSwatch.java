package com.woalk.apps.lib.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

/** Stand-in for the woalk colour picker: a round swatch of one colour labelled with its "#RRGGBB", ringed when it is the selected one. */
public class ColorPickerSwatch extends TextView {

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
        setGravity(Gravity.CENTER);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
        setTextColor(Color.red(color) + Color.green(color) + Color.blue(color) > 384 ? Color.BLACK : Color.WHITE);
        setText(String.format("#%06X", 0xFFFFFF & color));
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
