/*
 * Holds the two flags that getUserDependencies returns for a user id.
 */
package com.belnera.retrofit;

public class UserDependencies {
    public boolean hasPins;
    public boolean hasUsers;
}
