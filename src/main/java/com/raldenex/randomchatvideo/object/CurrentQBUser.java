/*
 * Wraps a QuickBlox QBUser so it can be kept as flexjson text and rebuilt later; deepSerialize
 * writes the nested user's properties, and excluding "*.class" drops class-name fields from the
 * output.
 */
package com.raldenex.randomchatvideo.object;

import com.quickblox.users.model.QBUser;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

public class CurrentQBUser {
    private QBUser qbUser;

    public CurrentQBUser(){
    }

    public QBUser getQbUser() {
        return qbUser;
    }

    public void setQbUser(QBUser qbUser) {
        this.qbUser = qbUser;
    }

    public String toJson() {
        return new JSONSerializer().exclude("*.class").deepSerialize(this);
    }

    public static CurrentQBUser fromJsonToCurrentQBUser(String json){
        return new JSONDeserializer<CurrentQBUser>().use(null, CurrentQBUser.class).deserialize(json);
    }
}
