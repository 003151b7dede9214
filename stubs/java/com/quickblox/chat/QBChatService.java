package com.quickblox.chat;

import android.os.Bundle;

import com.quickblox.chat.model.QBChatDialog;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.chat.model.QBDialogType;
import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.core.server.Performer;
import com.quickblox.users.QBUsers;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Message;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/** Stand-in for the QuickBlox SDK: chat login and an in-process XMPP connection that passes on sent messages. */
public class QBChatService {

    private static final QBChatService INSTANCE = new QBChatService();

    private final Set<ConnectionListener> connectionListeners = new CopyOnWriteArraySet<>();
    private final ExecutorService stanzaThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "chat-stanzas");
            thread.setDaemon(true);
            return thread;
        }
    });
    private QBUser user;
    private XMPPConnection connection;
    private Map<StanzaListener, StanzaFilter> stanzaListeners;

    public static QBChatService getInstance() {
        return INSTANCE;
    }

    /** Checks the login and password, opens a new connection and tells the connection listeners. */
    public void login(final QBUser loginUser, QBEntityCallback<Void> callback) {
        new Performer<>(new Performer.Task<Void>() {
            @Override
            public Void run(Bundle params) throws QBResponseException {
                // No chat server is contacted: the password is checked through QBUsers.signIn, and
                // a second login swaps in a new connection without telling listeners that the old
                // one closed.
                user = QBUsers.signIn(loginUser).perform();
                connection = open(user.getId() + "@chat.local");
                for (ConnectionListener listener : connectionListeners) {
                    listener.connected(connection);
                    listener.authenticated(connection, false);
                }
                return null;
            }
        }).performAsync(callback);
    }

    public boolean isLoggedIn() {
        return connection != null;
    }

    /** The logged-in chat user (with its id), or null. */
    public QBUser getUser() {
        return user;
    }

    public void logout(QBEntityCallback<Void> callback) {
        new Performer<>(new Performer.Task<Void>() {
            @Override
            public Void run(Bundle params) {
                // Unlike a Smack disconnect, nothing is sent: the user and connection are just
                // forgotten, and when no one is logged in the listeners hear nothing.
                if (connection != null) {
                    user = null;
                    connection = null;
                    for (ConnectionListener listener : connectionListeners) {
                        listener.connectionClosed();
                    }
                }
                return null;
            }
        }).performAsync(callback);
    }

    public void addConnectionListener(ConnectionListener listener) {
        connectionListeners.add(listener);
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    /** Not in the real SDK: QBChatDialog.sendMessage's way in; stores the message, hands a group's to the stanza listeners. */
    public void send(QBChatDialog dialog, QBChatMessage message) throws SmackException.NotConnectedException {
        if (connection == null) {
            throw new SmackException.NotConnectedException();
        }
        QBChatDialog stored;
        try {
            stored = QBRestChatService.store(dialog, message);
        } catch (QBResponseException e) {
            throw new SmackException.NotConnectedException(e.getMessage());
        }
        // A one-to-one message goes to its recipient's connection only, and this one is the sender's;
        // a group's message comes back to each member, the sender too.
        if (stored.getType() == QBDialogType.PRIVATE) {
            return;
        }
        final Message stanza = new Message(connection.getUser(), Message.Type.groupchat);
        stanza.setFrom(stored.getDialogId() + "@muc.chat.local/" + message.getSenderId());
        stanza.setBody(message.getBody());
        final Map<StanzaListener, StanzaFilter> listeners = new LinkedHashMap<>(stanzaListeners);
        stanzaThread.execute(new Runnable() {
            @Override
            public void run() {
                for (Map.Entry<StanzaListener, StanzaFilter> entry : listeners.entrySet()) {
                    if (entry.getValue().accept(stanza)) {
                        try {
                            entry.getKey().processPacket(stanza);
                        } catch (SmackException.NotConnectedException ignored) {
                            // The in-process connection cannot drop.
                        }
                    }
                }
            }
        });
    }

    /** An XMPPConnection that keeps its async stanza listeners; any other member answers null, false or 0. */
    private XMPPConnection open(final String jid) {
        final Map<StanzaListener, StanzaFilter> listeners = new LinkedHashMap<>();
        stanzaListeners = listeners;
        return (XMPPConnection) Proxy.newProxyInstance(XMPPConnection.class.getClassLoader(),
                new Class<?>[]{XMPPConnection.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        switch (method.getName()) {
                            case "addAsyncStanzaListener":
                                listeners.put((StanzaListener) args[0], (StanzaFilter) args[1]);
                                return null;
                            case "removeAsyncStanzaListener":
                                return listeners.remove(args[0]) != null;
                            case "isConnected":
                            case "isAuthenticated":
                                // True only while this proxy is the current connection, so a proxy
                                // kept past logout or past a new login reports itself closed.
                                return proxy == connection;
                            case "getUser":
                                return jid;
                            default:
                                // Every other XMPPConnection call does nothing, unlike Smack; a
                                // primitive return gets its default (0 or false), because a null
                                // returned for a primitive would throw NullPointerException.
                                Class<?> type = method.getReturnType();
                                return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
                        }
                    }
                });
    }
}
