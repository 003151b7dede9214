/*
 * Holds a managed user's profile, access levels and permission flags. The user endpoints send it
 * as a request body and Gson fills it from responses. Its toString gives the full name for
 * display.
 */
package com.belnera.retrofit;

import java.util.ArrayList;

public class UserDetails {

    public int userId;
    public int primaryEditAccess;
    public int primaryViewAccess;
    /**
     * Both arrays start empty. Because Gson builds the object through the no-arg constructor, a
     * response missing these keys leaves them empty rather than null.
     */
    public int[] secondaryTeamViewAccess = new int[0];
    public int[] secondaryTeamEditAccess = new int[0];
    public int managerId;
    public String firstName;
    public String lastName;
    public String emailAddress;
    public String phoneNumber;
    public String areaCode;
    public String title;
    public String team;
    public String currentStatus;

    public boolean canImportPins;
    public boolean isActive;
    public boolean canAccessCompanyHierarchy;
    public boolean canAccessTeamPinPermissions;
    public boolean hasManagedUsers;
    public boolean canManageUsers;
    public boolean isAdministrator;
    public boolean canShareReports;
    public boolean canAccessChat;
    public boolean canAccessTerritories;
    /**
     * Starts as an empty list for the same reason: an absent key keeps the initializer's value.
     */
    public ArrayList<String> integrations = new ArrayList<>();

    public UserDetails() {
    }

    @Override
    public String toString() {
        // Joins the first and last names with a space; a null part prints as the text null.
        return firstName + " " + lastName;
    }
}
