/*
 * A pin's id, its view and edit flags, and its address parts.
 */
package com.belnera.retrofit;

public class NonVisiblePin {
    public String pinID;
    public boolean canView, canEdit;
    public String houseNumber, street, unit, city;
}
