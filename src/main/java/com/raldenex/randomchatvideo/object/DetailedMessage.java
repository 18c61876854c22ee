/*
 * Stores a message together with the id of the target it was exchanged with as a row of an
 * ActiveAndroid table, and also converts single messages or lists to and from JSON. ActiveAndroid
 * reads the annotated fields when saving, while flexjson walks the same accessors, so a field
 * added here needs both a column annotation and a getter and setter to reach both paths.
 */
package com.raldenex.randomchatvideo.object;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collection;

@Table(name = "DetailedMessage")
public class DetailedMessage extends Model {
    @Column(name = "targetID")
    private String targetID;
    /**
     * This column's type is itself an ActiveAndroid Model, MessageContent, rather than a plain
     * value.
     */
    @Column(name = "messageContent")
    private MessageContent messageContent;
    /**
     * A primitive long, so a message whose time was never set reads as 0, not null.
     */
    @Column(name = "createAt")
    private long createAt;
    @Column(name = "targetPUserID")
    private String targetPUserID;

    public DetailedMessage(){
    }

    public long getCreateAt() {
        return createAt;
    }

    public void setCreateAt(long createAt) {
        this.createAt = createAt;
    }

    public String getTargetID() {
        return targetID;
    }

    public void setTargetID(String targetID) {
        this.targetID = targetID;
    }

    public MessageContent getMessageContent() {
        return messageContent;
    }

    public String getTargetPUserID() {
        return targetPUserID;
    }

    public void setTargetPUserID(String targetPUserID) {
        this.targetPUserID = targetPUserID;
    }

    public void setMessageContent(MessageContent messageContent) {
        this.messageContent = messageContent;
    }

    public String toJson() {
        return new JSONSerializer().exclude("*.class").deepSerialize(this);
    }

    public static DetailedMessage fromJsonToDetailedMessage(String json){
        return new JSONDeserializer<DetailedMessage>().use(null, DetailedMessage.class).deserialize(json);
    }

    public static String toJsonArray(Collection<DetailedMessage> detailedMessages){
        return new JSONSerializer().exclude("*.class").deepSerialize(detailedMessages);
    }

    public static Collection<DetailedMessage> fromJsonArrayToDetailedMessages(String json){
        // The root becomes an ArrayList and each element a DetailedMessage, matching the array
        // written by toJsonArray.
        return new JSONDeserializer<Collection<DetailedMessage>>().use(null, ArrayList.class).use("values",
                DetailedMessage.class).deserialize(json);
    }
}
