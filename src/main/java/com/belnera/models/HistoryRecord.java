/*
 * A plain mutable holder for one history row: the new status's bitmap, who made the change and
 * when as ready-made text, whether it was verified, where, and the status name. Each field is
 * null, false or 0.0 until its setter is called, and nothing here checks or converts the values.
 */
package com.belnera.models;

import android.graphics.Bitmap;

/**
 * One row of a pin's status history as shown on the details screen. Latitude, longitude and
 * verified are primitives, so they travel as plain intent extras.
 */
public class HistoryRecord {

    /**
     * Holds the bitmap itself, so it stays in memory as long as the record does.
     */
    private Bitmap newStatusBitmap;
    /**
     * Stored as display text; nothing here parses it back into a date.
     */
    private String lastUpdated;
    private String updatedBy;
    private boolean verified;
    /**
     * 0.0 until set, which is also a real coordinate, so an unset position reads the same as one
     * on the equator or meridian.
     */
    private double latitude;
    private double longitude;
    private String statusName;

    public Bitmap getNewStatusBitmap() {
        return newStatusBitmap;
    }

    public void setNewStatusBitmap(Bitmap newStatusBitmap) {
        this.newStatusBitmap = newStatusBitmap;
    }

    public String getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(String lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public String getUpdatedBy() {
        return updatedBy;
    }

    public void setUpdatedBy(String updatedBy) {
        this.updatedBy = updatedBy;
    }

    public boolean isVerified() {
        return verified;
    }

    public void setVerified(boolean verified) {
        this.verified = verified;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getStatusName() {
        return statusName;
    }

    public void setStatusName(String statusName) {
        this.statusName = statusName;
    }
}
