/*
 * Carries a set of keyword strings and converts one holder, or a list of them, to and from JSON
 * with flexjson.
 */
package com.raldenex.randomchatvideo.object;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class Keywords {
    /**
     * A HashSet, so duplicate keywords are dropped and the order in the written JSON is not fixed.
     */
    private Set<String> keywords = new HashSet<>();

    public Keywords(){
    }

    /**
     * Stores the given set itself, so later changes to that set show up here.
     */
    public Keywords(Set<String> keywords) {
        this.keywords = keywords;
    }

    public Set<String> getKeywords() {
        return keywords;
    }

    public void setKeywords(Set<String> keywords) {
        this.keywords = keywords;
    }

    public String toJson() {
        return new JSONSerializer().exclude("*.class").deepSerialize(this);
    }

    public static Keywords fromJsonToKeywords(String json){
        return new JSONDeserializer<Keywords>().use(null, Keywords.class).deserialize(json);
    }

    public static String toJsonArray(Collection<Keywords> keywordsList){
        return new JSONSerializer().exclude("*.class").deepSerialize(keywordsList);
    }

    public static Collection<Keywords> fromJsonArrayToKeywordsList(String json){
        return new JSONDeserializer<Collection<Keywords>>().use(null, ArrayList.class).use("values",
                Keywords.class).deserialize(json);
    }
}
