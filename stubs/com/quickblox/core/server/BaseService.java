// Stand-in for the QuickBlox BaseService, written for this app: reads the token of this device's
// current REST session (and when it expires) from StandInServer.
package com.quickblox.core.server;

import com.quickblox.core.StandInServer;

import java.util.Date;

public class BaseService {

    private static final BaseService INSTANCE = new BaseService();

    private BaseService() {
    }

    public static BaseService getBaseService() {
        return INSTANCE;
    }

    /** The current session token, or null when no session was created. */
    public String getToken() {
        return StandInServer.getClientToken();
    }

    /** When the current session token expires, or null when there is none. */
    public Date getTokenExpirationDate() {
        return StandInServer.getClientTokenExpirationDate();
    }
}
