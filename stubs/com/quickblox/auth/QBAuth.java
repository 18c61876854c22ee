// Stand-in for the QuickBlox QBAuth, written for this app: opens a REST session for the
// application named in QBSettings on StandInServer. The answer comes on the main looper.
package com.quickblox.auth;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.StandInServer;
import com.quickblox.core.exception.QBResponseException;

public final class QBAuth {

    private QBAuth() {
    }

    /** Opens a session; onSuccess gets the session token. */
    public static void createSession(QBEntityCallback<? super String> callback) {
        StandInServer.respond(new StandInServer.Request<String>() {
            @Override
            public String run() throws QBResponseException {
                return StandInServer.createClientSession();
            }
        }, callback);
    }
}
