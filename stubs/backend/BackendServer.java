// Stand-in for the Buzz app's HTTP backend (/v1/ API), keeping all state in memory.
// For tests and local runs only. JDK only: com.sun.net.httpserver, hand-written JSON.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendServer {
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    private static final String CODE_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ23456789";

    private static final class User {
        final String id;
        String token = "", username = "", gender = "", code, vanity;
        long vanityExpiration;
        boolean random;
        byte[] picture;
        User(String id) { this.id = id; }
    }

    private static final class Conversation {
        final String a, b;
        final long expiration = System.currentTimeMillis() + 3 * DAY_MS;
        final Set<String> votes = new HashSet<>();
        boolean expired;
        Conversation(String a, String b) { this.a = a; this.b = b; }
        boolean unlocked() { return votes.contains(a) && votes.contains(b); }
    }

    /** A reply: status, content type, body. */
    private static final class Reply {
        final int status; final String type; final byte[] body;
        Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }
    }

    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Conversation> conversations = new HashMap<>();
    private final Map<String, List<Map<String, String>>> pushes = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final SecureRandom rnd = new SecureRandom();
    private int imageCounter;
    private HttpServer server;
    private ExecutorService executor;

    private BackendServer() {}

    public static BackendServer start(int port) {
        BackendServer s = new BackendServer();
        try {
            s.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException("cannot listen on port " + port, e);
        }
        s.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend"); t.setDaemon(true); return t; });
        s.server.setExecutor(s.executor);
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/"; }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    public static void main(String[] args) {
        BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
    }

    public synchronized List<Map<String, String>> pushesFor(String userId) {
        List<Map<String, String>> out = new ArrayList<>();
        for (Map<String, String> p : pushes.getOrDefault(userId, List.of())) out.add(new LinkedHashMap<>(p));
        return out;
    }

    public synchronized byte[] profilePicture(String userId) {
        User u = users.get(userId);
        return u == null || u.picture == null ? null : u.picture.clone();
    }

    public synchronized boolean unlockVoted(String conversationId, String userId) {
        Conversation c = conversations.get(canonical(conversationId));
        return c != null && c.votes.contains(userId);
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply r;
        try {
            Map<String, String> f = new HashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), f);
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            if (method.equals("POST")) parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), f);
            String path = ex.getRequestURI().getPath();
            r = path.startsWith("/v1/") ? dispatch(method, path.substring(4).replaceAll("/+$", ""), f) : notFound();
        } catch (RuntimeException e) {
            r = json(500, "error", String.valueOf(e.getMessage()));
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(r.body); }
    }

    private static void parseForm(String s, Map<String, String> into) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private synchronized Reply dispatch(String method, String path, Map<String, String> f) {
        switch (method + " " + path) {
            case "POST profile/updatetoken": return updateToken(f);
            case "POST code/getcode": return getCode(f);
            case "POST code/addfriend": return addFriend(f);
            case "POST code/addrandom": return addRandom(f);
            case "POST message/textmessage": return textMessage(f);
            case "POST message/b64jpgmessage": return imageMessage(f);
            case "GET upload": { byte[] b = images.get(v(f, "filename")); return b == null ? notFound() : new Reply(200, "image/jpeg", b); }
            case "POST profile/register_b64": return registerPicture(f);
            case "GET profile/getprofilepic": { User u = users.get(v(f, "friend_id"));
                return u == null || u.picture == null ? notFound() : new Reply(200, "image/jpeg", u.picture); }
            case "POST profile/checkprofilepicture": { User u = users.get(v(f, "regid"));
                return u == null ? notFound() : json(200, "has_picture", u.picture != null); }
            case "POST unlock/conversation": return unlockConversation(f);
            case "POST unlock/query": { Conversation c = conversations.get(canonical(v(f, "conversation_id")));
                return c == null ? notFound() : json(200, "unlocked", String.valueOf(c.unlocked()), "conversation_id", v(f, "conversation_id")); }
            case "POST unlock/expire": { Conversation c = conversations.get(canonical(v(f, "conversation_id")));
                if (c == null) return notFound();
                c.expired = true; c.votes.clear();
                return json(200, "conversation_id", v(f, "conversation_id"), "expired", true); }
            case "POST state/checkpreference": { User u = users.get(v(f, "uuid"));
                return u == null ? notFound() : json(200, "random_enabled", u.random); }
            case "POST state/setrandompreference": { User u = users.get(v(f, "uuid"));
                if (u == null) return notFound();
                u.random = v(f, "value").equalsIgnoreCase("true");
                return json(200, "random_enabled", u.random); }
            case "POST code/checkvanity": { String code = v(f, "vanity_code");
                if (code.isEmpty()) return json(400, "error", "empty code");
                return holder(code, v(f, "uuid")) != null ? json(403, "available", false) : json(200, "available", true); }
            case "POST code/setvanity": return setVanity(users.get(v(f, "uuid")), v(f, "vanity_code"));
            case "POST code/setcustom": return setVanity(users.get(v(f, "regid")), v(f, "custom_code"));
            case "GET code/getvanity": { User u = users.get(v(f, "uuid"));
                return u == null || !hasVanity(u) ? notFound()
                        : json(200, "vanity_code", u.vanity, "expiration", String.valueOf(u.vanityExpiration)); }
            case "POST code/revoke": { User u = users.get(v(f, "regid")); String code = v(f, "custom_code");
                if (u == null || !hasVanity(u) || !u.vanity.equalsIgnoreCase(code)) return notFound();
                u.vanity = null; u.vanityExpiration = 0;
                return json(200, "status", "ok"); }
            case "GET code/getceoid": return json(200, "ceoid", users.isEmpty() ? "" : users.keySet().iterator().next());
            default: return notFound();
        }
    }

    // ---- endpoints ----

    private Reply updateToken(Map<String, String> f) {
        User u = users.get(v(f, "uuid"));
        int status = 200;
        if (u == null) {
            u = new User(UUID.randomUUID().toString());
            users.put(u.id, u);
            status = 201;
        }
        u.token = v(f, "token");
        return json(status, "response", u.id);
    }

    private Reply getCode(Map<String, String> f) {
        User u = users.get(v(f, "regid"));
        if (u == null) return notFound();
        if (f.containsKey("username")) u.username = v(f, "username");
        if (f.containsKey("device_token")) u.token = v(f, "device_token");
        if (u.code == null || v(f, "reset").equalsIgnoreCase("true")) {
            String code;
            do {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < 6; i++) sb.append(CODE_CHARS.charAt(rnd.nextInt(CODE_CHARS.length())));
                code = sb.toString();
            } while (holder(code, null) != null);
            u.code = code;
        }
        return json(200, "code", u.code);
    }

    private Reply addFriend(Map<String, String> f) {
        User me = users.get(v(f, "regid"));
        String code = v(f, "lookupcode");
        if (me == null || code.isEmpty()) return notFound();
        User friend = holder(code, me.id);
        return friend == null ? notFound() : friendReply(me, friend);
    }

    private Reply addRandom(Map<String, String> f) {
        User me = users.get(v(f, "uuid"));
        if (me == null) return notFound();
        List<User> candidates = new ArrayList<>();
        for (User u : users.values()) if (u.random && u != me) candidates.add(u);
        return candidates.isEmpty() ? notFound() : friendReply(me, candidates.get(rnd.nextInt(candidates.size())));
    }

    private Reply friendReply(User me, User friend) {
        Conversation c = conversation(me.id, friend.id);
        return json(200, "friend_uuid", friend.id, "username", friend.username,
                "expiration", String.valueOf(c.expiration), "is_unlocked", String.valueOf(c.unlocked()));
    }

    private Reply textMessage(Map<String, String> f) {
        User from = users.get(v(f, "sender_id")), to = users.get(v(f, "receiver_id"));
        if (from == null || to == null) return notFound();
        Conversation c = conversation(from.id, to.id);
        push(to.id, "friend_id", from.id, "message", v(f, "message"), "username", v(f, "name"),
                "type", v(f, "type"), "expiration", String.valueOf(c.expiration));
        return json(200, "status", "ok");
    }

    private Reply imageMessage(Map<String, String> f) {
        User from = users.get(v(f, "sender_id")), to = users.get(v(f, "receiver_id"));
        if (from == null || to == null) return notFound();
        byte[] bytes = decode(v(f, "b64_image"));
        if (bytes == null) return json(400, "error", "bad image");
        String name = "img" + (++imageCounter) + (100000 + rnd.nextInt(900000));
        images.put(name, bytes);
        Conversation c = conversation(from.id, to.id);
        push(to.id, "friend_id", from.id, "message", url() + "upload?filename=" + name, "username", from.username,
                "type", "1", "expiration", String.valueOf(c.expiration));
        return json(200, "status", "ok", "filename", name);
    }

    private Reply registerPicture(Map<String, String> f) {
        User u = users.get(v(f, "regid"));
        if (u == null) return notFound();
        byte[] pic = null;
        if (!v(f, "b64_profile_pic").isEmpty() && (pic = decode(v(f, "b64_profile_pic"))) == null)
            return json(400, "error", "bad image");
        if (pic != null) u.picture = pic;
        if (f.containsKey("gender")) u.gender = v(f, "gender");
        return json(200, "status", "ok");
    }

    private Reply unlockConversation(Map<String, String> f) {
        String id = v(f, "conversation_id"), key = canonical(id);
        User me = users.get(v(f, "regid"));
        Conversation c = conversations.get(key);
        if (c == null) {
            String[] ids = key.split(",", -1);
            if (ids.length != 2 || ids[0].equals(ids[1]) || !users.containsKey(ids[0]) || !users.containsKey(ids[1]))
                return notFound();
            c = conversation(ids[0], ids[1]);
        }
        if (me == null) return notFound();
        if (!me.id.equals(c.a) && !me.id.equals(c.b)) return json(403, "error", "not a participant");
        boolean before = c.unlocked();
        if (v(f, "unlock_bit").equalsIgnoreCase("true")) c.votes.add(me.id); else c.votes.remove(me.id);
        if (!before && c.unlocked())
            push(me.id.equals(c.a) ? c.b : c.a, "friend_id", me.id, "username", me.username, "unlock", "true");
        return json(200, "conversation_id", id, "unlocked", String.valueOf(c.unlocked()));
    }

    private Reply setVanity(User u, String code) {
        if (u == null) return notFound();
        if (code.isEmpty()) return json(400, "error", "empty code");
        if (holder(code, u.id) != null) return json(403, "error", "code taken");
        u.vanity = code;
        u.vanityExpiration = System.currentTimeMillis() + 30 * DAY_MS;
        return json(200, "vanity_code", u.vanity, "expiration", String.valueOf(u.vanityExpiration));
    }

    // ---- state helpers ----

    private static String v(Map<String, String> f, String k) { return f.getOrDefault(k, ""); }

    private static String canonical(String conversationId) {
        String[] p = conversationId.split(",", -1);
        if (p.length != 2) return conversationId;
        return p[0].compareTo(p[1]) <= 0 ? p[0] + "," + p[1] : p[1] + "," + p[0];
    }

    private Conversation conversation(String x, String y) {
        String a = x.compareTo(y) <= 0 ? x : y, b = a.equals(x) ? y : x;
        return conversations.computeIfAbsent(a + "," + b, k -> new Conversation(a, b));
    }

    private static boolean hasVanity(User u) {
        return u.vanity != null && u.vanityExpiration > System.currentTimeMillis();
    }

    /** The user, other than exceptId, whose code or live vanity code equals code (ignoring case). */
    private User holder(String code, String exceptId) {
        for (User u : users.values()) {
            if (u.id.equals(exceptId)) continue;
            if (code.equalsIgnoreCase(u.code) || (hasVanity(u) && code.equalsIgnoreCase(u.vanity))) return u;
        }
        return null;
    }

    private byte[] decode(String b64) {
        try {
            byte[] b = Base64.getMimeDecoder().decode(b64);
            return b.length == 0 ? null : b;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private void push(String userId, String... kv) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        pushes.computeIfAbsent(userId, k -> new ArrayList<>()).add(m);
    }

    // ---- JSON ----

    private static Reply notFound() { return json(404, "error", "not found"); }

    /** JSON object from key/value pairs; Strings are quoted, Booleans and numbers written bare. */
    private static Reply json(int status, Object... kv) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < kv.length; i += 2) {
            if (i > 0) sb.append(',');
            quote(sb, (String) kv[i]).append(':');
            if (kv[i + 1] instanceof String) quote(sb, (String) kv[i + 1]); else sb.append(kv[i + 1]);
        }
        return new Reply(status, "application/json; charset=utf-8", sb.append('}').toString().getBytes(StandardCharsets.UTF_8));
    }

    private static StringBuilder quote(StringBuilder sb, String s) {
        sb.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20 || c == '\u2028' || c == '\u2029') sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
            }
        }
        return sb.append('"');
    }
}
