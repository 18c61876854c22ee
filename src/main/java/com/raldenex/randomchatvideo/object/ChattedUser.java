/*
 * Keeps the integer ids of users already chatted with and writes or restores that set as a single
 * JSON object through flexjson.
 */
package com.raldenex.randomchatvideo.object;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.HashSet;
import java.util.Set;

public class ChattedUser {
    /**
     * A HashSet, so repeated ids collapse into one entry.
     */
    private Set<Integer> chattedUsers = new HashSet<>();

    public ChattedUser(){
    }

    public Set<Integer> getChattedUsers() {
        return chattedUsers;
    }

    public void setChattedUsers(Set<Integer> chattedUsers) {
        this.chattedUsers = chattedUsers;
    }

    public String toJson() {
        return new JSONSerializer().exclude("*.class").deepSerialize(this);
    }

    public static ChattedUser fromJsonToChattedUsers(String json){
        return new JSONDeserializer<ChattedUser>().use(null, ChattedUser.class).deserialize(json);
    }
}
