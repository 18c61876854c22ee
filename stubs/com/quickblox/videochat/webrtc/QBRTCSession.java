// Stand-in for the QuickBlox QBRTCSession, written for this app: one call. Its signals (call,
// accept, reject, hang up) go to the other users through the chat connection and
// StandInServer; the other side's signals come back through the RTC client. State goes
// NEW -> ACTIVE (accepted) -> CLOSED. Once connected it reports the local and remote video
// tracks. Every callback is delivered on the main looper, never inside the call that caused it.
package com.quickblox.videochat.webrtc;

import com.quickblox.core.StandInServer;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientSessionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCClientVideoTracksCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSessionConnectionCallbacks;
import com.quickblox.videochat.webrtc.callbacks.QBRTCSignalingCallback;
import com.quickblox.videochat.webrtc.exception.QBRTCSignalException;
import com.quickblox.videochat.webrtc.view.QBRTCVideoTrack;

import org.jivesoftware.smack.SmackException.NotConnectedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class QBRTCSession {

    public enum QBRTCSessionState {
        QB_RTC_SESSION_NEW,
        QB_RTC_SESSION_ACTIVE,
        QB_RTC_SESSION_CLOSED
    }

    private final QBRTCClient client;
    private final String sessionId;
    private final Integer callerId;
    private final boolean incoming;
    private final List<Integer> opponentIds;
    private final QBRTCTypes.QBConferenceType conferenceType;
    private final Set<Integer> remainingUsers = new LinkedHashSet<Integer>();
    private Map<String, String> userInfo;
    private QBRTCSessionState state = QBRTCSessionState.QB_RTC_SESSION_NEW;
    private boolean callStarted;
    private boolean localTrackReported;

    private final QBMediaStreamManager mediaStreamManager = new QBMediaStreamManager();
    private final QBRTCVideoTrack localVideoTrack = new QBRTCVideoTrack();
    private final Map<Integer, QBRTCVideoTrack> remoteVideoTracks = new HashMap<Integer, QBRTCVideoTrack>();

    private final List<QBRTCSessionConnectionCallbacks> connectionCallbacks = new ArrayList<QBRTCSessionConnectionCallbacks>();
    private final List<QBRTCSignalingCallback> signalingCallbacks = new ArrayList<QBRTCSignalingCallback>();
    private final List<QBRTCClientVideoTracksCallbacks> videoTrackCallbacks = new ArrayList<QBRTCClientVideoTracksCallbacks>();

    QBRTCSession(QBRTCClient client, String sessionId, Integer callerId, Integer localUserId, boolean incoming,
            List<Integer> opponentIds, QBRTCTypes.QBConferenceType conferenceType, Map<String, String> userInfo) {
        this.client = client;
        this.sessionId = sessionId;
        this.callerId = callerId;
        this.incoming = incoming;
        this.opponentIds = Collections.unmodifiableList(new ArrayList<Integer>(opponentIds));
        this.conferenceType = conferenceType;
        this.userInfo = userInfo == null ? new HashMap<String, String>() : new HashMap<String, String>(userInfo);
        if (incoming) {
            remainingUsers.add(callerId);
        } else {
            remainingUsers.addAll(opponentIds);
        }
        remainingUsers.remove(localUserId);
    }

    public String getSessionID() {
        return sessionId;
    }

    public Integer getCallerID() {
        return callerId;
    }

    public Map<String, String> getUserInfo() {
        return userInfo;
    }

    public QBRTCSessionState getState() {
        return state;
    }

    public QBMediaStreamManager getMediaStreamManager() {
        return mediaStreamManager;
    }

    public void setAudioEnabled(boolean enabled) {
        mediaStreamManager.setAudioEnabled(enabled);
    }

    /** Offers an outgoing session to its opponents. */
    public void startCall(Map<String, String> info) {
        if (incoming || callStarted || state != QBRTCSessionState.QB_RTC_SESSION_NEW) {
            return;
        }
        // No answer timer runs in this session: onUserNotAnswer follows only a NO_ANSWER signal,
        // whereas QuickBlox times the ringing itself from QBRTCConfig's answer interval.
        callStarted = true;
        userInfo = copy(info);
        boolean sent = false;
        for (Integer opponent : opponentIds) {
            sent |= send(QBSignalingSpec.QBSignalCMD.CALL, opponent, userInfo);
        }
        if (!sent) {
            failAndClose();
        }
    }

    /** Accepts an incoming session: both sides connect. */
    public void acceptCall(Map<String, String> info) {
        if (!incoming || state != QBRTCSessionState.QB_RTC_SESSION_NEW) {
            return;
        }
        state = QBRTCSessionState.QB_RTC_SESSION_ACTIVE;
        if (send(QBSignalingSpec.QBSignalCMD.ACCEPT, callerId, copy(info))) {
            StandInServer.post(() -> reportConnected(callerId));
        } else {
            failAndClose();
        }
    }

    /** Declines the session (or withdraws an outgoing one) and closes it. */
    public void rejectCall(Map<String, String> info) {
        if (state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            return;
        }
        if (incoming || callStarted) {
            for (Integer user : new ArrayList<Integer>(remainingUsers)) {
                send(QBSignalingSpec.QBSignalCMD.REJECT, user, copy(info));
            }
        }
        close();
    }

    /** Ends the session for everyone in it and closes it. */
    public void hangUp(Map<String, String> info) {
        if (state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            return;
        }
        final boolean wasActive = state == QBRTCSessionState.QB_RTC_SESSION_ACTIVE;
        final List<Integer> users = new ArrayList<Integer>(remainingUsers);
        if (incoming || callStarted) {
            for (Integer user : users) {
                send(QBSignalingSpec.QBSignalCMD.HANG_UP, user, copy(info));
            }
        }
        if (wasActive) {
            StandInServer.post(() -> {
                for (Integer user : users) {
                    for (QBRTCSessionConnectionCallbacks listener : copyOf(connectionCallbacks)) {
                        listener.onConnectionClosedForUser(this, user);
                    }
                }
            });
        }
        close();
    }

    public void addSessionCallbacksListener(QBRTCSessionConnectionCallbacks listener) {
        addOnce(connectionCallbacks, listener);
    }

    public void removeSessionCallbacksListener(QBRTCSessionConnectionCallbacks listener) {
        connectionCallbacks.remove(listener);
    }

    public void addSignalingCallback(QBRTCSignalingCallback callback) {
        addOnce(signalingCallbacks, callback);
    }

    public void removeSignalingCallback(QBRTCSignalingCallback callback) {
        signalingCallbacks.remove(callback);
    }

    public void addVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks listener) {
        addOnce(videoTrackCallbacks, listener);
    }

    public void removeVideoTrackCallbacksListener(QBRTCClientVideoTracksCallbacks listener) {
        videoTrackCallbacks.remove(listener);
    }

    boolean isIncoming() {
        return incoming;
    }

    List<Integer> opponentIds() {
        return opponentIds;
    }

    /** A signal from another user of this session (already on the main looper). */
    void onRemoteSignal(String command, int fromUserId, Map<String, String> info) {
        if (state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            return;
        }
        Integer from = fromUserId;
        if (StandInServer.ACCEPT.equals(command)) {
            if (incoming) {
                return;
            }
            state = QBRTCSessionState.QB_RTC_SESSION_ACTIVE;
            for (QBRTCClientSessionCallbacks listener : client.sessionCallbacks()) {
                listener.onCallAcceptByUser(this, from, info);
            }
            reportConnected(from);
        } else if (StandInServer.REJECT.equals(command)) {
            for (QBRTCClientSessionCallbacks listener : client.sessionCallbacks()) {
                listener.onCallRejectByUser(this, from, info);
            }
            userLeft(from);
        } else if (StandInServer.HANG_UP.equals(command)) {
            for (QBRTCClientSessionCallbacks listener : client.sessionCallbacks()) {
                listener.onReceiveHangUpFromUser(this, from, info);
            }
            if (state == QBRTCSessionState.QB_RTC_SESSION_ACTIVE) {
                for (QBRTCSessionConnectionCallbacks listener : copyOf(connectionCallbacks)) {
                    listener.onConnectionClosedForUser(this, from);
                }
            }
            userLeft(from);
        } else if (StandInServer.NO_ANSWER.equals(command)) {
            for (QBRTCClientSessionCallbacks listener : client.sessionCallbacks()) {
                listener.onUserNotAnswer(this, from);
            }
            userLeft(from);
        } else if (StandInServer.CALL_TIMEOUT.equals(command)) {
            for (QBRTCClientSessionCallbacks listener : client.sessionCallbacks()) {
                listener.onUserNoActions(this, from);
            }
            close();
        }
    }

    /**
     * Start and end of connecting are reported back to back with no media negotiated, whereas
     * QuickBlox reports onConnectedToUser only once the WebRTC peer connection is up and can also
     * report onDisconnectedFromUser or onError, which this stub never calls.
     */
    private void reportConnected(Integer userId) {
        if (state != QBRTCSessionState.QB_RTC_SESSION_ACTIVE) {
            return;
        }
        for (QBRTCSessionConnectionCallbacks listener : copyOf(connectionCallbacks)) {
            listener.onStartConnectToUser(this, userId);
        }
        for (QBRTCSessionConnectionCallbacks listener : copyOf(connectionCallbacks)) {
            listener.onConnectedToUser(this, userId);
        }
        if (conferenceType != QBRTCTypes.QBConferenceType.QB_CONFERENCE_TYPE_VIDEO) {
            return;
        }
        if (!localTrackReported) {
            localTrackReported = true;
            for (QBRTCClientVideoTracksCallbacks listener : copyOf(videoTrackCallbacks)) {
                listener.onLocalVideoTrackReceive(this, localVideoTrack);
            }
        }
        QBRTCVideoTrack remoteTrack = remoteVideoTracks.get(userId);
        if (remoteTrack == null) {
            remoteTrack = new QBRTCVideoTrack();
            remoteVideoTracks.put(userId, remoteTrack);
        }
        for (QBRTCClientVideoTracksCallbacks listener : copyOf(videoTrackCallbacks)) {
            listener.onRemoteVideoTrackReceive(this, remoteTrack, userId);
        }
    }

    private void userLeft(Integer userId) {
        remainingUsers.remove(userId);
        if (remainingUsers.isEmpty()) {
            close();
        }
    }

    /** The call could not be placed or answered: the connection failed with everyone. */
    private void failAndClose() {
        final List<Integer> users = new ArrayList<Integer>(remainingUsers);
        StandInServer.post(() -> {
            for (Integer user : users) {
                for (QBRTCSessionConnectionCallbacks listener : copyOf(connectionCallbacks)) {
                    listener.onConnectionFailedWithUser(this, user);
                }
            }
        });
        close();
    }

    private void close() {
        if (state == QBRTCSessionState.QB_RTC_SESSION_CLOSED) {
            return;
        }
        state = QBRTCSessionState.QB_RTC_SESSION_CLOSED;
        client.sessionClosed(this);
        StandInServer.post(() -> {
            for (QBRTCClientSessionCallbacks listener : client.sessionCallbacks()) {
                listener.onSessionStartClose(this);
            }
            for (QBRTCClientSessionCallbacks listener : client.sessionCallbacks()) {
                listener.onSessionClosed(this);
            }
        });
    }

    private boolean send(final QBSignalingSpec.QBSignalCMD command, final Integer toUserId, Map<String, String> info) {
        try {
            client.send(this, command, toUserId, info);
        } catch (NotConnectedException e) {
            final QBRTCSignalException error = new QBRTCSignalException("Not connected to chat: " + command
                    + " was not sent to " + toUserId);
            StandInServer.post(() -> {
                for (QBRTCSignalingCallback callback : copyOf(signalingCallbacks)) {
                    callback.onErrorSendingPacket(command, toUserId, error);
                }
            });
            return false;
        }
        StandInServer.post(() -> {
            for (QBRTCSignalingCallback callback : copyOf(signalingCallbacks)) {
                callback.onSuccessSendingPacket(command, toUserId);
            }
        });
        return true;
    }

    private static Map<String, String> copy(Map<String, String> info) {
        return info == null ? new HashMap<String, String>() : new HashMap<String, String>(info);
    }

    private static <T> List<T> copyOf(List<T> list) {
        return new ArrayList<T>(list);
    }

    private static <T> void addOnce(List<T> list, T item) {
        if (item != null && !list.contains(item)) {
            list.add(item);
        }
    }
}
