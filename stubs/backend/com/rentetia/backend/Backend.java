/*
 * Local replacement of the app's backend (not a defect: a stand-in for a server that can't be had).
 * One program on 127.0.0.1 standing in for the app's API server, its OAuth server, the mail service,
 * the S3 image store and the Google Places / Geocoding web services, plus the chat socket:
 *   18080  /api (actions), /oauth/token, /confirm (mailed links), /maps/api/... (Google), GET /<bucket>/<key>
 *   18081  /chat (WebSocket)
 *   18082  S3 PUT and GET /<bucket>/<key> (a raw HTTP listener, because the AWS SDK needs the header "ETag"
 *          spelled so and the JDK server rewrites it)
 * The protocol is the one the app's client code expects (shared/analysis/backend-contract.md).
 */
package com.rentetia.backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

public class Backend {

    public static final String HOST = "127.0.0.1";
    public static final int HTTP_PORT = 18080, CHAT_PORT = 18081, S3_PORT = 18082;
    /** What the app's S3 client uses as its endpoint (path-style: PUT /<bucket>/<key>). */
    public static final String S3_ENDPOINT = "http://" + HOST + ":" + S3_PORT;
    /** Must equal the app's versionCode (manifest); settable with -Drentetia.versionCode=N. */
    static final String APP_VERSION = System.getProperty("rentetia.versionCode", "1");

    /** An action of the API: the reply to one call. */
    interface Action {
        Reply run(Call call);
    }

    /** One API call: the caller (null for the no-token action) and the actionkey parameters. */
    static final class Call {
        final Backend backend;
        final Store store;
        final Store.User me;
        final Map<String, String> params;

        Call(Backend backend, Store.User me, Map<String, String> params) {
            this.backend = backend;
            this.store = backend.store;
            this.me = me;
            this.params = params;
        }

        String need(String key) {
            String v = params.get(key);
            if (v == null) throw new Bad(505, "insufficent parameters: " + key);
            return v;
        }

        String opt(String key) {
            return params.get(key);
        }

        JsonObject json(String key) {
            try {
                return JsonParser.parseString(need(key)).getAsJsonObject();
            } catch (RuntimeException e) {
                if (e instanceof Bad) throw e;
                throw new Bad(503, "Invalid parameters: " + key);
            }
        }

        /** A "<lng>|<lat>" parameter as {lat, lng}, or null when absent. */
        double[] location(String key) {
            String v = opt(key);
            return v == null ? null : lngLat(v);
        }

        /** The user named by a parameter, who must exist. */
        Store.User user(String key) {
            Store.User u = store.user(need(key));
            if (u == null) throw new Bad(404, "no such user");
            return u;
        }
    }

    static final class Reply {
        final int status;
        final String message;
        final JsonElement data;

        Reply(int status, String message, JsonElement data) {
            this.status = status;
            this.message = message;
            this.data = data;
        }

        static Reply ok(JsonElement data) {
            return new Reply(200, "OK", data);
        }

        static Reply empty() {
            return ok(new JsonArray());
        }

        static Reply error(int status, String message) {
            return new Reply(status, message, new JsonArray());
        }
    }

    /** A request the API rejects with the given status and data []. */
    static final class Bad extends RuntimeException {
        final int status;

