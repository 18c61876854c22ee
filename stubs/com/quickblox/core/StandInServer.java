// Stand-in for the QuickBlox backend, written for this app: one in-process server that holds
// all the state the stand-in QuickBlox classes work on (applications, users, REST sessions,
// chat connections, call sessions) plus this device's side of it (the named application, its
// current session and the QBChatService / QBRTCClient singletons).
//
// Test / run entry (the partner of a chat or call is played through here, never through the
// app's own members):
//
//   static void reset()
//       Drops every application, user, session, connection and call, forgets this device's
//       settings, session and singletons (QBChatService, QBRTCClient), restores QBRTCConfig
//       defaults and ignores anything still queued on the main looper from before the reset.
//   static void setSessionLimit(String appId, int limit)
//       Most REST sessions the application may have open at once; below 0 means unlimited
//       (the default). QBAuth.createSession past it fails with "Session limit reached".
//   static void setReachable(boolean reachable)
//       false: every new request (createSession, signIn, sign up, chat login, connectPeer)
//       fails with a connection error ("Connection failed: the server is unreachable").
//       Chat connections that are already open keep working.
//   static void setSessionLifetimeMillis(long millis)
//       Lifetime of sessions created from now on (default 2 hours).
//   static int getOpenSessionCount(String appId)
//   static Integer findUserId(String appId, String login)     null when there is no such user
//   static boolean isChatConnected(String appId, int userId)
//   static String getCallState(String sessionId)               "NEW", "ACTIVE", "CLOSED" or null
//   static Peer connectPeer(String appId, String login, String password)
//       Signs the user up (if the login is new) or in, opens a REST session for it (counted
//       against the limit) and a chat connection; throws IllegalStateException when the server
//       refuses (unreachable, limit, wrong password).
//
//   Peer (a second user of an application):
//     int getId()   String getLogin()   String getAppId()
//     void sendMessage(int toUserId, String body)       to that user's chat connection
//     List<String> getReceivedMessages()                bodies received, in order
//     String startCall(int toUserId, Map<String, String> userInfo)   returns the session id;
//         unanswered after QBRTCConfig's answer time interval, it rings out (the peer gets a
//         "NO_ANSWER" event, the callee a call timeout)
//     void acceptCall(String sessionId)   void rejectCall(String sessionId)
//     void hangUp(String sessionId)
//     List<String> getCallEvents()   call signals received, in order, each
//         "<COMMAND> <sessionId> <fromUserId>" with COMMAND one of CALL, ACCEPT, REJECT,
//         HANG_UP, NO_ANSWER (the callee did not answer the peer's call) and CALL_TIMEOUT
//         (a call to the peer rang out)
//     String getLastCallId()   the last call offered to or started by the peer
//     boolean isConnected()    void disconnect()
//
// Threading: every answer, message and call signal is delivered later on the main looper
// (new Handler(Looper.getMainLooper())), never inside the call that caused it; answer
// timeouts use postDelayed on it. Under Robolectric, shadowOf(getMainLooper()).idle() (or
// idleFor for timeouts) delivers them. The state itself is guarded by this class's lock.
//
// Call sessions are treated as one-to-one: an accept makes a call ACTIVE, a reject or hang-up
// from anyone closes it.
//
// The other public static methods (marked "stand-in plumbing") are used by the stand-in
// QuickBlox classes themselves.
package com.quickblox.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quickblox.chat.QBChatService;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;
import com.quickblox.videochat.webrtc.QBRTCClient;
import com.quickblox.videochat.webrtc.QBRTCConfig;

