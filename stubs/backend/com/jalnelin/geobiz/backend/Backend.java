// Stand-in for the app's HTTP backend, which is not in the project: starts the server (main, or Backend.start() from tests) and serves the API and the uploaded pictures.
package com.jalnelin.geobiz.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Settings (system properties):
 * geobiz.server     the base address, the same one config.Constants uses (default http://localhost:8080/);
 *                   the server listens on its host and port
 * geobiz.xmpp.host  the XMPP domain every account is created on (default localhost)
 * geobiz.uploads    the folder for uploaded pictures (default a new temporary folder)
 * geobiz.project.dir the project root, holding tools/xmpp-server.sh and the lists file (default the working directory)
 */
public final class Backend {

    /** Set once a server answers at that base address, whichever class loader started it. */
    private static final String STARTED = "geobiz.server.started";
    private static final String LISTS = "stubs/backend/com/jalnelin/geobiz/backend/lists.json";

    private Backend() {
    }

    public static void main(String[] args) throws Exception {
        String base = start();
        System.out.println("GeoBiz backend stand-in running at " + base);
        Thread.currentThread().join();
    }

    /**
     * Starts the server once per JVM and returns its base address. Robolectric may load this class
     * more than once, so the started flag is kept in a system property; a port already taken is
     * taken to be a backend that already runs there.
     */
    public static String start() {
        String base = baseUrl();
        synchronized (System.getProperties()) {
            if (base.equals(System.getProperty(STARTED))) {
                return base;
            }
            try {
                URI uri = URI.create(base);
                int port = uri.getPort() != -1 ? uri.getPort() : ("https".equals(uri.getScheme()) ? 443 : 80);
                Path projectDir = Paths.get(System.getProperty("geobiz.project.dir", System.getProperty("user.dir"))).toAbsolutePath();
                String uploadsSetting = System.getProperty("geobiz.uploads");
                Path uploads = uploadsSetting != null
                        ? Files.createDirectories(Paths.get(uploadsSetting)).toAbsolutePath()
                        : Files.createTempDirectory("geobiz-uploads");
                Store store = new Store(projectDir.resolve(LISTS));
                Api api = new Api(store, base, uploads, System.getProperty("geobiz.xmpp.host", "localhost"), projectDir);
                HttpServer server;
                try {
                    server = HttpServer.create(new InetSocketAddress(uri.getHost(), port), 0);
                } catch (BindException e) {
                    log(uri.getHost() + ":" + port + " is taken; a backend is assumed to run there already");
                    System.setProperty(STARTED, base);
                    return base;
                }
                server.createContext("/", exchange -> handle(exchange, api, uploads));
                server.setExecutor(Executors.newCachedThreadPool(runnable -> {
                    Thread thread = new Thread(runnable, "geobiz-backend");
                    thread.setDaemon(true);
                    return thread;
                }));
                // The server's dispatcher thread takes its daemon flag from the thread that starts
                // it: a daemon, so that an in-process server never keeps a test JVM alive.
                Thread starter = new Thread(server::start, "geobiz-backend-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
                log("listening at " + base + ", uploads in " + uploads);
            } catch (Exception e) {
                throw new IllegalStateException("The backend stand-in could not start at " + base, e);
            }
            System.setProperty(STARTED, base);
            return base;
        }
    }

    /** The setting geobiz.server, always ending in "/". */
    public static String baseUrl() {
        String base = System.getProperty("geobiz.server", "http://localhost:8080/");
        return base.endsWith("/") ? base : base + "/";
    }

    static void log(String text) {
        System.out.println("[backend] " + text);
    }

    private static void handle(HttpExchange exchange, Api api, Path uploads) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith(Api.UPLOADS)) {
                serveUpload(exchange, uploads, path.substring(Api.UPLOADS.length()));
                return;
            }
            JSONObject answer;
            int status = 200;
            try {
                answer = api.dispatch(Call.read(exchange));
                if (answer == null) {
                    status = 404;
                    answer = Api.fail("Unknown address " + path);
                }
            } catch (Exception e) {
                log("error on " + path + ": " + e);
                e.printStackTrace();
                status = 500;
                answer = Api.fail("Server error: " + e.getMessage());
            }
            byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } finally {
            exchange.close();
        }
    }

    /** Uploaded pictures are public: no token, as the app's image loaders send none. */
    private static void serveUpload(HttpExchange exchange, Path uploads, String name) throws IOException {
        Path file = uploads.resolve(name);
        if (!name.matches("[A-Za-z0-9]+\\.[a-z]+") || !Files.isRegularFile(file)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        String type = ext.equals("jpg") ? "image/jpeg" : ext.equals("svg") ? "image/svg+xml" : "image/" + ext;
        byte[] body = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", type);
        if (exchange.getRequestMethod().equals("HEAD")) {
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
