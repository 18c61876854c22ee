// Stand-in for the QuickBlox private chat manager, written for this app: keeps one private
// chat per other user. A message from a user with no chat yet creates one and tells the
// manager listeners (createdLocally false) before the chat's message listeners get it.
package com.quickblox.chat;

import com.quickblox.chat.listeners.QBMessageListener;
import com.quickblox.chat.listeners.QBPrivateChatManagerListener;
import com.quickblox.chat.model.QBChatMessage;
import com.quickblox.core.StandInServer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QBPrivateChatManager {

    private final QBChatService chatService;
    private final Map<Integer, QBPrivateChat> chats = new HashMap<Integer, QBPrivateChat>();
    private final List<QBPrivateChatManagerListener> listeners = new ArrayList<QBPrivateChatManagerListener>();

    QBPrivateChatManager(QBChatService chatService) {
        this.chatService = chatService;
    }

    /** The chat with the user, or null if none was created yet. */
    public QBPrivateChat getChat(Integer userId) {
        return chats.get(userId);
    }

    public QBPrivateChat createChat(Integer userId, QBMessageListener<QBPrivateChat> listener) {
        QBPrivateChat chat = chats.get(userId);
        if (chat == null) {
            final QBPrivateChat created = new QBPrivateChat(chatService, userId);
            chats.put(userId, created);
            chat = created;
            StandInServer.post(new Runnable() {
                @Override
                public void run() {
                    for (QBPrivateChatManagerListener l : new ArrayList<QBPrivateChatManagerListener>(listeners)) {
                        l.chatCreated(created, true);
                    }
                }
            });
        }
        chat.addMessageListener(listener);
        return chat;
    }

    public void addPrivateChatManagerListener(QBPrivateChatManagerListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removePrivateChatManagerListener(QBPrivateChatManagerListener listener) {
        listeners.remove(listener);
    }

    void onMessage(int fromUserId, String body) {
        QBPrivateChat chat = chats.get(fromUserId);
        if (chat == null) {
            chat = new QBPrivateChat(chatService, fromUserId);
            chats.put(fromUserId, chat);
            for (QBPrivateChatManagerListener l : new ArrayList<QBPrivateChatManagerListener>(listeners)) {
                l.chatCreated(chat, false);
            }
        }
        QBChatMessage message = new QBChatMessage();
        message.setBody(body);
        chat.deliver(message);
    }
}
