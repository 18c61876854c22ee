// Stand-in for the QuickBlox QBWebRTCSignaling, written for this app: the call signaling
// channel with one user. Signals go out through the chat connection to StandInServer; signals
// from that user are handed to the receivers (the RTC client adds itself as one).
package com.quickblox.chat;

import org.jivesoftware.smack.SmackException.NotConnectedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class QBWebRTCSignaling extends QBSignaling {

    /** Gets the call signals of this channel (stand-in plumbing). */
    public interface Receiver {
        void onSignal(QBWebRTCSignaling signaling, String command, String sessionId, int fromUserId,
                List<Integer> opponentIds, Map<String, String> userInfo);
    }

    private final QBChatService chatService;
    private final List<Receiver> receivers = new ArrayList<Receiver>();

    QBWebRTCSignaling(QBChatService chatService, Integer participant) {
        super(participant);
        this.chatService = chatService;
    }

    public void addReceiver(Receiver receiver) {
        if (receiver != null && !receivers.contains(receiver)) {
            receivers.add(receiver);
        }
    }

    public void removeReceiver(Receiver receiver) {
        receivers.remove(receiver);
    }

    /** Sends a call signal to the participant; throws when the chat is not logged in. */
    public void sendSignal(String command, String sessionId, List<Integer> opponentIds,
            Map<String, String> userInfo) throws NotConnectedException {
        chatService.sendCallSignal(command, sessionId, getParticipant(), opponentIds, userInfo);
    }

    void deliver(String command, String sessionId, int fromUserId, List<Integer> opponentIds,
            Map<String, String> userInfo) {
        for (Receiver receiver : new ArrayList<Receiver>(receivers)) {
            receiver.onSignal(this, command, sessionId, fromUserId, opponentIds, userInfo);
        }
    }
}
