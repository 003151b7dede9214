package com.belnera.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Frame around the map that tells a listener when a finger goes down on it, before the map sees
 * the touch.
 */
public class TouchableWrapper extends FrameLayout {

    /**
     * Told of each touch that starts on the map.
     */
    public interface OnTouchDownListener {
        void onTouchDown();
    }

    private OnTouchDownListener mListener;

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnTouchDownListener(OnTouchDownListener listener) {
        mListener = listener;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN && mListener != null) {
            mListener.onTouchDown();
        }
        return super.dispatchTouchEvent(event);
    }
}
