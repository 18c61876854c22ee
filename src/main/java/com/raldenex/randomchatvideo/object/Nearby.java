/*
 * Pairs a user with a distance value and converts one entry, or a list, to and from JSON with
 * flexjson.
 */
package com.raldenex.randomchatvideo.object;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collection;

public class Nearby {
    private XUser user;
    /**
     * A float with no unit or range enforced here; it is 0 until set.
     */
    private float distance;

    public Nearby() {
    }

    /**
     * Takes the distance first and the user second, the reverse of the field order.
     */
    public Nearby(float distance, XUser user) {
        this.distance = distance;
        this.user = user;
    }

    public float getDistance() {
        return distance;
    }

    public void setDistance(float distance) {
        this.distance = distance;
    }

    public XUser getUser() {
        return user;
    }

    public void setUser(XUser user) {
        this.user = user;
    }

    public String toJson() {
        return new JSONSerializer().exclude("*.class").deepSerialize(this);
    }

    public static Nearby fromJsonToNearby(String json){
        return new JSONDeserializer<Nearby>().use(null, Nearby.class).deserialize(json);
    }

    public static String toJsonArray(Collection<Nearby> nearbys){
        return new JSONSerializer().exclude("*.class").deepSerialize(nearbys);
    }

    public static Collection<Nearby> fromJsonArrayToNearbys(String json){
        // ArrayList root with Nearby elements, matching what toJsonArray writes.
        return new JSONDeserializer<Collection<Nearby>>().use(null, ArrayList.class).use("values",
                Nearby.class).deserialize(json);
    }
}
