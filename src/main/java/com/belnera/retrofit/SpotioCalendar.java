/*
 * Holds one calendar as Gson reads it from the JSON keys id, summary and description, and lets
 * Android pass it between components as a Parcelable. writeToParcel and the Parcel constructor
 * move the three strings in the same order, and CREATOR rebuilds instances through that
 * constructor.
 */
package com.belnera.retrofit;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class SpotioCalendar implements Parcelable {

    @SerializedName("id")
    public String id;
    @SerializedName("summary")
    public String summary;
    @SerializedName("description")
    public String description;

    @Override
    public String toString() {
        // The summary is the display text, so a calendar without one yields null here.
        return summary;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.id);
        dest.writeString(this.summary);
        dest.writeString(this.description);
    }

    public SpotioCalendar() {
    }

    /**
     * Reads id, summary and description in the order writeToParcel wrote them; reordering either
     * side swaps the values.
     */
    protected SpotioCalendar(Parcel in) {
        this.id = in.readString();
        this.summary = in.readString();
        this.description = in.readString();
    }

    public static final Parcelable.Creator<SpotioCalendar> CREATOR = new Parcelable.Creator<SpotioCalendar>() {
        @Override
        public SpotioCalendar createFromParcel(Parcel source) {
            return new SpotioCalendar(source);
        }

        @Override
        public SpotioCalendar[] newArray(int size) {
            return new SpotioCalendar[size];
        }
    };
}
