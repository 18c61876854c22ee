// Stand-in for the QuickBlox QBChatMessage, written for this app: a chat message body and,
// on received messages, the sender's user id.
package com.quickblox.chat.model;

public class QBChatMessage {

    private String body;
    private Integer senderId;

    public QBChatMessage() {
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Integer getSenderId() {
        return senderId;
    }

    public void setSenderId(Integer senderId) {
        this.senderId = senderId;
    }
}
