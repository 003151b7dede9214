/*
 * Opens a menu when a touch starts on a row, moves left more than the touch slop and more than it
 * moves vertically, and then lifts. While a menu is open, the view takes every touch. On lift, a
 * tap on an item goes to the listener; a tap anywhere else, no listener, or a false answer closes
 * the menu. dispatchDraw paints the items at the row's right end instead of adding them as views.
 */
package com.baoyz.swipemenulistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * Stand-in for SwipeMenuListView: a ListView whose row, swiped left, shows its menu items at the
 * row's right end; a tap on an item calls the listener, a tap elsewhere closes the menu.
 */
public class SwipeMenuListView extends ListView {

    private final int mTouchSlop;
    private SwipeMenuCreator mMenuCreator;
    private OnMenuItemClickListener mOnMenuItemClickListener;
    private float mDownX;
    private float mDownY;
    private int mOpenPosition = INVALID_POSITION;
    private SwipeMenu mOpenMenu;

    public SwipeMenuListView(Context context) {
        this(context, null);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.listViewStyle);
    }

    public SwipeMenuListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setMenuCreator(SwipeMenuCreator menuCreator) {
        mMenuCreator = menuCreator;
    }

    public void setOnMenuItemClickListener(OnMenuItemClickListener listener) {
        mOnMenuItemClickListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (mOpenMenu != null) {
            if (action == MotionEvent.ACTION_UP) {
                int position = mOpenPosition;
                SwipeMenu menu = mOpenMenu;
                int index = menuItemAt(ev.getX(), ev.getY());
                if (index < 0 || mOnMenuItemClickListener == null
                        || !mOnMenuItemClickListener.onMenuItemClick(position, menu, index)) {
                    closeMenu();
                }
            }
            return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            mDownX = ev.getX();
            mDownY = ev.getY();
        } else if (action == MotionEvent.ACTION_UP && mMenuCreator != null) {
            float dx = mDownX - ev.getX();
            int position = pointToPosition((int) mDownX, (int) mDownY);
            if (dx > mTouchSlop && dx > Math.abs(ev.getY() - mDownY) && position != INVALID_POSITION) {
                // The list sees a cancelled touch, so the row is not clicked.
                MotionEvent cancel = MotionEvent.obtain(ev);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                super.dispatchTouchEvent(cancel);
                cancel.recycle();
                SwipeMenu menu = new SwipeMenu();
                mMenuCreator.create(menu);
                mOpenPosition = position;
                mOpenMenu = menu;
                invalidate();
                return true;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void closeMenu() {
        mOpenMenu = null;
        mOpenPosition = INVALID_POSITION;
        invalidate();
    }

    /** The shown row of the open menu, or null when it is scrolled out of sight. */
    private View openRow() {
        return getChildAt(mOpenPosition - getFirstVisiblePosition());
    }

    private int menuLeft(View row) {
        int width = 0;
        for (SwipeMenuItem item : mOpenMenu.getMenuItems()) {
            width += item.getWidth();
        }
        return row.getRight() - width;
    }

    private int menuItemAt(float x, float y) {
        View row = openRow();
        if (row == null || y < row.getTop() || y >= row.getBottom()) {
            return -1;
        }
        int left = menuLeft(row);
        for (int i = 0; i < mOpenMenu.getMenuItems().size(); i++) {
            int right = left + mOpenMenu.getMenuItems().get(i).getWidth();
            if (x >= left && x < right) {
                return i;
            }
            left = right;
        }
        return -1;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View row = mOpenMenu == null ? null : openRow();
        if (row == null) {
            return;
        }
        int left = menuLeft(row);
        for (SwipeMenuItem item : mOpenMenu.getMenuItems()) {
            int right = left + item.getWidth();
            Drawable background = item.getBackground();
            if (background != null) {
                background.setBounds(left, row.getTop(), right, row.getBottom());
                background.draw(canvas);
            }
            Drawable icon = item.getIcon();
            if (icon != null) {
                int x = (left + right - icon.getIntrinsicWidth()) / 2;
                int y = (row.getTop() + row.getBottom() - icon.getIntrinsicHeight()) / 2;
                icon.setBounds(x, y, x + icon.getIntrinsicWidth(), y + icon.getIntrinsicHeight());
                icon.draw(canvas);
            }
            left = right;
        }
    }

    /** Told when an item of a row's open menu is tapped; returning false closes the menu. */
    public interface OnMenuItemClickListener {

        boolean onMenuItemClick(int position, SwipeMenu menu, int index);
    }
}
