/*
 * Stand-in for the STAR Server that STARhand uploads to: HTTPS on 127.0.0.1 (a free port) with the
 * stubs' certificate, answering POST <endpoint>?op=authenticate|prepare|cancel|commit in the sync
 * wire format (UTF-8 key=value pairs joined by '&', percent-encoded). It knows two users, keeps
 * each uploaded .starbackup, reads its inspections with SQLite, reports records it already holds
 * as conflicts, and on commit stores the records the decisions allow and answers with the receipt.
 * Start it with StarServer.start(); its endpoint is https://localhost:<port>/star-sync and its API
 * key API_KEY.
 */
package com.welrenix.starhand.stubs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StarServer {
    public static final String API_KEY = "STAR-STUB-KEY";
    /** username → {PIN, real name}. */
    private static final Map<String, String[]> USERS = Map.of(
            "JDOE", new String[] {"1234", "Jane Doe"},
            "RSMITH", new String[] {"5678", "Robert Smith"});

    public final String endpoint;
    private final HttpsServer server;
    private final File folder;
    private final Map<String, String> sessions = new HashMap<>();
    private final Map<String, Staged> staged = new HashMap<>();
    /** Committed records by uuid: the archive's inspections columns plus the uploading inspector. */
    private final Map<String, Map<String, String>> records = new TreeMap<>();
    private final SecureRandom random = new SecureRandom();

    private StarServer() throws Exception {
        folder = Files.createTempDirectory("star-server").toFile();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/server.p12")) {
            keys.load(in, "starhand".toCharArray());
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, "starhand".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(factory.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/star-sync", this::handle);
        server.start();
        endpoint = "https://localhost:" + server.getAddress().getPort() + "/star-sync";
    }

    public static StarServer start() throws Exception {
        return new StarServer();
    }

    public void stop() {
        server.stop(0);
        File[] kept = folder.listFiles();
        if (kept != null) for (File file : kept) file.delete();
        folder.delete();
    }

    /** A copy of the committed records by uuid. */
    public synchronized Map<String, Map<String, String>> records() {
        return new TreeMap<>(records);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Map<String, String> reply = new TreeMap<>();
        try {
            String query = String.valueOf(exchange.getRequestURI().getQuery());
            String op = query.startsWith("op=") ? query.substring(3) : "";
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (!API_KEY.equals(exchange.getRequestHeaders().getFirst("X-Star-Key"))) {
                throw new Refusal(403, "Unknown API key.");
            }
            if (op.equals("authenticate")) {
                Map<String, String> form = decode(body);
                String[] user = USERS.get(form.getOrDefault("username", ""));
                if (user == null || !user[0].equals(form.get("pin"))) {
                    throw new Refusal(401, "Invalid username or PIN.");
                }
                String token = hex(randomBytes(32));
                sessions.put(token, user[1]);
                reply.put("token", token);
                reply.put("realName", user[1]);
            } else if (!sessions.containsKey(String.valueOf(exchange.getRequestHeaders().getFirst("X-Star-Session")))) {
                throw new Refusal(401, "Sign in to the STAR Server first.");
            } else if (op.equals("prepare")) {
                prepare(body, exchange.getRequestHeaders().getFirst("X-Star-Inspector"), reply);
            } else if (op.equals("cancel")) {
                staged.remove(decode(body).get("id"));
            } else if (op.equals("commit")) {
                commit(decode(body), reply);
            } else {
                throw new Refusal(400, "Unknown operation.");
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            reply = Map.of("error", refusal.getMessage());
        } catch (Exception e) {
            status = 500;
            reply = Map.of("error", "STAR Server error: " + e);
        }
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> entry : reply.entrySet()) {
            if (text.length() > 0) text.append('&');
            text.append(encode(entry.getKey())).append('=').append(encode(entry.getValue()));
        }
        byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void prepare(byte[] body, String inspectorHex, Map<String, String> reply) throws Exception {
        String id = hex(randomBytes(8));
        File archive = new File(folder, id + ".starbackup");
        Files.write(archive.toPath(), body);
        Map<String, Map<String, String>> rows = new LinkedHashMap<>();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(archive.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor cursor = db.rawQuery("SELECT * FROM inspections", null)) {
            while (cursor.moveToNext()) {
                Map<String, String> row = new TreeMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    if (cursor.getType(i) != Cursor.FIELD_TYPE_BLOB) row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                row.put("inspector", new String(HexFormat.of().parseHex(inspectorHex), StandardCharsets.UTF_8));
                rows.put(row.get("uuid"), row);
            }
        } catch (RuntimeException e) {
            archive.delete();
            throw new Refusal(400, "The upload is not a STAR backup.");
        }
        Staged upload = new Staged(hex(MessageDigest.getInstance("SHA-256").digest(body)), rows);
        staged.put(id, upload);
        reply.put("id", id);
        reply.put("sha256", upload.sha256);
        for (String uuid : rows.keySet()) {
            if (records.containsKey(uuid)) {
                reply.put("conflict." + uuid, String.valueOf(records.get(uuid).get("pole_number")));
            }
        }
    }

    private void commit(Map<String, String> form, Map<String, String> reply) throws Refusal {
        Staged upload = staged.get(String.valueOf(form.get("id")));
        if (upload == null) throw new Refusal(404, "Unknown upload.");
        if (!upload.sha256.equals(form.get("sha256"))) throw new Refusal(409, "Upload digest does not match.");
        Map<String, Map<String, String>> rows = upload.rows;
        for (String uuid : rows.keySet()) {
            if (records.containsKey(uuid) && !form.containsKey("decision." + uuid)) {
                throw new Refusal(409, "No decision for record " + uuid + ".");
            }
        }
        for (Map.Entry<String, Map<String, String>> row : rows.entrySet()) {
            if (!"skip".equals(form.get("decision." + row.getKey()))) records.put(row.getKey(), row.getValue());
        }
        staged.remove(form.get("id"));
        reply.put("id", form.get("id"));
        reply.put("sha256", upload.sha256);
        reply.put("status", "committed");
    }

    private static Map<String, String> decode(byte[] body) {
        Map<String, String> form = new TreeMap<>();
        String text = new String(body, StandardCharsets.UTF_8);
        if (text.isEmpty()) return form;
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return form;
    }

    private static String encode(String value) {
        StringBuilder out = new StringBuilder();
        for (byte b : value.getBytes(StandardCharsets.UTF_8)) {
            char c = (char) (b & 0xFF);
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || "-._~".indexOf(c) >= 0) {
                out.append(c);
            } else {
                out.append('%').append(String.format("%02X", b & 0xFF));
            }
        }
        return out.toString();
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    private static String hex(byte[] bytes) {
        return HexFormat.of().formatHex(bytes);
    }

    /** An upload between prepare and commit: its digest and its records by uuid. */
    private static final class Staged {
        final String sha256;
        final Map<String, Map<String, String>> rows;

        Staged(String sha256, Map<String, Map<String, String>> rows) {
            this.sha256 = sha256;
            this.rows = rows;
        }
    }

    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
