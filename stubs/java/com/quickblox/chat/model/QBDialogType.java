package com.quickblox.chat.model;

/** Stand-in for the QuickBlox SDK: the kind of a chat dialog. */
public enum QBDialogType {
    GROUP,
    PRIVATE
}
