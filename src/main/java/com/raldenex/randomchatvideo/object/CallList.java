/*
 * Mutable holder for one call target: a string id, an Integer id and a display name, set and read
 * through accessors with no checks.
 */
package com.raldenex.randomchatvideo.object;

public class CallList {
    private String targetPUserID;
    private Integer targetUserID;
    private String targetName;

    public CallList() {

    }

    public void setTargetPUserID(String targetPUserID) {
        this.targetPUserID = targetPUserID;
    }

    public Integer getTargetUserID() {
        return targetUserID;
    }

    public void setTargetUserID(Integer targetUserID) {
        this.targetUserID = targetUserID;
    }

    public String getTargetName() {
        return targetName;
    }

    public void setTargetName(String targetName) {
        this.targetName = targetName;
    }

    public String getTargetPUserID() {
        return targetPUserID;
    }
}
