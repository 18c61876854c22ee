// Stand-in for the QuickBlox QBChatMessage, written for this app: a chat message body.
package com.quickblox.chat.model;

public class QBChatMessage {

    /**
     * Only the body is kept, unlike the QuickBlox message, which also carries ids, sender,
     * properties and attachments.
     */
    private String body;

    public QBChatMessage() {
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }
}
