// Stand-in for the V9 server, the app's HTTP API (which also commands the ESPs), that can't be had
// here: a plain in-memory server on 127.0.0.1 (JDK HttpServer, gson) that answers the calls the app
// makes under /api/v1/, computed from what it was sent, and the ESP's own calls (device/report,
// device/commands/{id}/ack) with the device token. Seeded from v9-seed.json beside this file; mail
// is not sent, each code is printed instead. Run alone: main(port), 0 = any free port.
package com.velleno.iot.host;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

public final class V9Server {
    static final long SESSION_MS = 30L * 24 * 3600 * 1000, CODE_MS = 10 * 60 * 1000, ONLINE_MS = 90_000,
            STALE_MS = 60_000, COMMAND_MS = 60_000;
    private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

    private static final class Account {
        int id; String username, email, password, firstName = "", lastName = "", phone = "", locale = "tr";
        boolean verified, systemAdmin;
        final Map<String, String> codes = new HashMap<>();
        final Map<String, Long> codeExpiry = new HashMap<>();
    }
    private static final class Session { int accountId; long expires; }
    private static final class Member { String role, state = "aktif"; Member(String role) { this.role = role; } }
    private static final class Esp {
        String id, label, token, pendingToken, firmware = "", otaState = "idle", otaTarget = "";
        long lastSeen, receivedAt;
        JsonObject sensors = new JsonObject();
        final Map<Integer, Member> members = new LinkedHashMap<>();
    }
    private static final class Command { String id, espId, type, state = "pending"; JsonObject payload; long created; }
    private static final class Fail extends RuntimeException { final int status; Fail(int status) { super(null, null, false, false); this.status = status; } }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, Esp> esps = new LinkedHashMap<>();
    private final Map<String, Command> commands = new HashMap<>();
    private final Map<String, String> releases = new LinkedHashMap<>();
    private final Map<String, String> lastMail = new HashMap<>();

    private V9Server(int port) throws IOException {
        JsonObject seed = JsonParser.parseReader(new InputStreamReader(
                V9Server.class.getResourceAsStream("v9-seed.json"), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement e : seed.getAsJsonArray("accounts")) {
            JsonObject a = e.getAsJsonObject();
            Account account = newAccount(a.get("username").getAsString(), a.get("email").getAsString(), a.get("password").getAsString());
            account.verified = true;
            account.systemAdmin = a.has("system_admin") && a.get("system_admin").getAsBoolean();
        }
        for (JsonElement e : seed.getAsJsonArray("releases")) {
            releases.put(e.getAsJsonObject().get("release_id").getAsString(), e.getAsJsonObject().get("version").getAsString());
        }
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/v1/", this::exchange);
        http.start();
    }

    public static V9Server start(int port) throws IOException { return new V9Server(port); }

    public String baseUrl() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/api/v1/"; }

    public void stop() { http.stop(0); }

    /** The last code "mailed" to this address. */
    public synchronized String mailedCode(String email) { return lastMail.get(email.toLowerCase(Locale.ROOT)); }

    public static void main(String[] args) throws IOException {
        V9Server server = start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("V9 stand-in server: " + server.baseUrl());
    }

    private void exchange(HttpExchange ex) throws IOException {
        int status = 200;
        JsonObject reply = new JsonObject();
        try {
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JsonElement parsed = body.isBlank() ? new JsonObject() : JsonParser.parseString(body);
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
            JsonObject data = handle(ex.getRequestMethod(), ex.getRequestURI().getPath().substring(8), bearer,
                    parsed.isJsonObject() ? parsed.getAsJsonObject() : new JsonObject());
            reply.addProperty("success", true);
            reply.add("data", data);
        } catch (Fail fail) {
            status = fail.status;
        } catch (RuntimeException bad) {
            status = 422;
        }
        if (status != 200) {
            reply.addProperty("success", false);
            reply.addProperty("error", status);
        }
        byte[] out = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(out); }
    }

