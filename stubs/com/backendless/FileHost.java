// Stand-in for the Backendless file hosting, written for this app: a tiny http server on the
// loopback address (ephemeral port, started lazily once per process, daemon threads) that
// answers GET/HEAD /files/<path> with the file stored under the current Backendless file root,
// and 404 when there is no such file.
package com.backendless;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

final class FileHost {

    private static final String PREFIX = "/files/";
    private static HttpServer server;

    private FileHost() {
    }

    /** http URL serving the stored file at remotePath (relative to the file root). */
    static String urlFor(String remotePath) throws IOException {
        InetSocketAddress address = start().getAddress();
        try {
            // The URL points at this loopback server over plain http rather than at Backendless's
            // hosted file address, so it can only be fetched from the same machine while this
            // process runs.
            return new URI("http", null, address.getAddress().getHostAddress(), address.getPort(),
                    PREFIX + remotePath, null, null).toASCIIString();
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private static synchronized HttpServer start() throws IOException {
        if (server == null) {
            final HttpServer created = HttpServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            created.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange exchange) throws IOException {
                    serve(exchange);
                }
            });
            created.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "backendless-files-http");
                    t.setDaemon(true);
                    return t;
                }
            }));
            // The server's dispatcher thread inherits daemon status from the thread starting it.
            Thread starter = new Thread(new Runnable() {
                @Override
                public void run() {
                    created.start();
                }
            }, "backendless-files-start");
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            server = created;
        }
        return server;
    }

    private static void serve(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            boolean head = "HEAD".equalsIgnoreCase(method);
            if (!head && !"GET".equalsIgnoreCase(method)) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            File file = resolve(exchange.getRequestURI().getPath());
            if (file == null) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type",
                    type != null ? type : "application/octet-stream");
            if (head) {
                exchange.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
                exchange.sendResponseHeaders(200, -1);
                return;
            }
            exchange.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
            InputStream in = new FileInputStream(file);
            try {
                OutputStream out = exchange.getResponseBody();
                byte[] buffer = new byte[64 * 1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
        } finally {
            exchange.close();
        }
    }

    /** The stored file for a request path, or null if missing or outside the root. */
    private static File resolve(String requestPath) throws IOException {
        File root = BackendlessServer.getFileRoot();
        if (root == null || requestPath == null || !requestPath.startsWith(PREFIX)) {
            return null;
        }
        String relative = FileService.relativePath(requestPath.substring(PREFIX.length()));
        if (relative == null || relative.isEmpty()) {
            return null;
        }
        File file = new File(root, relative);
        String rootPath = root.getCanonicalPath() + File.separator;
        return file.isFile() && file.getCanonicalPath().startsWith(rootPath) ? file : null;
    }
}
