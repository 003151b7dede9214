/*
 * One status change of a pin: new status, updating user, date, location-verified flag and the
 * user's coordinates, which stay 0 when absent.
 */
package com.belnera.retrofit;

import com.google.gson.annotations.SerializedName;

public class HistoryItem {
    @SerializedName("newStatus") public String newStatus;
    @SerializedName("updateUserName") public String updateUserName;
    @SerializedName("updateDate") public String updateDate;
    @SerializedName("isUserLocationVerified") public boolean verified;
    @SerializedName("userCurrentLatitude") public double userCurrentLatitude;
    @SerializedName("userCurrentLongitude") public double userCurrentLongitude;
}
