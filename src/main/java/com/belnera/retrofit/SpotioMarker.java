/*
 * Holds one map point as Gson reads it: coordinates from the JSON keys lat and lon, a status
 * string and two integer counters. It travels between Android components as a Parcelable, and
 * CREATOR rebuilds it through the Parcel constructor.
 */
package com.belnera.retrofit;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SpotioMarker implements Parcelable {

    public int count;
    public String id;

    public Pin.Location location;

    /**
     * The JSON uses the short keys lat and lon, while the Java fields keep the longer names.
     */
    @SerializedName("lat")
    public double latitude;
    @SerializedName("lon")
    public double longitude;

    public String status;
    public int statusNumberOfChanges;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Six values are written in a fixed order: int, string, two doubles, string, int. The
        // Parcel constructor must read them in exactly this order, because a Parcel carries no
        // field names.
        dest.writeInt(this.count);
        dest.writeString(this.id);
        dest.writeDouble(this.latitude);
        dest.writeDouble(this.longitude);
        dest.writeString(this.status);
        dest.writeInt(this.statusNumberOfChanges);
    }

    public SpotioMarker() {
    }

    protected SpotioMarker(Parcel in) {
        this.count = in.readInt();
        this.id = in.readString();
        this.latitude = in.readDouble();
        this.longitude = in.readDouble();
        this.status = in.readString();
        this.statusNumberOfChanges = in.readInt();
    }

    public static final Parcelable.Creator<SpotioMarker> CREATOR = new Parcelable.Creator<SpotioMarker>() {
        @Override
        public SpotioMarker createFromParcel(Parcel source) {
            return new SpotioMarker(source);
        }

        @Override
        public SpotioMarker[] newArray(int size) {
            return new SpotioMarker[size];
        }
    };
}
