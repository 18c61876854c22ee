// Stand-in for the QuickBlox QBPrivateChatManagerListener, written for this app: told when a
// private chat is created, here (createdLocally) or by the other side's first message.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBPrivateChat;

public interface QBPrivateChatManagerListener {

    void chatCreated(QBPrivateChat chat, boolean createdLocally);
}
