package com.baoyz.swipemenulistview;

/** Stand-in for SwipeMenuListView: fills the menu a row shows when swiped. */
public interface SwipeMenuCreator {

    void create(SwipeMenu menu);
}
