// Stand-in for the Backendless UploadCallback, written for this app: receives upload progress
// in percent (0..100), on the main thread.
package com.backendless.async.callback;

public interface UploadCallback {

    void onProgressUpdate(Integer progress);
}
