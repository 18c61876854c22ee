/*
 * Holds a set of blocked user id strings and converts it, or a collection of such holders, to and
 * from JSON text with flexjson.
 */
package com.raldenex.randomchatvideo.object;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class BlockUser {

    /**
     * A HashSet, so blocking the same id twice keeps one entry; the setter swaps in the caller's
     * set instance rather than adding to this one.
     */
    private Set<String> blockUsers = new HashSet<>(); // user id

    public BlockUser(){
    }

    public Set<String> getBlockUsers() {
        return blockUsers;
    }

    public void setBlockUsers(Set<String> blockUsers) {
        this.blockUsers = blockUsers;
    }

    public String toJson() {
        return new JSONSerializer().exclude("*.class").deepSerialize(this);
    }

    public static BlockUser fromJsonToBlockUser(String json){
        return new JSONDeserializer<BlockUser>().use(null, BlockUser.class).deserialize(json);
    }

    public static String toJsonArray(Collection<BlockUser> blockUsers){
        return new JSONSerializer().exclude("*.class").deepSerialize(blockUsers);
    }

    public static Collection<BlockUser> fromJsonArrayToBlockUsers(String json){
        // use(null, ArrayList.class) makes the top-level JSON array an ArrayList, and
        // use("values", BlockUser.class) binds each element to BlockUser.
        return new JSONDeserializer<Collection<BlockUser>>().use(null, ArrayList.class).use("values",
                BlockUser.class).deserialize(json);
    }
}