    private synchronized JsonObject handle(String method, String path, String bearer, JsonObject body) {
        String[] p = path.split("/");
        if (p[0].equals("auth") && !path.equals("auth/logout")) return auth(path, body);
        if (p[0].equals("device")) return espSide(method, p, bearer, body);
        Account me = account(bearer);
        if (path.equals("auth/logout")) { sessions.remove(bearer); return new JsonObject(); }
        if (path.equals("account/me")) {
            if (method.equals("PATCH")) updateProfile(me, body);
            return me(me);
        }
        if (path.equals("ota/releases")) {
            JsonArray list = new JsonArray();
            releases.forEach((id, version) -> list.add(obj("release_id", id, "version", version)));
            return obj("releases", list);
        }
        if (path.equals("devices")) {
            JsonArray list = new JsonArray();
            for (Esp esp : esps.values()) {
                Member m = esp.members.get(me.id);
                if (m != null) list.add(obj("esp_id", esp.id, "label", esp.label, "role", m.role, "state", m.state,
                        "last_seen", time(esp.lastSeen)));
            }
            return obj("devices", list);
        }
        if (p[0].equals("devices") && p.length >= 3) return device(method, p, me, body);
        throw new Fail(404);
    }

    private JsonObject auth(String path, JsonObject body) {
        String email = text(body, "email").trim().toLowerCase(Locale.ROOT);
        Account account = accounts.get(email);
        switch (path) {
            case "auth/register": {
                String username = text(body, "username").trim(), password = text(body, "password");
                if (username.length() < 3 || username.length() > 60 || !email.matches(EMAIL) || password.length() < 12
                        || password.length() > 200 || !password.equals(text(body, "confirm_password"))) throw new Fail(422);
                if (account != null) throw new Fail(409);
                mail(newAccount(username, email, password), "verification");
                return obj("code_sent", true);
            }
            case "auth/verification/request":
                if (account != null && !account.verified) mail(account, "verification");
                return new JsonObject();
            case "auth/password/request":
                if (account != null) mail(account, "password");
                return new JsonObject();
            case "auth/verification/confirm":
                useCode(account, "verification", text(body, "code"));
                account.verified = true;
                return new JsonObject();
            case "auth/password/confirm": {
                String password = text(body, "new_password");
                if (password.length() < 12 || password.length() > 200) throw new Fail(422);
                useCode(account, "password", text(body, "code"));
                account.password = password;
                sessions.values().removeIf(s -> s.accountId == account.id);
                return new JsonObject();
            }
            case "auth/login": {
                if (account == null || !account.password.equals(text(body, "password"))) throw new Fail(401);
                if (!account.verified) throw new Fail(403);
                Session session = new Session();
                session.accountId = account.id;
                session.expires = System.currentTimeMillis() + SESSION_MS;
                String token = hex(32);
                sessions.put(token, session);
                return obj("token", token, "expires_at", time(session.expires));
            }
            default: throw new Fail(404);
        }
    }

