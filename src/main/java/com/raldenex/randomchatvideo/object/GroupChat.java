/*
 * Describes one group chat: its display name, group JID, dialog id, member count, avatar URL and
 * whether it is public. Instances are plain beans that flexjson turns into JSON singly or as lists
 * and rebuilds through the no-argument constructor and setters.
 */
package com.raldenex.randomchatvideo.object;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collection;

public class GroupChat {
    /**
     * Defaults to true, so a new group, or one rebuilt from JSON without this property, is public.
     */
    private boolean isPublicGroup = true;
    private String name;
    private String groupJID;
    private String dialogID;
    /**
     * A plain int with no bounds check; it is 0 until setNumMember is called.
     */
    private int numMember;
    private String avatarURL;

    public GroupChat(){
    }

    public boolean isPublicGroup() {
        return isPublicGroup;
    }

    public void setPublicGroup(boolean isPublicGroup) {
        this.isPublicGroup = isPublicGroup;
    }

    public String getDialogID() {
        return dialogID;
    }

    public void setDialogID(String dialogID) {
        this.dialogID = dialogID;
    }

    public String getGroupJID() {
        return groupJID;
    }

    public void setGroupJID(String groupJID) {
        this.groupJID = groupJID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getNumMember() {
        return numMember;
    }

    public void setNumMember(int numMember) {
        this.numMember = numMember;
    }

    public String getAvatarURL() {
        return avatarURL;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }

    public String toJson() {
        return new JSONSerializer().exclude("*.class").deepSerialize(this);
    }

    public static GroupChat fromJsonToGroupChat(String json){
        return new JSONDeserializer<GroupChat>().use(null, GroupChat.class).deserialize(json);
    }

    public static String toJsonArray(Collection<GroupChat> groupChats){
        return new JSONSerializer().exclude("*.class").deepSerialize(groupChats);
    }

    public static Collection<GroupChat> fromJsonArrayToGroupChats(String json){
        // The root is read as an ArrayList and each element as a GroupChat.
        return new JSONDeserializer<Collection<GroupChat>>().use(null, ArrayList.class).use("values",
                GroupChat.class).deserialize(json);
    }
}
