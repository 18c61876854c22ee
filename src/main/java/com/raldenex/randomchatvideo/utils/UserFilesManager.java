/*
 * Deletes the current user's remote file directory in Backendless Files. The directory name is the
 * user id read from AppPreferences, and nothing happens when no user is stored. The request is
 * asynchronous and its outcome is ignored.
 */
package com.raldenex.randomchatvideo.utils;

import android.content.Context;

import com.backendless.Backendless;
import com.backendless.async.callback.AsyncCallback;
import com.backendless.exceptions.BackendlessFault;
import com.raldenex.randomchatvideo.object.XUser;

public class UserFilesManager {


    private static UserFilesManager instance;


    /**
     * A stateless singleton; it takes a Context only on each call.
     */
    public static UserFilesManager getInstance() {
        if (instance == null) {
            instance = new UserFilesManager();
        }
        return instance;
    }

    public void deleteUserFiles(Context context) {
        XUser user = AppPreferences.getInstance(context).getCurrentUser();
        if (user != null) {
            String userId = user.getUserId();
            //start a call to delete the user's remote directory
            Backendless.Files.removeDirectory(userId, new AsyncCallback<Void>() {
                // Both handlers do nothing, so callers get no signal of success or failure.
                @Override
                public void handleResponse(Void response) {
                    onDirectoryRemoved(response);
                }

                @Override
                public void handleFault(BackendlessFault fault) {
                }

                public void onDirectoryRemoved(Void aVoid) {
                }
            });
        }
    }
}
