/*
 * Request body for a user deactivation, naming the source user, the receiving manager and the pin
 * recipient by id. -1 marks an id that was not set, and the JSON keys are capitalized.
 */
package com.belnera.retrofit;

import com.google.gson.annotations.SerializedName;

public class Deactivation {
    @SerializedName("FromUserId") public Integer fromUserId = -1;
    @SerializedName("ToUserId") public Integer toManagerId = -1;
    @SerializedName("PinsToUserId") public Integer pinsToUserId = -1;
}
