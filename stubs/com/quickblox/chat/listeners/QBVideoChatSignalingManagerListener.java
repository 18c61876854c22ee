// Stand-in for the QuickBlox QBVideoChatSignalingManagerListener, written for this app: told
// when a call signaling channel with a user is created, here or by that user's first signal.
package com.quickblox.chat.listeners;

import com.quickblox.chat.QBSignaling;

public interface QBVideoChatSignalingManagerListener {

    void signalingCreated(QBSignaling signaling, boolean createdLocally);
}
