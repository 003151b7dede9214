/*
 * Pairs a company name with the API address to use for it.
 */
package com.belnera.retrofit;

public class Host {
    public String companyName;
    public String apiAddress;
}
