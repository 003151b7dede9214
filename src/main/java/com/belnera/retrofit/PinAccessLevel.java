/*
 * One access level choice: a numeric id and its display text.
 */
package com.belnera.retrofit;

import com.google.gson.annotations.SerializedName;

public class PinAccessLevel {
    @SerializedName("id") public int id;
    @SerializedName("display") public String display;
}
