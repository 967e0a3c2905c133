/*
 * Talks to the STAR Server with HTTPS POST requests for sync. authenticate stores a session token,
 * and request adds that token as a header on every later call. request sends either encoded form
 * fields or a file body and decodes the reply into a map. Wire encoding, upload planning, receipt
 * checks and commit verification are native methods, which the static block loads before any of
 * them can run. commitAndVerify gives the native verifier a callback that sends its operations
 * back through request, so authenticate must succeed first or the session header is left out.
 */
package com.welrenix.starhand;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;

final class SyncClient {
    static {
        // Runs when the class is first initialized, so a missing library fails on first use of
        // SyncClient rather than on a later native call.
        System.loadLibrary("starhand_rules");
    }

    private final SyncAuthentication.Config config;
    /**
     * An empty value means no session, and request then omits the X-Star-Session header.
     */
    private String session = "";

    SyncClient(SyncAuthentication.Config config) {
        this.config = config;
    }

    String authenticate(String username, String pin) throws IOException {
        // The session is cleared first, so the login request carries no old session header and a
        // failed attempt leaves none behind.
        session = "";
        Map<String, String> response = request(
                "authenticate", fields("username", username, "pin", pin), null);
        String token = required(response, "token");
        String realName = required(response, "realName");
        // The token must be exactly 64 lowercase hex characters. Any other value is rejected, and
        // the session stays empty.
        if (!token.matches("[0-9a-f]{64}")) {
            throw new IOException("STAR Server returned an invalid sync session.");
        }
        if (realName.isEmpty()) {
            throw new IOException("STAR Server returned no inspector name.");
        }
        session = token;
        return realName;
    }

    Map<String, String> request(String operation, Map<String, String> formFields, File body)
            throws IOException {
        HttpsURLConnection connection =
                (HttpsURLConnection) URI.create(config.endpoint + "?op=" + operation).toURL()
                        .openConnection();
        // Form fields are encoded only when there is no file body; otherwise the file is streamed
        // as is and formBytes stays null.
        byte[] formBytes = body == null ? encode(formFields) : null;
        long length = body == null ? formBytes.length : Files.size(body.toPath());
        // Bodies over 2_147_483_648 bytes are rejected before anything is written to the
        // connection.
        if (length > 2_147_483_648L) {
            throw new IOException("Sync archive exceeds 2 GB.");
        }
        try {
            // Redirects are not followed, so a 3xx reply is not 200 and takes the error-stream
            // path.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(30_000);
            connection.setReadTimeout(120_000);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-starbackup");
            connection.setRequestProperty("X-Star-Key", config.apiKey);
            connection.setRequestProperty("User-Agent", "CCWP STAR Sync/1");
            if (!session.isEmpty()) connection.setRequestProperty("X-Star-Session", session);
            // Only the prepare operation sends this header. Its value is the hex of the UTF-8
            // bytes of the inspector field, and a missing field throws before the body is sent.
            if ("prepare".equals(operation)) {
                connection.setRequestProperty(
                        "X-Star-Inspector", hex(required(formFields, "inspector")));
            }
            connection.setDoOutput(true);
            // Fixed-length streaming uses the length computed above, so the bytes written below
            // must match it exactly.
            connection.setFixedLengthStreamingMode(length);
            try (OutputStream output = connection.getOutputStream()) {
                if (body == null) output.write(formBytes);
                else Files.copy(body.toPath(), output);
            }
            int status = connection.getResponseCode();
            Map<String, String> response;
            try (InputStream input = status == 200
                    ? connection.getInputStream() : connection.getErrorStream()) {
                response = SyncAuthentication.decode(StarConfiguration.bytes(input, 8 * 1024 * 1024));
            } catch (IOException exception) {
                throw new HttpError(status,
                        "Server did not return a STAR sync response (HTTP " + status + ").");
            }
            if (status != 200) {
                throw new HttpError(status, response.getOrDefault("error", "Sync request failed."));
            }
            return response;
        } finally {
            // Runs on success and on failure: the encoded form bytes are zeroed and the connection
            // is released.
            if (formBytes != null) Arrays.fill(formBytes, (byte) 0);
            connection.disconnect();
        }
    }

    /**
     * Reads the arguments as key, value pairs into a key-sorted map. A later duplicate key wins,
     * so fields("a","1","a","2") gives {a=2}, and an odd count throws
     * ArrayIndexOutOfBoundsException.
     */
    static Map<String, String> fields(String... values) {
        TreeMap<String, String> result = new TreeMap<>();
        for (int index = 0; index < values.length; index += 2) {
            result.put(values[index], values[index + 1]);
        }
        return result;
    }

    /**
     * A null value counts as missing and throws; an empty string is returned as is.
     */
    static String required(Map<String, String> values, String name) throws IOException {
        String result = values.get(name);
        if (result == null) throw new IOException("Missing sync field: " + name);
        return result;
    }

    private static String hex(String value) {
        return StarConfiguration.hex(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Keeps the HTTP status so callers can react to particular codes; SyncUpload clears stored
     * credentials on 401.
     */
    static final class HttpError extends IOException {
        final int status;

        HttpError(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    void commitAndVerify(String[] verificationFields) throws IOException {
        // The callback turns each String[] from the native verifier into a map with fields, so it
        // must hold key, value pairs. It returns the reply as a pair array.
        verifyTransport(verificationFields, (operation, sent) -> InspectionRules.fields(
                request(operation, fields(sent), null)));
    }

    private static String[] requestVerification(
            VerificationTransport transport,
            String operation,
            String[] fields) throws IOException {
        return transport.request(operation, fields);
    }

    static native String[] parseClientIni(byte[] bytes) throws IOException;

    static native String[] uploadDecision(String uid, boolean replace);

    static native String[][] prepareUploadPlan(String[] prepared, String hash) throws IOException;

    static native String[] decodeWire(byte[] bytes) throws IOException;

    /**
     * Flattens the map into pairs through InspectionRules.fields before native wire encoding.
     */
    private static byte[] encode(Map<String, String> map) throws IOException {
        return encodeWire(InspectionRules.fields(map));
    }

    private static native byte[] encodeWire(String[] pairs) throws IOException;

    static native boolean verifiedReceipt(String[] receipt, String token, String digest);

    private static native void verifyTransport(
            String[] uploadFields, VerificationTransport transport) throws IOException;

    interface VerificationTransport {
        String[] request(String operation, String[] fields) throws IOException;
    }
}
