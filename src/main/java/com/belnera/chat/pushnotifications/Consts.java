/*
 * String constants for push handling: a broadcast event name and its message extra key, a project
 * number, a label, a service name, and text prefixes for send errors, deleted messages and
 * received messages.
 */
package com.belnera.chat.pushnotifications;

public class Consts {

    public static final String NEW_PUSH_EVENT = "new-push-event";
    public static final String EXTRA_MESSAGE = "message";
    public static final String PROJECT_NUMBER = "YOUR_GCM_PROJECT_NUMBER";

    public static final String GCM_NOTIFICATION = "GCM Notification";
    public static final String GCM_INTENT_SERVICE = "GcmIntentService";
    public static final String GCM_SEND_ERROR = "Send error: ";
    public static final String GCM_DELETED_MESSAGE = "Deleted messages on server: ";
    public static final String GCM_RECEIVED = "Received: ";
}
