package com.quickblox.messages.model;

/** Stand-in for the QuickBlox SDK: a push tags query, read by Gson; nothing in the app looks into it. */
public class QBTagsQuery {
}
