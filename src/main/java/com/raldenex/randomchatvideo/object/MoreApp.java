/*
 * Describes one listed app with its name, package name, description text and icon URL, and
 * converts one entry or a list of entries to and from JSON with flexjson. Every field is a
 * nullable string with no checks, filled through setters or by the deserializer via the
 * no-argument constructor.
 */
package com.raldenex.randomchatvideo.object;

import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.ArrayList;
import java.util.Collection;

public class MoreApp {
    private String appName;
    private String appPackage;
    private String appDes;
    private String iconUrl;

    public MoreApp() {
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getAppPackage() {
        return appPackage;
    }

    public void setAppPackage(String appPackage) {
        this.appPackage = appPackage;
    }

    public String getAppDes() {
        return appDes;
    }

    public void setAppDes(String appDes) {
        this.appDes = appDes;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String toJson() {
        return new JSONSerializer().exclude("*.class").deepSerialize(this);
    }

    public static MoreApp fromJsonToMoreApp(String json){
        return new JSONDeserializer<MoreApp>().use(null, MoreApp.class).deserialize(json);
    }

    public static String toJsonArray(Collection<MoreApp> moreApps){
        return new JSONSerializer().exclude("*.class").deepSerialize(moreApps);
    }

    public static Collection<MoreApp> fromJsonArrayToMoreApps(String json){
        // Reads a JSON array into an ArrayList whose elements are bound to MoreApp, the reverse of
        // toJsonArray.
        return new JSONDeserializer<Collection<MoreApp>>().use(null, ArrayList.class).use("values",
                MoreApp.class).deserialize(json);
    }
}
