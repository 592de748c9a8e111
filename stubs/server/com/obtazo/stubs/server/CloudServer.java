/*
 * Stand-in for the cloud service's web API (https://api.service.example, every URL of
 * APShareWebServer and FileTransferUtil): accounts with their sign-in tokens and account keys,
 * profiles, the computers signed in to each account, feedback, the release per client type, and
 * file upload/download. Its state is in memory and built only from requests. Every answer is
 * {"code": int, "result": json} (code 0 = done); a download answers with the bytes. stubs/host
 * starts it in-process on a free loopback port (start); by itself it runs with
 *   mvn -q test-compile exec:java -Dexec.classpathScope=test
 *       -Dexec.mainClass=com.obtazo.stubs.server.CloudServer -Dexec.arguments=<apiPort>,<relayPort>
 * which also starts the relay (Relay) and a computer (Computer) and prints its pairing QR payload;
 * they find an account by its token (accountByToken) and use its key.
 */
package com.obtazo.stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

/**
 * Serves an in-memory copy of the cloud web API over HTTP on the loopback address, with daemon
 * worker threads. Each request goes through handle: a GET under /api/files/download/ (but not the
 * release path ending in /client) is served by download, which honours a "Range: bytes=N-" start
 * offset. Any other request has its body read and is passed to route while the instance lock is
 * held, and its {code, result} pair is wrapped as JSON; a RuntimeException becomes a 500 with its
 * text. Because route holds the same lock as accountByToken, accountOfComputer and addComputer,
 * tests can call those methods while the server runs. Each sign-in adds a fresh token to the token
 * map, and the routes in route's second switch answer BAD_TOKEN unless the Authorization header
 * matches a token in that map.
 */
public class CloudServer {
    public static final int OK = 0, WRONG_PASSWORD = 101, EMAIL_USED = 102, BAD_REQUEST = 103, NO_ACCOUNT = 104,
            BAD_TOKEN = 105, NOT_FOUND = 106, FILE_TOO_LARGE = 107, LACK_OF_TRAFFIC = 108;
    /** The largest chat file the service takes, in bytes. */
    public long messageFileLimit = 100L << 20;

    /** An account: its id, sign-in data, profile, key and the computers signed in to it. */
    public static class Account {
        public final String id = UUID.randomUUID().toString();
        public final byte[] key = new byte[16];
        public String email, password, nickname, avatar;
        /** Bytes of chat files the account may still upload. */
        public long traffic = 1L << 30;
        /** ClientInfo JSON of each computer, by its unique id. */
        public final Map<String, JsonObject> computers = new LinkedHashMap<>();

        Account() {
            new SecureRandom().nextBytes(key);
        }
    }

    private final HttpServer mHttp;
    private final List<Account> mAccounts = new ArrayList<>();
    private final Map<String, Account> mThirdParty = new HashMap<>();
    private final Map<String, Account> mTokens = new HashMap<>();
    private final Map<String, JsonObject> mReleases = new HashMap<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    /** Every feedback received, as posted. */
    public final List<JsonObject> feedback = new ArrayList<>();

