/*
 * Runs each export from the home screen end to end under Robolectric: Excel workbook, GeoPackage,
 * Access database and PDF report. Each file is saved through the Saved content provider, which
 * answers the document picker. records() builds two completed inspections, export() clicks through
 * the dialogs, answers the ACTION_CREATE_DOCUMENT request and waits for the summary, and each test
 * then opens the file with a reader for its format. Further tests cover the export rule XML reader
 * and validator, failure messages, sharing a report by mail, and pruning of old temporary export
 * folders.
 */
package com.welrenix.starhand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.widget.ListView;

import com.healthmarketscience.jackcess.Database;
import com.healthmarketscience.jackcess.DatabaseBuilder;
import com.healthmarketscience.jackcess.Row;
import com.healthmarketscience.jackcess.Table;
import com.healthmarketscience.jackcess.complex.Attachment;
import com.healthmarketscience.jackcess.complex.ComplexValueForeignKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ExportTest {
    private static final String SAVED = "com.welrenix.starhand.test.saved";
    private MainActivity activity;
    private byte[] photo;

    /** The document picker's side: documents kept as files, with the rename DocumentsContract asks for. */
    public static final class Saved extends ContentProvider {
        /**
         * Assigned in start before each test. It is static because
         * Robolectric.setupContentProvider creates the provider instance itself.
         */
        static File folder;

        @Override public boolean onCreate() { return true; }
        /**
         * Answers only the display name, taken from the URI's last segment, whatever columns are
         * asked for.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[]{uri.getLastPathSegment()});
            return cursor;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The document is the file in folder named by the URI's last segment. parseMode turns
            // the mode string into open flags, so a "w" open creates the file.
            return ParcelFileDescriptor.open(new File(folder, uri.getLastPathSegment()), ParcelFileDescriptor.parseMode(mode));
        }
        /**
         * Handles the DocumentsContract rename call: it renames the file to the requested display
         * name and returns the new document URI under "uri". The delivery test needs this rename
         * to see "Records" become "Records.xlsx".
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Uri from = extras.getParcelable("uri");
            String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
            new File(folder, from.getLastPathSegment()).renameTo(new File(folder, name));
            Bundle out = new Bundle();
            out.putParcelable("uri", document(name));
            return out;
        }
        /**
         * The remaining provider operations are not reached by these tests and do nothing.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    /**
     * Builds a content URI under SAVED whose last segment is the file name inside Saved.folder.
     */
    static Uri document(String name) {
        return new Uri.Builder().scheme("content").authority(SAVED).appendPath(name).build();
    }

    @Before
    public void start() throws IOException {
        activity = Screens.launch();
        Robolectric.setupContentProvider(Saved.class, SAVED);
        // Each test gets a fresh temporary folder, so files saved in one test never appear in
        // another.
        Saved.folder = Files.createTempDirectory("saved").toFile();
        // An 8 by 8 solid blue PNG serves as the photo. Its exact bytes are compared later with
        // what each export stored.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        photo = png.toByteArray();
    }

    /** Two completed records: P-100 with a photo, a decay drawing and GPS; P-200 rejected, without them. */
    private void records() {
        DraftStore store = activity.store;
        long first = record(store, "P-100", "");
        // Only P-100 gets coordinates, a photo and drawing strokes, so P-200 covers the records
        // that have none.
        store.saveCoordinates(first, 46.860205, -121.7613, new String[0]);
        store.savePhoto(first, 1, "image/png", photo);
        store.save(first, Map.of("drawing_strokes", "8|200,200 824,824"));
        store.complete(first);
        store.complete(record(store, "P-200", "REJECT"));
    }

    private static long record(DraftStore store, String pole, String disposition) {
        long id = store.create("MAP-7", "Acme Power");
        // Map.of takes at most ten pairs, so the remaining values go into a mutable HashMap copy.
        Map<String, String> values = new HashMap<>(Map.of("pole_number", pole, "job_number", "J-42",
                "inspector", "Pat Doe", "vintage", "1985", "species", "SP", "preservative", "CCA", "class", "4",
                "height", "40", "original", "38", "inspection_method", "Sound"));
        values.put("disposition", disposition);
        // EDM is stored as text here. Later checks expect it as the number 1200 in the Excel cell,
        // the GeoPackage column and the Access column.
        values.put("EDM", "1200");
        values.put("notes", "Notes of " + pole);
        store.save(id, values);
        return id;
    }

    /** Runs an export from its home page button with Save checked and saves it as name; returns the summary. */
    private String export(String button, String name, Runnable options) {
        Screens.click(activity, button);
        // The positive press confirms the dialog opened by the button. options then makes any
        // further choices before the picker is expected.
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        options.run();
        Intent picker = awaitStarted();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        // Answers the picker as though the user had chosen document(name).
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document(name)));
        // The export finishes in the background, so this waits until the status text no longer
        // starts with "Saving".
        Screens.until(() -> !Screens.text(activity).startsWith("Saving"));
        assertTrue(Screens.text(activity), Screens.text(activity).startsWith("File saved"));
        return Screens.text(activity);
    }

    /**
     * Runs an export with no extra options and returns the file the provider wrote.
     */
    private File export(String button, String name) {
        export(button, name, () -> { });
        return new File(Saved.folder, name);
    }

    /**
     * Polls until an activity start is recorded or the screen reports a failure, and fails with
     * the screen text in the second case. The one-element array lets the lambda hand the intent
     * out.
     */
    private Intent awaitStarted() {
        Intent[] started = new Intent[1];
        Screens.until(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null
                || Screens.text(activity).contains("failed"));
        if (started[0] == null) fail(Screens.text(activity));
        return started[0];
    }

    @Test
    public void excelSheetHoldsTheEnabledFieldsAndOneRowPerRecord() throws IOException {
        records();
        String sheet = null;
        try (ZipInputStream zip = new ZipInputStream(Files.newInputStream(export("Excel export", "out.xlsx").toPath()))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; )
                if (entry.getName().equals("xl/worksheets/sheet1.xml")) sheet = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The non-greedy pattern takes each row element separately, in sheet order.
        List<String> rows = Pattern.compile("<row .*?</row>").matcher(sheet).results().map(java.util.regex.MatchResult::group).toList();
        // One header row plus one row per record gives 3.
        assertEquals(3, rows.size());
        assertTrue(rows.get(0).contains(">Job Number<") && rows.get(0).contains(">Pole Number<") && rows.get(0).contains(">Notes<"));
        assertTrue(rows.get(1).contains(">P-100<") && rows.get(1).contains(">46.860205<") && rows.get(1).contains(">-121.7613<") && rows.get(1).contains("<v>1200</v>"));
        assertTrue(rows.get(2).contains(">P-200<") && rows.get(2).contains(">REJECT<") && rows.get(2).contains(">Completed<"));
        // The header row is frozen, and the autofilter covers A1:Z3, which is 26 columns across
        // the 3 rows.
        assertTrue(sheet.contains("state=\"frozen\"") && sheet.contains("<autoFilter ref=\"A1:Z3\"/>"));
    }

    @Test
    public void geoPackageHoldsOnePointFeaturePerRecordWithItsImages() {
        records();
        File file = export("GeoPackage export", "out.gpkg");
        try (SQLiteDatabase gpkg = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
             Cursor check = gpkg.rawQuery("PRAGMA integrity_check", null);
             Cursor keys = gpkg.rawQuery("PRAGMA foreign_key_check", null);
             Cursor features = gpkg.rawQuery("SELECT pole_number, disposition, EDM, geom, image_1, substr(decay_diagram, 1, 2), length(decay_diagram) "
                     + "FROM Inspections ORDER BY fid", null)) {
            // integrity_check returns the single row "ok", and foreign_key_check returns no rows,
            // for a consistent file.
            assertTrue(check.moveToFirst() && "ok".equals(check.getString(0)) && !keys.moveToFirst());
            // Inspections must be registered as a features table in spatial reference 4326, the
            // WGS 84 longitude and latitude system.
            assertEquals("features 4326", DatabaseUtils.stringForQuery(gpkg,
                    "SELECT data_type || ' ' || srs_id FROM gpkg_contents WHERE table_name='Inspections'", null));
            assertEquals(2, features.getCount());
            features.moveToFirst();
            assertEquals("P-100", features.getString(0));
            assertEquals(1200, features.getInt(2));
            // The GeoPackage header here is 8 bytes with no envelope. It is followed by WKB's
            // 1-byte order and 4-byte type, which puts x (longitude) at offset 13 and y (latitude)
            // at offset 21.
            ByteBuffer point = ByteBuffer.wrap(features.getBlob(3)).order(ByteOrder.LITTLE_ENDIAN);
            assertEquals("GP", new String(features.getBlob(3), 0, 2, StandardCharsets.US_ASCII));
            assertEquals(-121.7613, point.getDouble(13), 1e-9);
            assertEquals(46.860205, point.getDouble(21), 1e-9);
            // The photo column holds the PNG bytes unchanged.
            assertArrayEquals(photo, features.getBlob(4));
            // The decay diagram is a BMP: its blob starts with "BM" and has this exact length.
            assertEquals("BM 4194358", new String(features.getBlob(5), StandardCharsets.US_ASCII) + " " + features.getInt(6));
            features.moveToNext();
            assertEquals("P-200 REJECT", features.getString(0) + " " + features.getString(1));
            // The rejected record has no point, no image and no diagram, and each is stored as SQL
            // NULL.
            assertTrue(features.isNull(3) && features.isNull(4) && features.isNull(5));
        }
    }

    @Test
    public void accessDatabaseHoldsOneRowPerRecordWithItsAttachments() throws IOException {
        records();
        File file = export("Access export", "out.accdb");
        try (Database database = new DatabaseBuilder(file).setReadOnly(true).open()) {
            Table table = database.getTable("Inspections");
            assertEquals(2, table.getRowCount());
            var rows = table.iterator();
            Row first = rows.next(), second = rows.next();
            assertEquals("P-100 J-42 1200", first.getString("pole_number") + " " + first.getString("job_number") + " " + first.getInt("EDM"));
            assertEquals("46.860205 -121.7613", first.get("latitude") + " " + first.get("longitude"));
            // Images are Access attachment fields. P-100's photo is attached as image_1.png with
            // identical bytes.
            List<Attachment> images = ((ComplexValueForeignKey) first.get("image_1")).getAttachments();
            assertEquals("image_1.png", images.get(0).getFileName());
            assertArrayEquals(photo, images.get(0).getFileData());
            // The decay drawing is attached as a BMP file.
            assertEquals("decay_diagram.bmp", ((ComplexValueForeignKey) first.get("decay_diagram")).getAttachments().get(0).getFileName());
            assertEquals("P-200 REJECT", second.getString("pole_number") + " " + second.getString("disposition"));
            // For P-200 the attachment field is present but holds an empty list.
            assertTrue(((ComplexValueForeignKey) second.get("image_1")).getAttachments().isEmpty());
        }
    }

    @Test
    public void reportPagesCarryTheRecordsOverTheChosenForm() throws IOException {
        records();
        // The second positive press accepts the report options unchanged, so both records are
        // reported.
        String summary = export("PDF report", "all.pdf", () -> Screens.press(AlertDialog.BUTTON_POSITIVE));
        assertTrue(summary, summary.contains("2 records exported to 1 PDF pages."));
        Bitmap page = onlyPage(new File(Saved.folder, "all.pdf"));
        // The page decodes to 4200 by 2550 pixels. In the full report, a pixel near its
        // bottom-left corner is cream.
        assertTrue(cream(page.getPixel(20, 2530)));
        // Pole # values of the first and second record blocks, and the first record's diagram centre.
        assertTrue(dark(page, 26, 111, 112, 132) && dark(page, 26, 237, 112, 258) && dark(page, 926, 156, 930, 160));

        summary = export("PDF report", "rejects.pdf", () -> {
            // Choosing w/ PARTIAL and Reject leaves only P-200, which then fills the first record
            // block. P-200 has no diagram.
            Screens.click(activity, "w/ PARTIAL");
            Screens.click(activity, "Reject");
            Screens.press(AlertDialog.BUTTON_POSITIVE);
        });
        assertTrue(summary, summary.contains("1 records exported to 1 PDF pages."));
        page = onlyPage(new File(Saved.folder, "rejects.pdf"));
        // This selection prints over a different form, so that corner pixel is not cream.
        assertFalse(cream(page.getPixel(20, 2530)));
        assertTrue(dark(page, 26, 111, 112, 132));
        assertFalse(dark(page, 26, 237, 112, 258) || dark(page, 926, 156, 930, 160));
        // The w/ PARTIAL choice is remembered in preferences as report_partial.
        assertTrue(activity.preferences().getBoolean("report_partial", false));
    }

    @Test
    public void deliverySavesUnderTheExtensionSharesToMailAndPrunes() throws IOException {
        records();
        File root = new File(activity.getFilesDir(), "temporary-exports");
        File old = new File(root, "star-123"), recent = new File(root, "star-456");
        assertTrue(old.mkdirs() && recent.mkdirs());
        // Ages of 8 and 6 days put one folder on each side of the pruning age the export applies.
        // Afterwards only star-456 is left.
        old.setLastModified(System.currentTimeMillis() - 8L * 24 * 3600 * 1000);
        recent.setLastModified(System.currentTimeMillis() - 6L * 24 * 3600 * 1000);

        Screens.click(activity, "Excel export");
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Intent picker = awaitStarted();
        // The picker proposes a file name and carries the xlsx MIME type.
        assertEquals("Example STAR Records.xlsx", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", picker.getType());
        // The user picks a document named "Records" with no extension. It must end up as
        // Records.xlsx through the provider's rename, and it starts with the ZIP signature "PK".
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(document("Records")));
        Screens.until(() -> Screens.text(activity).startsWith("File saved"));
        assertEquals("PK", new String(Files.readAllBytes(new File(Saved.folder, "Records.xlsx").toPath()), 0, 2, StandardCharsets.US_ASCII));
        assertArrayEquals(new String[]{"star-456"}, root.list());

        // Registers a Gmail compose activity for PDF sends and declares printing support before
        // the report is shared.
        ResolveInfo gmail = new ResolveInfo();
        gmail.activityInfo = new ActivityInfo();
        gmail.activityInfo.packageName = "com.google.android.gm";
        gmail.activityInfo.name = "Compose";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND)
                .setPackage("com.google.android.gm").setType("application/pdf"), gmail);
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PRINTING, true);
        share("Gmail");
        Intent mail = awaitStarted();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The mail subject carries the report text and the job number.
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).contains(" - STAR Report file attached - Job# "));
        try (InputStream attached = activity.getContentResolver().openInputStream(mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))) {
            // The attached stream is a PDF 1.4 file.
            assertEquals("%PDF-1.4", new String(attached.readNBytes(8), StandardCharsets.US_ASCII));
        }
    }

    /** Runs the report with Share only and taps the destination. */
    private void share(String destination) {
        Screens.click(activity, "PDF report");
        // Tapping Save and then Share switches the delivery to Share only.
        Screens.click(activity, "Save");
        Screens.click(activity, "Share");
        // The two positive presses confirm the export dialog and then the report options.
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Screens.until(() -> Screens.text(activity).contains("records exported"));
        // Clicks the list entry whose text equals destination.
        ListView list = Screens.alert().getListView();
        for (int item = 0; item < list.getCount(); item++)
            if (destination.equals(list.getItemAtPosition(item).toString())) list.performItemClick(null, item, item);
        Screens.idle();
    }

    @Test
    public void exportsWithoutSavedRecordsOrWithABadRuleFileGiveTheMessageAndNoFile() throws IOException {
        // A draft that was created but never completed does not count as a saved record.
        activity.store.create("", "Acme Power");
        assertEquals("There are no saved inspection records to export.", failure("PDF report", true));
        File installed = new File(activity.getFilesDir(), "configuration/ExcelExportFields.xml");
        assertTrue(installed.getParentFile().mkdirs());
        // This installed rule file uses the unknown attribute "sheet". It overrides the bundled
        // asset and makes the Excel export fail.
        Files.writeString(installed.toPath(), "<Export format=\"excel\" sheet=\"Poles\"/>");
        assertEquals("Unknown export XML option.", failure("Excel export", false));
        // After both failures, the temporary export folder exists but holds nothing.
        assertArrayEquals(new String[0], new File(activity.getFilesDir(), "temporary-exports").list());
    }

    /**
     * Returns the second line of the failure text, which is the message under the "Export failed"
     * heading, then dismisses the dialog.
     */
    private String failure(String button, boolean options) {
        Screens.click(activity, button);
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        if (options) Screens.press(AlertDialog.BUTTON_POSITIVE);
        Screens.until(() -> Screens.text(activity).startsWith("Export failed"));
        String message = Screens.text(activity).split("\n")[1];
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        return message;
    }

    @Test
    public void fieldRulesFollowTheXmlAndTheirChecks() throws IOException {
        // rules flattens the file into four sheet settings followed by source, name and width
        // triples for enabled fields. The fourth setting is not in the XML and comes out "true".
        // Notes is disabled and dropped, while EDM, absent from the XML, still appears with name
        // EDM and width 22.
        assertArrayEquals(new String[]{"Poles", "saved", "false", "true", "pole_number", "Pole", "9", "EDM", "EDM", "22"},
                rules("<!-- c --><Export format=\"excel\" name=\"Poles\" records=\"saved\" freezeHeader=\"false\">"
                        + "<Field source=\"pole_number\" name=\"Pole\" width=\"9\"/>"
                        + "<Field source=\"notes\" name=\"Notes\" enabled=\"false\"/></Export>\n", false));
        // With EDM disabled, the Access rules hold only the four sheet settings.
        assertEquals(4, rules("<Export format=\"access\"><Field source=\"EDM\" name=\"E\" enabled=\"false\"/></Export>", true).length);
        for (String[] bad : new String[][]{
                {"<Export format=\"access\"/>", "Export XML format does not match the selected export."},
                {"<Export format=\"excel\" records=\"some\"/>", "Export records must be all or saved."},
                {"<Export format=\"excel\" autoFilter=\"yes\"/>", "Invalid export XML boolean."},
                {"<Export format=\"excel\"><Field source=\"a\" label=\"b\"/></Export>", "Unknown export XML option."},
                {"<Export format=\"excel\"/><Export/>", "Unexpected export XML content."},
                {"<Export format=\"excel\"><Field source=\"a\" name=\"b\">x</Field></Export>", "Cannot read ExcelExportFields.xml."}}) {
            // Each bad file must throw an IOException carrying exactly the paired message.
            try {
                rules(bad[0], false);
                fail(bad[0]);
            } catch (IOException expected) {
                assertEquals(bad[1], expected.getMessage());
            }
        }
        // The bundled rule files must pass both the reader and the validator.
        for (String name : new String[]{"ExcelExportFields.xml", "AccessExportFields.xml"}) {
            boolean access = name.startsWith("Access");
            DataExport.validateRules(DataExport.rules(activity.getAssets().open(name), name, access), access);
        }
        // A width of 0, a name already used by the EDM field, and an empty source are each
        // refused.
        for (String[] bad : new String[][]{{"pole_number", "Pole", "0"}, {"pole_number", "EDM", "9"}, {"", "Pole", "9"}}) {
            try {
                DataExport.validateRules(new String[]{"Poles", "all", "true", "true", bad[0], bad[1], bad[2], "EDM", "EDM", "22"}, false);
                fail(String.join(",", bad));
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().startsWith("Export field"));
            }
        }
    }

    /**
     * The file name passed with the XML follows the access flag, as the export itself names the
     * rule files.
     */
    private static String[] rules(String xml, boolean access) throws IOException {
        return DataExport.rules(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
                access ? "AccessExportFields.xml" : "ExcelExportFields.xml", access);
    }

    /** The single page's JPEG of a report, after checking the PDF's page tree. */
    private static Bitmap onlyPage(File pdf) throws IOException {
        byte[] data = Files.readAllBytes(pdf.toPath());
        String text = new String(data, StandardCharsets.ISO_8859_1);
        // The page tree holds exactly one page, referenced as object 3.
        assertTrue(text.startsWith("%PDF-1.4") && text.endsWith("%%EOF\n") && text.contains("/Count 1 /Kids [3 0 R ]"));
        // The page is one 4200 by 2550 JPEG. The match ends at the first byte of the stream data,
        // and group 1 gives its length.
        Matcher image = Pattern.compile("/Width 4200 /Height 2550 .*?/DCTDecode /Length (\\d+) >>\nstream\n").matcher(text);
        assertTrue(image.find());
        // Decodes the JPEG straight out of the PDF bytes.
        Bitmap page = BitmapFactory.decodeByteArray(data, image.end(), Integer.parseInt(image.group(1)));
        assertEquals(4200, page.getWidth());
        return page;
    }

    /**
     * A red value above 245 with blue below 245 marks a warm off-white; pure white fails, because
     * its blue is 255.
     */
    private static boolean cream(int color) {
        return Color.red(color) > 245 && Color.blue(color) < 245;
    }

    /** Whether any pixel in the rectangle, given in page points, is dark. */
    private static boolean dark(Bitmap page, float left, float top, float right, float bottom) {
        // 4200 pixels span 1008 points, about 4.17 pixels per point, so a left edge of 26 points
        // starts at pixel 108.
        float scale = 4200 / 1008f;
        for (int y = (int) (top * scale); y < bottom * scale; y++)
            for (int x = (int) (left * scale); x < right * scale; x++)
                if (Color.red(page.getPixel(x, y)) < 100) return true;
        return false;
    }
}
