// Stand-in for the Backendless entry class, written for this app. Everything runs in-process:
// Persistence/Data keep one table per class in BackendlessServer, Files stores files under the
// app's files dir and serves them over http on loopback. See BackendlessServer for test hooks.
package com.backendless;

import android.content.Context;

import java.io.File;

public final class Backendless {

    public static final PersistenceService Persistence = new PersistenceService();
    public static final PersistenceService Data = Persistence;
    public static final FileService Files = new FileService();

    private Backendless() {
    }

    /**
     * Resolves the file storage root for this context (files dir/backendless-files). Called on
     * every app start, so each Robolectric test gets the root of its own fresh files dir.
     */
    public static void initApp(Context context, String applicationId, String secretKey,
            String version) {
        if (context == null) {
            throw new IllegalArgumentException("Context cannot be null");
        }
        // applicationId, secretKey and version go unused here; Backendless's initApp keeps them to
        // reach that app's backend.
        BackendlessServer.setFileRoot(new File(context.getFilesDir(), "backendless-files"));
    }
}
