/*
 * Sign-up request body: contact and company details, team size, password, time zone offset and
 * name, and a daylight-saving flag.
 */
package com.belnera.retrofit;

public class RegistrationInfo {
    public String firstName;
    public String lastName;
    public String companyName;
    public String phone;
    public String emailAddress;
    public String jobRole;
    public String numberOfRepsInTeam;
    public String password;
    public boolean supportsDaylightSavingTime;
    public long timeZone;
    public String timeZoneName;
}
