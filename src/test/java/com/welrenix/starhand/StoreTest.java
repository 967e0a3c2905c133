/*
 * Checks backup, restore, the archive's reference data and the DraftStore rules through
 * MainActivity. Results are read either from the activity's store or by opening the SQLite files
 * directly. Drafts are written straight into the store by inspection() instead of through the
 * pages, then the home page is navigated to. File pickers are answered by catching the intent the
 * activity started for a result and replying with a file Uri. Work that ends on other threads is
 * awaited with Screens.until, and the archive file is found by the name held in backup_state row
 * 1.
 */
package com.welrenix.starhand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

/** Backup, restore and the archive's reference data, run from MainActivity's home page. */
@RunWith(RobolectricTestRunner.class)
public class StoreTest {
    /**
     * The same message is expected for a plain text file and for an SQLite file that lacks the
     * archive's tables.
     */
    private static final String INVALID = "The selected file is not a valid STAR backup.";

    /** A draft as the job header and the Pole Info page save it, opened as MainActivity's current one. */
    private static long inspection(MainActivity activity, String pole, Map<String, String> fields) {
        long id = activity.store.create("", "ACME");
        // The header fields and the page fields are saved in two calls, in the order the job
        // header and Pole Info pages save them.
        activity.store.save(id, Map.of("job_number", "J-7", "inspector", "Ann", "pole_number", pole));
        activity.store.save(id, fields);
        // Setting draftId makes this draft the current one, and navigating home shows it there.
        activity.draftId = id;
        activity.navigate("home");
        return id;
    }

    /** Answers the picker MainActivity started with the given document. */
    private static void pick(MainActivity activity, File document) {
        ShadowActivity shadow = shadowOf(activity);
        // The lambda can only capture effectively final locals, so a one-element array carries the
        // polled intent out of it.
        ShadowActivity.IntentForResult[] started = new ShadowActivity.IntentForResult[1];
        // The picker may be started only after work posted back to the looper, so it is polled
        // rather than read once.
        Screens.until(() -> (started[0] = shadow.getNextStartedActivityForResult()) != null);
        // Replying RESULT_OK with the file's Uri as the data mirrors what a document picker
        // returns.
        shadow.receiveResult(started[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(document)));
        Screens.idle();
    }

    private static String restore(MainActivity activity, File backup) {
        Screens.click(activity, "Restore");
        pick(activity, backup);
        assertEquals("Restore backup?", shadowOf(Screens.alert()).getTitle().toString());
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        // This waits for the result dialog, whose title starts "Restore " for both success and
        // failure. The returned string is "title: message".
        Screens.until(() -> shadowOf(Screens.alert()).getTitle().toString().startsWith("Restore "));
        return shadowOf(Screens.alert()).getTitle() + ": " + shadowOf(Screens.alert()).getMessage();
    }

    private static String poles(MainActivity activity) {
        StringBuilder poles = new StringBuilder();
        // The pole numbers are listed in the order ids() returns, joined by single spaces.
        for (long id : activity.store.ids()) poles.append(activity.store.loadFields(id).get("pole_number")).append(' ');
        return poles.toString().trim();
    }

    private static File archive(MainActivity activity) {
        String name = DatabaseUtils.stringForQuery(activity.store.getReadableDatabase(),
                "SELECT archive FROM backup_state WHERE id=1", null);
        // The archive lives under files/star-backup, under the name recorded in row 1 of
        // backup_state.
        return new File(new File(activity.getFilesDir(), "star-backup"), name);
    }

    private static SQLiteDatabase open(File file) {
        // The file is opened read-only so that the checks cannot change it.
        return SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
    }

    @Test
    public void firstUseSeedsTheArchiveAndThePickersShowTheReferenceData() {
        MainActivity activity = Screens.launch();
        Screens.click(activity, "Timesheet");
        // The archive file is expected to exist with its reference sets seeded once the Timesheet
        // prompt has been accepted.
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        try (SQLiteDatabase archive = open(archive(activity))) {
            assertEquals(9, DatabaseUtils.longForQuery(archive, "SELECT count(*) FROM reference_sets", null));
            assertEquals("asset:1:7", DatabaseUtils.stringForQuery(archive, "SELECT version FROM reference_sets WHERE id=7", null));
            assertEquals("Western Larch", DatabaseUtils.stringForQuery(archive,
                    "SELECT label FROM pole_species WHERE set_id=7 AND code='WL'", null));
            assertEquals(27, DatabaseUtils.longForQuery(archive, "SELECT count(*) FROM construction_codes WHERE set_id=6", null));
            assertEquals(35, DatabaseUtils.longForQuery(archive,
                    "SELECT groundline_min_in FROM circumference_references WHERE species='SP' AND class='3' AND height_ft=40", null));
        }
        long id = inspection(activity, "P-1", Map.of());
        Screens.click(activity, "Current inspection");
        Screens.click(activity, "Species additional information");
        // Items read as the code, two spaces, then the label. Tapping one stores only the code.
        List<CharSequence> items = List.of(shadowOf(Screens.alert()).getItems());
        assertTrue(items.toString(), items.contains("WL  Western Larch"));
        shadowOf(Screens.alert()).clickOnItem(items.indexOf("WL  Western Larch"));
        assertEquals("WL", activity.store.loadFields(id).get("species"));
    }

