/*
 * Touch listener that lets a row be dragged left and, when the finger lifts, animates it either
 * open at a fixed offset or back closed. onTouch measures the drag from the down position and
 * moves the view live; swipeOpen then animates the final position, updates the one remembered open
 * view and reports through OnSwipeCallback. Opening a view animates the previously open one
 * closed. A release that leaves a view closed, was never a drag and was not the open view is
 * reported as a click.
 */
package com.belnera.views;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public class SwipeTouchListener implements View.OnTouchListener {
    private static final String LOG_TAG = "SwipeTouchListener: SWIPE: ";
    // Cached ViewConfiguration and system-wide constant values
    private int mSlop;
    private long mAnimationTime;

    private float mPadding;
    // Fixed properties
    private OnSwipeCallback mCallback;

    // Transient properties
    private float mDownX;
    private boolean mSwiping;
    private float mTranslationX;
    private View mSwipedView = null;
    private boolean mSwiped = false;

    public SwipeTouchListener(Context context, float leftOffset, OnSwipeCallback callback) {
        ViewConfiguration vc = ViewConfiguration.get(context);

        mSlop = vc.getScaledTouchSlop();

        mAnimationTime = context.getResources().getInteger(android.R.integer.config_shortAnimTime);
        mPadding = leftOffset;
        mCallback = callback;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {

        // A drag on the open view starts from its open position at -mPadding; any other view
        // starts from 0.
        mTranslationX = view.equals(mSwipedView) ? -mPadding : 0;

        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                // Raw screen X is used so the view's own translation does not shift the measured
                // delta.
                mDownX = motionEvent.getRawX();
                // Forwarding the down lets the view begin its own press handling, and returning
                // true keeps later events of the gesture coming here.
                view.onTouchEvent(motionEvent);
                return true;
            }

            case MotionEvent.ACTION_UP: {
                // Open the view if it was dragged left past half the offset
                boolean open = (motionEvent.getRawX() - mDownX) < -mPadding / 2.0f;

                // With mPadding 200, releasing 120 px left of the down point gives -120 < -100 and
                // opens; 80 px left gives -80 and closes.
                swipeOpen(view, open);
                mDownX = 0;
                mSwiping = false;
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                float deltaX = motionEvent.getRawX() - mDownX;

                // Past the touch slop the gesture becomes a swipe, and the parent is asked not to
                // intercept the rest of it.
                if (Math.abs(deltaX) > mSlop) {
                    mSwiping = true;
                    view.getParent().requestDisallowInterceptTouchEvent(true);

                    // Cancel ListView's touch (un-highlighting the item)
                    MotionEvent cancelEvent = MotionEvent.obtain(motionEvent);
                    cancelEvent.setAction(MotionEvent.ACTION_CANCEL
                            | (motionEvent.getActionIndex()
                            << MotionEvent.ACTION_POINTER_INDEX_SHIFT));

                    view.onTouchEvent(cancelEvent);
                }

                // mSwiping stays true until the up, so later moves keep translating even if the
                // delta drops back under the slop.
                if (mSwiping) {
                    float pos = mTranslationX + deltaX;

                    // Positions right of rest are clamped to 0; leftward travel is not limited
                    // while dragging.
                    view.setTranslationX((pos > 0) ? 0 : pos);

                    return true;
                }
                break;
            }
        }

        // Unhandled moves and the up return false.
        return false;
    }

    private void swipeOpen(View swipedView, boolean open) {
        mTranslationX = open ? -mPadding : 0;
        swipedView.animate().translationX(mTranslationX).setDuration(mAnimationTime);

        if (open) {
            // The previous open view is closed before this one is remembered.
            closePrevSwiped(swipedView);

            mSwipedView = swipedView;

            if (mCallback != null) {
                mCallback.onSwipeDone(swipedView, true);
            }
        } else {
            // mSwiping still holds this gesture's value here, because onTouch resets it only after
            // swipeOpen returns.
            if (mCallback != null && !swipedView.equals(mSwipedView) && !mSwiping) {
                mCallback.onViewClick(swipedView);
            }

            // When we're closing the swiped view, set the prev swiped to null
            if (mSwipedView != null && mSwipedView.equals(swipedView)) {
                mSwipedView = null;

                if (mCallback != null) {
                    mCallback.onSwipeDone(swipedView, false);
                }
            }
        }

        mSwiped = open;
    }

    public void closePrevSwiped(View swipedView) {
        // If there's an open swiped item that isn't the currently swiped
        // view, close it
        if (mSwipedView != null && !mSwipedView.equals(swipedView)) {
            mSwipedView.animate().translationX(0).setDuration(mAnimationTime);
        }
    }

    /**
     * Places the view instantly, with no animation or callbacks; with openSwipe false the
     * remembered open view is left unchanged.
     */
    public void setSwipedView(View view, boolean openSwipe) {
        if (view != null) {
            view.setTranslationX(openSwipe ? -mPadding : 0);
        }
        // Only set the swiped view if it's actually swiped
        if (openSwipe) {
            mSwipedView = view;
        }
    }

    public interface OnSwipeCallback {
        void onSwipeDone(View swipedView, boolean toSide);

        void onViewClick(View view);
    }
}
