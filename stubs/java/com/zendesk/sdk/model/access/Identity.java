package com.zendesk.sdk.model.access;

/** Stand-in for the Zendesk Support SDK 1.x: the user identity a support session runs as. */
public interface Identity {
}
