/*
 * Stands in for the Fiki backend (the app's own server behind FikiAPI), which cannot be had here.
 * A small working server on the JDK's HTTP server, bound to the loopback address: it answers the
 * endpoints the app calls under /services/ from what earlier calls stored (FikiState) and serves
 * uploaded media at /upload/upload/<name>.<extension>. Every success has a JSON body; every error
 * is {"error_description": "..."} with an HTTP error status.
 *
 * Tests: new FikiServer(FikiServer.DEFAULT_PORT).start() ... stop().
 * By hand: java -cp <test classes>:<gson jar> com.talvanix.fiki.stub.FikiServer [port]
 */
package com.talvanix.fiki.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.talvanix.fiki.stub.FikiState.Failure;
import com.talvanix.fiki.stub.FikiState.Request;
import com.talvanix.fiki.stub.FikiState.Upload;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

public final class FikiServer {

    /** The port of FikiApiConfig's DevelopLocal environment (localhost:8765). */
    public static final int DEFAULT_PORT = 8765;

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern NAME = Pattern.compile("[; ]name=\"([^\"]*)\"");
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"");
    private static final Pattern CONTENT_TYPE = Pattern.compile("(?i)content-type:\\s*([^\\r\\n]+)");
    private static final Map<String, String> MEDIA_TYPES = Map.of("jpg", "image/jpeg", "jpeg", "image/jpeg",
            "png", "image/png", "gif", "image/gif", "mp4", "video/mp4", "mov", "video/quicktime", "3gp", "video/3gpp");

    private final int port;
    private final FikiState state = new FikiState();
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private HttpServer server;
    private ExecutorService executor;

    public FikiServer(int port) {
        this.port = port;
    }

    public synchronized void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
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
        stopped.countDown();
    }

    /** The authorization code that account/password/recover mailed to this address (the newest), or null. */
    public String authorizationCodeFor(String email) {
        synchronized (state) {
            return state.authorizationCodeFor(email);
        }
    }

    /** Runs the server until the process is stopped; the first argument may give the port. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        FikiServer server = new FikiServer(port);
        server.start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println("Fiki server stand-in: http://127.0.0.1:" + port + "/services/ (Ctrl-C stops it)");
        server.stopped.await();
    }

    private JsonElement route(String route, Request r) {
        return switch (route) {
            case "POST register" -> state.register(r);
            case "POST login" -> state.login(r);
            case "POST facebook/login" -> state.facebookLogin(r);
            case "GET account" -> state.account(r);
            case "POST users" -> state.updateUser(r);
            case "POST account/name" -> state.updateName(r);
            case "POST users/location" -> state.updateLocation(r);
            case "POST account/password" -> state.changePassword(r);
            case "POST account/email" -> state.changeEmail(r);
            case "POST account/password/recover" -> state.recoverPassword(r);
            case "POST account/password/reset" -> state.resetPassword(r);
            case "POST preferences" -> state.updatePreferences(r);
            case "GET people" -> state.people(r);
            case "POST users/like" -> state.like(r);
            case "DELETE users/dislike" -> state.dislike(r);
            case "GET dashboard/notifications" -> state.notifications(r);
            case "POST notifications" -> state.acknowledgeNotification(r);
            case "DELETE notifications" -> state.deleteNotification(r);
            case "POST notifications/messages" -> state.sendMessage(r);
            case "GET chat" -> state.chat(r);
            case "POST chat" -> state.updateConversation(r);
            case "POST messages" -> state.updateMessage(r);
            case "GET dashboard/messages" -> state.conversations(r);
            case "POST upload" -> state.upload(r);
            case "GET profile/media" -> state.listMedia(r);
            case "POST profile/media" -> state.setDefaultMedia(r);
            case "DELETE upload" -> state.deleteMedia(r);
            default -> throw new Failure(404, "There is no service " + route + ".");
        };
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JsonElement reply;
        try {
            String path = exchange.getRequestURI().getRawPath(), method = exchange.getRequestMethod();
            if (method.equals("GET") && path.startsWith("/upload/upload/")) {
                serveFile(exchange, URLDecoder.decode(path.substring("/upload/upload/".length()), UTF_8));
                return;
            }
            if (!path.startsWith("/services/")) throw new Failure(404, "Not found.");
            Map<String, String> fields = new HashMap<>();
            Map<String, Upload> files = new HashMap<>();
            parseForm(exchange.getRequestURI().getRawQuery(), fields);
            byte[] body = exchange.getRequestBody().readAllBytes();
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type != null && type.startsWith("application/x-www-form-urlencoded")) parseForm(new String(body, UTF_8), fields);
            else if (type != null && type.startsWith("multipart/form-data")) parseMultipart(body, type, fields, files);
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            String token = fields.containsKey("access_token") ? fields.get("access_token")
                    : authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7).trim() : null;
            String route = method + " " + path.substring("/services/".length()).replaceAll("/+$", "");
            synchronized (state) {
                reply = route(route, new Request(fields, files, token));
            }
        } catch (Failure failure) {
            status = failure.status;
            reply = error(failure.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            reply = error(e.toString());
        }
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(reply).getBytes(UTF_8));
    }

    private void serveFile(HttpExchange exchange, String fileName) throws IOException {
        FikiState.Media media;
        synchronized (state) {
            media = state.file(fileName);
        }
        if (media == null) {
            send(exchange, 404, "application/json; charset=utf-8", gson.toJson(error("No such file.")).getBytes(UTF_8));
            return;
        }
        String type = MEDIA_TYPES.getOrDefault(media.extension,
                media.contentType != null ? media.contentType : "application/octet-stream");
        send(exchange, 200, type, media.data);
    }

    private static JsonObject error(String description) {
        JsonObject error = new JsonObject();
        error.addProperty("error_description", description);
        return error;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void parseForm(String raw, Map<String, String> fields) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals), value = equals < 0 ? "" : pair.substring(equals + 1);
            fields.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
    }

    /** Text parts go into fields, parts with a filename into files. */
    private static void parseMultipart(byte[] body, String type, Map<String, String> fields, Map<String, Upload> files) {
        Matcher boundary = BOUNDARY.matcher(type);
        if (!boundary.find()) throw new Failure(400, "The multipart body has no boundary.");
        // ISO-8859-1 maps every byte to one char, so binary content survives the round trip.
        for (String part : new String(body, ISO_8859_1).split(Pattern.quote("--" + boundary.group(1)))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split), content = part.substring(split + 4);
            if (content.endsWith("\r\n")) content = content.substring(0, content.length() - 2);
            Matcher name = NAME.matcher(head), fileName = FILE_NAME.matcher(head), contentType = CONTENT_TYPE.matcher(head);
            if (!name.find()) continue;
            byte[] data = content.getBytes(ISO_8859_1);
            if (fileName.find()) {
                Upload upload = new Upload();
                upload.fileName = fileName.group(1);
                upload.contentType = contentType.find() ? contentType.group(1).trim() : null;
                upload.data = data;
                files.put(name.group(1), upload);
            } else {
                fields.put(name.group(1), new String(data, UTF_8));
            }
        }
    }
}
