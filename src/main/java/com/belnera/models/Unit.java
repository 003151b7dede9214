/*
 * Collects one or more pins into a group. It picks a representative pin, the colour of the status
 * most pins share, a text search over the pins, and address strings taken from the representative
 * pin. The constructor seeds the list with one pin, so the group is not empty unless a caller
 * clears the list returned by pins(). unitIcon is a static helper that tints the unit icon with a
 * given colour.
 */
package com.belnera.models;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.text.TextUtils;

import com.belnera.R;
import com.belnera.helpers.managers.StatusHelper;
import com.belnera.helpers.misc.CommonHelpers;
import com.belnera.realm.Pin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Unit {
    /**
     * Package-visible and also returned by pins(), so callers share and can change this same list.
     */
    ArrayList<Pin> pins = new ArrayList<>();

    public Unit(Pin p) {
        pins.add(p);
    }

    public void addPin(Pin p) {
        pins.add(p);
    }

    public Integer pinsCount() {
        return pins.size();
    }


    /**
     * Scans in insertion order for the first pin whose isValid is true; if none is valid, it falls
     * back to the first pin added.
     */
    public Pin first() {
        for (Pin pin : pins) {
            if (pin.isValid()) {
                return pin;
            }
        }

        return pins.get(0);
    }

    /**
     * Pulls color associated with unit status that is associated with most pins
     */
    public int color() {
        // Counts pins per status name: statuses A, B, A give {A=2, B=1}, and after the descending
        // sort the first key, A, wins. Because the sort is stable, ties keep the HashMap's
        // iteration order.
        Map<String, Integer> hash = new HashMap<>();
        for (Pin p : pins) {
            Integer current = hash.get(p.realmGet$status().realmGet$name());
            hash.put(p.realmGet$status().realmGet$name(), current == null ? 1 : current + 1);
        }

        hash = sortByValue(hash);

        String bestStatus = hash.entrySet().iterator().next().getKey();
        return StatusHelper.getInstance().status(bestStatus).realmGet$color();
    }

    /**
     * Returns a new LinkedHashMap that iterates from highest value to lowest; the input map is not
     * changed.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> list =
                new LinkedList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            @Override
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return (o2.getValue()).compareTo(o1.getValue());
            }
        });

        Map<K, V> result = new LinkedHashMap<K, V>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }

    public ArrayList<Pin> pins() {
        return pins;
    }

    private boolean contains(String item, String searchText) {
        // Case-insensitive substring test. An empty or null item or search text never matches, so
        // an empty search makes filteredPins return no pins.
        if (!TextUtils.isEmpty(item) && !TextUtils.isEmpty(searchText)) {
            return item.toLowerCase().contains(searchText.toLowerCase());
        } else {
            return false;
        }
    }

    public ArrayList<Pin> filteredPins(String searchText) {
        ArrayList<Pin> filteredList = new ArrayList<>();
        for (Pin pin : pins) {
            boolean containsText = false;

            // A pin is kept if any of the four texts contains the search text; |= keeps a true
            // result once it is set.
            containsText |= contains(pin.twoLineAddress(), searchText);
            containsText |= contains(pin.realmGet$unit(), searchText);
            containsText |= contains(pin.name(), searchText);
            containsText |= contains(pin.realmGet$status().realmGet$name(), searchText);

            if (containsText) {
                filteredList.add(pin);
            }
        }

        return filteredList;
    }

    public static Bitmap unitIcon(Context context, int color) {
        Bitmap bitmap = CommonHelpers.drawableToBitmap(context.getResources().getDrawable( R.drawable.icon_unit));
        // A Canvas needs a mutable bitmap, hence the ARGB_8888 copy. SRC_ATOP then paints the
        // colour only over the icon's non-transparent pixels.
        bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color, PorterDuff.Mode.SRC_ATOP);

        return bitmap;
    }

    public String streetAndHouseNumber() {
        StringBuilder streetNumberBuilder = new StringBuilder();

        // Each part gets a trailing space and the result is trimmed, so street Main and number 5
        // give "Main 5", and a missing part leaves no stray space.
        if (!TextUtils.isEmpty(first().realmGet$street())) {
            streetNumberBuilder.append(first().realmGet$street() + " ");
        }
        if (!TextUtils.isEmpty(first().realmGet$houseNumber())) {
            streetNumberBuilder.append(first().realmGet$houseNumber() + " ");
        }

        return streetNumberBuilder.toString().trim();
    }

    public String cityAndState() {
        StringBuilder cityAndStateBuilder = new StringBuilder();

        // City X, state Y and zip 1 give "X, Y 1"; with only a city the result is "X," because
        // trim removes only spaces.
        if (!TextUtils.isEmpty(first().realmGet$city())) {
            cityAndStateBuilder.append(first().realmGet$city() + ", ");
        }
        if (!TextUtils.isEmpty(first().realmGet$state())) {
            cityAndStateBuilder.append(first().realmGet$state() + " ");
        }
        if (!TextUtils.isEmpty(first().realmGet$zip())) {
            cityAndStateBuilder.append(first().realmGet$zip() + " ");
        }

        return cityAndStateBuilder.toString().trim();
    }
}
