package com.quickblox.chat.model;

import java.io.Serializable;

/** Stand-in for the QuickBlox SDK: one chat message; sending sets its dialog, sender and date (seconds). */
public class QBChatMessage implements Serializable {

    private String dialogId;
    private String body;
    private Integer senderId;
    private long dateSent;
    private boolean saveToHistory;

    public String getDialogId() {
        return dialogId;
    }

    public void setDialogId(String dialogId) {
        this.dialogId = dialogId;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }

    public long getDateSent() {
        return dateSent;
    }

    public void setDateSent(long dateSent) {
        this.dateSent = dateSent;
    }

    public boolean isSaveToHistory() {
        return saveToHistory;
    }

    /** Only messages saved to history are kept, counted unread and shown as a dialog's last message. */
    public void setSaveToHistory(boolean saveToHistory) {
        this.saveToHistory = saveToHistory;
    }
}
