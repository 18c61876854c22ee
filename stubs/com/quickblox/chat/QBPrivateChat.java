// Stand-in for the QuickBlox QBPrivateChat, written for this app: a one-to-one chat with one
// user. Sending goes through the chat connection to StandInServer; received messages go to the
// message listeners.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.model.QBChatMessage;

import org.jivesoftware.smack.SmackException.NotConnectedException;

import java.util.ArrayList;
import java.util.List;

public class QBPrivateChat {

    private final QBChatService chatService;
    private final Integer participant;
    private final List<QBMessageListener<QBPrivateChat>> listeners =
            new ArrayList<QBMessageListener<QBPrivateChat>>();

    QBPrivateChat(QBChatService chatService, Integer participant) {
        this.chatService = chatService;
        this.participant = participant;
    }

    /** The other user's id. */
    public Integer getParticipant() {
        return participant;
    }

    public void addMessageListener(QBMessageListener<QBPrivateChat> listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /** Sends the body to the other user; throws when this chat's service is not logged in. */
    public void sendMessage(QBChatMessage message) throws NotConnectedException {
        chatService.sendChatMessage(participant, message.getBody());
    }

    void deliver(QBChatMessage message) {
        for (QBMessageListener<QBPrivateChat> listener : new ArrayList<QBMessageListener<QBPrivateChat>>(listeners)) {
            listener.processMessage(this, message);
        }
    }
}
