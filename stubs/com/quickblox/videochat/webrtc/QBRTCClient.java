// Stand-in for the QuickBlox QBRTCClient, written for this app: this device's call client,
// bound to the user logged in to QBChatService. It creates outgoing call sessions and, once
// prepareToProcessCalls() was called, turns call offers arriving on the signaling channels
// added to it into new sessions for its session listeners. The singleton lives in
// StandInServer; destroy() (or StandInServer.reset()) drops it and getInstance makes a new one.
package com.quickblox.videochat.webrtc;

import android.content.Context;

import com.quickblox.chat.QBChatService;
import com.quickblox.chat.QBWebRTCSignaling;
import com.quickblox.core.StandInServer;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;

import org.jivesoftware.smack.SmackException.NotConnectedException;
import org.webrtc.VideoCapturerAndroid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class QBRTCClient {

    private final List<QBRTCClientSessionCallbacks> sessionCallbacks = new ArrayList<QBRTCClientSessionCallbacks>();
    private final Map<String, QBRTCSession> sessions = new LinkedHashMap<String, QBRTCSession>();
    private final List<QBWebRTCSignaling> signalings = new ArrayList<QBWebRTCSignaling>();
    private VideoCapturerAndroid.CameraErrorHandler cameraErrorHandler;
    private boolean processingCalls;

    private final QBWebRTCSignaling.Receiver receiver = new QBWebRTCSignaling.Receiver() {
        @Override
        public void onSignal(QBWebRTCSignaling signaling, String command, String sessionId, int fromUserId,
                List<Integer> opponentIds, Map<String, String> userInfo) {
            handleSignal(command, sessionId, fromUserId, opponentIds, userInfo);
        }
    };

    private QBRTCClient() {
    }

    public static QBRTCClient getInstance(Context context) {
        synchronized (StandInServer.class) {
            QBRTCClient client = StandInServer.getRtcClient();
            if (client == null) {
                client = new QBRTCClient();
                StandInServer.setRtcClient(client);
            }
            return client;
        }
    }

    public void addSessionCallbacksListener(QBRTCClientSessionCallbacks listener) {
        if (listener != null && !sessionCallbacks.contains(listener)) {
            sessionCallbacks.add(listener);
        }
    }

    public void removeSessionsCallbacksListener(QBRTCClientSessionCallbacks listener) {
        sessionCallbacks.remove(listener);
    }

    /** A new outgoing session from the logged-in chat user; startCall offers it. */
    public QBRTCSession createNewSessionWithOpponents(List<Integer> opponents,
            QBRTCTypes.QBConferenceType conferenceType) {
        if (opponents == null || opponents.isEmpty()) {
            throw new IllegalArgumentException("A call needs at least one opponent");
        }
        if (opponents.size() > QBRTCConfig.getMaxOpponentsCount()) {
            throw new IllegalArgumentException("At most " + QBRTCConfig.getMaxOpponentsCount() + " opponents");
        }
        Integer me = currentUserId();
        QBRTCSession session = new QBRTCSession(this, UUID.randomUUID().toString(), me, me, false,
                opponents, conferenceType, new HashMap<String, String>());
        sessions.put(session.getSessionID(), session);
        return session;
    }

    /** Call signals arriving on this channel now reach this client. */
    public void addSignaling(QBWebRTCSignaling signaling) {
        if (signaling != null && !signalings.contains(signaling)) {
            signalings.add(signaling);
            signaling.addReceiver(receiver);
        }
    }

    public void setCameraErrorHendler(VideoCapturerAndroid.CameraErrorHandler handler) {
        // The handler is kept but never invoked, because no camera is opened here, unlike
        // QuickBlox, which hands it to the camera capturer.
        cameraErrorHandler = handler;
    }

    /** From now on incoming call offers become sessions reported by onReceiveNewSession. */
    public void prepareToProcessCalls() {
        processingCalls = true;
    }

    /** Ends open sessions, detaches from the signaling channels and drops the singleton. */
    public void destroy() {
        for (QBRTCSession session : new ArrayList<QBRTCSession>(sessions.values())) {
            if (session.isIncoming() && session.getState() == QBRTCSession.QBRTCSessionState.QB_RTC_SESSION_NEW) {
                session.rejectCall(new HashMap<String, String>());
            } else {
                session.hangUp(new HashMap<String, String>());
            }
        }
        for (QBWebRTCSignaling signaling : signalings) {
            signaling.removeReceiver(receiver);
        }
        signalings.clear();
        sessions.clear();
        sessionCallbacks.clear();
        processingCalls = false;
        cameraErrorHandler = null;
        synchronized (StandInServer.class) {
            if (StandInServer.getRtcClient() == this) {
                StandInServer.setRtcClient(null);
            }
        }
    }

    List<QBRTCClientSessionCallbacks> sessionCallbacks() {
        return new ArrayList<QBRTCClientSessionCallbacks>(sessionCallbacks);
    }

    void sessionClosed(QBRTCSession session) {
        sessions.remove(session.getSessionID());
    }

    /** Sends a signal of the session to one user over the chat's signaling channel with them. */
    void send(QBRTCSession session, QBSignalingSpec.QBSignalCMD command, Integer toUserId,
            Map<String, String> userInfo) throws NotConnectedException {
        QBChatService chat = StandInServer.getChatService();
        if (chat == null || toUserId == null) {
            throw new NotConnectedException();
        }
        QBWebRTCSignaling signaling = chat.getVideoChatWebRTCSignalingManager().createSignaling(toUserId);
        addSignaling(signaling);
        signaling.sendSignal(command.name(), session.getSessionID(), session.opponentIds(), userInfo);
    }

    private void handleSignal(String command, String sessionId, int fromUserId, List<Integer> opponentIds,
            Map<String, String> userInfo) {
        if (StandInServer.CALL.equals(command)) {
            if (!processingCalls || sessions.containsKey(sessionId)) {
                return;
            }
            QBRTCSession session = new QBRTCSession(this, sessionId, fromUserId, currentUserId(), true,
                    opponentIds, QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO, userInfo);
            sessions.put(sessionId, session);
            for (QBRTCClientSessionCallbacks listener : sessionCallbacks()) {
                listener.onReceiveNewSession(session);
            }
            return;
        }
        QBRTCSession session = sessions.get(sessionId);
        if (session != null) {
            session.onRemoteSignal(command, fromUserId, userInfo);
        }
    }

    private static Integer currentUserId() {
        QBChatService chat = StandInServer.getChatService();
        return chat == null || chat.getUser() == null ? null : chat.getUser().getId();
    }
}
