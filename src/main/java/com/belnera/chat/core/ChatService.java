package com.belnera.chat.core;

import android.os.Bundle;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBRestChatService;
import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBPagedRequestBuilder;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The chat user, the chat user's dialogs and the users met in them, shared by the chat screens.
 */
public class ChatService {

    private static ChatService instance;

    private final Map<Integer, QBUser> dialogsUsers = new HashMap<>();

    public static synchronized ChatService getInstance() {
        if (instance == null) {
            instance = new ChatService();
        }
        return instance;
    }

    /**
     * The user logged in to the chat connection, or null before the chat login.
     */
    public QBUser getCurrentUser() {
        return QBChatService.getInstance().getUser();
    }

    /**
     * Registers the listener with the chat connection; the same listener is kept once.
     */
    public void addConnectionListener(ConnectionListener listener) {
        QBChatService.getInstance().removeConnectionListener(listener);
        QBChatService.getInstance().addConnectionListener(listener);
    }

    /**
     * Loads the chat user's dialogs, newest first, and the users in them into getDialogsUsers().
     */
    public void getDialogs(final QBEntityCallback<ArrayList<QBChatDialog>> callback) {
        QBRestChatService.getChatDialogs(null, null).performAsync(new QBEntityCallback<ArrayList<QBChatDialog>>() {
            @Override
            public void onSuccess(final ArrayList<QBChatDialog> dialogs, final Bundle params) {
                Set<Integer> ids = new HashSet<>();
                for (QBChatDialog dialog : dialogs) {
                    ids.addAll(dialog.getOccupants());
                }
                QBPagedRequestBuilder paging = new QBPagedRequestBuilder().setPerPage(ids.size());
                QBUsers.getUsersByIDs(ids, paging).performAsync(new QBEntityCallback<ArrayList<QBUser>>() {
                    @Override
                    public void onSuccess(ArrayList<QBUser> users, Bundle bundle) {
                        addDialogsUsers(users);
                        callback.onSuccess(dialogs, params);
                    }

                    @Override
                    public void onError(QBResponseException e) {
                        callback.onError(e);
                    }
                });
            }

            @Override
            public void onError(QBResponseException e) {
                callback.onError(e);
            }
        });
    }

    /**
     * The users of the chat user's company (same custom data) other than the chat user, by id.
     * All users fetched are added to getDialogsUsers().
     */
    public void getCompanyUsers(final QBEntityCallback<ArrayList<QBUser>> callback) {
        QBUsers.getUsers(new QBPagedRequestBuilder().setPerPage(100)).performAsync(new QBEntityCallback<ArrayList<QBUser>>() {
            @Override
            public void onSuccess(ArrayList<QBUser> users, Bundle params) {
                QBUser me = getCurrentUser();
                ArrayList<QBUser> colleagues = new ArrayList<>();
                for (QBUser user : users) {
                    if (!user.getId().equals(me.getId()) && user.getCustomData() != null
                            && user.getCustomData().equals(me.getCustomData())) {
                        colleagues.add(user);
                    }
                }
                addDialogsUsers(users);
                callback.onSuccess(colleagues, params);
            }

            @Override
            public void onError(QBResponseException e) {
                callback.onError(e);
            }
        });
    }

    public Map<Integer, QBUser> getDialogsUsers() {
        return dialogsUsers;
    }

    public void addDialogsUsers(List<QBUser> users) {
        for (QBUser user : users) {
            dialogsUsers.put(user.getId(), user);
        }
    }

    /**
     * The occupant of a private dialog who is not the chat user.
     */
    public Integer getOpponentIDForPrivateDialog(QBChatDialog dialog) {
        Integer myId = getCurrentUser().getId();
        for (Integer id : dialog.getOccupants()) {
            if (!id.equals(myId)) {
                return id;
            }
        }
        return null;
    }

    /**
     * A group's name, or the full name of a private dialog's opponent ("" when not loaded).
     */
    public String getDialogName(QBChatDialog dialog) {
        if (dialog.getType() == QBDialogType.GROUP) {
            return dialog.getName();
        }
        QBUser opponent = dialogsUsers.get(getOpponentIDForPrivateDialog(dialog));
        return opponent != null ? opponent.getFullName() : "";
    }
}
