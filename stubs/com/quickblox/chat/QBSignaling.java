// Stand-in for the QuickBlox QBSignaling, written for this app: a signaling channel with one
// other user of the chat.
package com.quickblox.chat;

public abstract class QBSignaling {

    private final Integer participant;

    QBSignaling(Integer participant) {
        this.participant = participant;
    }

    /** The user at the other end. */
    public Integer getParticipant() {
        return participant;
    }
}