        Bad(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static Backend instance;

    final Store store;
    final ObjectStore objects = new ObjectStore();
    final Map<String, Action> actions = new HashMap<>();
    private boolean serving;
    private Chat chat;

    private Backend() {
        store = new Store(Seed.load());
        AccountActions.register(actions);
        PostActions.register(actions);
        CheckinActions.register(actions);
        SocialActions.register(actions);
        ConversationActions.register(actions);
    }

    /**
     * Starts the backend once per JVM (class loader) and returns it; later calls return the same
     * instance. When the ports are taken by something else the instance still holds data but serves
     * nothing (isServing() is false).
     */
    public static synchronized Backend start() {
        if (instance == null) {
            instance = new Backend();
            instance.listen();
        }
        return instance;
    }

    public Store store() {
        return store;
    }

    public ObjectStore objects() {
        return objects;
    }

    public boolean isServing() {
        return serving;
    }

    public static void main(String[] args) throws InterruptedException {
        final Backend b = start();
        if (!b.isServing()) {
            System.err.println("port " + HTTP_PORT + " is taken: is the backend already running?");
            System.exit(1);
        }
        b.store.onMail(mail -> System.out.println("---- mail ----\n" + mail));
        System.out.println("backend: API http://" + HOST + ":" + HTTP_PORT + "/api, OAuth http://" + HOST + ":" + HTTP_PORT
                + "/oauth, chat ws://" + HOST + ":" + CHAT_PORT + "/chat, S3 " + S3_ENDPOINT + " (Ctrl-C stops it)");
        Thread.currentThread().join();
    }

    /** Binds the three listeners; their threads are daemons so that they never keep a JVM alive. */
    private void listen() {
        Thread starter = new Thread(() -> {
            try {
                HttpServer http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 50);
                http.createContext("/", this::handleHttp);
                http.setExecutor(Executors.newCachedThreadPool(r -> {
                    Thread t = new Thread(r, "backend-http");
                    t.setDaemon(true);
                    return t;
                }));
                http.start();
                objects.listen(HOST, S3_PORT);
                chat = new Chat(this, new InetSocketAddress(HOST, CHAT_PORT));
                chat.start();
                chat.awaitStarted();
                serving = true;
            } catch (BindException e) {
                System.err.println("backend: " + HOST + ":" + HTTP_PORT + " or " + S3_PORT + " is taken, not serving");
            } catch (IOException | InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- HTTP on 18080

    private void handleHttp(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.equals("/api") || path.equals("/api/")) {
                send(ex, 200, "application/json; charset=utf-8", api(query).toString());
            } else if (path.equals("/oauth/token")) {
                // the app posts its credentials as a form body
                if (ex.getRequestMethod().equals("POST"))
                    query.putAll(query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
                send(ex, 200, "application/json; charset=utf-8", AccountActions.token(this, query).toString());
            } else if (path.startsWith("/maps/api/")) {
                send(ex, 200, "application/json; charset=utf-8", Google.answer(store.seed, path, query).toString());
            } else if (path.equals("/confirm")) {
                boolean done = store.confirm(query.get("code"));
                send(ex, done ? 200 : 404, "text/plain; charset=utf-8",
                        done ? "Your account is confirmed. You can now sign in to the app.\n" : "Unknown or expired link.\n");
            } else if (ex.getRequestMethod().equals("GET") || ex.getRequestMethod().equals("HEAD")) {
                ObjectStore.Blob blob = objects.get(path.substring(1));
                if (blob == null) {
                    send(ex, 404, "text/plain", "no such object\n");
                } else {
                    ex.getResponseHeaders().set("Content-Type", blob.contentType);
                    boolean head = ex.getRequestMethod().equals("HEAD");
                    ex.sendResponseHeaders(200, head ? -1 : blob.bytes.length);
                    if (!head) ex.getResponseBody().write(blob.bytes);
                }
            } else {
                send(ex, 405, "text/plain", "method not allowed\n");
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", "internal error\n");
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.getResponseHeaders().set("Cache-Control", "no-cache, no-store");
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
    }

    static Map<String, String> query(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null) return m;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    // ---------------------------------------------------------------- the API

    /** The whole reply envelope to one `actionkey` request. */
    JsonObject api(Map<String, String> query) {
        Reply reply;
        String source = "API";
        try {
            String actionkey = query.get("actionkey");
            if (actionkey == null) throw new Bad(504, "ActionKey Malformed");
            int q = actionkey.indexOf('?');
            String name = q < 0 ? actionkey : actionkey.substring(0, q);
            Map<String, String> params = q < 0 ? new LinkedHashMap<>() : actionParams(actionkey.substring(q + 1));
            params.remove("lastupdate");
            Action action = actions.get(name);
            if (action == null) throw new Bad(504, "ActionKey Malformed: unknown action " + name);
            synchronized (store) {
                Store.User me = store.userByToken(query.get("atoken"));
                if (me == null && !name.equals("recover.password")) {
                    reply = Reply.error(515, "invalid token");
                } else {
                    reply = action.run(new Call(this, me, params));
                }
            }
        } catch (Bad e) {
            reply = Reply.error(e.status, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.error(503, "Invalid parameters  Error");
        }
        return envelope(reply, source);
    }

    JsonObject envelope(Reply reply, String source) {
        JsonObject o = new JsonObject();
        o.addProperty("status", reply.status);
        o.addProperty("time", store.nextMillis());
        o.addProperty("message", reply.message);
        o.addProperty("source", source);
        o.add("data", reply.data);
        return o;
    }

    /**
     * The parameters after the action's "?": KEY[=VALUE] pairs split on ",", where a value starting
     * with { or [ is one balanced JSON value (it may hold "," and "=").
     */
    static Map<String, String> actionParams(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        int i = 0, n = s.length();
        while (i < n) {
            int k = i;
            while (i < n && s.charAt(i) != '=' && s.charAt(i) != ',') i++;
            String key = s.substring(k, i), value = null;
            if (i < n && s.charAt(i) == '=') {
                int v = ++i;
                if (i < n && (s.charAt(i) == '{' || s.charAt(i) == '[')) {
                    i = endOfJson(s, i);
                    if (i < n && s.charAt(i) != ',') throw new Bad(504, "ActionKey Malformed after " + key);
                } else {
                    while (i < n && s.charAt(i) != ',') i++;
                }
                value = s.substring(v, i);
            }
            m.put(key, value);
            i++;
        }
        return m;
    }

    private static int endOfJson(String s, int i) {
        int depth = 0;
        boolean inString = false;
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (inString) {
                if (c == '\\') i++;
                else if (c == '"') inString = false;
            } else if (c == '"') {
                inString = true;
            } else if (c == '{' || c == '[') {
                depth++;
            } else if ((c == '}' || c == ']') && --depth == 0) {
                return i + 1;
            }
        }
        throw new Bad(504, "ActionKey Malformed: unbalanced JSON");
    }

    /** "<lng>|<lat>" as {lat, lng}. */
    static double[] lngLat(String v) {
        String[] parts = v.split("\\|");
        try {
            return new double[]{Double.parseDouble(parts[1]), Double.parseDouble(parts[0])};
        } catch (RuntimeException e) {
            throw new Bad(503, "Invalid parameters: location " + v);
        }
    }
}
