/*
 * Measures the rows an ExpandableListView would show for its first groupCount groups, plus the
 * children of each expanded group, and sets the total as the list's layout height so that a
 * surrounding scroll view scrolls the whole list. It then installs expand and collapse listeners
 * that run the same measurement again, replacing any listeners set earlier.
 */
package com.belnera.helpers.misc;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

/**
 * Sizes an expandable list placed inside a scroll view to the height of its rows, and again each
 * time a group opens or closes.
 */
public class ExpandableListViewHelper {

    /**
     * Call after the adapter is set, because the adapter is used without a null check.
     */
    public static void setListViewHeight(final ExpandableListView listView, final int groupCount) {
        ExpandableListAdapter adapter = listView.getExpandableListAdapter();
        int width = listView.getWidth();
        // Before the first layout the width is 0, so rows are measured without a width limit
        // instead of at the list's exact width.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(width, width > 0 ? View.MeasureSpec.EXACTLY : View.MeasureSpec.UNSPECIFIED);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);

        int height = 0;
        int rows = 0;
        // Stops at the smaller of the requested and actual group counts, e.g. groupCount 5 with 3
        // groups measures 3.
        for (int group = 0; group < groupCount && group < adapter.getGroupCount(); group++) {
            View groupView = adapter.getGroupView(group, listView.isGroupExpanded(group), null, listView);
            groupView.measure(widthSpec, heightSpec);
            height += groupView.getMeasuredHeight();
            rows++;
            if (listView.isGroupExpanded(group)) {
                for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                    // A new view is built each time with no recycled view, and the last child is
                    // flagged as last, as the adapter contract expects.
                    View childView = adapter.getChildView(group, child, child == adapter.getChildrenCount(group) - 1, null, listView);
                    childView.measure(widthSpec, heightSpec);
                    height += childView.getMeasuredHeight();
                    rows++;
                }
            }
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
        }
        // Dividers sit only between rows: 3 rows of 48 px with a 2 px divider give 144 + 2 × 2 =
        // 148 px, and zero rows give 0.
        params.height = height + listView.getDividerHeight() * Math.max(rows - 1, 0);
        listView.setLayoutParams(params);

        // Each call sets new listeners in place of the old ones, so re-measuring from inside them
        // does not pile up listeners.
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                setListViewHeight(listView, groupCount);
            }
        });
        listView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {
            @Override
            public void onGroupCollapse(int groupPosition) {
                setListViewHeight(listView, groupCount);
            }
        });
    }
}
