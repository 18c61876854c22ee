/*
 * Remembers which ContentItemType was selected, so it can be saved as JSON text and restored later
 * with flexjson.
 */
package com.raldenex.randomchatvideo.object;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.Collection;

public class SaveStateConfig {
    private ContentItemType contentItemType;

    public SaveStateConfig(){
    }

    public ContentItemType getContentItemType() {
        return contentItemType;
    }

    public void setContentItemType(ContentItemType contentItemType) {
        this.contentItemType = contentItemType;
    }

    public String toJson() {
        return new JSONSerializer().exclude("*.class").deepSerialize(this);
    }

    public static SaveStateConfig fromJsonToSaveStateConfig(String json){
        return new JSONDeserializer<SaveStateConfig>().use(null, SaveStateConfig.class).deserialize(json);
    }

    /**
     * Takes a collection of XUser rather than SaveStateConfig objects and writes it with the same
     * flexjson settings; no state of this class is involved.
     */
    public static String toJsonArray(Collection<XUser> users){
        return new JSONSerializer().exclude("*.class").deepSerialize(users);
    }

}
