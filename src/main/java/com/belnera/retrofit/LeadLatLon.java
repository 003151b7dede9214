/*
 * A latitude and longitude pair used in lead import polygons.
 */
package com.belnera.retrofit;

public class LeadLatLon {
    public double lat;
    public double lon;
}
