package com.quickblox.chat;

import android.os.Bundle;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.chat.request.QBDialogRequestBuilder;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.request.QBRequestGetBuilder;
import com.quickblox.core.server.Performer;
import com.quickblox.users.model.QBUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for the QuickBlox SDK: dialogs, their history and unread counts in memory, acting for the chat user. */
public class QBRestChatService {

    /**
     * Dialogs, history and unread counts live only in these static maps for the life of the
     * process, so nothing reaches other devices or survives a restart.
     */
    private static final Map<String, QBChatDialog> DIALOGS = new LinkedHashMap<>();
    private static final Map<String, List<QBChatMessage>> MESSAGES = new HashMap<>();
    private static final Map<String, Map<Integer, Integer>> UNREAD = new HashMap<>();
    private static int lastId;

    /** The chat user's dialogs of this type (any when null), newest last message first unless sortAsc. */
    public static Performer<ArrayList<QBChatDialog>> getChatDialogs(final QBDialogType type, final QBRequestGetBuilder builder) {
        return new Performer<>(new Performer.Task<ArrayList<QBChatDialog>>() {
            @Override
            public ArrayList<QBChatDialog> run(Bundle params) throws QBResponseException {
                Integer me = me();
                ArrayList<QBChatDialog> dialogs = new ArrayList<>();
                for (QBChatDialog dialog : DIALOGS.values()) {
                    if (dialog.getOccupants().contains(me) && (type == null || type == dialog.getType())) {
                        dialogs.add(0, answer(dialog, me));
                    }
                }
                Collections.sort(dialogs, new Comparator<QBChatDialog>() {
                    @Override
                    public int compare(QBChatDialog a, QBChatDialog b) {
                        return Long.compare(b.getLastMessageDateSent(), a.getLastMessageDateSent());
                    }
                });
                return ordered(dialogs, builder, true);
            }
        });
    }

    /** Adds the chat user to the occupants; a PRIVATE dialog of the same two users answers the existing one. */
    public static Performer<QBChatDialog> createChatDialog(final QBChatDialog dialog) {
        return new Performer<>(new Performer.Task<QBChatDialog>() {
            @Override
            public QBChatDialog run(Bundle params) throws QBResponseException {
                Integer me = me();
                List<Integer> occupants = new ArrayList<>(dialog.getOccupants());
                if (!occupants.contains(me)) {
                    occupants.add(me);
                }
                for (QBChatDialog stored : DIALOGS.values()) {
                    if (dialog.getType() == QBDialogType.PRIVATE && stored.getType() == QBDialogType.PRIVATE
                            && new HashSet<>(stored.getOccupants()).equals(new HashSet<>(occupants))) {
                        return answer(stored, me);
                    }
                }
                QBChatDialog stored = Performer.copy(dialog);
                // Ids come from a per-process counter written as 24 hex digits, so they start over
                // in each process and follow creation order.
                stored.setDialogId(String.format("%024x", ++lastId));
                stored.setOccupantsIds(occupants);
                DIALOGS.put(stored.getDialogId(), stored);
                MESSAGES.put(stored.getDialogId(), new ArrayList<QBChatMessage>());
                UNREAD.put(stored.getDialogId(), new HashMap<Integer, Integer>());
                return answer(stored, me);
            }
        });
    }

    /** Saves the dialog's name and photo (when set) and the builder's name, added and removed users. */
    public static Performer<QBChatDialog> updateGroupChatDialog(final QBChatDialog dialog, final QBDialogRequestBuilder builder) {
        return new Performer<>(new Performer.Task<QBChatDialog>() {
            @Override
            @SuppressWarnings("unchecked")
            public QBChatDialog run(Bundle params) throws QBResponseException {
                Integer me = me();
                QBChatDialog stored = mine(dialog.getDialogId(), me);
                Map<String, Object> rules = builder != null ? builder.getRules() : new HashMap<String, Object>();
                if (dialog.getName() != null) stored.setName(dialog.getName());
                if (dialog.getPhoto() != null) stored.setPhoto(dialog.getPhoto());
                if (rules.containsKey("name")) stored.setName((String) rules.get("name"));
                List<Integer> occupants = new ArrayList<>(stored.getOccupants());
                if (rules.containsKey("push_all")) {
                    for (Integer id : (List<Integer>) rules.get("push_all")) {
                        if (!occupants.contains(id)) occupants.add(id);
                    }
                }
                if (rules.containsKey("pull_all")) {
                    occupants.removeAll((List<Integer>) rules.get("pull_all"));
                }
                stored.setOccupantsIds(occupants);
                return answer(stored, me);
            }
        });
    }

