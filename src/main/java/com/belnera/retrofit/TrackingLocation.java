/*
 * Holds one tracked position and user as a Parcelable. Gson fills it from either lowercase or
 * capitalized JSON keys, and it can also be copied from a TrackingLocationUppercase. The date
 * travels through a Parcel as epoch milliseconds.
 */
package com.belnera.retrofit;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class TrackingLocation implements Parcelable {

    /**
     * The alternate names let Gson accept both "lat" and "Lat" style keys, so one type can read
     * JSON in either casing.
     */
    @SerializedName(value = "lat", alternate = "Lat")
    public double lat;
    @SerializedName(value = "lon", alternate = "Lon" )
    public double lon;
    @SerializedName(value = "userName" , alternate = "UserName")
    public String userName;
    @SerializedName(value = "date", alternate = "Date")
    public Date date;

    /**
     * Copies all four fields one by one; the Date is the same object, not a copy.
     */
    public TrackingLocation(TrackingLocationUppercase trackingLocationUppercase) {
        this.lat = trackingLocationUppercase.lat;
        this.lon = trackingLocationUppercase.lon;
        this.userName = trackingLocationUppercase.userName;
        this.date = trackingLocationUppercase.date;
    }

    protected TrackingLocation(Parcel in) {
        lat = in.readDouble();
        lon = in.readDouble();
        userName = in.readString();
        // Rebuilds the Date from the millisecond value written by writeToParcel.
        date = new Date(in.readLong());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(lat);
        dest.writeDouble(lon);
        dest.writeString(userName);
        // date must be non-null here, because getTime is called on it.
        dest.writeLong(date.getTime());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TrackingLocation> CREATOR = new Creator<TrackingLocation>() {
        @Override
        public TrackingLocation createFromParcel(Parcel in) {
            return new TrackingLocation(in);
        }

        @Override
        public TrackingLocation[] newArray(int size) {
            return new TrackingLocation[size];
        }
    };
}