    private JsonObject device(String method, String[] p, Account me, JsonObject body) {
        String id = p[1], action = p[2];
        Esp esp = esps.get(id);
        if (action.equals("enroll")) {
            if (!me.systemAdmin) throw new Fail(403);
            if (!id.matches("DM-[0-9A-F]{16}")) throw new Fail(422);
            if (esp != null) throw new Fail(409);
            esp = new Esp();
            esp.id = id;
            esp.label = "ESP " + id.substring(id.length() - 4);
            esp.token = hex(32);
            esp.members.put(me.id, new Member("admin"));
            esps.put(id, esp);
            return obj("esp_id", id, "device_token", esp.token);
        }
        if (esp == null) throw new Fail(404);
        if (action.equals("recovery")) {
            if (!me.systemAdmin) throw new Fail(403);
            if (online(esp) || esp.pendingToken != null) throw new Fail(409);
            esp.pendingToken = hex(32);
            return obj("esp_id", id, "device_token", esp.pendingToken);
        }
        Member mine = esp.members.get(me.id);
        if (mine == null || !mine.state.equals("aktif")) throw new Fail(403);
        boolean manage = mine.role.equals("admin") || mine.role.equals("moderator");
        long now = System.currentTimeMillis();
        switch (action) {
            case "status":
                return obj("online", online(esp), "stale", esp.receivedAt == 0 || now - esp.receivedAt > STALE_MS,
                        "last_seen", time(esp.lastSeen), "received_at", time(esp.receivedAt), "sensors", esp.sensors);
            case "commands": {
                if (p.length == 4) {
                    Command c = commands.get(p[3]);
                    if (c == null || !c.espId.equals(id)) throw new Fail(404);
                    if ((c.state.equals("pending") || c.state.equals("delivered")) && now - c.created > COMMAND_MS) c.state = "expired";
                    return obj("command_id", c.id, "type", c.type, "state", c.state);
                }
                if (!manage) throw new Fail(403);
                if (!online(esp)) throw new Fail(409);
                if (!"relay_set".equals(text(body, "type")) || !body.getAsJsonObject("payload").get("on").getAsJsonPrimitive().isBoolean()) throw new Fail(422);
                Command c = new Command();
                c.id = UUID.randomUUID().toString();
                c.espId = id; c.type = "relay_set"; c.payload = body.getAsJsonObject("payload"); c.created = now;
                commands.put(c.id, c);
                return obj("command_id", c.id, "state", c.state);
            }
            case "ota":
                if (method.equals("POST")) {
                    if (!manage) throw new Fail(403);
                    String version = releases.get(text(body, "release_id"));
                    if (version == null) throw new Fail(422);
                    if (!esp.otaState.equals("idle") && !esp.otaState.equals("installed")) throw new Fail(409);
                    esp.otaState = "pending";
                    esp.otaTarget = version;
                }
                return obj("state", esp.otaState, "firmware_version", esp.firmware, "target_version", esp.otaTarget);
            case "members":
                return members(method, p, esp, manage, body);
            case "leave":
                if (mine.role.equals("admin")) throw new Fail(403);
                esp.members.remove(me.id);
                return new JsonObject();
            default: throw new Fail(404);
        }
    }

    private JsonObject members(String method, String[] p, Esp esp, boolean manage, JsonObject body) {
        if (method.equals("GET")) {
            JsonArray list = new JsonArray();
            esp.members.forEach((uid, m) -> list.add(obj("user_id", String.valueOf(uid), "username", byId(uid).username,
                    "role", m.role, "state", m.state)));
            return obj("members", list);
        }
        if (!manage) throw new Fail(403);
        if (p.length == 3) {
            if (!"user".equals(text(body, "role"))) throw new Fail(422);
            Account added = accounts.get(text(body, "email").trim().toLowerCase(Locale.ROOT));
            if (added == null || !added.verified) throw new Fail(404);
            if (esp.members.containsKey(added.id)) throw new Fail(409);
            esp.members.put(added.id, new Member("user"));
            return new JsonObject();
        }
        int uid = Integer.parseInt(p[3]);
        Member target = esp.members.get(uid);
        if (target == null) throw new Fail(404);
        if (!target.role.equals("user")) throw new Fail(403);
        if (method.equals("DELETE")) esp.members.remove(uid);
        else {
            String state = text(body, "state");
            if (!state.equals("aktif") && !state.equals("pasif")) throw new Fail(422);
            target.state = state;
        }
        return new JsonObject();
    }

