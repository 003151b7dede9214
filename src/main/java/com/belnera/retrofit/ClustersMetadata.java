/*
 * Parcelable wrapper around the per-status counts that ClustersResult carries alongside its
 * markers.
 */
package com.belnera.retrofit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ClustersMetadata implements Parcelable {
    public List<StatusCount> statusCounts;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null list is written as a -1 length, and createTypedArrayList reads it back as null.
        dest.writeTypedList(statusCounts);
    }

    public ClustersMetadata() {
    }

    protected ClustersMetadata(Parcel in) {
        // Uses StatusCount.CREATOR, so StatusCount has to be Parcelable and read back what it
        // writes.
        this.statusCounts = in.createTypedArrayList(StatusCount.CREATOR);
    }

    public static final Parcelable.Creator<ClustersMetadata> CREATOR = new Parcelable.Creator<ClustersMetadata>() {
        @Override
        public ClustersMetadata createFromParcel(Parcel source) {
            return new ClustersMetadata(source);
        }

        @Override
        public ClustersMetadata[] newArray(int size) {
            return new ClustersMetadata[size];
        }
    };
}
