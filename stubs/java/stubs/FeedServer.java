/*
 * Stand-in for the app's outside servers, for tests and manual runs: a local HTTP server on
 * 127.0.0.1 that replaces the OPML server, the RSS feed and ranking-feed servers, the MessagePlus
 * ad server, the in-house ad HTML files, the image hosts, the app tracker's flag file and access
 * point, the https article pages that DP-type MessagePlus ads link to, and the part of the Google
 * Drive v3 REST API that util/ClipBackup.kt calls.
 *
 * Files of the given folder (stubs/feed) are served by path; the query is ignored, "{{BASE}}" in
 * text files becomes this server's base URL (http://127.0.0.1:port) and "{{TLS_HOST}}" the host and
 * port of its HTTPS side (a second port of 127.0.0.1 that serves the same files with the
 * certificate for IP:127.0.0.1 kept in stubs/feedserver.p12 of the working directory, password
 * "feedserver"; a client trusts it with that file as its trust store). Every request is recorded.
 * Drive routes (relative to the Drive client's root URL, set to this server's base URL + "/"):
 *   GET    drive/v3/files?spaces=appDataFolder&fields=files   list
 *   POST   drive/v3/files                                     create (metadata only)
 *   PATCH  upload/drive/v3/files/{id}?uploadType=resumable    update with media (resumable: the
 *          client then PUTs the content to the session address from the Location header)
 * The client sends PATCH as POST with X-HTTP-Method-Override and gzips request bodies; both are
 * undone here, and the recorded request holds the overriding method and the plain body.
 *   GET    download/drive/v3/files/{id}?alt=media             content
 *   DELETE drive/v3/files/{id}                                delete
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class FeedServer {

    /** One request as received (body un-gzipped when sent with Content-Encoding: gzip). */
    public static class Request {
        public final String method;
        public final String path;
        public final Map<String, List<String>> headers;
        public final byte[] body;

        Request(String method, String path, Map<String, List<String>> headers, byte[] body) {
            this.method = method;
            this.path = path;
            this.headers = headers;
            this.body = body;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        @Override
        public String toString() {
            return method + " " + path;
        }
    }

    /** A file kept by the Drive stand-in. */
    public static class DriveFile {
        public String id;
        public String name;
        public String mimeType;
        public List<String> parents = new ArrayList<>();
        public String modifiedTime;
        public byte[] content = new byte[0];
    }

    /** The HTTPS side's certificate and key, relative to the working directory, and its password. */
    public static final String KEY_STORE = "stubs/feedserver.p12";
    public static final String KEY_STORE_PASSWORD = "feedserver";

    private final File root;
    private final HttpServer server;
    private final HttpsServer secure;
    private final List<Request> requests = Collections.synchronizedList(new ArrayList<Request>());
    private final Map<String, DriveFile> driveFiles = new LinkedHashMap<>();
    private final Map<String, ByteArrayOutputStream> uploads = new LinkedHashMap<>();
    private int nextId = 1;

    public FeedServer(File root) throws IOException {
        this(root, 0);
    }

    /** Starts at once; port 0 picks a free port. */
    public FeedServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "FeedServer");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", this::handle);
        server.start();
        secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls(new File(KEY_STORE))));
        secure.setExecutor(server.getExecutor());
        secure.createContext("/", this::handle);
        secure.start();
    }

    private static SSLContext tls(File keyStore) throws IOException {
        char[] password = KEY_STORE_PASSWORD.toCharArray();
        try (InputStream in = new FileInputStream(keyStore)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, password);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(ks, password);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://127.0.0.1:port, without a trailing slash. */
    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    /** The HTTPS side's 127.0.0.1:port. */
    public String tlsHost() {
        return "127.0.0.1:" + secure.getAddress().getPort();
    }

    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    public void clearRequests() {
        requests.clear();
    }

    public synchronized List<DriveFile> driveFiles() {
        return new ArrayList<>(driveFiles.values());
    }

    public void stop() {
        server.stop(0);
        secure.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            byte[] body = readAll(ex.getRequestBody());
            if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = readAll(new GZIPInputStream(new ByteArrayInputStream(body)));
            }
            String rawPath = ex.getRequestURI().getRawPath();
            String query = ex.getRequestURI().getRawQuery();
            String method = ex.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (method == null) {
                method = ex.getRequestMethod();
            }
            requests.add(new Request(method, rawPath + (query == null ? "" : "?" + query),
                    new LinkedHashMap<>(ex.getRequestHeaders()), body));

            if (rawPath.matches("/(upload/|download/)?drive/v3/files(/.*)?")) {
                drive(ex, method, rawPath, query == null ? "" : query, body);
            } else {
                file(ex, ex.getRequestURI().getPath());
            }
        } finally {
            ex.close();
        }
    }

    private void file(HttpExchange ex, String path) throws IOException {
        File f = new File(root, path).getCanonicalFile();
        if (!f.toPath().startsWith(root.toPath()) || !f.isFile()) {
            send(ex, 404, "text/plain; charset=UTF-8", "Not Found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = f.getName().toLowerCase(Locale.ROOT);
        byte[] data = Files.readAllBytes(f.toPath());
        String type;
        if (name.endsWith(".png")) {
            type = "image/png";
        } else if (name.endsWith(".gif")) {
            type = "image/gif";
        } else if (name.endsWith(".jpg")) {
            type = "image/jpeg";
        } else {
            if (name.endsWith(".xml")) {
                type = "text/xml; charset=UTF-8";
            } else if (name.endsWith(".html")) {
                type = "text/html; charset=UTF-8";
            } else if (name.endsWith(".json") || name.indexOf('.') < 0) {
                type = "application/json; charset=UTF-8";
            } else {
                type = "text/plain; charset=UTF-8";
            }
            data = new String(data, StandardCharsets.UTF_8).replace("{{BASE}}", baseUrl()).replace("{{TLS_HOST}}", tlsHost())
                    .getBytes(StandardCharsets.UTF_8);
        }
        send(ex, 200, type, data);
    }

    private synchronized void drive(HttpExchange ex, String method, String path, String query, byte[] body)
            throws IOException {
        Matcher m = Pattern.compile("^(/upload|/download)?/drive/v3/files(?:/([^/]+))?$").matcher(path);
        if (!m.find()) {
            driveError(ex, 404, "notFound");
            return;
        }
        boolean upload = "/upload".equals(m.group(1));
        String id = m.group(2);
        DriveFile file = id == null ? null : driveFiles.get(id);
        if (id != null && file == null) {
            driveError(ex, 404, "File not found: " + id);
            return;
        }
        if (!upload && id == null && "GET".equals(method)) {
            StringBuilder sb = new StringBuilder("{\"kind\":\"drive#fileList\",\"files\":[");
            String sep = "";
            for (DriveFile f : driveFiles.values()) {
                if (!query.contains("spaces=appDataFolder") || f.parents.contains("appDataFolder")) {
                    sb.append(sep).append(json(f));
                    sep = ",";
                }
            }
            sendJson(ex, 200, sb.append("]}").toString());
        } else if (!upload && id == null && "POST".equals(method)) {
            DriveFile f = new DriveFile();
            f.id = "file" + nextId++;
            driveFiles.put(f.id, f);
            apply(f, new String(body, StandardCharsets.UTF_8));
            sendJson(ex, 200, json(f));
        } else if (!upload && "GET".equals(method) && query.contains("alt=media")) {
            send(ex, 200, file.mimeType == null ? "application/octet-stream" : file.mimeType, file.content);
        } else if (!upload && "DELETE".equals(method)) {
            driveFiles.remove(id);
            send(ex, 204, null, new byte[0]);
        } else if (upload && file != null && "PATCH".equals(method) && query.contains("uploadType=resumable")) {
            apply(file, new String(body, StandardCharsets.UTF_8));
            String session = "s" + nextId++;
            uploads.put(session, new ByteArrayOutputStream());
            ex.getResponseHeaders().set("Location",
                    baseUrl() + "/upload/drive/v3/files/" + id + "?uploadType=resumable&upload_id=" + session);
            send(ex, 200, null, new byte[0]);
        } else if (upload && file != null && "PUT".equals(method) && uploads.containsKey(param(query, "upload_id"))) {
            // Content-Range "bytes a-b/total" or "bytes a-b/*"; done when total bytes are in.
            ByteArrayOutputStream received = uploads.get(param(query, "upload_id"));
            received.write(body);
            String range = ex.getRequestHeaders().getFirst("Content-Range");
            String total = range == null ? String.valueOf(received.size()) : range.substring(range.indexOf('/') + 1);
            if (!"*".equals(total) && Long.parseLong(total) == received.size()) {
                uploads.remove(param(query, "upload_id"));
                file.content = received.toByteArray();
                file.modifiedTime = now();
                sendJson(ex, 200, json(file));
            } else {
                if (received.size() > 0) {
                    ex.getResponseHeaders().set("Range", "bytes=0-" + (received.size() - 1));
                }
                send(ex, 308, null, new byte[0]);
            }
        } else {
            driveError(ex, 400, "Unsupported request: " + method + " " + path);
        }
    }

    /** Takes name, mimeType and parents from a metadata JSON body, when present. */
    private static void apply(DriveFile f, String metadata) {
        Matcher name = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(metadata);
        if (name.find()) {
            f.name = name.group(1);
        }
        Matcher type = Pattern.compile("\"mimeType\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(metadata);
        if (type.find()) {
            f.mimeType = type.group(1);
        }
        Matcher parents = Pattern.compile("\"parents\"\\s*:\\s*\\[(.*?)\\]").matcher(metadata);
        if (parents.find()) {
            f.parents = new ArrayList<>();
            Matcher each = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(parents.group(1));
            while (each.find()) {
                f.parents.add(each.group(1));
            }
        }
        f.modifiedTime = now();
    }

    private static String json(DriveFile f) {
        StringBuilder parents = new StringBuilder();
        for (String p : f.parents) {
            parents.append(parents.length() == 0 ? "" : ",").append('"').append(p).append('"');
        }
        return "{\"kind\":\"drive#file\",\"id\":\"" + f.id + "\",\"name\":\"" + (f.name == null ? "" : f.name)
                + "\",\"mimeType\":\"" + (f.mimeType == null ? "" : f.mimeType) + "\",\"parents\":[" + parents
                + "],\"modifiedTime\":\"" + f.modifiedTime + "\"}";
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String param(String query, String key) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(key + "=")) {
                return pair.substring(key.length() + 1);
            }
        }
        return null;
    }

    private static void driveError(HttpExchange ex, int code, String message) throws IOException {
        sendJson(ex, code, "{\"error\":{\"code\":" + code + ",\"message\":\"" + message + "\"}}");
    }

    private static void sendJson(HttpExchange ex, int code, String json) throws IOException {
        send(ex, code, "application/json; charset=UTF-8", json.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        Headers headers = ex.getResponseHeaders();
        if (type != null) {
            headers.set("Content-Type", type);
        }
        if (data.length == 0 || "HEAD".equals(ex.getRequestMethod())) {
            ex.sendResponseHeaders(code, -1);
            return;
        }
        ex.sendResponseHeaders(code, data.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(data);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** java stubs.FeedServer [port] [folder]: serves folder (default stubs/feed) until killed. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File folder = new File(args.length > 1 ? args[1] : "stubs/feed");
        FeedServer server = new FeedServer(folder, port);
        System.out.println("FeedServer serving " + folder + " at " + server.baseUrl() + "/ and https://" + server.tlsHost() + "/");
        Thread.currentThread().join();
    }
}
