/*
 * Pin record from the server with coordinates, address, status details, appointments and custom
 * field values. oneLineAddress builds a short display address from the location parts.
 */
package com.belnera.retrofit;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class Pin {
    public double latitude, longitude;
    public Location location;
    public String id;
    public String creationDate;
    public String updateDate;
    public String status;
    public boolean saveTheSameStatus;

    public String userName;
    public double userCurrentLatitude;
    public double userCurrentLongitude;

    public int statusNumberOfChanges;
    public List<Appointment> appointments = new ArrayList<>();
    public List<CustomValue> customValues = new ArrayList<>();
    public boolean canEdit;

    /**
     * Appends the house number, the street and "#" plus the unit, each followed by a space and
     * skipped when null or empty, then trims the result. For example, "12", "Main St" and "4" give
     * "12 Main St #4", and no parts give "". location must be non-null.
     */
    public String oneLineAddress() {
        StringBuilder builder = new StringBuilder();
        if (!TextUtils.isEmpty(location.houseNumber))
            builder.append(location.houseNumber + " ");
        if (!TextUtils.isEmpty(location.street))
            builder.append(location.street + " ");
        if (!TextUtils.isEmpty(location.unit))
            builder.append("#" + location.unit + " ");
        return builder.toString().trim();
    }

    public static class CustomValue {
        public int definitionId;
        /**
         * Type depends on what Gson parsed; LeadResults reads it through toString().
         */
        public Object value;
        public String stringValue;
    }

    public static class Location {
        public String street, houseNumber, city, state, zip, country, unit;
    }
}
