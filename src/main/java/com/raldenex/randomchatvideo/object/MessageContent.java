/*
 * One chat message stored as a row of an ActiveAndroid table and sent as JSON text via flexjson.
 * The three-argument constructor fills the sender ids and recipient and derives a message id from
 * the clock; content, type and creation time are set afterwards through setters. The MsgType value
 * tells apart real content from control signals that travel in the same object.
 */
package com.raldenex.randomchatvideo.object;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.Collection;
import java.util.Date;

@Table(name = "MessageContent")
public class MessageContent extends Model {
    /**
     * Besides the text, image and video content kinds, it lists signals such as typing start and
     * stop, a video call request or rejection, a say-hi request and the end of a chat.
     */
    public enum MsgType {
        TEXT,
        IMAGE,
        VIDEO,
        SEND_TYPING,
        SEND_STOP_TYPING,
        CHAT_VIDEO_REQUEST,
        SAY_HI_REQUEST,
        REJECT_VIDEO_CALL,
        END_CHAT
    }

    /* Fields */
    @Column(name = "messageID")
    private Long messageID;
    @Column(name = "fromUserID")
    private Integer fromUserID;
    @Column(name = "fromPUserID")
    private String fromPUserID;
    @Column(name = "toPUserID")
    private String toPUserID;
    @Column(name = "content")
    private String content;
    @Column(name = "msgType")
    private MsgType msgType;
    /**
     * Primitive long, so it is 0 until setCreateAt is called; no constructor sets it.
     */
    @Column(name = "createAt")
    private long createAt;

    /* Methods */

    public MessageContent() {
    }

    /**
     * Sets the sender's integer id, sender's string id and recipient's string id, and derives
     * messageID from the clock.
     */
    public MessageContent(Integer fromUserID, String fromPUserID, String toPUserID) {
        this.fromPUserID = fromPUserID;
        this.fromUserID = fromUserID;
        long currentTime = new Date().getTime();
        // A null sender id adds 0, so the id is then just the current time in milliseconds.
        long uniqueID = fromUserID != null ? fromUserID : 0;
        // Current epoch milliseconds plus the sender id: a clock reading of 1,000,000 with sender
        // 42 gives 1,000,042.
        this.messageID = currentTime + uniqueID;

        this.toPUserID = toPUserID;
    }

    public String getFromPUserID() {
        return fromPUserID;
    }

    public void setFromPUserID(String fromPUserID) {
        this.fromPUserID = fromPUserID;
    }

    public String getToPUserID() {
        return toPUserID;
    }

    public void setToPUserID(String toPUserID) {
        this.toPUserID = toPUserID;
    }

    public Long getMessageID() {
        return messageID;
    }

    public void setMessageID(Long messageID) {
        this.messageID = messageID;
    }

    public Integer getFromUserID() {
        return fromUserID;
    }

    public void setFromUserID(Integer fromUserID) {
        this.fromUserID = fromUserID;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public MsgType getMsgType() {
        return msgType;
    }

    public void setMsgType(MsgType msgType) {
        this.msgType = msgType;
    }

    public String toJson() {
        return new JSONSerializer().exclude("*.class").deepSerialize(this);
    }

    public static MessageContent fromJsonToMessageContent(String json) {
        // Left null when deserialization throws, so a null return means the text could not be
        // read.
        MessageContent messageContent = null;
        try {
            messageContent = new JSONDeserializer<MessageContent>().use(null,
                    MessageContent.class).deserialize(json);
        } catch (Exception e) {
            // The exception is printed and swallowed rather than passed on.
            e.printStackTrace();
        }
        return messageContent;
    }

    public static String toJsonArray(Collection<MessageContent> messageContents) {
        return new JSONSerializer().exclude("*.class").deepSerialize(messageContents);
    }


}
