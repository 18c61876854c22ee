// Stand-in for the QuickBlox QBChatException, written for this app: an error reported for a
// chat message.
package com.quickblox.chat.exception;

public class QBChatException extends Exception {

    public QBChatException(String message) {
        super(message);
    }
}
