package com.belnera.retrofit;

/**
 * Describes one weekday's tracking window, with the day, start time and end time kept as plain
 * strings.
 */
public class UserTrackingDaysConfiguration {
    public String dayOfWeek;
    public String timeStart;
    public String timeEnd;
}