    /** Takes the chat user out of a group dialog; removes a PRIVATE dialog, or any when forceDelete. */
    public static Performer<Void> deleteDialog(final String dialogId, final boolean forceDelete) {
        return new Performer<>(new Performer.Task<Void>() {
            @Override
            public Void run(Bundle params) throws QBResponseException {
                Integer me = me();
                QBChatDialog stored = mine(dialogId, me);
                if (forceDelete || stored.getType() == QBDialogType.PRIVATE) {
                    DIALOGS.remove(dialogId);
                    MESSAGES.remove(dialogId);
                    UNREAD.remove(dialogId);
                } else {
                    List<Integer> occupants = new ArrayList<>(stored.getOccupants());
                    occupants.remove(me);
                    stored.setOccupantsIds(occupants);
                }
                return null;
            }
        });
    }

    /** The saved messages, oldest first unless sortDesc; marks them read for the chat user. */
    public static Performer<ArrayList<QBChatMessage>> getDialogMessages(final QBChatDialog dialog, final QBRequestGetBuilder builder) {
        return new Performer<>(new Performer.Task<ArrayList<QBChatMessage>>() {
            @Override
            public ArrayList<QBChatMessage> run(Bundle params) throws QBResponseException {
                Integer me = me();
                mine(dialog.getDialogId(), me);
                ArrayList<QBChatMessage> messages = new ArrayList<>();
                for (QBChatMessage message : MESSAGES.get(dialog.getDialogId())) {
                    messages.add(Performer.copy(message));
                }
                UNREAD.get(dialog.getDialogId()).put(me, 0);
                return ordered(messages, builder, false);
            }
        });
    }

    /** Stamps a message sent by the chat user and saves it if asked; answers the stored dialog. */
    static QBChatDialog store(QBChatDialog dialog, QBChatMessage message) throws QBResponseException {
        Integer me = me();
        QBChatDialog stored = mine(dialog.getDialogId(), me);
        message.setDialogId(stored.getDialogId());
        message.setSenderId(me);
        message.setDateSent(System.currentTimeMillis() / 1000);
        if (message.isSaveToHistory()) {
            List<QBChatMessage> history = MESSAGES.get(stored.getDialogId());
            history.add(Performer.copy(message));
            stored.setLastMessage(message.getBody());
            stored.setLastMessageDateSent(message.getDateSent());
            DIALOGS.remove(stored.getDialogId());
            DIALOGS.put(stored.getDialogId(), stored);
            Map<Integer, Integer> unread = UNREAD.get(stored.getDialogId());
            for (Integer occupant : stored.getOccupants()) {
                if (!occupant.equals(me)) {
                    unread.put(occupant, unread.containsKey(occupant) ? unread.get(occupant) + 1 : 1);
                }
            }
        }
        return stored;
    }

    private static Integer me() throws QBResponseException {
        // Every call here acts for the chat login: unlike the REST service, which needs only a
        // session, each one fails with this exception until QBChatService.login has set the user.
        QBUser user = QBChatService.getInstance().getUser();
        if (user == null) {
            throw new QBResponseException("Token is required");
        }
        return user.getId();
    }

    private static QBChatDialog mine(String dialogId, Integer me) throws QBResponseException {
        QBChatDialog stored = DIALOGS.get(dialogId);
        if (stored == null || !stored.getOccupants().contains(me)) {
            throw new QBResponseException("Entity you are looking for was not found");
        }
        return stored;
    }

    private static QBChatDialog answer(QBChatDialog stored, Integer me) {
        QBChatDialog dialog = Performer.copy(stored);
        Integer unread = UNREAD.get(stored.getDialogId()).get(me);
        dialog.setUnreadMessageCount(unread != null ? unread : 0);
        return dialog;
    }

    private static <T> ArrayList<T> ordered(ArrayList<T> list, QBRequestGetBuilder builder, boolean descending) {
        // Only the builder's sort direction is read; limits, skips and field filters that the
        // service would apply are ignored, so every matching item is returned.
        if (builder != null && builder.getSortDescending() != null && builder.getSortDescending() != descending) {
            Collections.reverse(list);
        }
        return list;
    }
}