import org.jivesoftware.smack.SmackException.NotConnectedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class StandInServer {

    public static final long DEFAULT_SESSION_LIFETIME_MILLIS = 2 * 60 * 60 * 1000L;

    // Call signal commands.
    public static final String CALL = "CALL";
    public static final String ACCEPT = "ACCEPT";
    public static final String REJECT = "REJECT";
    public static final String HANG_UP = "HANG_UP";
    /** To the caller: the opponent (fromUserId) did not answer in time. */
    public static final String NO_ANSWER = "NO_ANSWER";
    /** To a callee: the call from the caller (fromUserId) rang out unanswered. */
    public static final String CALL_TIMEOUT = "CALL_TIMEOUT";

    private static final int FIRST_USER_ID = 1001;

    /** A chat connection: what the server delivers to a connected user (stand-in plumbing). */
    public interface Endpoint {
        void onChatMessage(int fromUserId, String body);

        void onCallSignal(String command, String sessionId, int fromUserId, List<Integer> opponentIds,
                Map<String, String> userInfo);
    }

    /** A request answered through a QBEntityCallback (stand-in plumbing). */
    public interface Request<T> {
        T run() throws QBResponseException;
    }

    private static final class UserRecord {
        final int id;
        final String login;
        final String password;
        final String fullName;

        UserRecord(int id, String login, String password, String fullName) {
            this.id = id;
            this.login = login;
            this.password = password;
            this.fullName = fullName;
        }

        QBUser toQBUser() {
            QBUser user = new QBUser();
            user.setId(id);
            user.setLogin(login);
            user.setFullName(fullName);
            return user;
        }
    }

    private static final class Session {
        final String token = UUID.randomUUID().toString().replace("-", "");
        final String appId;
        final long expiresAt;
        Integer userId;

        Session(String appId, long expiresAt) {
            this.appId = appId;
            this.expiresAt = expiresAt;
        }
    }

    private static final class AppData {
        final Map<String, UserRecord> byLogin = new HashMap<String, UserRecord>();
        final Map<Integer, UserRecord> byId = new HashMap<Integer, UserRecord>();
        final List<Session> sessions = new ArrayList<Session>();
        int sessionLimit = -1;

        void dropExpiredSessions() {
            long now = System.currentTimeMillis();
            for (Iterator<Session> it = sessions.iterator(); it.hasNext(); ) {
                if (it.next().expiresAt <= now) {
                    it.remove();
                }
            }
        }
    }

    private static final class CallRecord {
        final String appId;
        final int callerId;
        final List<Integer> opponentIds;
        String state = "NEW";

        CallRecord(String appId, int callerId, List<Integer> opponentIds) {
            this.appId = appId;
            this.callerId = callerId;
            this.opponentIds = opponentIds;
        }
    }

    // Server state.
    private static final Map<String, AppData> apps = new HashMap<String, AppData>();
    private static final Map<String, Endpoint> connections = new HashMap<String, Endpoint>();
    private static final Map<String, CallRecord> calls = new HashMap<String, CallRecord>();
    private static int nextUserId = FIRST_USER_ID;
    private static boolean reachable = true;
    private static long sessionLifetimeMillis = DEFAULT_SESSION_LIFETIME_MILLIS;
    private static int generation;

    // This device's side.
    private static String clientAppId;
    private static String clientAuthKey;
    private static String clientAuthSecret;
    private static String clientAccountKey;
    private static Session clientSession;
    private static QBChatService chatService;
    private static QBRTCClient rtcClient;

    private StandInServer() {
    }

    // ---------------------------------------------------------------------------------------
    // Test / run entry
    // ---------------------------------------------------------------------------------------

    public static void reset() {
        synchronized (StandInServer.class) {
            apps.clear();
            connections.clear();
            calls.clear();
            nextUserId = FIRST_USER_ID;
            reachable = true;
            sessionLifetimeMillis = DEFAULT_SESSION_LIFETIME_MILLIS;
            generation++;
            clientAppId = null;
            clientAuthKey = null;
            clientAuthSecret = null;
            clientAccountKey = null;
            clientSession = null;
            chatService = null;
            rtcClient = null;
        }
        QBChatService.setDebugEnabled(false);
        QBRTCConfig.setMaxOpponentsCount(10);
        QBRTCConfig.setDisconnectTime(10);
        QBRTCConfig.setAnswerTimeInterval(60L);
        QBRTCConfig.setDebugEnabled(false);
    }

    public static synchronized void setSessionLimit(String appId, int limit) {
        app(appId).sessionLimit = limit;
    }

    public static synchronized void setReachable(boolean isReachable) {
        reachable = isReachable;
    }

    public static synchronized void setSessionLifetimeMillis(long millis) {
        sessionLifetimeMillis = millis;
    }

    public static synchronized int getOpenSessionCount(String appId) {
        AppData app = app(appId);
        app.dropExpiredSessions();
        return app.sessions.size();
    }

    public static synchronized Integer findUserId(String appId, String login) {
        UserRecord user = app(appId).byLogin.get(login);
        return user == null ? null : user.id;
    }

    public static synchronized boolean isChatConnected(String appId, int userId) {
        return connections.containsKey(key(appId, userId));
    }

    public static synchronized String getCallState(String sessionId) {
        CallRecord call = calls.get(sessionId);
        return call == null ? null : call.state;
    }

    public static synchronized Peer connectPeer(String appId, String login, String password) {
        try {
            checkReachable();
            UserRecord user = app(appId).byLogin.get(login);
            if (user != null && !user.password.equals(password)) {
                throw new QBResponseException("Unauthorized");
            }
            Session session = openSession(appId);
            if (user == null) {
                try {
                    user = createUser(appId, login, password, login);
                } catch (QBResponseException e) {
                    app(appId).sessions.remove(session);
                    throw e;
                }
            }
            session.userId = user.id;
            Peer peer = new Peer(appId, user.id, login);
            connections.put(key(appId, user.id), peer.endpoint);
            return peer;
        } catch (QBResponseException e) {
            throw new IllegalStateException("The server refused the peer: " + e.getErrors(), e);
        }
    }

    /** A second user of an application, connected to chat; see the header comment. */
    public static final class Peer {
        private final String appId;
        private final int id;
        private final String login;
        private final List<String> receivedMessages = new ArrayList<String>();
        private final List<String> callEvents = new ArrayList<String>();
        private String lastCallId;

        private final Endpoint endpoint = new Endpoint() {
            @Override
            public void onChatMessage(int fromUserId, String body) {
                synchronized (Peer.this) {
                    receivedMessages.add(body);
                }
            }

            @Override
            public void onCallSignal(String command, String sessionId, int fromUserId,
                    List<Integer> opponentIds, Map<String, String> userInfo) {
                synchronized (Peer.this) {
                    callEvents.add(command + " " + sessionId + " " + fromUserId);
                    if (CALL.equals(command)) {
                        lastCallId = sessionId;
                    }
                }
            }
        };

        private Peer(String appId, int id, String login) {
            this.appId = appId;
            this.id = id;
            this.login = login;
        }

        public int getId() {
            return id;
        }

        public String getLogin() {
            return login;
        }

        public String getAppId() {
            return appId;
        }

        public void sendMessage(int toUserId, String body) {
            try {
                sendChat(appId, id, toUserId, body, endpoint);
            } catch (NotConnectedException e) {
                throw new IllegalStateException("Peer " + id + " is not connected to chat", e);
            }
        }

        public synchronized List<String> getReceivedMessages() {
            return new ArrayList<String>(receivedMessages);
        }

        public String startCall(int toUserId, Map<String, String> userInfo) {
            String sessionId = UUID.randomUUID().toString();
            signal(CALL, sessionId, toUserId, Collections.singletonList(toUserId), userInfo);
            synchronized (this) {
                lastCallId = sessionId;
            }
            return sessionId;
        }

        public void acceptCall(String sessionId) {
            signalOthers(ACCEPT, sessionId);
        }

        public void rejectCall(String sessionId) {
            signalOthers(REJECT, sessionId);
        }

        public void hangUp(String sessionId) {
            signalOthers(HANG_UP, sessionId);
        }

        public synchronized List<String> getCallEvents() {
            return new ArrayList<String>(callEvents);
        }

        public synchronized String getLastCallId() {
            return lastCallId;
        }

        public boolean isConnected() {
            return isConnectedAs(appId, id, endpoint);
        }

        public void disconnect() {
            chatLogout(appId, id, endpoint);
        }

        private void signalOthers(String command, String sessionId) {
            CallRecord call;
            synchronized (StandInServer.class) {
                call = calls.get(sessionId);
            }
            if (call == null) {
                throw new IllegalArgumentException("No call " + sessionId);
            }
            List<Integer> others = new ArrayList<Integer>();
            if (call.callerId == id) {
                others.addAll(call.opponentIds);
            } else {
                others.add(call.callerId);
            }
            for (Integer other : others) {
                signal(command, sessionId, other, call.opponentIds, null);
            }
        }

        private void signal(String command, String sessionId, int toUserId, List<Integer> opponentIds,
                Map<String, String> userInfo) {
            try {
                sendCallSignal(appId, command, sessionId, id, toUserId, opponentIds, userInfo, endpoint);
            } catch (NotConnectedException e) {
                throw new IllegalStateException("Peer " + id + " is not connected to chat", e);
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Stand-in plumbing: this device's settings and REST session
    // ---------------------------------------------------------------------------------------

    public static synchronized void configureApplication(String appId, String authKey, String authSecret) {
        clientAppId = appId;
        clientAuthKey = authKey;
        clientAuthSecret = authSecret;
    }

    public static synchronized void configureAccountKey(String accountKey) {
        clientAccountKey = accountKey;
    }

    public static synchronized String getApplicationId() {
        return clientAppId;
    }

    /** Opens this device's session (replacing its previous one); returns the token. */
    public static synchronized String createClientSession() throws QBResponseException {
        checkReachable();
        if (clientAppId == null || clientAuthKey == null || clientAuthSecret == null) {
            throw new QBResponseException("Application is not set: call QBSettings.init first");
        }
        if (clientSession != null) {
            AppData previous = apps.get(clientSession.appId);
            if (previous != null) {
                previous.sessions.remove(clientSession);
            }
            clientSession = null;
        }
        clientSession = openSession(clientAppId);
        return clientSession.token;
    }

    public static synchronized String getClientToken() {
        return clientSession == null ? null : clientSession.token;
    }

    public static synchronized Date getClientTokenExpirationDate() {
        return clientSession == null ? null : new Date(clientSession.expiresAt);
    }

    public static synchronized QBUser signInClient(QBUser user) throws QBResponseException {
        checkReachable();
        Session session = liveClientSession();
        UserRecord record = user == null ? null : apps.get(session.appId).byLogin.get(user.getLogin());
        if (record == null || !record.password.equals(user.getPassword())) {
            throw new QBResponseException("Unauthorized");
        }
        session.userId = record.id;
        return record.toQBUser();
    }

    public static synchronized QBUser signUpSignInClient(QBUser user) throws QBResponseException {
        checkReachable();
        Session session = liveClientSession();
        if (user == null) {
            throw new QBResponseException("login can't be blank");
        }
        UserRecord record = createUser(session.appId, user.getLogin(), user.getPassword(), user.getFullName());
        session.userId = record.id;
        return record.toQBUser();
    }

    // ---------------------------------------------------------------------------------------
    // Stand-in plumbing: chat connections, messages and call signals
    // ---------------------------------------------------------------------------------------

    /**
     * Logs this device into chat as the user (needs a live session signed in as that user) and
     * opens the user's connection, replacing any other. Returns the user with its id.
     */
    public static synchronized QBUser chatLogin(QBUser user, Endpoint endpoint) throws QBResponseException {
        checkReachable();
        Session session = liveClientSession();
        AppData app = apps.get(session.appId);
        UserRecord record = null;
        if (user != null) {
            record = user.getId() != null ? app.byId.get(user.getId()) : app.byLogin.get(user.getLogin());
        }
        if (record == null || !record.password.equals(user.getPassword())
                || !Integer.valueOf(record.id).equals(session.userId)) {
            throw new QBResponseException("Unauthorized");
        }
        connections.put(key(session.appId, record.id), endpoint);
        return record.toQBUser();
    }

    /** Closes the user's connection if it is this endpoint's. */
    public static synchronized void chatLogout(String appId, int userId, Endpoint endpoint) {
        String key = key(appId, userId);
        if (connections.get(key) == endpoint) {
            connections.remove(key);
        }
    }

    public static synchronized boolean isConnectedAs(String appId, int userId, Endpoint endpoint) {
        return endpoint != null && connections.get(key(appId, userId)) == endpoint;
    }

    /** Sends a chat message body; it reaches the receiver's connection on the main looper. */
    public static void sendChat(final String appId, final int fromUserId, final int toUserId,
            final String body, Endpoint sender) throws NotConnectedException {
        synchronized (StandInServer.class) {
            requireConnected(appId, fromUserId, sender);
        }
        post(new Runnable() {
            @Override
            public void run() {
                Endpoint receiver = endpointOf(appId, toUserId);
                if (receiver != null) {
                    receiver.onChatMessage(fromUserId, body);
                }
            }
        });
    }

    /**
     * Sends a call signal (CALL, ACCEPT, REJECT or HANG_UP) and updates the call session. A CALL
     * opens the call and starts its answer timer; other signals for unknown calls are dropped.
     */
    public static void sendCallSignal(String appId, String command, String sessionId, int fromUserId,
            int toUserId, List<Integer> opponentIds, Map<String, String> userInfo, Endpoint sender)
            throws NotConnectedException {
        List<Integer> opponents = opponentIds == null
                ? new ArrayList<Integer>() : new ArrayList<Integer>(opponentIds);
        Map<String, String> info = userInfo == null
                ? new HashMap<String, String>() : new HashMap<String, String>(userInfo);
        synchronized (StandInServer.class) {
            requireConnected(appId, fromUserId, sender);
            CallRecord call = calls.get(sessionId);
            if (CALL.equals(command)) {
                if (call == null) {
                    calls.put(sessionId, new CallRecord(appId, fromUserId, opponents));
                    final String id = sessionId;
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            callTimedOut(id);
                        }
                    }, QBRTCConfig.getAnswerTimeInterval() * 1000L);
                }
            } else if (call == null) {
                return;
            } else if (ACCEPT.equals(command)) {
                if ("NEW".equals(call.state)) {
                    call.state = "ACTIVE";
                }
            } else if (REJECT.equals(command) || HANG_UP.equals(command)) {
                call.state = "CLOSED";
            }
        }
        deliver(appId, toUserId, command, sessionId, fromUserId, opponents, info);
    }

    private static void callTimedOut(String sessionId) {
        CallRecord call;
        synchronized (StandInServer.class) {
            call = calls.get(sessionId);
            if (call == null || !"NEW".equals(call.state)) {
                return;
            }
            call.state = "CLOSED";
        }
        Map<String, String> none = new HashMap<String, String>();
        for (Integer opponent : call.opponentIds) {
            deliver(call.appId, call.callerId, NO_ANSWER, sessionId, opponent, call.opponentIds, none);
            deliver(call.appId, opponent, CALL_TIMEOUT, sessionId, call.callerId, call.opponentIds, none);
        }
    }

    private static void deliver(final String appId, final int toUserId, final String command,
            final String sessionId, final int fromUserId, final List<Integer> opponentIds,
            final Map<String, String> userInfo) {
        post(new Runnable() {
            @Override
            public void run() {
                Endpoint receiver = endpointOf(appId, toUserId);
                if (receiver != null) {
                    receiver.onCallSignal(command, sessionId, fromUserId,
                            new ArrayList<Integer>(opponentIds), new HashMap<String, String>(userInfo));
                }
            }
        });
    }

    // ---------------------------------------------------------------------------------------
    // Stand-in plumbing: singletons and delivery on the main looper
    // ---------------------------------------------------------------------------------------

    public static synchronized QBChatService getChatService() {
        return chatService;
    }

    public static synchronized void setChatService(QBChatService service) {
        chatService = service;
    }

    public static synchronized QBRTCClient getRtcClient() {
        return rtcClient;
    }

    public static synchronized void setRtcClient(QBRTCClient client) {
        rtcClient = client;
    }

    /** Runs the request later on the main looper and answers the callback there. */
    public static <T> void respond(final Request<T> request, final QBEntityCallback<? super T> callback) {
        post(new Runnable() {
            @Override
            public void run() {
                T result;
                try {
                    result = request.run();
                } catch (QBResponseException e) {
                    if (callback != null) {
                        callback.onError(e);
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(result, new Bundle());
                }
            }
        });
    }

    public static void post(Runnable task) {
        postDelayed(task, 0);
    }

    /** Posts to the main looper; dropped if reset() runs before it is due. */
    public static void postDelayed(final Runnable task, long delayMillis) {
        final int postedIn;
        synchronized (StandInServer.class) {
            postedIn = generation;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                synchronized (StandInServer.class) {
                    if (postedIn != generation) {
                        return;
                    }
                }
                task.run();
            }
        }, delayMillis);
    }

    // ---------------------------------------------------------------------------------------
    // Internals (callers hold the lock)
    // ---------------------------------------------------------------------------------------

    private static String key(String appId, int userId) {
        return appId + "/" + userId;
    }

    private static synchronized Endpoint endpointOf(String appId, int userId) {
        return connections.get(key(appId, userId));
    }

    private static AppData app(String appId) {
        AppData app = apps.get(appId);
        if (app == null) {
            app = new AppData();
            apps.put(appId, app);
        }
        return app;
    }

    private static void checkReachable() throws QBResponseException {
        if (!reachable) {
            throw new QBResponseException("Connection failed: the server is unreachable");
        }
    }

    private static void requireConnected(String appId, int userId, Endpoint sender)
            throws NotConnectedException {
        if (sender == null || connections.get(key(appId, userId)) != sender) {
            throw new NotConnectedException();
        }
    }

    private static Session openSession(String appId) throws QBResponseException {
        AppData app = app(appId);
        app.dropExpiredSessions();
        if (app.sessionLimit >= 0 && app.sessions.size() >= app.sessionLimit) {
            throw new QBResponseException("Session limit reached");
        }
        Session session = new Session(appId, System.currentTimeMillis() + sessionLifetimeMillis);
        app.sessions.add(session);
        return session;
    }

    private static Session liveClientSession() throws QBResponseException {
        if (clientSession == null || !clientSession.appId.equals(clientAppId)) {
            throw new QBResponseException("session does not exist");
        }
        if (clientSession.expiresAt <= System.currentTimeMillis()) {
            throw new QBResponseException("Token has expired");
        }
        return clientSession;
    }

    private static UserRecord createUser(String appId, String login, String password, String fullName)
            throws QBResponseException {
        if (login == null || login.trim().isEmpty()) {
            throw new QBResponseException("login can't be blank");
        }
        if (password == null || password.isEmpty()) {
            throw new QBResponseException("password can't be blank");
        }
        AppData app = app(appId);
        if (app.byLogin.containsKey(login)) {
            throw new QBResponseException("login has already been taken");
        }
        UserRecord user = new UserRecord(nextUserId++, login, password, fullName);
        app.byLogin.put(login, user);
        app.byId.put(user.id, user);
        return user;
    }
}
