/*
 * Static helpers that hide the soft keyboard, label a date relative to today, draw a drawable into
 * a bitmap, parse colours with a gray fallback, and convert between a Date and a time-of-day
 * string. Each date method builds its own SimpleDateFormat, so no formatter is shared between
 * calls.
 */
package com.belnera.helpers.misc;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small helpers shared by the screens: keyboard, day labels, colours and times.
 */
public class CommonHelpers {

    /**
     * shortTime and shortTimeToDate both use this pattern so they read each other's output;
     * Locale.US keeps the digits ASCII whatever the device locale.
     */
    private static final String SHORT_TIME = "HH:mm:ss";

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        // When nothing has focus, the decor view's window token still lets the keyboard be hidden.
        if (view == null) {
            view = activity.getWindow().getDecorView();
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * "Today", "Yesterday", or the date such as "Mar 7, 2021".
     */
    public static String getDayLabel(Date date) {
        if (DateUtils.isToday(date.getTime())) {
            return "Today";
        }
        // A date from yesterday lands on today once a day is added, e.g. yesterday 23:00 plus 24 h
        // is today 23:00.
        if (DateUtils.isToday(date.getTime() + DateUtils.DAY_IN_MILLIS)) {
            return "Yesterday";
        }
        // The month name follows the device locale, unlike the fixed "Today" and "Yesterday".
        return new SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(date);
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        // Drawables with no intrinsic size report -1, and createBitmap rejects sizes below 1, so
        // both sides are clamped to at least 1 pixel.
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Parses "#RRGGBB"; a missing or bad colour gives gray.
     */
    public static int parseColor(String color) {
        try {
            // Catching RuntimeException covers both the IllegalArgumentException for an unknown
            // colour and the exception a null string causes.
            return Color.parseColor(color);
        } catch (RuntimeException e) {
            return Color.GRAY;
        }
    }

    /**
     * The server's time of day, e.g. "09:30:00".
     */
    public static String shortTime(Date date) {
        // Only the time fields are written; the date part of the input is dropped.
        return new SimpleDateFormat(SHORT_TIME, Locale.US).format(date);
    }

    public static Date shortTimeToDate(String time) {
        try {
            // With only time fields, the result falls on 1 January 1970 in the default time zone,
            // e.g. "09:30:00" gives 09:30 on that day.
            return new SimpleDateFormat(SHORT_TIME, Locale.US).parse(time);
        } catch (ParseException e) {
            // Unparseable text gives the current moment rather than null or an exception.
            return new Date();
        }
    }
}
