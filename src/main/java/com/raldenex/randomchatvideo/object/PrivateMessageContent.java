/*
 * Wraps a MessageContent with the string ids of the user it is addressed to, and converts it to
 * JSON and back with flexjson. Both content-filling constructors read the signed-in user from
 * AppPreferences to fill the sender fields, so they need a Context and a stored current user.
 * Deserialization goes through the no-argument constructor and setters and returns null on
 * failure.
 */
package com.raldenex.randomchatvideo.object;

import android.content.Context;

import com.raldenex.randomchatvideo.utils.AppPreferences;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.Collection;

public class PrivateMessageContent {
    private String targetUserID;
    private MessageContent messageContent;
    private String targetPUserID;

    public PrivateMessageContent(){
    }

    /**
     * Takes both target ids from the TargetChat, then builds the message the same way as the
     * constructor that accepts the ids directly.
     */
    public PrivateMessageContent(Context context, String content, MessageContent.MsgType msgType,
                                 TargetChat targetChat){
        // The current user is dereferenced without a null check, so this expects a signed-in user
        // to be stored.
        XUser currentUser = AppPreferences.getInstance(context).getCurrentUser();
        // getQbUserId() becomes the integer sender id, which also feeds the time-based messageID,
        // getUserId() the string sender id, and the target's string id the recipient.
        MessageContent messageContent = new MessageContent(currentUser.getQbUserId(),
                currentUser.getUserId(), targetChat.getTargetPUserID());
        messageContent.setContent(content);
        messageContent.setMsgType(msgType);

        this.messageContent = messageContent;
        this.targetUserID = targetChat.getTargetUserID();
        this.targetPUserID = targetChat.getTargetPUserID();
    }

    /**
     * Same steps as the TargetChat constructor, but the caller passes the target ids as plain
     * strings.
     */
    public PrivateMessageContent(Context context,String content, MessageContent.MsgType msgType,
                                 String targetUserID, String targetPUserID){
        XUser currentUser = AppPreferences.getInstance(context).getCurrentUser();
        MessageContent messageContent = new MessageContent(currentUser.getQbUserId(),
                currentUser.getUserId(), targetPUserID);
        messageContent.setContent(content);
        messageContent.setMsgType(msgType);

        this.messageContent = messageContent;
        this.targetUserID = targetUserID;
        this.targetPUserID = targetPUserID;
    }

    public MessageContent getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(MessageContent messageContent) {
        this.messageContent = messageContent;
    }

    public String getTargetUserID() {
        return targetUserID;
    }

    public void setTargetUserID(String targetUserID) {
        this.targetUserID = targetUserID;
    }

    public String toJson() {
        return new JSONSerializer().exclude("*.class").deepSerialize(this);
    }

    public String getTargetPUserID() {
        return targetPUserID;
    }

    public void setTargetPUserID(String targetPUserID) {
        this.targetPUserID = targetPUserID;
    }

    public static PrivateMessageContent fromJsonToPrivateMessageContent(String json){
        // Stays null if deserialization throws, so callers must check the result.
        PrivateMessageContent privateMessageContent = null;
        try{
            privateMessageContent = new JSONDeserializer<PrivateMessageContent>().use(null,
                    PrivateMessageContent.class).deserialize(json);
        }catch(Exception e){
            // The exception is printed and not rethrown.
            e.printStackTrace();
        }
        return privateMessageContent;
    }

    public static String toJsonArray(Collection<PrivateMessageContent> privateMessageContents){
        return new JSONSerializer().exclude("*.class").deepSerialize(privateMessageContents);
    }
}
