/*
 * Appointment record that Gson fills from JSON, that can be built from the locally stored copy,
 * and that moves between Android components as a Parcelable. The JSON key "time" lands in start,
 * and "duration" is in minutes and feeds getDurationString. writeToParcel and the Parcel
 * constructor must handle the same eight values in the same order, because the parcel carries no
 * field names.
 */
package com.belnera.retrofit;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Appointment implements Parcelable {

    @SerializedName("id") public Integer id;
    @SerializedName("time") public Date start;
    @SerializedName("duration") public Integer duration;
    @SerializedName("name") public String name = "";
    @SerializedName("location") public String location = "";
    @SerializedName("description") public String description;
    @SerializedName("userIdAssignedTo") public Integer userIdAssignedTo;
    @SerializedName("pinId") public String pinId;

    public Appointment() {
    }

    /**
     * Reads fields in exactly the order writeToParcel wrote them. readValue restores null
     * Integers, and a start of -1 becomes null.
     */
    protected Appointment(Parcel in) {
        id = (Integer) in.readValue(Integer.class.getClassLoader());
        long tmpStart = in.readLong();
        start = tmpStart == -1 ? null : new Date(tmpStart);
        duration = (Integer) in.readValue(Integer.class.getClassLoader());
        name = in.readString();
        location = in.readString();
        description = in.readString();
        userIdAssignedTo = (Integer) in.readValue(Integer.class.getClassLoader());
        pinId = in.readString();
    }

    /**
     * Copies id, name, location, duration, start, assignee and description. pinId is not copied
     * and stays null.
     */
    public static Appointment fromRealmAppointment(com.belnera.realm.Appointment realmAppointment) {
        Appointment appointment = new Appointment();
        appointment.id = realmAppointment.realmGet$id();
        appointment.name = realmAppointment.realmGet$name();
        appointment.location = realmAppointment.realmGet$location();
        appointment.duration = realmAppointment.realmGet$duration();
        appointment.start = realmAppointment.realmGet$start();
        appointment.userIdAssignedTo = realmAppointment.realmGet$userIdAssignedTo();
        appointment.description = realmAppointment.realmGet$description();
        return appointment;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(id);
        // The Date goes out as its epoch milliseconds in a long, with -1 standing for null.
        dest.writeLong(start != null ? start.getTime() : -1);
        dest.writeValue(duration);
        dest.writeString(name);
        dest.writeString(location);
        dest.writeString(description);
        dest.writeValue(userIdAssignedTo);
        dest.writeString(pinId);
    }

    /**
     * Formats duration as hours:minutes with the minutes padded to two digits. For example, 95
     * gives 5700 seconds, then 95 minutes, 1 hour and "35", so "1:35"; 5 gives "0:05". A negative
     * value shows "1:00", a full day or more shows "23:59", and duration must be non-null or
     * unboxing throws.
     */
    public String getDurationString() {
        long seconds = duration.intValue() * 60; // Duration is in minutes; convert to seconds
        String d;
        if (seconds < 0) d = "1:00";
        else if (seconds >= 24 * 60 * 60) d = "23:59";
        else {
            long minutes = seconds / 60;
            long hours = minutes / 60;
            String min = "" + (minutes % 60);
            if (min.length() == 1) min = "0" + min;
            d = hours + ":" + min;
        }
        return d;
    }

    public static final Creator<Appointment> CREATOR = new Creator<Appointment>() {
        @Override
        public Appointment createFromParcel(Parcel in) {
            return new Appointment(in);
        }

        @Override
        public Appointment[] newArray(int size) {
            return new Appointment[size];
        }
    };
}
