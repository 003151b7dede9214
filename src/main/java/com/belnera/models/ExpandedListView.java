package com.belnera.models;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * Defines a non-scrollable list view that expands vertically to fit all items,
 * using the height of the first child for every item
 */
public class ExpandedListView extends ListView {

    private ViewGroup.LayoutParams params;
    private int old_count = 0;

    public ExpandedListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Height is recomputed only when the item count changes, so rows that resize later are not
        // measured again.
        if (getCount() != old_count) {
            old_count = getCount();
            params = getLayoutParams();
            // old_count now equals getCount(). For example, 5 items with a first row 48px tall
            // give 240px, and an empty list gives 0.
            params.height = getCount() * (old_count > 0 ? getChildAt(0).getHeight() : 0);
            setLayoutParams(params);
        }

        super.onDraw(canvas);
    }

}
