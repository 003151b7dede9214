/*
 * Profile and permission flags of a user, as returned by the server and parsed by Gson. Every
 * field carries @Expose, so a Gson instance that handles only exposed fields still reads and
 * writes all of them. Most flags are boxed Booleans with no default, so a missing key leaves them
 * null, and unboxing them in a condition throws. The last three flags start as false and
 * integrations as an empty list. Those values stay when the key is absent, because Gson builds the
 * object through its no-argument constructor.
 */
package com.belnera.retrofit;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Me {
    /**
     * userId is boxed, so it is null rather than 0 when the key is missing.
     */
    @SerializedName("userId") @Expose public Integer userId;
    @SerializedName("firstName") @Expose public String firstName;
    @SerializedName("lastName") @Expose public String lastName;
    @SerializedName("emailAddress") @Expose public String emailAddress;
    @SerializedName("currentStatus") @Expose public String currentStatus;

    /**
     * A null flag means the server omitted the key; callers must tell that apart from false before
     * unboxing.
     */
    @SerializedName("isAdministrator") @Expose public Boolean isAdministrator;
    @SerializedName("canManageUsers") @Expose public Boolean canManageUsers;
    @SerializedName("canImportPins") @Expose public Boolean canImportPins;
    @SerializedName("canShareReports") @Expose public Boolean canShareReports;
    @SerializedName("hasVisitedHomePage") @Expose public Boolean hasVisitedHomePage;
    @SerializedName("canAccessTerritories") @Expose public Boolean canAccessTerritories;
    @SerializedName("canAccessCompanyHierarchy") @Expose public Boolean canAccessCompanyHierarchy;
    @SerializedName("canAccessTeamPinPermissions") @Expose public Boolean canAccessTeamPinPermissions;
    @SerializedName("canAccessLeaderboard") @Expose public Boolean canAccessLeaderboard;
    @SerializedName("canAccessSettings") @Expose public Boolean canAccessSettings;
    @SerializedName("canAccessChat") @Expose public Boolean canAccessChat;
    @SerializedName("canAccessLocationVerification") @Expose public Boolean canAccessLocationVerification;
    @SerializedName("canAccessLeadMachine") @Expose public Boolean canAccessLeadMachine;
    @SerializedName("canAccessCalendar") @Expose public Boolean canAccessCalendar;

    @SerializedName("message") @Expose public String message;

    @SerializedName("externalPaymentsSystemId") @Expose public String externalPaymentsSystemId;

    /**
     * Unlike the flags above, these start as false, so an omitted key reads as no access instead
     * of null.
     */
    @SerializedName("canAccessFindMyTeam") @Expose public Boolean canAccessFindMyTeam = false;
    @SerializedName("canAccessIntegrations") @Expose public Boolean canAccessIntegrations = false;
    @SerializedName("canAccessTapOnRoof") @Expose public Boolean canAccessTapOnRoof = false;

    /**
     * Starts as an empty mutable list, but a JSON null for this key replaces it with null.
     */
    @SerializedName("integrations") @Expose public List<String> integrations = new ArrayList<>();


    /**
     * The accessors read and write the public fields directly and add no checks. Only some fields
     * have a getter and setter; the rest are used through the fields.
     */
    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getCurrentStatus() {
        return currentStatus;
    }

    public void setCurrentStatus(String currentStatus) {
        this.currentStatus = currentStatus;
    }

    /**
     * Returns the boxed value as stored, which may be null.
     */
    public Boolean getIsAdministrator() {
        return isAdministrator;
    }

    public void setIsAdministrator(Boolean isAdministrator) {
        this.isAdministrator = isAdministrator;
    }

    public Boolean getCanManageUsers() {
        return canManageUsers;
    }

    public void setCanManageUsers(Boolean canManageUsers) {
        this.canManageUsers = canManageUsers;
    }

    public Boolean getCanImportPins() {
        return canImportPins;
    }

    public void setCanImportPins(Boolean canImportPins) {
        this.canImportPins = canImportPins;
    }

    public Boolean getCanShareReports() {
        return canShareReports;
    }

    public void setCanShareReports(Boolean canShareReports) {
        this.canShareReports = canShareReports;
    }

    public Boolean getHasVisitedHomePage() {
        return hasVisitedHomePage;
    }

    public void setHasVisitedHomePage(Boolean hasVisitedHomePage) {
        this.hasVisitedHomePage = hasVisitedHomePage;
    }

    public Boolean getCanAccessTerritories() {
        return canAccessTerritories;
    }

    public void setCanAccessTerritories(Boolean canAccessTerritories) {
        this.canAccessTerritories = canAccessTerritories;
    }


    public Boolean getCanAccessCompanyHierarchy() {
        return canAccessCompanyHierarchy;
    }

    public void setCanAccessCompanyHierarchy(Boolean canAccessCompanyHierarchy) {
        this.canAccessCompanyHierarchy = canAccessCompanyHierarchy;
    }

    public Boolean getCanAccessTeamPinPermissions() {
        return canAccessTeamPinPermissions;
    }

    public void setCanAccessTeamPinPermissions(Boolean canAccessTeamPinPermissions) {
        this.canAccessTeamPinPermissions = canAccessTeamPinPermissions;
    }

    public Boolean getCanAccessLeaderboard() {
        return canAccessLeaderboard;
    }

    public void setCanAccessLeaderboard(Boolean canAccessLeaderboard) {
        this.canAccessLeaderboard = canAccessLeaderboard;
    }

    public Boolean getCanAccessChat() {
        return canAccessChat;
    }

    public void setCanAccessChat(Boolean canAccessChat) {
        this.canAccessChat = canAccessChat;
    }

    public List<String> getIntegrations() {
        return integrations;
    }

    /**
     * Stores the given list reference itself, so later changes to that list show through here.
     */
    public void setIntegrations(List<String> integrations) {
        this.integrations = integrations;
    }

    /**
     * Joins the first and last name with one space; a missing name shows as the text "null".
     */
    public String fullName() {
        return firstName + " " + lastName;
    }
}
