package com.quickblox.messages.model;

/** Stand-in for the QuickBlox SDK: the push environment of a subscription. */
public enum QBEnvironment {
    DEVELOPMENT,
    PRODUCTION
}
