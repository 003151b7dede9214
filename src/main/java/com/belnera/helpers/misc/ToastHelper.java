/*
 * Keeps the last toast in a static field and cancels it before showing the next, so quick messages
 * replace each other instead of queueing. All three entry points go through show and use the
 * application context.
 */
package com.belnera.helpers.misc;

import android.widget.Toast;

import com.belnera.SPApplication;

/**
 * Shows one toast at a time: a new message replaces the one on screen.
 */
public class ToastHelper {

    private static Toast toast;

    public static void makeSingletoneToast(String message) {
        show(message, -1);
    }

    public static void makeSingletoneToast(int resId) {
        show(SPApplication.getInstance().getString(resId), -1);
    }

    public static void makeSingletoneToast(int resId, int gravity) {
        show(SPApplication.getInstance().getString(resId), gravity);
    }

    private static void show(String message, int gravity) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(SPApplication.getInstance(), message, Toast.LENGTH_SHORT);
        // -1 keeps the system's default position; any other value is used as Gravity flags with no
        // offset.
        if (gravity != -1) {
            toast.setGravity(gravity, 0, 0);
        }
        toast.show();
    }
}
