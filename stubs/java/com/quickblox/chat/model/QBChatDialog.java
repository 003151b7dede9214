package com.quickblox.chat.model;

import android.os.Handler;
import android.os.Looper;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.listeners.QBChatDialogMessageListener;

import org.jivesoftware.smack.SmackException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the QuickBlox SDK: a chat dialog; its message listeners are kept per dialog id for the process. */
public class QBChatDialog implements Serializable {

    private static final Map<String, List<QBChatDialogMessageListener>> LISTENERS = new HashMap<>();

    private String dialogId;
    private String name;
    private QBDialogType type;
    private ArrayList<Integer> occupantsIds = new ArrayList<>();
    private String photo;
    private String lastMessage;
    private long lastMessageDateSent;
    private Integer unreadMessageCount;

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public QBDialogType getType() {
        return type;
    }

    public void setType(QBDialogType type) {
        this.type = type;
    }

    public List<Integer> getOccupants() {
        return occupantsIds;
    }

    /** Replaces the list object: a list got earlier from getOccupants() keeps the old ids. */
    public void setOccupantsIds(List<Integer> occupantsIds) {
        this.occupantsIds = new ArrayList<>(occupantsIds);
    }

    public String getPhoto() {
        return photo;
    }

    public void setPhoto(String photo) {
        this.photo = photo;
    }

    public String getLastMessage() {
        return lastMessage;
    }

    public void setLastMessage(String lastMessage) {
        this.lastMessage = lastMessage;
    }

    /** Seconds since 1970. */
    public long getLastMessageDateSent() {
        return lastMessageDateSent;
    }

    public void setLastMessageDateSent(long lastMessageDateSent) {
        this.lastMessageDateSent = lastMessageDateSent;
    }

    /** The unread count of the user the dialog was loaded for. */
    public Integer getUnreadMessageCount() {
        return unreadMessageCount;
    }

    public void setUnreadMessageCount(Integer unreadMessageCount) {
        this.unreadMessageCount = unreadMessageCount;
    }

    /** Nothing to set up: the in-memory chat needs no join. */
    public void initForChat(QBChatService chatService) {
    }

    /**
     * Sends as the chat user: stores the message when saved to history, and hands it to the Smack
     * listeners (a group's only) and to this dialog's message listeners (the sender's own included).
     */
    public void sendMessage(final QBChatMessage message) throws SmackException.NotConnectedException {
        QBChatService.getInstance().send(this, message);
        final List<QBChatDialogMessageListener> listeners = new ArrayList<>(listeners(dialogId));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (QBChatDialogMessageListener listener : listeners) {
                    listener.processMessage(message.getDialogId(), message, message.getSenderId());
                }
            }
        });
    }

    public void addMessageListener(QBChatDialogMessageListener listener) {
        listeners(dialogId).add(listener);
    }

    public void removeMessageListener(QBChatDialogMessageListener listener) {
        listeners(dialogId).remove(listener);
    }

    private static List<QBChatDialogMessageListener> listeners(String dialogId) {
        if (!LISTENERS.containsKey(dialogId)) {
            LISTENERS.put(dialogId, new ArrayList<QBChatDialogMessageListener>());
        }
        return LISTENERS.get(dialogId);
    }
}