    @Test
    public void backupSavesTheRecordsAndTheirDrawings() {
        MainActivity activity = Screens.launch();
        // The first draft has drawing strokes so that the backup must carry a rendered drawing for
        // it.
        long first = inspection(activity, "P-1", Map.of("drawing_strokes", "30|300,300 700,700"));
        inspection(activity, "P-2", Map.of("species", "DF"));
        activity.navigate("home");
        Screens.click(activity, "Backup");
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        File saved = new File(activity.getCacheDir(), "saved.starbackup");
        pick(activity, saved);
        // The wait ends once the chosen file has content and no "Saving" text remains on screen.
        Screens.until(() -> saved.length() > 0 && !Screens.text(activity).contains("Saving"));
        try (SQLiteDatabase backup = open(saved)) {
            assertEquals("P-1 P-2", DatabaseUtils.stringForQuery(backup,
                    "SELECT group_concat(pole_number,' ') FROM (SELECT pole_number FROM inspections ORDER BY id)", null));
            assertEquals("DF", DatabaseUtils.stringForQuery(backup, "SELECT species FROM inspections WHERE id<>?",
                    new String[]{Long.toString(first)}));
            String drawing = DatabaseUtils.stringForQuery(backup, "SELECT drawing_path FROM inspections WHERE id=?",
                    new String[]{Long.toString(first)});
            assertTrue(drawing, drawing.matches("android/decay-.*\\.bmp"));
            // The asset stored at the drawing's path must begin with the BMP signature bytes 42 4D
            // and have exactly this length.
            assertEquals(4194358, DatabaseUtils.longForQuery(backup,
                    "SELECT length(data) FROM star_backup_assets WHERE path=? AND hex(substr(data,1,2))='424D'", new String[]{drawing}));
            // SQLite's delete journal mode keeps the backup as one self-contained file with no
            // write-ahead log beside it.
            assertEquals("delete", DatabaseUtils.stringForQuery(backup, "PRAGMA journal_mode", null));
        }
    }

    @Test
    public void restoreReplacesTheLocalRecords() throws Exception {
        MainActivity activity = Screens.launch();
        inspection(activity, "P-1", Map.of());
        inspection(activity, "P-2", Map.of("species", "DF"));
        File backup = new File(activity.getCacheDir(), "other.starbackup");
        // The backup is written directly before P-3 exists, so a successful restore must drop P-3.
        StarBackup.write(activity, backup);
        inspection(activity, "P-3", Map.of());
        assertEquals("P-1 P-2 P-3", poles(activity));
        assertEquals("Restore complete: The selected STAR backup replaced your local records.", restore(activity, backup));
        assertEquals("P-1 P-2", poles(activity));
        // After a restore the archive has the same length as the backup it was taken from.
        assertEquals(backup.length(), archive(activity).length());
        // The result dialog is dismissed before the home page text is read.
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(Screens.text(activity), Screens.text(activity).contains("Current inspection: Pole # P-2 (draft)"));
        // The restored draft is still the open one when the app starts again.
        assertEquals(activity.draftId, Screens.launch().draftId);
        Screens.click(activity, "Current inspection");
        assertNotNull(Screens.find(activity, "P-2"));
    }

    @Test
    public void restoringAFileThatIsNotAStarBackupLeavesTheRecords() throws Exception {
        MainActivity activity = Screens.launch();
        inspection(activity, "P-1", Map.of());
        File text = new File(activity.getCacheDir(), "notes.starbackup");
        Files.writeString(text.toPath(), "Pole P-1 looked fine.\n");
        assertEquals("Restore failed: " + INVALID, restore(activity, text));
        // An SQLite file without the archive's tables fails the same way.
        File other = new File(activity.getCacheDir(), "other.sqlite");
        // This creates an empty SQLite database, a valid SQLite file without any of the archive's
        // tables.
        SQLiteDatabase.openOrCreateDatabase(other, null).close();
        // The failure dialog from the first attempt is closed before the second restore is
        // started.
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Restore failed: " + INVALID, restore(activity, other));
        assertEquals("P-1", poles(activity));
        // The star-backup folder is empty after the failed restores.
        assertEquals(0, new File(activity.getFilesDir(), "star-backup").list().length);
    }

