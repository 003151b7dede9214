/*
 * Wraps a list of notification settings under the JSON key "notificationPermissionType", built
 * either from a whole list or from a single entry.
 */
package com.belnera.retrofit;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class NotificationPermissionType {

    @SerializedName("notificationPermissionType")
    public List<NotificationPermission> notificationPermissionType;

    public NotificationPermissionType(List<NotificationPermission> notificationPermissions) {
        notificationPermissionType = notificationPermissions;
    }

    /**
     * Wraps one setting in a new mutable list, so the body has the same shape as one built from a
     * full list.
     */
    public NotificationPermissionType(NotificationPermission notificationPermission) {
        notificationPermissionType = new ArrayList<>();
        notificationPermissionType.add(notificationPermission);
    }

    public class NotificationPermission {
        /**
         * Each key is accepted in lowercase or capitalized form when reading; writing always uses
         * the lowercase name.
         */
        @SerializedName(value = "notificationType", alternate = "NotificationType") public NotificationType notificationType;
        @SerializedName(value = "enabled", alternate = "Enabled") public boolean enabled;
        @SerializedName(value = "name", alternate = "Name") public String name;

        public String title() {
            return name;
        }
    }

}
