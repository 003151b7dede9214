/*
 * Kinds of notification that a permission entry can refer to.
 */
package com.belnera.retrofit;

public enum NotificationType {
    Appointment,
    ManyPinsAddedInShortTimeByOneUser,
    PinAssignment,
    PinNotVerified,
    PinOutsideOfTerritory,
}
