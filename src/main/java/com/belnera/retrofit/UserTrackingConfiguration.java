/*
 * Holds a user's tracking switch and the per-day windows for it, as read and saved through the
 * userTrackingConfiguration calls.
 */
package com.belnera.retrofit;

import java.util.ArrayList;
import java.util.List;

public class UserTrackingConfiguration {
    public boolean enabled;
    public List<UserTrackingDaysConfiguration> daysConfiguration = new ArrayList<>();
}
