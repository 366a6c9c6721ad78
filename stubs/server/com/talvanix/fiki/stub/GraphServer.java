/*
 * Stands in for Facebook's Graph API (https://graph.facebook.com), which cannot be reached here;
 * Facebook's sign-in itself is not rebuilt. A small working server on the JDK's HTTPS server,
 * bound to the loopback address, keeping Facebook users, the tokens their sign-ins got and their
 * photos in memory, and answering the Graph calls the Facebook SDK makes for the app: /me (with
 * or without fields), /me/photos with paging cursors, the photos' images (/pictures/<id>.jpg, as a
 * CDN would serve them), DELETE /me/permissions.
 * Errors are Graph errors: {"error": {"message", "type", "code"}}.
 *
 * The SDK builds its Graph address as https://graph.<FacebookSdk.getFacebookDomain()>; so a run
 * sets that domain to domain(), lists HOST as 127.0.0.1 in the hosts file the JVM reads
 * (-Djdk.net.hosts.file) and trusts the certificate in the key store this server serves with
 * (-Djavax.net.ssl.trustStore, made by build/android-prep.sh).
 *
 * Tests: new GraphServer(GraphServer.DEFAULT_PORT, keyStore, password).start() ... stop().
 */
package com.talvanix.fiki.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class GraphServer {

    public static final int DEFAULT_PORT = 8766;
    /** The host name of the Graph address, which the run's hosts file gives as 127.0.0.1. */
    public static final String HOST = "graph.fiki.test";
    /** The Graph's page size when a request gives no limit. */
    private static final int PAGE = 25;

    private static final class User {
        String id, firstName, lastName, email, gender, birthday;
        final Set<String> permissions = new LinkedHashSet<>();
        final List<Photo> photos = new ArrayList<>();
    }

    private static final class Photo {
        String id;
        int width, height;
        byte[] data;
    }

    private static final class GraphError extends RuntimeException {
        final int status, code;
        final String type;

        GraphError(int status, String type, int code, String message) {
            super(message);
            this.status = status;
            this.type = type;
            this.code = code;
        }
    }

    private final int port;
    private final String keyStore, password;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, User> tokens = new HashMap<>();
    private final Map<String, Photo> photos = new HashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private long nextId = 10_000_000_001L;
    private HttpsServer server;
    private ExecutorService executor;

    public GraphServer(int port, String keyStore, String password) {
        this.port = port;
        this.keyStore = keyStore;
        this.password = password;
    }

    /** What FacebookSdk.setFacebookDomain takes so that https://graph.<domain> is this server. */
    public String domain() {
        return HOST.substring("graph.".length()) + ":" + port;
    }

    public synchronized void start() throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** A Facebook account: its user id, names, e-mail, gender and birthday (MM/DD/YYYY); null for none. */
    public synchronized void addUser(String id, String firstName, String lastName, String email, String gender, String birthday) {
        User u = new User();
        u.id = id;
        u.firstName = firstName;
        u.lastName = lastName;
        u.email = email;
        u.gender = gender;
        u.birthday = birthday;
        users.put(id, u);
    }

    /** A photo the user posted, as JPEG bytes of the given size; returns its id. */
    public synchronized String addPhoto(String userId, byte[] jpeg, int width, int height) {
        Photo p = new Photo();
        p.id = String.valueOf(nextId++);
        p.data = jpeg;
        p.width = width;
        p.height = height;
        user(userId).photos.add(0, p);
        photos.put(p.id, p);
        return p.id;
    }

    /**
     * What Facebook's sign-in gives the app once the user accepts: the permissions granted and a
     * new access token for them.
     */
    public synchronized String signIn(String userId, String... permissions) {
        User u = user(userId);
        u.permissions.addAll(Arrays.asList(permissions));
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = "EAA" + HexFormat.of().formatHex(bytes);
        // A token stays valid here until DELETE /me/permissions removes every token of its user,
        // and it never expires with time, unlike Graph user access tokens, which lapse after about
        // an hour or two when short-lived and about sixty days when long-lived.
        tokens.put(token, u);
        return token;
    }

    /** The permissions the user has granted the app (none once the app is unlinked). */
    public synchronized Set<String> permissionsOf(String userId) {
        return new LinkedHashSet<>(user(userId).permissions);
    }

    private User user(String id) {
        User u = users.get(id);
        if (u == null) throw new IllegalArgumentException("No Facebook user " + id);
        return u;
    }

    private User caller(Map<String, String> params) {
        User u = tokens.get(params.get("access_token"));
        if (u == null) throw new GraphError(400, "OAuthException", 190, "Invalid OAuth access token.");
        return u;
    }

    private Object route(String method, String path, Map<String, String> params) {
        String[] parts = path.replaceFirst("^/(v\\d+\\.\\d+/)?", "").replaceAll("/+$", "").split("/");
        String node = parts[0], edge = parts.length > 1 ? parts[1] : "";
        if (method.equals("GET") && node.equals("pictures") && photos.containsKey(edge.replaceFirst("\\.jpg$", ""))) {
            return photos.get(edge.replaceFirst("\\.jpg$", ""));
        }
        if (!node.equals("me") && !users.containsKey(node)) {
            throw new GraphError(404, "GraphMethodException", 100, "Unsupported " + method.toLowerCase() + " request. Object with ID '" + node + "' does not exist.");
        }
        User u = caller(params);
        if (!node.equals("me") && !node.equals(u.id)) {
            throw new GraphError(400, "GraphMethodException", 100, "Unsupported " + method.toLowerCase() + " request.");
        }
        switch (method + " " + edge) {
            case "GET ":
                return me(u, fields(params, "id,name"));
            case "GET photos":
                return photoPage(u, params);
            case "DELETE permissions":
                u.permissions.clear();
                tokens.values().removeIf(owner -> owner == u);
                JsonObject done = new JsonObject();
                done.addProperty("success", true);
                return done;
            default:
                throw new GraphError(400, "OAuthException", 2500, "Unknown path components: /" + edge);
        }
    }

    private static Set<String> fields(Map<String, String> params, String defaults) {
        String fields = params.getOrDefault("fields", defaults);
        return new LinkedHashSet<>(Arrays.asList(fields.split("\\s*,\\s*")));
    }

    /** The fields asked for that the user has and has allowed the app to read. */
    private JsonObject me(User u, Set<String> fields) {
        JsonObject o = new JsonObject();
        for (String field : fields) {
            String value = switch (field) {
                case "id" -> u.id;
                case "first_name" -> u.firstName;
                case "last_name" -> u.lastName;
                case "name" -> String.join(" ", u.firstName, u.lastName);
                case "email" -> u.permissions.contains("email") ? u.email : null;
                case "birthday" -> u.permissions.contains("user_birthday") ? u.birthday : null;
                // Gender is returned here whatever the user granted, whereas the Graph API only
                // returns it once the user has granted the user_gender permission.
                case "gender" -> u.gender;
                // A field the user node lacks is dropped without a word in this stub, while the
                // Graph API refuses the whole request with an OAuthException of code 100 naming
                // the nonexisting field.
                default -> null;
            };
            if (value != null) o.addProperty(field, value);
        }
        return o;
    }

    /** A page of the user's photos, newest first, after the cursor given. */
    private JsonObject photoPage(User u, Map<String, String> params) {
        List<Photo> all = u.permissions.contains("user_photos") ? u.photos : List.of();
        int from = 0;
        if (params.containsKey("after")) {
            String after = new String(Base64.getUrlDecoder().decode(params.get("after")), UTF_8);
            from = all.indexOf(photos.get(after)) + 1;
            if (from == 0) throw new GraphError(400, "OAuthException", 100, "Invalid cursor.");
        }
        int limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : PAGE;
        List<Photo> page = all.subList(from, Math.min(all.size(), from + limit));
        Set<String> fields = fields(params, "id");
        JsonArray data = new JsonArray();
        for (Photo p : page) {
            JsonObject o = new JsonObject();
            if (fields.contains("images")) {
                JsonObject image = new JsonObject();
                image.addProperty("height", p.height);
                image.addProperty("width", p.width);
                image.addProperty("source", pictureUrl(p));
                JsonArray images = new JsonArray();
                images.add(image);
                o.add("images", images);
            }
            if (fields.contains("picture")) o.addProperty("picture", pictureUrl(p));
            o.addProperty("id", p.id);
            data.add(o);
        }
        JsonObject answer = new JsonObject();
        answer.add("data", data);
        if (!page.isEmpty()) {
            JsonObject cursors = new JsonObject();
            cursors.addProperty("before", cursor(page.get(0)));
            cursors.addProperty("after", cursor(page.get(page.size() - 1)));
            JsonObject paging = new JsonObject();
            paging.add("cursors", cursors);
            if (from + page.size() < all.size()) {
                paging.addProperty("next", "https://" + HOST + ":" + port + "/me/photos?limit=" + limit
                        + "&after=" + cursor(page.get(page.size() - 1)) + "&access_token=" + params.get("access_token"));
            }
            answer.add("paging", paging);
        }
        return answer;
    }

    private static String cursor(Photo p) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(p.id.getBytes(UTF_8));
    }

    private String pictureUrl(Photo p) {
        return "https://" + HOST + ":" + port + "/pictures/" + p.id + ".jpg";
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            Map<String, String> params = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), params);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, UTF_8), params);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization != null && authorization.startsWith("OAuth ")) params.putIfAbsent("access_token", authorization.substring(6).trim());
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getRawPath(), params);
            }
        } catch (GraphError e) {
            status = e.status;
            reply = graphError(e.getMessage(), e.type, e.code);
        } catch (RuntimeException e) {
            status = 500;
            reply = graphError(e.toString(), "GraphMethodException", 1);
        }
        boolean picture = reply instanceof Photo;
        byte[] bytes = picture ? ((Photo) reply).data : gson.toJson(reply).getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", picture ? "image/jpeg" : "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static JsonObject graphError(String message, String type, int code) {
        JsonObject error = new JsonObject();
        error.addProperty("message", message);
        error.addProperty("type", type);
        error.addProperty("code", code);
        JsonObject wrapper = new JsonObject();
        wrapper.add("error", error);
        return wrapper;
    }

    private static void parseForm(String raw, Map<String, String> fields) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals), value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
    }
}
