// Stand-in for the QuickBlox QBUsers, written for this app: signs users in and up on
// StandInServer within the current session. Answers come on the main looper.
package com.quickblox.users;

import com.quickblox.core.QBEntityCallback;
import com.quickblox.core.StandInServer;
import com.quickblox.core.exception.QBResponseException;
import com.quickblox.users.model.QBUser;

/**
 * Only sign-in and sign-up are here; the QuickBlox QBUsers also gets, updates and deletes users.
 */
public final class QBUsers {

    private QBUsers() {
    }

    /** Checks login and password; a wrong pair fails with the error "Unauthorized". */
    public static void signIn(final QBUser user, QBEntityCallback<? super QBUser> callback) {
        StandInServer.respond(new StandInServer.Request<QBUser>() {
            @Override
            public QBUser run() throws QBResponseException {
                return StandInServer.signInClient(user);
            }
        }, callback);
    }

    /** Creates the user (next numeric id) and signs it in; onSuccess gets it with its id. */
    public static void signUpSignInTask(final QBUser user, QBEntityCallback<? super QBUser> callback) {
        StandInServer.respond(new StandInServer.Request<QBUser>() {
            @Override
            public QBUser run() throws QBResponseException {
                return StandInServer.signUpSignInClient(user);
            }
        }, callback);
    }
}