    /** The ESP's own calls, with its device token as bearer. */
    private JsonObject espSide(String method, String[] p, String token, JsonObject body) {
        Esp esp = null;
        for (Esp candidate : esps.values()) {
            if (token.equals(candidate.token) || token.equals(candidate.pendingToken)) esp = candidate;
        }
        if (esp == null || token.isEmpty()) throw new Fail(401);
        if (token.equals(esp.pendingToken)) { esp.token = token; esp.pendingToken = null; }
        long now = System.currentTimeMillis();
        if (p.length == 2 && p[1].equals("report")) {
            esp.lastSeen = now;
            if (body.has("sensors")) { esp.sensors = body.getAsJsonObject("sensors"); esp.receivedAt = now; }
            if (body.has("firmware_version")) esp.firmware = text(body, "firmware_version");
            if (esp.otaState.equals("pending") && esp.firmware.equals(esp.otaTarget)) esp.otaState = "installed";
            JsonArray pending = new JsonArray();
            for (Command c : commands.values()) {
                if (!c.espId.equals(esp.id) || !c.state.equals("pending")) continue;
                c.state = "delivered";
                pending.add(obj("command_id", c.id, "type", c.type, "payload", c.payload));
            }
            JsonObject reply = obj("commands", pending);
            if (esp.otaState.equals("pending")) reply.addProperty("ota_target", esp.otaTarget);
            return reply;
        }
        if (p.length == 4 && p[1].equals("commands") && p[3].equals("ack")) {
            Command c = commands.get(p[2]);
            if (c == null || !c.espId.equals(esp.id)) throw new Fail(404);
            String state = text(body, "state");
            if (!state.equals("applied") && !state.equals("failed")) throw new Fail(422);
            c.state = state;
            esp.lastSeen = now;
            return obj("command_id", c.id, "state", c.state);
        }
        throw new Fail(404);
    }

    private Account account(String token) {
        Session session = sessions.get(token);
        if (session == null || session.expires <= System.currentTimeMillis()) throw new Fail(401);
        return byId(session.accountId);
    }

    private Account byId(int id) {
        for (Account a : accounts.values()) if (a.id == id) return a;
        throw new Fail(404);
    }

    private Account newAccount(String username, String email, String password) {
        Account a = new Account();
        a.id = accounts.size() + 1;
        a.username = username; a.email = email.toLowerCase(Locale.ROOT); a.password = password;
        accounts.put(a.email, a);
        return a;
    }

    private JsonObject me(Account me) {
        JsonObject profile = obj("first_name", me.firstName, "last_name", me.lastName, "phone", me.phone, "locale", me.locale);
        return obj("user_id", String.valueOf(me.id), "username", me.username, "email", me.email, "profile", profile);
    }

    private void updateProfile(Account me, JsonObject body) {
        String first = text(body, "first_name"), last = text(body, "last_name"), phone = text(body, "phone"),
                locale = text(body, "locale");
        if (first.length() > 80 || last.length() > 80 || phone.length() > 24 || !locale.matches("tr|en")) throw new Fail(422);
        me.firstName = first; me.lastName = last; me.phone = phone; me.locale = locale;
    }

    private void mail(Account account, String kind) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        account.codes.put(kind, code);
        account.codeExpiry.put(kind, System.currentTimeMillis() + CODE_MS);
        lastMail.put(account.email, code);
        System.out.println("V9 stand-in mail to " + account.email + " (" + kind + "): " + code);
    }

    private void useCode(Account account, String kind, String code) {
        if (account == null || !code.equals(account.codes.get(kind))
                || account.codeExpiry.get(kind) < System.currentTimeMillis()) throw new Fail(422);
        account.codes.remove(kind);
    }

    private static boolean online(Esp esp) { return esp.lastSeen > 0 && System.currentTimeMillis() - esp.lastSeen < ONLINE_MS; }

    private String hex(int bytes) {
        byte[] raw = new byte[bytes];
        random.nextBytes(raw);
        StringBuilder out = new StringBuilder();
        for (byte b : raw) out.append(String.format("%02x", b));
        return out.toString();
    }

    static String time(long millis) {
        if (millis == 0) return "";
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }

    private static String text(JsonObject o, String key) {
        return o.has(key) && o.get(key).isJsonPrimitive() ? o.get(key).getAsString() : "";
    }

    /** An object from key, value pairs. */
    private static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v instanceof JsonElement) o.add((String) pairs[i], (JsonElement) v);
            else if (v instanceof Boolean) o.addProperty((String) pairs[i], (Boolean) v);
            else o.addProperty((String) pairs[i], String.valueOf(v));
        }
        return o;
    }
}
