// Stand-in for the Backendless BackendlessFile, written for this app: an uploaded file, known by
// the http URL that serves it back (see com.backendless.FileService).
package com.backendless.files;

public class BackendlessFile {

    private final String fileURL;

    public BackendlessFile(String fileURL) {
        this.fileURL = fileURL;
    }

    public String getFileURL() {
        return fileURL;
    }

    @Override
    public String toString() {
        return fileURL;
    }
}