    private CloudServer(int port) throws IOException {
        mHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mHttp.createContext("/", this::handle);
        mHttp.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "cloud-server");
            t.setDaemon(true);
            return t;
        }));
        mHttp.start();
    }

    /** Starts the web API on a loopback port (0: a free one). */
    public static CloudServer start(int port) throws IOException {
        return new CloudServer(port);
    }

    public static void main(String[] args) throws IOException {
        CloudServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        Relay relay = new Relay(server).open(args.length > 1 ? Integer.parseInt(args[1]) : 8300);
        Computer computer = new Computer(server, relay, "Desk").start();
        System.out.println("Web API: run the app with -Dswiftlink.api=" + server.url());
        System.out.println("Relay: run the app with -Dswiftlink.relay=" + relay.address());
        System.out.println("Computer's pairing QR payload: " + computer.qrCode());
    }

    /** The base URL to give the app as swiftlink.api. */
    public String url() {
        return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + mHttp.getAddress().getPort();
    }

    public void stop() {
        mHttp.stop(0);
    }

    /** The account signed in with this token (with or without "Bearer "), or null. */
    public synchronized Account accountByToken(String token) {
        return token == null ? null : mTokens.get(token.replaceFirst("^Bearer ", ""));
    }

    /** The account that the computer with this unique id is signed in to, or null. */
    public synchronized Account accountOfComputer(String uniqueId) {
        for (Account account : mAccounts) {
            if (account.computers.containsKey(uniqueId)) {
                return account;
            }
        }
        return null;
    }

    /** Adds or updates a computer signed in to the account; returns its ClientInfo JSON. */
    public synchronized JsonObject addComputer(Account account, String uniqueId, String name, String ips, int port) {
        JsonObject computer = new JsonObject();
        computer.addProperty("unique_id", uniqueId);
        computer.addProperty("device_name", name);
        computer.addProperty("device_type", 1);
        computer.addProperty("online", true);
        computer.addProperty("client_ip", ips);
        computer.addProperty("client_port", port);
        account.computers.put(uniqueId, computer);
        return computer;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("GET") && path.startsWith("/api/files/download/") && !path.endsWith("/client")) {
                download(ex, path.substring("/api/files/download/".length()));
                return;
            }
            byte[] body = readAll(ex.getRequestBody());
            Object[] answer;
            synchronized (this) {
                answer = route(ex, path, body);
            }
            JsonObject json = new JsonObject();
            json.addProperty("code", (Integer) answer[0]);
            json.add("result", new Gson().toJsonTree(answer.length > 1 ? answer[1] : null));
            send(ex, 200, json.toString().getBytes(StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    /** {code} or {code, result} for a request. */
    private Object[] route(HttpExchange ex, String path, byte[] body) {
        boolean post = ex.getRequestMethod().equals("POST");
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        if (post && path.equals("/api/files/upload")) {
            Account account = accountByToken(ex.getRequestHeaders().getFirst("Authorization"));
            if (account == null) {
                return new Object[]{BAD_TOKEN};
            }
            if ("message".equals(query.get("kind"))) {
                if (body.length > messageFileLimit) {
                    return new Object[]{FILE_TOO_LARGE};
                } else if (body.length > account.traffic) {
                    return new Object[]{LACK_OF_TRAFFIC};
                }
                account.traffic -= body.length;
            }
            // An icon is kept under its name (/api/files/download/icon/<name>), any other file anew.
            String id = "icon".equals(query.get("kind")) ? "icon" : UUID.randomUUID().toString();
            String name = query.getOrDefault("name", "file");
            mFiles.put(id + "/" + name, body);
            return new Object[]{OK, "http://" + ex.getRequestHeaders().getFirst("Host") + "/api/files/download/" + id + "/" + encode(name)};
        }
        JsonObject in = body.length > 0 ? JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject() : new JsonObject();
        switch (path) {
            case "/api/user/register/email": {
                if (!in.has("email") || !in.has("password")) {
                    return new Object[]{BAD_REQUEST};
                }
                if (byEmail(str(in, "email")) != null) {
                    return new Object[]{EMAIL_USED};
                }
                Account account = new Account();
                account.email = str(in, "email");
                account.password = str(in, "password");
                account.nickname = in.has("nickname") ? str(in, "nickname") : account.email.replaceFirst("@.*", "");
                mAccounts.add(account);
                return new Object[]{OK, signIn(account)};
            }
            case "/api/user/login/email":
            case "/api/devices/login": {
                Account account = byEmail(str(in, "email"));
                if (account == null) {
                    return new Object[]{NO_ACCOUNT};
                }
                if (!account.password.equals(str(in, "password"))) {
                    return new Object[]{WRONG_PASSWORD};
                }
                if (path.equals("/api/devices/login")) {
                    // A computer signs in with its unique id, name, ips and port.
                    addComputer(account, str(in, "unique_id"), str(in, "device_name"), str(in, "client_ip"), in.get("client_port").getAsInt());
                }
                return new Object[]{OK, signIn(account)};
            }
            case "/api/user/login/third_party_mobile": {
                String key = str(in, "platform") + ":" + str(in, "uid");
                Account account = mThirdParty.get(key);
                if (account == null) {
                    account = new Account();
                    account.nickname = str(in, "nickname");
                    account.avatar = str(in, "avatar");
                    mAccounts.add(account);
                    mThirdParty.put(key, account);
                }
                return new Object[]{OK, signIn(account)};
            }
            case "/api/user/reset_password/email/step1":
                // The real service mails a reset link; here nothing more happens.
                return new Object[]{byEmail(str(in, "email")) != null ? OK : NO_ACCOUNT};
            case "/api/files/download/client": {
                JsonObject release = mReleases.get(query.get("type"));
                return release != null ? new Object[]{OK, release} : new Object[]{NOT_FOUND};
            }
            case "/api/files/client":
                // The maker publishes a release for a client type.
                mReleases.put(str(in, "type"), in);
                return new Object[]{OK};
        }
        Account account = accountByToken(ex.getRequestHeaders().getFirst("Authorization"));
        if (account == null) {
            return new Object[]{BAD_TOKEN};
        }
        switch (path) {
            case "/api/user/logout":
                mTokens.remove(ex.getRequestHeaders().getFirst("Authorization").replaceFirst("^Bearer ", ""));
                return new Object[]{OK};
            case "/api/user/change_password":
                if (account.password == null || !account.password.equals(str(in, "old_password"))) {
                    return new Object[]{WRONG_PASSWORD};
                }
                account.password = str(in, "new_password");
                return new Object[]{OK};
            case "/api/user/bind_email": {
                Account other = byEmail(str(in, "email"));
                if (other != null && other != account) {
                    return new Object[]{EMAIL_USED};
                }
                account.email = str(in, "email");
                account.password = str(in, "password");
                return new Object[]{OK, profile(account)};
            }
            case "/api/user/profile":
                if (post) {
                    if (in.has("nickname")) {
                        account.nickname = str(in, "nickname");
                    }
                    if (in.has("avatar")) {
                        account.avatar = str(in, "avatar");
                    }
                }
                return new Object[]{OK, profile(account)};
            case "/api/devices":
                return new Object[]{OK, new ArrayList<>(account.computers.values())};
            case "/api/support/feedback":
                feedback.add(in);
                return new Object[]{OK};
        }
        return new Object[]{NOT_FOUND};
    }

    /** The sign-in answer: profile, a new token and the account key. */
    private JsonObject signIn(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        mTokens.put(token, account);
        JsonObject result = profile(account);
        result.addProperty("account_id", account.id);
        result.addProperty("access_token", token);
        result.addProperty("authorization", "Bearer " + token);
        result.addProperty("account_key", Base64.getEncoder().encodeToString(account.key));
        return result;
    }

    private static JsonObject profile(Account account) {
        JsonObject profile = new JsonObject();
        profile.addProperty("email", account.email);
        profile.addProperty("nickname", account.nickname);
        profile.addProperty("avatar", account.avatar);
        return profile;
    }

    private Account byEmail(String email) {
        for (Account account : mAccounts) {
            if (email != null && email.equalsIgnoreCase(account.email)) {
                return account;
            }
        }
        return null;
    }

    /** A file, from the offset of a "Range: bytes=N-" header on. */
    private void download(HttpExchange ex, String id) throws IOException {
        byte[] data;
        synchronized (this) {
            data = mFiles.get(id);
        }
        if (data == null) {
            send(ex, 404, new byte[0]);
            return;
        }
        String range = ex.getRequestHeaders().getFirst("Range");
        int from = range != null ? Math.min(Integer.parseInt(range.replaceAll("^bytes=(\\d+)-.*$", "$1")), data.length) : 0;
        if (range != null) {
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
        }
        byte[] part = new byte[data.length - from];
        System.arraycopy(data, from, part, 0, part.length);
        send(ex, range != null ? 206 : 200, part);
    }

    private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String str(JsonObject in, String name) {
        JsonElement value = in.get(name);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                try {
                    query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                } catch (IOException e) {
                    throw new IllegalArgumentException(e);
                }
            }
        }
        return query;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
