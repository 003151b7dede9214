/*
 * Callback interface whose single method is handed an image File.
 */
package com.belnera.chat.utils;

import java.io.File;

public interface OnGetImageFileListener {
    void onGotImageFile(File image);
}
