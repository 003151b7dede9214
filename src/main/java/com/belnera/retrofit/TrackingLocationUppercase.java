/*
 * Carries one location under the capitalized JSON keys Lat, Lon, UserName and Date. It is the body
 * type for sendUserLocation, and TrackingLocation can be built from it field by field.
 */
package com.belnera.retrofit;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TrackingLocationUppercase {
    @SerializedName("Lat")
    public double lat;
    @SerializedName("Lon")
    public double lon;
    @SerializedName("UserName")
    public String userName;
    @SerializedName("Date")
    public Date date;
}
