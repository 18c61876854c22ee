/*
 * A mutable bean with a public no-argument constructor and a getter and setter per field.
 * versionCode stays 0 and pakageName stays null until they are set.
 */
package com.raldenex.randomchatvideo.object;

/**
 * Backendless row naming the newest published version of the app and its store package.
 */
public class AppInfo {
    private int versionCode;
    private String pakageName;

    public AppInfo() {
    }

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getPakageName() {
        return pakageName;
    }

    public void setPakageName(String pakageName) {
        this.pakageName = pakageName;
    }
}
