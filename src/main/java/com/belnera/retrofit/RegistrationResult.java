/*
 * Sign-up response: a company login and a list of messages.
 */
package com.belnera.retrofit;

import java.util.List;

public class RegistrationResult {
    public String companyLogin;
    public List<String> message;
}
