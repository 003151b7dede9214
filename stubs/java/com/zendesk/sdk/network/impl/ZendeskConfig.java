package com.zendesk.sdk.network.impl;

import android.content.Context;
import android.util.Log;

import com.zendesk.sdk.model.access.Identity;

/** Stand-in for the Zendesk Support SDK 1.x: keeps the help centre address and the identity it is given. */
public enum ZendeskConfig {
    INSTANCE;

    private String mUrl;
    private Identity mIdentity;

    public void init(Context context, String url, String applicationId, String oauthClientId) {
        mUrl = url;
        Log.i("Zendesk", "started for " + url);
    }

    public String getZendeskUrl() {
        return mUrl;
    }

    public void setIdentity(Identity identity) {
        mIdentity = identity;
    }

    public Identity getIdentity() {
        return mIdentity;
    }
}
