// Stand-in for the QuickBlox video chat signaling manager, written for this app: keeps one
// call signaling channel per other user and tells its listeners when one is created, here or
// because that user's first call signal arrived.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBVideoChatSignalingManagerListener;
import com.quickblox.core.StandInServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QBVideoChatWebRTCSignalingManager {

    private final QBChatService chatService;
    private final Map<Integer, QBWebRTCSignaling> signalings = new HashMap<Integer, QBWebRTCSignaling>();
    private final List<QBVideoChatSignalingManagerListener> listeners =
            new ArrayList<QBVideoChatSignalingManagerListener>();

    QBVideoChatWebRTCSignalingManager(QBChatService chatService) {
        this.chatService = chatService;
    }

    public void addSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeSignalingManagerListener(QBVideoChatSignalingManagerListener listener) {
        listeners.remove(listener);
    }

    /** The channel with the user, created here (listeners told later) if there is none yet. */
    public QBWebRTCSignaling createSignaling(Integer participantId) {
        QBWebRTCSignaling signaling = signalings.get(participantId);
        if (signaling == null) {
            final QBWebRTCSignaling created = new QBWebRTCSignaling(chatService, participantId);
            signalings.put(participantId, created);
            signaling = created;
            StandInServer.post(new Runnable() {
                @Override
                public void run() {
                    for (QBVideoChatSignalingManagerListener listener : new ArrayList<QBVideoChatSignalingManagerListener>(listeners)) {
                        listener.signalingCreated(created, true);
                    }
                }
            });
        }
        return signaling;
    }

    void onSignal(String command, String sessionId, int fromUserId, List<Integer> opponentIds,
            Map<String, String> userInfo) {
        QBWebRTCSignaling signaling = signalings.get(fromUserId);
        if (signaling == null) {
            signaling = new QBWebRTCSignaling(chatService, fromUserId);
            signalings.put(fromUserId, signaling);
            for (QBVideoChatSignalingManagerListener listener : new ArrayList<QBVideoChatSignalingManagerListener>(listeners)) {
                listener.signalingCreated(signaling, false);
            }
        }
        signaling.deliver(command, sessionId, fromUserId, opponentIds, userInfo);
    }
}
