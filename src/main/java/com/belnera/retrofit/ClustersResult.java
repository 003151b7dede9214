/*
 * Parcelable clusters result: a total count, the markers to draw and the status metadata, all
 * carried between components in one parcel.
 */
package com.belnera.retrofit;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class ClustersResult implements Parcelable {
    public int count;
    public List<SpotioMarker> markers;
    public ClustersMetadata metadata;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Order is count, markers, metadata. The Parcel constructor reads in the same order, so
        // any change must be made on both sides.
        dest.writeInt(this.count);
        dest.writeTypedList(markers);
        dest.writeParcelable(this.metadata, flags);
    }

    public ClustersResult() {
    }

    protected ClustersResult(Parcel in) {
        this.count = in.readInt();
        this.markers = in.createTypedArrayList(SpotioMarker.CREATOR);
        // The class loader given here is used to find ClustersMetadata.CREATOR. A null metadata
        // written by writeParcelable comes back as null.
        this.metadata = in.readParcelable(ClustersMetadata.class.getClassLoader());
    }

    public static final Parcelable.Creator<ClustersResult> CREATOR = new Parcelable.Creator<ClustersResult>() {
        @Override
        public ClustersResult createFromParcel(Parcel source) {
            return new ClustersResult(source);
        }

        @Override
        public ClustersResult[] newArray(int size) {
            return new ClustersResult[size];
        }
    };
}
