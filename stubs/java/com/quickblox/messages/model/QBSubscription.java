package com.quickblox.messages.model;

import java.io.Serializable;

/** Stand-in for the QuickBlox SDK: a device's push subscription. */
public class QBSubscription implements Serializable {

    /**
     * Unlike the SDK class, only the device udid can be read back here.
     */
    private QBNotificationChannel notificationChannel;
    private QBEnvironment environment;
    private String deviceUdid;
    private String registrationID;

    public void setNotificationChannel(QBNotificationChannel notificationChannel) {
        this.notificationChannel = notificationChannel;
    }

    public void setEnvironment(QBEnvironment environment) {
        this.environment = environment;
    }

    public String getDeviceUdid() {
        return deviceUdid;
    }

    public void setDeviceUdid(String deviceUdid) {
        this.deviceUdid = deviceUdid;
    }

    public void setRegistrationID(String registrationID) {
        this.registrationID = registrationID;
    }
}
