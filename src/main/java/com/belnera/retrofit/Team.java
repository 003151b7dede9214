/*
 * Holds a team name plus its manager's id and names as Gson reads them from the JSON keys of the
 * same names.
 */
package com.belnera.retrofit;

import com.google.gson.annotations.SerializedName;

public class Team {

    @SerializedName("teamName")
    public String teamName;
    @SerializedName("managerId")
    public int managerId;
    @SerializedName("managerFirstName")
    public String managerFirstName;
    @SerializedName("managerLastName")
    public String managerLastName;

    public String managerName() {
        // Null names come through as the text null; for example, a missing last name yields "Ann
        // null".
        return managerFirstName + " " + managerLastName;
    }
}
