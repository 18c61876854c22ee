/*
 * Wraps a MessageContent with the JID and name of the group it came from, and converts it to JSON
 * and back with flexjson. Only a single object can be read back; lists can be written through
 * toJsonArray but have no matching reader.
 */
package com.raldenex.randomchatvideo.object;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.Collection;

public class GroupMessageContent {
    private String fromGroupJID;
    private String fromGroupName;
    private MessageContent messageContent;

    public GroupMessageContent(){
    }

    public MessageContent getMessageContent() {
        return messageContent;
    }

    public void setMessageContent(MessageContent messageContent) {
        this.messageContent = messageContent;
    }

    public String getFromGroupJID() {
        return fromGroupJID;
    }

    public void setFromGroupJID(String fromGroupJID) {
        this.fromGroupJID = fromGroupJID;
    }

    public String getFromGroupName() {
        return fromGroupName;
    }

    public void setFromGroupName(String fromGroupName) {
        this.fromGroupName = fromGroupName;
    }

    public String toJson() {
        return new JSONSerializer().exclude("*.class").deepSerialize(this);
    }

    public static GroupMessageContent fromJsonToGroupMessageContent(String json){
        // Starts as null and stays null if deserialization throws, so callers must check the
        // result before use.
        GroupMessageContent groupMessageContent = null;
        try{
            groupMessageContent = new JSONDeserializer<GroupMessageContent>().use(null,
                    GroupMessageContent.class).deserialize(json);
        }catch(Exception e){
            // Any exception, malformed JSON included, is only printed here and not rethrown.
            e.printStackTrace();
        }
        return groupMessageContent;
    }

    public static String toJsonArray(Collection<GroupMessageContent> groupMessageContents){
        return new JSONSerializer().exclude("*.class").deepSerialize(groupMessageContents);
    }
}
