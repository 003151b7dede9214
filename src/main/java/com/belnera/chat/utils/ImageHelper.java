package com.belnera.chat.utils;

import android.app.Activity;

/**
 * Gets image files for a screen; the screen makes one and calls nothing on it.
 */
public class ImageHelper {

    public ImageHelper(Activity activity) {
    }
}
