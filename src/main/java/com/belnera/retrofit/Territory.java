package com.belnera.retrofit;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/**
 * A named, coloured area of the map: its outline as vertices in drawing order and the ids of the
 * users assigned to it. An id of 0 means it is not saved on the server yet.
 */
public class Territory implements Parcelable {

    public int id;
    public String name;
    /**
     * "#RRGGBB"; null on a new territory.
     */
    public String color;
    public List<Vertex> polygon = new ArrayList<>();
    public List<Integer> userIds = new ArrayList<>();

    public Territory() {
    }

    protected Territory(Parcel in) {
        id = in.readInt();
        name = in.readString();
        color = in.readString();
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            Vertex v = new Vertex();
            v.latitude = in.readDouble();
            v.longitude = in.readDouble();
            polygon.add(v);
        }
        in.readList(userIds, Integer.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(color);
        dest.writeInt(polygon.size());
        for (Vertex v : polygon) {
            dest.writeDouble(v.latitude);
            dest.writeDouble(v.longitude);
        }
        dest.writeList(userIds);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Territory> CREATOR = new Creator<Territory>() {
        @Override
        public Territory createFromParcel(Parcel in) {
            return new Territory(in);
        }

        @Override
        public Territory[] newArray(int size) {
            return new Territory[size];
        }
    };

    /**
     * The smallest box that holds every vertex; the territory needs at least one.
     */
    public static LatLngBounds getBounds(Territory territory) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (Vertex v : territory.polygon) {
            builder.include(new LatLng(v.latitude, v.longitude));
        }
        return builder.build();
    }

    /**
     * One corner of the outline.
     */
    public static class Vertex {
        public double latitude;
        public double longitude;
    }
}