    @Test
    public void draftStoreRules() {
        MainActivity activity = Screens.launch();
        DraftStore store = activity.store;
        long id = inspection(activity, "P-1", Map.of());
        assertNull(store.coordinates(id));
        // The first coordinate is the latitude. 91 is out of range and is refused with
        // IllegalArgumentException, and an id with no record gives IllegalStateException.
        store.saveCoordinates(id, 45.5, -122.25, new String[]{"2026-01-01T10:00:00Z", "3.5", "1", "9", "0.8", "1", "1"});
        assertArrayEquals(new double[]{45.5, -122.25}, store.coordinates(id), 0);
        assertThrows(IllegalArgumentException.class, () -> store.saveCoordinates(id, 91, 0, new String[0]));
        assertThrows(IllegalStateException.class, () -> store.saveCoordinates(id + 1, 1, 1, new String[0]));

        // Saving normalises PLSS input: "T03 n" becomes 3N, "r12E" becomes 12E and "07" becomes 7.
        store.save(id, Map.of("header_township", "T03 n", "header_range", "r12E", "header_section", "07"));
        Map<String, String> fields = store.loadFields(id);
        assertEquals("3N 12E 7", fields.get("header_township") + " " + fields.get("header_range") + " " + fields.get("header_section"));
        assertTrue(DraftStore.completePlss(store.load(id)));
        // designation returns "" for a direction letter outside the allowed pair and for township
        // 0, and section returns null for 37. Saving section 40 or an unknown field key throws.
        assertEquals("", DraftStore.designation("3E", "NS"));
        assertEquals("", DraftStore.designation("0N", "NS"));
        assertNull(DraftStore.section("37"));
        assertThrows(IllegalArgumentException.class, () -> store.save(id, Map.of("header_section", "40")));
        assertThrows(IllegalArgumentException.class, () -> store.save(id, Map.of("no_such_field", "1")));
        // Clearing any one of township, range or section makes the PLSS incomplete.
        store.save(id, Map.of("header_township", ""));
        assertFalse(DraftStore.completePlss(store.load(id)));

        // The successor keeps the job number and the range and takes the given customer.
        long next = store.successor(id, "Other", "Ann");
        assertEquals("J-7 12E Other", store.loadFields(next).get("job_number") + " "
                + store.loadFields(next).get("header_range") + " " + store.loadFields(next).get("customer"));
        // A delete succeeds only with the identity of the record itself. Another record's identity
        // leaves it in place, so one record remains.
        assertFalse(store.deleteInspection(next, store.identity(id)));
        assertTrue(store.deleteInspection(next, store.identity(next)));
        assertEquals(1, store.recordsForExport().length);
    }

    @Test
    public void archiveReadsMissingAssetsAndVerifiedCadastralSets() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.click(activity, "Timesheet");
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        // A drawing path with no stored asset yields null rather than an error.
        assertNull(activity.store.drawingBitmap("android/decay-missing.bmp"));
        try (SQLiteDatabase archive = SQLiteDatabase.openDatabase(archive(activity).getPath(), null, SQLiteDatabase.OPEN_READWRITE)) {
            // Only the set with status Verified should be returned; set 11 is Provisional.
            archive.execSQL("INSERT INTO reference_sets VALUES(10,'cadastral','plss-1','county survey','Verified')");
            archive.execSQL("INSERT INTO reference_sets VALUES(11,'cadastral','plss-0','draft','Provisional')");
            archive.execSQL("INSERT INTO cadastral_features VALUES(1,10,3,'N',12,'E',7,'','polygon'),(2,11,3,'N',12,'E',8,'','polygon')");
            // Vertices are inserted out of order. The result lists them by their index, 0 before
            // 1, as lat/lon pairs.
            archive.execSQL("INSERT INTO cadastral_vertices VALUES(1,1,45.5,-122.5),(1,0,45.0,-122.0),(2,0,46.0,-123.0)");
        }
        String[][] features = StarBackup.cadastralFeatures(activity, activity.store.getReadableDatabase());
        // Each row holds township, letter, range, letter, section, the empty column, kind, then
        // the set's label before its version, then the vertex pairs. This is the column order that
        // InspectionRules.cadastral reads.
        assertEquals(1, features.length);
        assertArrayEquals(new String[]{"3", "N", "12", "E", "7", "", "polygon", "county survey", "plss-1",
                "45.0", "-122.0", "45.5", "-122.5"}, features[0]);
    }
}
