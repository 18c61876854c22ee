// Stand-in for the Backendless file service (Backendless.Files), written for this app: stores
// uploads under <files dir>/backendless-files/<folder>/<name> (root set by Backendless.initApp)
// and answers a BackendlessFile whose URL serves the file back over http on loopback
// (http://127.0.0.1:<port>/files/<folder>/<name>, see FileHost). The copy runs inside the call;
// progress and answers are posted to the main thread.
package com.backendless;

import com.backendless.async.callback.AsyncCallback;
import com.backendless.async.callback.UploadCallback;
import com.backendless.files.BackendlessFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileService {

    FileService() {
    }

    /** Stores file as <path>/<file name>; with overwrite false an existing file is a fault. */
    public void upload(File file, String path, boolean overwrite, final UploadCallback uploadCallback,
            AsyncCallback<BackendlessFile> responder) {
        File root = BackendlessServer.getFileRoot();
        if (root == null) {
            BackendlessServer.fault(responder, "Backendless is not initialized: call Backendless.initApp");
            return;
        }
        if (file == null || !file.isFile()) {
            BackendlessServer.fault(responder, "File to upload does not exist: " + file);
            return;
        }
        String folder = relativePath(path);
        if (folder == null) {
            BackendlessServer.fault(responder, "Invalid upload path: " + path);
            return;
        }
        String remotePath = folder.isEmpty() ? file.getName() : folder + "/" + file.getName();
        try {
            synchronized (this) {
                File target = new File(root, remotePath);
                if (target.exists() && !overwrite) {
                    BackendlessServer.fault(responder, "File already exists: " + remotePath);
                    return;
                }
                File parent = target.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("Cannot create folder " + parent);
                }
                // The copy runs on the calling thread, so this call returns only after the whole
                // file is written. Backendless's own asynchronous upload returns at once and sends
                // the file in the background.
                copy(file, target, uploadCallback);
            }
            BackendlessServer.respond(responder, new BackendlessFile(FileHost.urlFor(remotePath)));
        } catch (IOException e) {
            BackendlessServer.fault(responder, "Unable to upload file: " + e.getMessage());
        }
    }

    /** Deletes the folder and everything in it; a missing folder is a fault. */
    public void removeDirectory(String path, AsyncCallback<Void> responder) {
        File root = BackendlessServer.getFileRoot();
        if (root == null) {
            BackendlessServer.fault(responder, "Backendless is not initialized: call Backendless.initApp");
            return;
        }
        String folder = relativePath(path);
        if (folder == null || folder.isEmpty()) {
            BackendlessServer.fault(responder, "Invalid directory path: " + path);
            return;
        }
        synchronized (this) {
            File dir = new File(root, folder);
            if (!dir.isDirectory()) {
                BackendlessServer.fault(responder, "Directory not found: " + folder);
                return;
            }
            if (!deleteRecursively(dir)) {
                BackendlessServer.fault(responder, "Unable to delete directory: " + folder);
                return;
            }
        }
        BackendlessServer.respond(responder, null);
    }

    /** "/a/b/" -> "a/b"; null for null or paths with "." / ".." segments or backslashes. */
    static String relativePath(String path) {
        if (path == null || path.indexOf('\\') >= 0) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) {
                continue;
            }
            if (segment.equals(".") || segment.equals("..")) {
                return null;
            }
            if (out.length() > 0) {
                out.append('/');
            }
            out.append(segment);
        }
        return out.toString();
    }

    static boolean deleteRecursively(File file) {
        File[] children = file.isDirectory() ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /** Copies the file, posting progress at 0, every 10% crossed, and 100. */
    private static void copy(File from, File to, final UploadCallback progress) throws IOException {
        long total = from.length();
        long done = 0;
        int reported = -1;
        byte[] buffer = new byte[64 * 1024];
        InputStream in = new FileInputStream(from);
        try {
            OutputStream out = new FileOutputStream(to);
            try {
                reported = report(progress, reported, 0);
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    int percent = total <= 0 ? 100 : (int) Math.min(100, done * 100 / total);
                    reported = report(progress, reported, percent - percent % 10);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        report(progress, reported, 100);
    }

    private static int report(final UploadCallback progress, int reported, final int percent) {
        if (progress != null && percent > reported) {
            BackendlessServer.post(new Runnable() {
                @Override
                public void run() {
                    progress.onProgressUpdate(percent);
                }
            });
            return percent;
        }
        return reported;
    }
}
