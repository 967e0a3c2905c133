/*
 * Drives configuration import, sign-in and sync upload end to end through MainActivity against a
 * StarServer stub, and checks SyncClient's wire encoding, upload plan and client.ini parsing
 * directly. The UI tests build a package with configuration(), zip it with zip(), hand it to the
 * document picker with pick() and confirm it with install(), which leaves the activity on its home
 * page. Most of them then sign in from Settings with signIn() before uploading. A new server is
 * started before each test and stopped after it, so records never carry over between tests. The
 * last four tests use no activity.
 */
package com.welrenix.starhand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.welrenix.starhand.stubs.StarServer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    /**
     * Replaced before every test; its endpoint goes into each package's client.ini, and its
     * records() show what reached the server.
     */
    private StarServer server;

    @Before
    public void startServer() throws Exception {
        server = StarServer.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A configuration package naming this server, with the given custom fields. */
    static Map<String, byte[]> configuration(String endpoint, String fields) {
        // An 8 by 8 PNG, so the company branding test can check that the logo was decoded from the
        // package by its width of 8.
        Bitmap logo = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        logo.compress(Bitmap.CompressFormat.PNG, 100, png);
        // A TreeMap iterates in key order, which fixes the order of zip entries and of the
        // byte-for-byte checks. The [device] section of client.ini is applied only when install()
        // is asked to tick the device settings box.
        Map<String, byte[]> files = new TreeMap<>(Map.of(
                "client.ini", ("[sync]\nendpoint=" + endpoint + "\napiKey=" + StarServer.API_KEY
                        + "\n[device]\nedm_enabled=true\ncircumference_warning_percent=15\n").getBytes(),
                "customers.xml", "<Customers><Customer name=\"North Grid\"/></Customers>".getBytes(),
                "weather.xml", "<List><Weather name=\"Sleet\"/></List>".getBytes(),
                "SpeciesBrands.xml", "<Species><Brand code=\"WC\" name=\"Western cedar\"/></Species>".getBytes(),
                "TreatBrands.xml", "<Treatments><Brand code=\"CU\" name=\"Copper\"/></Treatments>".getBytes(),
                "comment-abbrv.xml", "<Codes><Code id=\"LN\">Leaning</Code></Codes>".getBytes(),
                "CompanyBranding.xml", ("<CompanyBranding><Enabled>true</Enabled><Logo>company-logo.png</Logo>"
                        + "<Name>North Grid Power</Name></CompanyBranding>").getBytes(),
                "company-logo.png", png.toByteArray(),
                "ExcelExportFields.xml", "<Export format=\"excel\" name=\"Poles\"><Field source=\"pole_number\" name=\"Pole\"/></Export>".getBytes(),
                "extension-fields.tsv", fields.getBytes(StandardCharsets.UTF_8)));
        return files;
    }

    /** Picks a file for Settings → Import configuration from the home page. */
    static void pick(MainActivity activity, File file) {
        Screens.click(activity, "Settings");
        Screens.click(activity, "Import configuration");
        // Takes the recorded picker launch off the shadow's queue, then answers it as if the user
        // had chosen this file.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Installs the package through the picker and the confirmation; ends back on the home page. */
    static void install(MainActivity activity, Map<String, byte[]> files, boolean device) throws IOException {
        pick(activity, zip(activity, files));
        // The confirmation must warn that the package also replaces the sync server and API key.
        Screens.until(() -> Screens.find(activity, "Install configuration") != null);
        assertTrue(Screens.text(activity).contains("This configuration also replaces the sync server and API key."));
        // Without this tick the [device] values stay unapplied; the first test checks both
        // outcomes.
        if (device) Screens.click(activity, "Apply included device settings");
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Screens.until(() -> Screens.find(activity, "Configuration installed") != null);
        // Dismisses the success dialog so the caller is back on the home page.
        Screens.press(AlertDialog.BUTTON_POSITIVE);
    }

    /** The files as a configuration package. */
    static File zip(MainActivity activity, Map<String, byte[]> files) throws IOException {
        // A fixed name in the cache folder, so each call overwrites the previous package.
        File zip = new File(activity.getCacheDir(), "configuration.zip");
        // Closing the stream writes the zip's central directory; the archive cannot be read until
        // that happens.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, byte[]> file : files.entrySet()) {
                out.putNextEntry(new ZipEntry(file.getKey()));
                out.write(file.getValue());
            }
        }
        return zip;
    }

    /** Signs in from the Settings page and waits for the answer. */
    static void signIn(MainActivity activity, String username, String pin) {
        Screens.click(activity, "Sign in");
        field(activity, "USERNAME").setText(username);
        field(activity, "PIN").setText(pin);
        Screens.click(activity, "Accept authentication");
        // The progress label vanishing means the server has answered, whether with success or with
        // refusal.
        Screens.until(() -> Screens.find(activity, "Authenticating…") == null);
    }

    /** The input shown right after the label with this text. */
    static EditText field(MainActivity activity, String label) {
        // Relies on the input being the next sibling of the label in the same parent; any other
        // layout fails the cast.
        View shown = Screens.find(activity, label);
        ViewGroup parent = (ViewGroup) shown.getParent();
        return (EditText) parent.getChildAt(parent.indexOfChild(shown) + 1);
    }

    private static byte[] encode(String... pairs) throws Exception {
        // encodeWire is private, so it is reached by reflection.
        Method method = SyncClient.class.getDeclaredMethod("encodeWire", String[].class);
        method.setAccessible(true);
        try {
            // The (Object) cast passes the array as the single String[] argument instead of
            // spreading it as the argument list.
            return (byte[]) method.invoke(null, (Object) pairs);
        } catch (InvocationTargetException e) {
            // Unwraps the reflection wrapper so assertThrows sees the IOException that encodeWire
            // itself threw.
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void configurationImportInstallsTheFilesTheAppReads() throws Exception {
        MainActivity activity = Screens.launch();
        Map<String, byte[]> files = configuration(server.endpoint, CustomFieldsTest.TSV);
        // The first install leaves device settings out, so edm_enabled must still be false below.
        install(activity, files, false);
        for (Map.Entry<String, byte[]> file : files.entrySet()) {
            // Every packaged file must read back unchanged, with reads capped at 1 << 20 bytes,
            // which is 1 MiB.
            assertArrayEquals(file.getKey(), file.getValue(),
                    StarConfiguration.bytes(StarConfiguration.open(activity, file.getKey()), 1 << 20));
        }
        assertEquals(List.of("North Grid"), List.copyOf(activity.entries("customers.xml", "Customer", "name", "name").keySet()));
        assertEquals(List.of("Sleet"), List.copyOf(activity.entries("weather.xml", "Weather", "name", "name").keySet()));
        // With null as the value attribute, the map's values come from the element text, as with
        // the Leaning code.
        assertEquals(Map.of("LN", "Leaning"), activity.entries("comment-abbrv.xml", "Code", "id", null));
        assertEquals(Map.of("WC", "Western cedar"), activity.entries("SpeciesBrands.xml", "Brand", "code", "name"));
        String[] rules = DataExport.rules(StarConfiguration.open(activity, "ExcelExportFields.xml"), "ExcelExportFields.xml", false);
        DataExport.validateRules(rules, false);
        // The first rule is the export name taken from the Export element.
        assertEquals("Poles", rules[0]);
        InspectionPdf.Company company = new InspectionPdf.Company(activity);
        assertTrue(company.enabled);
        assertEquals(8, company.logo.getWidth());
        SyncAuthentication.Config config = SyncAuthentication.current(activity);
        assertEquals(server.endpoint, config.endpoint);
        assertEquals(StarServer.API_KEY, config.apiKey);
        SharedPreferences preferences = activity.preferences();
        assertFalse(preferences.getBoolean("edm_enabled", false));

        // Reinstalling the same package with the box ticked applies edm_enabled=true and the
        // warning percent of 15.
        install(activity, files, true);
        assertTrue(preferences.getBoolean("edm_enabled", false));
        assertEquals(15, preferences.getInt("circumference_warning_percent", 0));
    }

    @Test
    public void signInChecksTheUsernameAndPinWithTheServer() throws Exception {
        MainActivity activity = Screens.launch();
        install(activity, configuration(server.endpoint, CustomFieldsTest.TSV), false);
        Screens.click(activity, "Settings");
        signIn(activity, "JDOE", "9999");
        // The first line of the shown text is the dialog title; a wrong PIN is refused by the
        // server with HTTP 401.
        assertEquals("Authentication failed", Screens.text(activity).split("\n")[0]);
        assertTrue(Screens.text(activity), Screens.text(activity).contains("HTTP 401"));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Screens.text(activity).contains("Not signed in."));
        signIn(activity, "JDOE", "1234");
        assertTrue(Screens.text(activity).contains("Signed in as Jane Doe."));
        // Only after a successful sign-in are the username and PIN stored for the current
        // configuration.
        assertArrayEquals(new String[] {"JDOE", "1234"},
                SyncAuthentication.credentials(activity, SyncAuthentication.current(activity)));
    }

    @Test
    public void syncUploadAsksAboutConflictsCommitsAndClearsTheDevice() throws Exception {
        MainActivity activity = Screens.launch();
        install(activity, configuration(server.endpoint, CustomFieldsTest.TSV), false);
        // The uploading inspector's name, which must end up on the replaced record.
        activity.preferences().edit().putString("inspector", "J. Doe").commit();
        DraftStore store = activity.store;
        long replaced = record(store, "P-1");
        long skipped = record(store, "P-3");
        // The server already holds these two records, uploaded by another inspector.
        SyncClient other = new SyncClient(SyncAuthentication.current(activity));
        other.authenticate("RSMITH", "5678");
        File seed = new File(activity.getCacheDir(), "seed.starbackup");
        StarBackup.write(activity, seed);
        other.commitAndVerify(InspectionRules.fields(
                other.request("prepare", SyncClient.fields("inspector", "R. Smith"), seed)));
        // These local edits happen after seeding, so the device and the server now disagree on
        // both records, and P-2 exists only on the device.
        store.save(replaced, Map.of("pole_number", "P-1A"));
        store.save(skipped, Map.of("pole_number", "P-3A"));
        long added = record(store, "P-2");
        String replacedUid = store.identity(replaced);
        String skippedUid = store.identity(skipped);
        String addedUid = store.identity(added);
        Screens.click(activity, "Settings");
        signIn(activity, "JDOE", "1234");
        Screens.click(activity, "Back to Home");

        Screens.click(activity, "Sync upload");
        Screens.until(() -> Screens.find(activity, "Record already exists") != null);
        // The negative button at the first conflict cancels the whole upload: the drafts stay and
        // the server still holds P-1.
        Screens.press(AlertDialog.BUTTON_NEGATIVE);
        Screens.until(() -> Screens.find(activity, "Cancelling upload") == null);
        assertEquals(List.of(replaced, skipped, added), store.ids());
        assertEquals("P-1", server.records().get(replacedUid).get("pole_number"));

        Screens.click(activity, "Sync upload");
        // The second upload asks once for each of the two conflicts, in either order; positive
        // replaces the record with the device's version, neutral keeps the server's.
        for (int conflict = 0; conflict < 2; conflict++) {
            Screens.until(() -> Screens.find(activity, "Record already exists") != null);
            String text = Screens.text(activity);
            assertTrue(text, text.contains("Pole: P-1\nUID: " + replacedUid) || text.contains("Pole: P-3\nUID: " + skippedUid));
            Screens.press(text.contains(replacedUid) ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEUTRAL);
        }
        Screens.until(() -> Screens.find(activity, "Sync complete") != null);
        assertTrue(Screens.text(activity).contains("Upload verified. Device inspection records cleared."));
        // After a verified commit the device's drafts are removed.
        assertTrue(store.ids().isEmpty());
        Map<String, Map<String, String>> records = server.records();
        // The server's keys are compared against the three UIDs in sorted order.
        assertEquals(List.of(addedUid, replacedUid, skippedUid).stream().sorted().toList(), List.copyOf(records.keySet()));
        assertEquals("P-1A", records.get(replacedUid).get("pole_number"));
        assertEquals("J. Doe", records.get(replacedUid).get("inspector"));
        assertEquals("P-3", records.get(skippedUid).get("pole_number"));
        // The skipped record keeps both the server's pole number and its original inspector.
        assertEquals("R. Smith", records.get(skippedUid).get("inspector"));
        assertEquals("P-2", records.get(addedUid).get("pole_number"));
    }

    @Test
    public void notAPackageAndUploadWhileSignedOutChangeNothing() throws Exception {
        MainActivity activity = Screens.launch();
        File text = new File(activity.getCacheDir(), "notes.txt");
        // Text that resembles client.ini but is not a zip must be refused without changing
        // anything.
        Files.writeString(text.toPath(), "[sync]\nendpoint=https://localhost/\n");
        pick(activity, text);
        Screens.until(() -> Screens.find(activity, "Configuration not installed") != null);
        assertTrue(Screens.text(activity).contains("Not a STARhand configuration package."));
        assertTrue(StarConfiguration.syncDisabled(activity));
        // Without an installed package, the bundled asset is what open() still returns for
        // extension-fields.tsv.
        assertEquals(new String(StarConfiguration.bytes(activity.getAssets().open("extension-fields.tsv"), 1 << 20)),
                new String(StarConfiguration.bytes(StarConfiguration.open(activity, "extension-fields.tsv"), 1 << 20)));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Screens.click(activity, "Back to Home");
        // A package with a file the app does not know is refused as a whole.
        pick(activity, zip(activity, Map.of("client.ini", "[sync]\nendpoint=https://localhost:1/star\n".getBytes(),
                "notes.txt", "x".getBytes())));
        Screens.until(() -> Screens.find(activity, "Configuration not installed") != null);
        assertTrue(Screens.text(activity).contains("Unknown file in configuration: notes.txt"));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Screens.click(activity, "Back to Home");

        install(activity, configuration(server.endpoint, CustomFieldsTest.TSV), false);
        long id = record(activity.store, "P-9");
        // A valid package is installed but nobody signs in, so the upload stops before contacting
        // the server: the draft stays and the server gets no records.
        Screens.click(activity, "Sync upload");
        assertTrue(Screens.text(activity).contains("Sign in to the STAR Server before uploading."));
        assertEquals(List.of(id), activity.store.ids());
        assertTrue(server.records().isEmpty());
    }

    /**
     * Creates a draft with fixed values M-1 and North Grid and sets only its pole number; returns
     * the draft id.
     */
    private static long record(DraftStore store, String pole) {
        long id = store.create("M-1", "North Grid");
        store.save(id, Map.of("pole_number", pole));
        return id;
    }

    @Test
    public void wireFormatRoundTripsAndRejectsMalformedBodies() throws Exception {
        // Covers a space, the separators & and =, a literal %, a non-ASCII letter, + and ~, and an
        // empty value.
        String[] pairs = {"id", "a b&c=d%é+~", "pin", ""};
        // Each UTF-8 byte outside the unreserved set is percent-encoded, a space becomes %20, ~
        // stays as it is, and an empty value leaves a bare "pin=".
        assertEquals("id=a%20b%26c%3Dd%25%C3%A9%2B~&pin=",
                new String(encode(pairs), StandardCharsets.US_ASCII));
        assertArrayEquals(pairs, SyncClient.decodeWire(encode(pairs)));
        // An empty body decodes to no pairs.
        assertEquals(0, SyncClient.decodeWire(new byte[0]).length);
        // A null value is refused, and the message names its key.
        assertEquals("Missing sync field: id",
                assertThrows(IOException.class, () -> encode("id", null)).getMessage());
        // Each is malformed: a key with no =, a bad hex digit, a truncated UTF-8 sequence, an
        // empty key, and a trailing &.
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
        // A wrong API key is refused with 403 before the credentials count, and the server's text
        // becomes the exception message.
        SyncClient stranger = new SyncClient(new SyncAuthentication.Config(server.endpoint, "OTHER"));
        refused = assertThrows(SyncClient.HttpError.class, () -> stranger.authenticate("JDOE", "1234"));
        assertEquals(403, refused.status);
        assertEquals("Unknown API key.", refused.getMessage());
    }

    @Test
    public void uploadPlanChecksTheDigestAndListsConflicts() throws Exception {
        // 64 hex characters, the length of a SHA-256 digest written in hex.
        String digest = "ab".repeat(32);
        // Entries prefixed "conflict." move into plan[1] as uid and pole pairs with the prefix
        // dropped; the rest stay in plan[0] in order. The uppercase digest still matches, so the
        // comparison ignores case.
        String[][] plan = SyncClient.prepareUploadPlan(new String[] {"conflict.U1", "P-7", "id", "9",
                "sha256", digest.toUpperCase()}, digest);
        assertArrayEquals(new String[] {"id", "9", "sha256", digest.toUpperCase()}, plan[0]);
        assertArrayEquals(new String[] {"U1", "P-7"}, plan[1]);
        // A different digest is refused, and so is a reply that has no id.
        assertThrows(IOException.class, () -> SyncClient.prepareUploadPlan(
                new String[] {"id", "9", "sha256", "cd".repeat(32)}, digest));
        assertThrows(IOException.class, () -> SyncClient.prepareUploadPlan(
                new String[] {"sha256", digest}, digest));
        // Declining to replace becomes a "skip" decision keyed by "decision." plus the UID.
        assertArrayEquals(new String[] {"decision.U1", "skip"}, SyncClient.uploadDecision("U1", false));
    }

    @Test
    public void clientIniGivesSectionKeysAndRejectsBadLines() throws Exception {
        // Includes a byte-order mark, comments starting with ; and #, a CRLF line end, spaces
        // around =, an = inside a value and a blank line.
        byte[] ini = ("\uFEFF; STAR\n[sync]\r\nendpoint = https://localhost/star-sync\napiKey=K=1\n\n"
                + "[device]\n# flags\nedm_enabled=true\n").getBytes(StandardCharsets.UTF_8);
        // Entries come out flattened as section.key and value pairs, in file order, with the value
        // split at the first = only.
        assertArrayEquals(new String[] {"sync.endpoint", "https://localhost/star-sync", "sync.apiKey", "K=1",
                "device.edm_enabled", "true"}, SyncClient.parseClientIni(ini));
        // Refused in turn: a line with no =, a key before any section, a duplicate key, an empty
        // section name and an empty key.
        for (String bad : new String[] {"[sync]\nendpoint", "key=1", "[sync]\na=1\na=2", "[]\na=1", "[sync]\n=1"}) {
            IOException e = assertThrows(IOException.class,
                    () -> SyncClient.parseClientIni(bad.getBytes(StandardCharsets.UTF_8)));
            assertTrue(e.getMessage(), e.getMessage().startsWith("Invalid client configuration at line"));
        }
    }
}
