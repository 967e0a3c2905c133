package com.welrenix.starhand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.welrenix.starhand.stubs.StarServer;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private StarServer server;

    @Before
    public void startServer() throws Exception {
        server = StarServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static byte[] encode(String... pairs) throws Exception {
        Method method = SyncClient.class.getDeclaredMethod("encodeWire", String[].class);
        method.setAccessible(true);
        try {
            return (byte[]) method.invoke(null, (Object) pairs);
        } catch (InvocationTargetException e) {
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void wireFormatRoundTripsAndRejectsMalformedBodies() throws Exception {
        String[] pairs = {"id", "a b&c=d%é+~", "pin", ""};
        assertEquals("id=a%20b%26c%3Dd%25%C3%A9%2B~&pin=",
                new String(encode(pairs), StandardCharsets.US_ASCII));
        assertArrayEquals(pairs, SyncClient.decodeWire(encode(pairs)));
        assertEquals(0, SyncClient.decodeWire(new byte[0]).length);
        assertEquals("Missing sync field: id",
                assertThrows(IOException.class, () -> encode("id", null)).getMessage());
        for (String bad : new String[] {"a", "a=%G1", "a=%C3", "=1", "a=1&"}) {
            assertThrows(bad, IOException.class,
                    () -> SyncClient.decodeWire(bad.getBytes(StandardCharsets.UTF_8)));
        }
    }

    @Test
    public void serverRepliesAndRefusalsReachTheClient() throws Exception {
        SyncClient client = new SyncClient(new SyncAuthentication.Config(server.endpoint, StarServer.API_KEY));
        assertEquals("Jane Doe", client.authenticate("JDOE", "1234"));
        SyncClient.HttpError refused = assertThrows(SyncClient.HttpError.class,
                () -> client.authenticate("JDOE", "9999"));
        assertEquals(401, refused.status);
        SyncClient stranger = new SyncClient(new SyncAuthentication.Config(server.endpoint, "OTHER"));
        refused = assertThrows(SyncClient.HttpError.class, () -> stranger.authenticate("JDOE", "1234"));
        assertEquals(403, refused.status);
        assertEquals("Unknown API key.", refused.getMessage());
    }

    @Test
    public void uploadPlanAndReceiptChecks() throws Exception {
        String digest = "ab".repeat(32);
        String[][] plan = SyncClient.prepareUploadPlan(new String[] {"conflict.U1", "P-7", "id", "9",
                "sha256", digest.toUpperCase()}, digest);
        assertArrayEquals(new String[] {"id", "9", "sha256", digest.toUpperCase()}, plan[0]);
        assertArrayEquals(new String[] {"U1", "P-7"}, plan[1]);
        assertThrows(IOException.class, () -> SyncClient.prepareUploadPlan(
                new String[] {"id", "9", "sha256", "cd".repeat(32)}, digest));
        assertThrows(IOException.class, () -> SyncClient.prepareUploadPlan(
                new String[] {"sha256", digest}, digest));
        assertArrayEquals(new String[] {"decision.U1", "skip"}, SyncClient.uploadDecision("U1", false));

        String[] receipt = {"id", "9", "sha256", digest, "status", "committed"};
        assertTrue(SyncClient.verifiedReceipt(receipt, "9", digest.toUpperCase()));
        assertFalse(SyncClient.verifiedReceipt(receipt, "8", digest));
        assertFalse(SyncClient.verifiedReceipt(receipt, "9", "cd".repeat(32)));
        assertFalse(SyncClient.verifiedReceipt(new String[] {"id", "9", "sha256", digest, "status", "staged"},
                "9", digest));
        assertFalse(SyncClient.verifiedReceipt(new String[] {"id", "9"}, "9", digest));
    }

    @Test
    public void clientIniGivesSectionKeysAndRejectsBadLines() throws Exception {
        byte[] ini = ("\uFEFF; STAR\n[sync]\r\nendpoint = https://localhost/star-sync\napiKey=K=1\n\n"
                + "[device]\n# flags\nedm_enabled=true\n").getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(new String[] {"sync.endpoint", "https://localhost/star-sync", "sync.apiKey", "K=1",
                "device.edm_enabled", "true"}, SyncClient.parseClientIni(ini));
        for (String bad : new String[] {"[sync]\nendpoint", "key=1", "[sync]\na=1\na=2", "[]\na=1", "[sync]\n=1"}) {
            IOException e = assertThrows(IOException.class,
                    () -> SyncClient.parseClientIni(bad.getBytes(StandardCharsets.UTF_8)));
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid client configuration at line"));
        }
    }
}
