/*
 * Holds the tracking interval in seconds that the trackingConfiguration call returns.
 */
package com.belnera.retrofit;

public class TrackingPeriod {
    public int trackingTimePeriodInSeconds;
}
