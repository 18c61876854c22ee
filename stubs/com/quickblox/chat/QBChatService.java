// Stand-in for the QuickBlox QBChatService, written for this app: this device's chat
// connection to StandInServer. login opens the user's connection there (it needs a live REST
// session signed in as that user); messages and call signals arriving on it go to the private
// chat manager and the video chat signaling manager. Login and logout answer on the main
// looper. The singleton lives in StandInServer, so StandInServer.reset() drops it.
package com.quickblox.chat;

import android.content.Context;
import android.os.Bundle;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.StandInServer;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException.NotConnectedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QBChatService {

    private static volatile boolean debugEnabled;

    private final QBPrivateChatManager privateChatManager = new QBPrivateChatManager(this);
    private final QBVideoChatWebRTCSignalingManager signalingManager = new QBVideoChatWebRTCSignalingManager(this);
    private final List<ConnectionListener> connectionListeners = new ArrayList<ConnectionListener>();
    private boolean reconnectionAllowed = true;
    private int presenceIntervalSeconds;
    private String appId;
    private QBUser user;

    private final StandInServer.Endpoint endpoint = new StandInServer.Endpoint() {
        @Override
        public void onChatMessage(int fromUserId, String body) {
            privateChatManager.onMessage(fromUserId, body);
        }

        @Override
        public void onCallSignal(String command, String sessionId, int fromUserId, List<Integer> opponentIds,
                Map<String, String> userInfo) {
            signalingManager.onSignal(command, sessionId, fromUserId, opponentIds, userInfo);
        }
    };

    private QBChatService() {
    }

    public static void init(Context context) {
        synchronized (StandInServer.class) {
            if (StandInServer.getChatService() == null) {
                StandInServer.setChatService(new QBChatService());
            }
        }
    }

    public static boolean isInitialized() {
        return StandInServer.getChatService() != null;
    }

    /** The service; throws IllegalStateException before init (or after destroy). */
    public static QBChatService getInstance() {
        QBChatService service = StandInServer.getChatService();
        if (service == null) {
            throw new IllegalStateException("QBChatService is not initialized: call QBChatService.init first");
        }
        return service;
    }

    public static void setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
    }

    /** Closes the connection (listeners get connectionClosed) and drops the singleton. */
    public void destroy() {
        boolean wasLoggedIn = closeConnection();
        synchronized (StandInServer.class) {
            if (StandInServer.getChatService() == this) {
                StandInServer.setChatService(null);
            }
        }
        if (wasLoggedIn) {
            notifyConnectionClosed();
        }
    }

    public void login(final QBUser loginUser, final QBEntityCallback<? super Void> callback) {
        StandInServer.post(new Runnable() {
            @Override
            public void run() {
                if (isLoggedIn() && isSameUser(user, loginUser)) {
                    answerError(callback, "You have already logged in chat");
                    return;
                }
                closeConnection();
                QBUser loggedIn;
                try {
                    loggedIn = StandInServer.chatLogin(loginUser, endpoint);
                } catch (QBResponseException e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                    return;
                }
                appId = StandInServer.getApplicationId();
                user = loggedIn;
                user.setPassword(loginUser.getPassword());
                for (ConnectionListener listener : new ArrayList<ConnectionListener>(connectionListeners)) {
                    // Listeners get null for the connection here, while Smack passes the
                    // XMPPConnection that connected and authenticated.
                    listener.connected(null);
                    listener.authenticated(null, false);
                }
                if (callback != null) {
                    callback.onSuccess(null, new Bundle());
                }
            }
        });
    }

    public void logout(final QBEntityCallback<? super Void> callback) {
        StandInServer.post(new Runnable() {
            @Override
            public void run() {
                boolean wasLoggedIn = isLoggedIn();
                closeConnection();
                if (!wasLoggedIn) {
                    answerError(callback, "You are not logged in chat");
                    return;
                }
                for (ConnectionListener listener : new ArrayList<ConnectionListener>(connectionListeners)) {
                    listener.connectionClosed();
                }
                if (callback != null) {
                    callback.onSuccess(null, new Bundle());
                }
            }
        });
    }

    /** True while this service holds its user's connection on the server. */
    public boolean isLoggedIn() {
        return user != null && StandInServer.isConnectedAs(appId, user.getId(), endpoint);
    }

    /** The logged-in user (with its id), or null. */
    public QBUser getUser() {
        return user;
    }

    /**
     * The flag is stored but never read, so a dropped connection is never restored here; the
     * QuickBlox chat service uses it to let Smack reconnect on its own.
     */
    public void setReconnectionAllowed(boolean allowed) {
        reconnectionAllowed = allowed;
    }

    /**
     * Only the interval is recorded and no presence is ever sent, whereas the QuickBlox chat
     * service keeps sending presence on that interval until stopAutoSendPresence.
     */
    public void startAutoSendPresence(int intervalSeconds) {
        presenceIntervalSeconds = intervalSeconds;
    }

    public void stopAutoSendPresence() {
        presenceIntervalSeconds = 0;
    }

    public void addConnectionListener(ConnectionListener listener) {
        if (listener != null && !connectionListeners.contains(listener)) {
            connectionListeners.add(listener);
        }
    }

    public void removeConnectionListener(ConnectionListener listener) {
        connectionListeners.remove(listener);
    }

    public QBPrivateChatManager getPrivateChatManager() {
        return privateChatManager;
    }

    public QBVideoChatWebRTCSignalingManager getVideoChatWebRTCSignalingManager() {
        return signalingManager;
    }

    void sendChatMessage(Integer toUserId, String body) throws NotConnectedException {
        QBUser sender = user;
        if (sender == null || toUserId == null) {
            throw new NotConnectedException();
        }
        StandInServer.sendChat(appId, sender.getId(), toUserId, body, endpoint);
    }

    void sendCallSignal(String command, String sessionId, Integer toUserId, List<Integer> opponentIds,
            Map<String, String> userInfo) throws NotConnectedException {
        QBUser sender = user;
        if (sender == null || toUserId == null) {
            throw new NotConnectedException();
        }
        StandInServer.sendCallSignal(appId, command, sessionId, sender.getId(), toUserId, opponentIds,
                userInfo, endpoint);
    }

    private boolean closeConnection() {
        QBUser current = user;
        if (current == null) {
            return false;
        }
        boolean held = StandInServer.isConnectedAs(appId, current.getId(), endpoint);
        StandInServer.chatLogout(appId, current.getId(), endpoint);
        user = null;
        return held;
    }

    private void notifyConnectionClosed() {
        StandInServer.post(new Runnable() {
            @Override
            public void run() {
                for (ConnectionListener listener : new ArrayList<ConnectionListener>(connectionListeners)) {
                    listener.connectionClosed();
                }
            }
        });
    }

    private static boolean isSameUser(QBUser current, QBUser other) {
        if (current == null || other == null) {
            return false;
        }
        if (other.getId() != null) {
            return other.getId().equals(current.getId());
        }
        return other.getLogin() != null && other.getLogin().equals(current.getLogin());
    }

    private static void answerError(QBEntityCallback<? super Void> callback, String error) {
        if (callback != null) {
            callback.onError(new QBResponseException(error));
        }
    }
}
