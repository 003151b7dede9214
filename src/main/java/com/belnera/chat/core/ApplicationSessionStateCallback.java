/*
 * Callback pair marking the start and end of session recreation, with success reported.
 */
package com.belnera.chat.core;

public interface ApplicationSessionStateCallback {

    public void onStartSessionRecreation();

    public void onFinishSessionRecreation(final boolean success);

}
