package com.belnera.helpers.misc;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.belnera.helpers.location.ClusterRenderer;

/**
 * Map state shared between screens (the map type key, the open-the-panel flag) and user avatars
 * for map markers.
 */
public class SPMapHelper {
    /**
     * Shared preference holding the GoogleMap map type the user chose.
     */
    public static final String MAP_TYPE_KEY = "map_type_key";

    /**
     * Set by a screen that sends the user to a pin on the map; the map then opens that pin's panel
     * and clears the flag.
     */
    public static boolean showPopUp;

    /**
     * A round avatar with the user's initials, e.g. "JD" for "jane.doe@example.com" or "Jane Doe",
     * in a colour that stays the same for the same user.
     */
    public static Bitmap userBitmap(String user) {
        String initials = "?";
        if (user != null && user.trim().length() > 0) {
            String name = user.contains("@") ? user.substring(0, user.indexOf('@')) : user;
            StringBuilder sb = new StringBuilder();
            for (String part : name.trim().split("[\\s._-]+")) {
                if (part.length() > 0 && sb.length() < 2) {
                    sb.append(Character.toUpperCase(part.charAt(0)));
                }
            }
            if (sb.length() > 0) {
                initials = sb.toString();
            }
        }
        int color = Color.HSVToColor(new float[]{(user == null ? 0 : user.hashCode() & 0x7fffffff) % 360, 0.6f, 0.8f});
        int size = (int) (40 * Resources.getSystem().getDisplayMetrics().density);
        return ClusterRenderer.bubble(initials, size, color);
    }
}
