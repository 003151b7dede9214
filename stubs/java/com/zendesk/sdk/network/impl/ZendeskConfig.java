package com.zendesk.sdk.network.impl;

import com.zendesk.sdk.model.access.Identity;

/** Stand-in for the Zendesk Support SDK 1.x: keeps the identity it is given. */
public enum ZendeskConfig {
    INSTANCE;

    private Identity mIdentity;

    public void setIdentity(Identity identity) {
        mIdentity = identity;
    }

    public Identity getIdentity() {
        return mIdentity;
    }
}
