package com.quickblox.chat.listeners;

import com.quickblox.chat.model.QBChatMessage;

/** Stand-in for the QuickBlox SDK: hears each message sent in a dialog, on the main thread. */
public interface QBChatDialogMessageListener {

    void processMessage(String dialogId, QBChatMessage message, Integer senderId);
}
