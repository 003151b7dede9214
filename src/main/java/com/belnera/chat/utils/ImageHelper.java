package com.belnera.chat.utils;

import android.app.Activity;

/**
 * Gets image files for a screen; it keeps the screen it was made for.
 */
public class ImageHelper {

    private final Activity mActivity;

    public ImageHelper(Activity activity) {
        mActivity = activity;
    }
}
