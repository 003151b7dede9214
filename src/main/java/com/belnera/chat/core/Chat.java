/*
 * Minimal chat contract: release its resources, or send a QuickBlox message; both may raise XMPP
 * or Smack connection errors.
 */
package com.belnera.chat.core;

import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPException;

public interface Chat {

    void release() throws XMPPException;

    void sendMessage(QBChatMessage chatMessage) throws XMPPException, SmackException.NotConnectedException;
}
