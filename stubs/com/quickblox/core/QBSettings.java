// Stand-in for the QuickBlox QBSettings, written for this app: names the application (id, keys)
// that the following requests go to. The values are kept by StandInServer.
package com.quickblox.core;

import android.content.Context;

public class QBSettings {

    private static final QBSettings INSTANCE = new QBSettings();

    private QBSettings() {
    }

    public static QBSettings getInstance() {
        return INSTANCE;
    }

    public QBSettings init(Context context, String applicationId, String authorizationKey,
            String authorizationSecret) {
        StandInServer.configureApplication(applicationId, authorizationKey, authorizationSecret);
        return this;
    }

    public QBSettings setAccountKey(String accountKey) {
        StandInServer.configureAccountKey(accountKey);
        return this;
    }
}
