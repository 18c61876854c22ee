/*
 * Pairs a user with an online flag and converts one friend, or a list of friends, to and from JSON
 * with flexjson.
 */
package com.raldenex.randomchatvideo.object;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collection;

public class Friend {
    private XUser user;
    /**
     * Starts false, so a new Friend counts as offline until setOnline(true) is called.
     */
    private boolean isOnline = false;

    public Friend() {
    }

    public XUser getUser() {
        return user;
    }

    public void setUser(XUser user) {
        this.user = user;
    }

    public boolean isOnline() {
        return isOnline;
    }

    public void setOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    public String toJson() {
        return new JSONSerializer().exclude("*.class").deepSerialize(this);
    }

    public static Friend fromJsonToFriend(String json){
        return new JSONDeserializer<Friend>().use(null, Friend.class).deserialize(json);
    }

    public static String toJsonArray(Collection<Friend> friends){
        return new JSONSerializer().exclude("*.class").deepSerialize(friends);
    }

    public static Collection<Friend> fromJsonArrayToFriends(String json){
        // ArrayList root with Friend elements, the reverse of toJsonArray.
        return new JSONDeserializer<Collection<Friend>>().use(null, ArrayList.class).use("values",
                Friend.class).deserialize(json);
    }

}
