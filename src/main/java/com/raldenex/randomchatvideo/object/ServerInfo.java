/*
 * Holds four credential strings for one server. The no-argument constructor leaves all four null.
 * The four-argument one fills them at once, and the fields have no setters.
 */
package com.raldenex.randomchatvideo.object;

/**
 * One chat server's credentials: a Backendless row, and the entry ChatService picks a server from.
 */
public class ServerInfo {
    private String appId;
    private String authKey;
    private String authSecret;
    private String accountKey;

    public ServerInfo() {
    }

    /**
     * The arguments follow the field order: appId, authKey, authSecret, accountKey. Swapping two
     * of them still compiles but mixes up the credentials.
     */
    public ServerInfo(String appId, String authKey, String authSecret, String accountKey) {
        this.appId = appId;
        this.authKey = authKey;
        this.authSecret = authSecret;
        this.accountKey = accountKey;
    }

    public String getAppId() {
        return appId;
    }

    public String getAuthKey() {
        return authKey;
    }

    public String getAuthSecret() {
        return authSecret;
    }

    public String getAccountKey() {
        return accountKey;
    }
}
