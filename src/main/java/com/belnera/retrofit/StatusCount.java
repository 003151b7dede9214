/*
 * Pairs a status name with an integer count and carries the pair across Android components as a
 * Parcelable, written and read back in the same order.
 */
package com.belnera.retrofit;

import android.os.Parcel;
import android.os.Parcelable;

public class StatusCount implements Parcelable {
    public String status;
    public int count;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The Parcel constructor reads status before count; both sides must change together.
        dest.writeString(this.status);
        dest.writeInt(this.count);
    }

    public StatusCount() {
    }

    protected StatusCount(Parcel in) {
        this.status = in.readString();
        this.count = in.readInt();
    }

    public static final Parcelable.Creator<StatusCount> CREATOR = new Parcelable.Creator<StatusCount>() {
        @Override
        public StatusCount createFromParcel(Parcel source) {
            return new StatusCount(source);
        }

        @Override
        public StatusCount[] newArray(int size) {
            return new StatusCount[size];
        }
    };
}
