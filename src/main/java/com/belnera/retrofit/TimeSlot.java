/*
 * Holds one slot from the timeslots call: a Date parsed with Gson's configured date format and the
 * list of user strings attached to it.
 */
package com.belnera.retrofit;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class TimeSlot {

    @SerializedName("time")
    public Date time;

    @SerializedName("users")
    public List<String> users;
}
