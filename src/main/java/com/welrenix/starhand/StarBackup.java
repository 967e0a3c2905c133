/*
 * Manages a backup archive, a separate SQLite file under files/star-backup whose name is stored in
 * row 1 of backup_state in the draft database that DraftStore opens. timesheets creates the
 * archive on first use and runs caller work inside one transaction on it. Read helpers open the
 * archive for a single call to fetch cadastral rows, stored assets or raster checks.
 * clearInspections swaps in a stripped copy and queues the old file in cleared_archives, which
 * cleanClearedMedia later deletes. Setup, restore and export go to native methods, and every
 * method that changes archive files is synchronized on the class.
 */
package com.welrenix.starhand;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.ParcelFileDescriptor;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class StarBackup {
    /**
     * Width and height in pixels of every rendered drawing, so each exported BMP holds 1024 × 1024
     * pixels of 4 bytes each.
     */
    private static final int DRAWING_SIZE = 1024;
    static final String MIME = "application/x-starbackup";
    private static final String MEDIA = "name IN ('drawing_path','photo1','photo2','photo3')";

    static {
        // Static initializers run in textual order, so the library must load here before RECORDS
        // calls the native recordManifest.
        System.loadLibrary("starhand_rules");
    }

    /**
     * The code uses RECORDS[i][0] as a table name when deleting rows, and RECORDS[0][1] as the
     * comma-separated column list of inspections when hashing, with the id column first.
     */
    private static final String[][] RECORDS = recordManifest();

    /**
     * Callback that timesheets runs inside its open transaction. The database it receives is
     * closed as soon as run returns.
     */
    interface TimesheetOperation<T> {
        T run(SQLiteDatabase timesheets);
    }

    private StarBackup() {}

    /**
     * The archive reference is read through a short-lived DraftStore that is closed before the
     * archive itself is opened. If no reference exists yet, an archive is created first.
     */
    static synchronized <T> T timesheets(Context context,
            TimesheetOperation<T> operation) throws IOException {
        File original;
        try (DraftStore store = new DraftStore(context)) {
            original = original(context, store.getWritableDatabase());
        }
        try (SQLiteDatabase timesheets = open(original == null
                ? createTimesheetArchive(context) : original, SQLiteDatabase.OPEN_READWRITE)) {
            // Sets journal_mode to DELETE so the archive stays a single self-contained file.
            useStandaloneJournal(timesheets);
            timesheets.setForeignKeyConstraintsEnabled(true);
            timesheets.beginTransaction();
            try {
                // Only timesheet_ tables from schema.sql are created here, with IF NOT EXISTS
                // added, so an older archive gains any newer timesheet tables on each call. Any
                // other tables are left as they are.
                for (String command : schema(context)) {
                    if (command.startsWith("CREATE TABLE timesheet_")) {
                        timesheets.execSQL(command.replaceFirst(
                                "CREATE TABLE ", "CREATE TABLE IF NOT EXISTS "));
                    }
                }
                T result = operation.run(timesheets);
                // If operation throws, this line is skipped, and endTransaction then rolls back
                // both the operation's changes and any tables created above.
                timesheets.setTransactionSuccessful();
                return result;
            } finally {
                timesheets.endTransaction();
            }
        }
    }

    /**
     * Builds the archive in two steps. First the new file is filled through the draft connection,
     * where it is attached as "archive". Then its name is recorded in backup_state. If either step
     * fails, the file is deleted so that no orphan stays behind.
     */
    private static File createTimesheetArchive(Context context) throws IOException {
        File created = incoming(context);
        boolean committed = false;
        try (DraftStore store = new DraftStore(context)) {
            SQLiteDatabase database = store.getWritableDatabase();
            // ATTACH creates the empty temp file as a database, so initializeArchive can write
            // into archive.* tables in the same transaction as the draft database.
            database.execSQL("ATTACH DATABASE ? AS archive", new Object[]{created.getPath()});
            database.beginTransaction();
            try {
                initializeArchive(context, database);
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (IOException | RuntimeException failure) {
            created.delete();
            throw failure;
        }
        // The INSERT needs id 1 to be free. timesheets only calls this method when original found
        // no row.
        try (DraftStore store = new DraftStore(context)) {
            store.getWritableDatabase().execSQL("INSERT INTO backup_state(id,archive) VALUES(1,?)",
                    new Object[]{created.getName()});
            committed = true;
        } finally {
            if (!committed) created.delete();
        }
        return created;
    }

    static synchronized void clearInspections(Context context, DraftStore store) throws IOException {
        clearInspections(context, store, null);
    }

    /**
     * When expectedToken is given, it must equal the current syncToken, or nothing is cleared.
     * This keeps records that changed after an upload from being deleted.
     */
    static synchronized void clearInspections(Context context, DraftStore store, String expectedToken)
            throws IOException {
        SQLiteDatabase database = store.getWritableDatabase();
        File original = original(context, database);
        File next = null;
        try {
            if (original != null) {
                // The original archive is never edited in place. A copy is stripped instead, so
                // the draft database can switch to it atomically in the transaction below.
                next = incoming(context);
                Files.copy(original.toPath(), next.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
                try (SQLiteDatabase archive = open(next, SQLiteDatabase.OPEN_READWRITE)) {
                    useStandaloneJournal(archive);
                    archive.beginTransaction();
                    try {
                        deleteInspections(archive);
                        archive.execSQL("DELETE FROM star_backup_assets");
                        archive.setTransactionSuccessful();
                    } finally {
                        archive.endTransaction();
                    }
                    // VACUUM cannot run inside a transaction, so it follows the commit. It
                    // rebuilds the copy so the pages freed by the deleted inspections and assets
                    // are dropped from the file.
                    archive.execSQL("VACUUM");
                }
            }
            // The token check, the row deletion and the repointing of backup_state all commit
            // together, or none of them does.
            database.beginTransaction();
            try {
                if (expectedToken != null
                        && !expectedToken.equals(syncToken(context, database))) {
                    throw new IOException("Records changed during sync. Nothing on the device "
                            + "was cleared; upload again.");
                }
                deleteInspections(database);
                database.execSQL("CREATE TABLE IF NOT EXISTS cleared_archives(name TEXT PRIMARY KEY)");
                if (next != null) {
                    database.execSQL("UPDATE backup_state SET archive=? WHERE id=1",
                            new Object[]{next.getName()});
                    // The old archive is only recorded here, not deleted, so the file stays in
                    // place until the transaction commits and cleanClearedMedia runs.
                    database.execSQL("INSERT INTO cleared_archives VALUES(?)",
                            new Object[]{original.getName()});
                }
                database.setTransactionSuccessful();
            } finally {
                database.endTransaction();
            }
        } catch (Throwable failure) {
            if (next != null) {
                try { deleteArchive(next); } catch (IOException ignored) {}
            }
            throw failure;
        }
    }

    static synchronized void cleanClearedMedia(Context context, DraftStore store) throws IOException {
        SQLiteDatabase database = store.getWritableDatabase();
        // Names are collected first so the cursor is closed before rows are deleted from the same
        // table.
        List<String> cleared = new ArrayList<>();
        try (Cursor rows = database.rawQuery(
                "SELECT name FROM cleared_archives", null)) {
            while (rows.moveToNext()) cleared.add(rows.getString(0));
        }
        for (String name : cleared) {
            // The row is only deleted after its file is gone. If deleteArchive throws, the name
            // stays queued and is retried on the next call. An invalid stored name makes
            // archiveFile throw.
            deleteArchive(archiveFile(context, name));
            database.execSQL("DELETE FROM cleared_archives WHERE name=?", new Object[]{name});
        }
        // Matches cache files such as "inspection-capture-12.jpg" or "inspection-import-3.image".
        // Other cache files are kept.
        File[] images = context.getCacheDir().listFiles((directory, name) ->
                name.matches("inspection-(capture-[0-9]+\\.jpg|import-[0-9]+\\.image)"));
        if (images != null) {
            for (File image : images) Files.deleteIfExists(image.toPath());
        }
    }

    private static void deleteInspections(SQLiteDatabase database) {
        // Walks the manifest from the end, so tables listed later are emptied before the ones
        // listed earlier.
        for (int i = RECORDS.length; i-- > 0;) {
            database.execSQL("DELETE FROM " + RECORDS[i][0]);
        }
        // sync_receipts is optional, so it is only cleared if it exists in this database.
        if (tableExists(database, "sync_receipts")) database.execSQL("DELETE FROM sync_receipts");
    }

    private static void deleteArchive(File archive) throws IOException {
        // The journal, WAL and shared-memory sidecars are removed before the main file, which is
        // deleted last. Each file that is missing is skipped.
        for (String suffix : new String[]{"-journal", "-wal", "-shm", ""}) {
            Files.deleteIfExists(new File(archive.getPath() + suffix).toPath());
        }
    }

    private static void useStandaloneJournal(SQLiteDatabase database) throws IOException {
        try (Cursor result = database.rawQuery("PRAGMA journal_mode=DELETE", null)) {
            if (!result.moveToFirst() || !"delete".equalsIgnoreCase(result.getString(0))) {
                throw new IOException("The backup could not be saved as a standalone database.");
            }
        }
    }

    static File incoming(Context context) throws IOException {
        File directory = new File(context.getFilesDir(), "star-backup");
        Files.createDirectories(directory.toPath());
        // createTempFile creates the file empty, so callers either attach it, overwrite it or
        // delete it.
        return File.createTempFile("restored-", ".starbackup", directory);
    }

    private static File original(Context context, SQLiteDatabase database) {
        try (Cursor recorded = database.rawQuery("SELECT archive FROM backup_state WHERE id=1", null)) {
            // Returns null when backup_state has no row 1. A stored name is always passed through
            // archiveFile.
            return recorded.moveToFirst() ? archiveFile(context, recorded.getString(0)) : null;
        }
    }

    private static File archiveFile(Context context, String name) {
        // Only names shaped like "restored-123.starbackup" pass, so a stored value cannot point
        // outside the star-backup directory.
        if (!name.matches("restored-[0-9]+\\.starbackup")) {
            throw new IllegalStateException("Invalid local backup reference.");
        }
        return new File(new File(context.getFilesDir(), "star-backup"), name);
    }

    private static void seedReferences(Context context, SQLiteDatabase database) throws IOException {
        BackupReferences.seed(context, database);
    }

    static String[][] cadastralFeatures(Context context, SQLiteDatabase database) {
        File archive = original(context, database);
        // No archive yields an empty array, never null.
        if (archive == null) return new String[0][];
        List<String[]> rows = new ArrayList<>();
        try (SQLiteDatabase backup = openArchive(archive, true); Cursor cursor = backup.rawQuery(
                "SELECT f.id,f.township,f.township_direction,f.range_number,"
                        + "f.range_direction,f.section,f.side,f.geometry_type,"
                        + "r.provenance,r.version,v.latitude,v.longitude FROM cadastral_features f "
                        + "JOIN reference_sets r ON r.id=f.set_id JOIN cadastral_vertices v "
                        + "ON v.feature_id=f.id WHERE r.verification='Verified' "
                        + "AND r.category='cadastral' ORDER BY f.id,v.sequence", null)) {
            // Rows arrive sorted by feature id and then by vertex sequence, so each change of id
            // starts a new output row. Checking row == null also handles a first feature whose id
            // is 0.
            long feature = 0;
            List<String> row = null;
            while (cursor.moveToNext()) {
                if (row == null || cursor.getLong(0) != feature) {
                    if (row != null) rows.add(row.toArray(new String[0]));
                    row = new ArrayList<>();
                    // Columns 1 to 9 give township through version. A feature with 3 vertices
                    // therefore becomes 9 + 6 = 15 strings, with latitude and longitude pairs in
                    // sequence order.
                    for (int column = 1; column <= 9; column++) row.add(cursor.getString(column));
                    feature = cursor.getLong(0);
                }
                row.add(Double.toString(cursor.getDouble(10)));
                row.add(Double.toString(cursor.getDouble(11)));
            }
            // Emits the last feature. The inner join leaves out features that have no vertices.
            if (row != null) rows.add(row.toArray(new String[0]));
        }
        return rows.toArray(new String[0][]);
    }

    static ParcelFileDescriptor openAsset(Context context, SQLiteDatabase database, String path) {
        // An empty or null path, or a missing archive, yields null instead of a query.
        if (path == null || path.isEmpty()) return null;
        File archive = original(context, database);
        if (archive == null) return null;
        try (SQLiteDatabase backup = openArchive(archive, true);
                SQLiteStatement statement = backup.compileStatement(
                        "SELECT data FROM star_backup_assets WHERE path=?")) {
            statement.bindString(1, path);
            return statement.simpleQueryForBlobFileDescriptor();
        } catch (SQLiteDoneException missing) {
            return null;
        }
    }

    static boolean usesRaster(Context context, SQLiteDatabase database, String path) {
        if (path == null || path.isEmpty()) return false;
        File archive = original(context, database);
        if (archive == null) return false;
        try (SQLiteDatabase backup = openArchive(archive, true)) {
            return usesRaster(backup, path);
        }
    }

    private static boolean usesRaster(SQLiteDatabase database, String path) {
        // The result is true unless some inspection uses this drawing path with strokes or with
        // calculator_layer '1'. An unknown path therefore counts as raster.
        return !exists(database,
                "SELECT 1 FROM inspections WHERE drawing_path=? AND (drawing_strokes<>'' OR calculator_layer='1')",
                path);
    }

    static synchronized void restore(Context context, File backup) throws IOException {
        try (DraftStore store = new DraftStore(context)) {
            restoreArchive(context, store.getWritableDatabase(), backup);
        }
    }

    /**
     * Same as write with withToken false; the returned string is dropped.
     */
    synchronized static void write(Context context, File output) throws IOException {
        write(context, output, false);
    }

    static synchronized String write(Context context, File output,
            boolean withToken) throws IOException {
        try (DraftStore store = new DraftStore(context)) {
            return writeArchive(context, store, store.getWritableDatabase(), output, withToken);
        }
    }

    private static SQLiteDatabase openArchive(File file, boolean readOnly) {
        return open(file, readOnly ? SQLiteDatabase.OPEN_READONLY : SQLiteDatabase.OPEN_READWRITE);
    }

    private static void attachArchive(SQLiteDatabase database, File archive) {
        database.execSQL("ATTACH DATABASE ? AS archive", new Object[]{archive.getPath()});
    }

    private static void executeBackupDdl(SQLiteDatabase database, String command) {
        database.execSQL(command);
    }

    private static void copyArchive(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // Digest of the archive reference and every inspection row, including the image blobs.
    private static String syncToken(Context context, SQLiteDatabase database) throws IOException {
        MessageDigest digest;
        try {
            // SHA-256 is always available on Android, so this failure is treated as impossible.
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        File archive = original(context, database);
        // A missing archive hashes as an empty name, so the token changes once an archive appears
        // or is swapped by clearInspections.
        hashText(digest, archive == null ? "" : archive.getName());
        // Blob columns are selected by length only; their contents are hashed separately.
        try (Cursor rows = database.rawQuery("SELECT "
                + RECORDS[0][1].replaceAll("(?<=,)(drawing_data|image_[123]_data)(?=,|$)", "length($1)")
                + " FROM inspections ORDER BY id", null)) {
            while (rows.moveToNext()) {
                // A marker byte starts each row, and each column adds its type byte, so null,
                // empty text and zero all hash differently.
                digest.update((byte) -1);
                for (int column = 0; column < rows.getColumnCount(); column++) {
                    int type = rows.getType(column);
                    digest.update((byte) type);
                    if (type == Cursor.FIELD_TYPE_FLOAT) {
                        // Doubles are hashed in their exact hex form, so the token does not depend
                        // on decimal rounding.
                        hashText(digest, Double.toHexString(rows.getDouble(column)));
                    } else if (!rows.isNull(column)) {
                        hashText(digest, rows.getString(column));
                    }
                }
                for (String blob : new String[]{"drawing_data", "image_1_data", "image_2_data", "image_3_data"}) {
                    // Blob bytes are hashed after the row's columns. Their lengths are already in
                    // the digest from the length() columns, which fixes where each blob ends.
                    hashBlob(digest, database, rows.getLong(0), blob);
                }
            }
        }
        return StarConfiguration.hex(digest.digest());
    }

    private static void hashText(MessageDigest digest, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        // The 4-byte big-endian length prefix keeps "ab","c" and "a","bc" from hashing alike.
        digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
        digest.update(bytes);
    }

    private static void hashBlob(MessageDigest digest, SQLiteDatabase database, long inspectionId, String column)
            throws IOException {
        try (SQLiteStatement statement = database.compileStatement("SELECT " + column
                + " FROM inspections WHERE id=? AND " + column + " IS NOT NULL")) {
            statement.bindLong(1, inspectionId);
            ParcelFileDescriptor descriptor;
            try {
                // A null blob matches no row because of the IS NOT NULL filter. It is skipped
                // here, while its null type was already hashed with the row.
                descriptor = statement.simpleQueryForBlobFileDescriptor();
            } catch (SQLiteDoneException e) {
                return;
            }
            if (descriptor == null) {
                throw new IOException("Could not read an inspection image for sync.");
            }
            try (InputStream stream = new ParcelFileDescriptor.AutoCloseInputStream(descriptor)) {
                // Streams in 64 KiB chunks, so a large image is never held in memory all at once.
                byte[] buffer = new byte[65536];
                for (int read; (read = stream.read(buffer)) != -1;) {
                    digest.update(buffer, 0, read);
                }
            }
        }
    }

    private static byte[] renderArchiveDrawing(DraftStore store, String strokes,
            String calculatorInput, String drawingPath) throws IOException {
        Bitmap base = drawingPath == null ? null : store.drawingBitmap(drawingPath);
        try {
            return drawingBytes(strokes, calculatorInput, base);
        } finally {
            if (base != null) base.recycle();
        }
    }

    private static void storeDrawingAsset(SQLiteDatabase database, String inspectionId,
            String key, byte[] data) {
        database.execSQL("INSERT INTO archive.star_backup_assets(path,data) VALUES(?,?)", new Object[]{key, data});
        database.execSQL("UPDATE archive.inspections SET drawing_path=?,drawing_data=? WHERE id=?",
                new Object[]{key, data, inspectionId});
    }

    private static String newDrawingKey() {
        return "android/decay-" + UUID.randomUUID() + ".bmp";
    }

    private static String field(SQLiteDatabase database, long inspectionId, String column) {
        // coalesce makes a null column read as "", and a missing row also returns "", so callers
        // compare plain strings. The column name is joined into the SQL text, so only constant
        // names are passed. On the archive connection, main refers to the archive itself.
        try (Cursor cursor = database.rawQuery("SELECT coalesce(" + column + ",'') FROM main.inspections WHERE id=?",
                new String[]{Long.toString(inspectionId)})) {
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * drawingPath must not be null. An empty path means there is no base image.
     */
    static byte[] drawingForExport(Context context, DraftStore store, long inspectionId,
            String drawingPath) throws IOException {
        SQLiteDatabase database = store.getReadableDatabase();
        String strokes = field(database, inspectionId, "drawing_strokes");
        String calculatorLayer = field(database, inspectionId, "calculator_layer");
        String calculatorInput = field(database, inspectionId, "calculator_input");
        File archive = original(context, database);
        // A drawing whose path, strokes, layer flag and calculator input all match the archive
        // copy is returned from its stored asset. Any difference triggers a fresh render.
        if (!drawingPath.isEmpty() && archive != null) {
            try (SQLiteDatabase backup = open(archive, SQLiteDatabase.OPEN_READONLY)) {
                // An unchanged drawing is exported from the asset already stored in the archive.
                if (drawingPath.equals(field(backup, inspectionId, "drawing_path"))
                        && strokes.equals(field(backup, inspectionId, "drawing_strokes"))
                        && calculatorLayer.equals(field(backup, inspectionId, "calculator_layer"))
                        && calculatorInput.equals(field(backup, inspectionId, "calculator_input"))) {
                    ParcelFileDescriptor descriptor = openAsset(context, database, drawingPath);
                    // The archive row claims this drawing but has no asset for it, so the method
                    // fails instead of rendering a different image.
                    if (descriptor == null) {
                        throw new IOException("A saved decay diagram is missing.");
                    }
                    return PhotoFiles.read(descriptor);
                }
            }
        }
        // Calculator input only counts while the layer flag is "1".
        if (!"1".equals(calculatorLayer)) calculatorInput = "";
        // Returns null when there is nothing to draw: no strokes, no active calculator input and
        // no base path.
        if (strokes.isEmpty() && calculatorInput.isEmpty() && drawingPath.isEmpty()) return null;
        Bitmap base = store.drawingBase(drawingPath);
        try {
            return drawingBytes(strokes, calculatorInput, base);
        } finally {
            if (base != null) base.recycle();
        }
    }

    // Renders the drawing on white and encodes it as an uncompressed 32-bit bottom-up BMP.
    private static byte[] drawingBytes(String strokes, String calculatorInput, Bitmap base) throws IOException {
        Bitmap drawing = Bitmap.createBitmap(DRAWING_SIZE, DRAWING_SIZE, Bitmap.Config.ARGB_8888);
        try {
            // Painting white first means transparent areas come out white, because BMP output here
            // keeps no usable alpha.
            drawing.eraseColor(Color.WHITE);
            String diagram = calculatorInput.isEmpty() ? "" : InspectionRules.diagram(calculatorInput);
            DecayDrawing.render(new Canvas(drawing), strokes, diagram, base);
            // 54 header bytes plus 1024 × 1024 × 4 pixel bytes gives a total of 4,194,358 bytes,
            // which is also written as the file size.
            ByteBuffer bmp = ByteBuffer.allocate(54 + DRAWING_SIZE * DRAWING_SIZE * 4).order(ByteOrder.LITTLE_ENDIAN);
            bmp.put((byte) 'B').put((byte) 'M').putInt(bmp.capacity()).putInt(0).putInt(54);
            // The info header holds size 40, then width and a positive height, which mark a
            // bottom-up image, then 1 plane and 32 bits per pixel.
            bmp.putInt(40).putInt(DRAWING_SIZE).putInt(DRAWING_SIZE).putShort((short) 1).putShort((short) 32);
            // Compression 0 means uncompressed, and the image size may be 0 in that case. Next
            // come the two resolution fields, then no palette.
            bmp.putInt(0).putInt(0).putInt(3780).putInt(3780).putInt(0).putInt(0);
            int[] row = new int[DRAWING_SIZE];
            // Because the height is positive, BMP rows are stored bottom first, so y runs from
            // 1023 down to 0.
            for (int y = DRAWING_SIZE - 1; y >= 0; y--) {
                drawing.getPixels(row, 0, DRAWING_SIZE, 0, y, DRAWING_SIZE, 1);
                // Writing an ARGB int in little-endian order gives the bytes B, G, R, A, which is
                // the byte order of 32-bit BMP pixels.
                for (int pixel : row) bmp.putInt(pixel);
            }
            return bmp.array();
        } finally {
            drawing.recycle();
        }
    }

    private native static void initializeArchive(Context context, SQLiteDatabase database) throws IOException;

    private native static void restoreArchive(Context context, SQLiteDatabase database, File backup) throws IOException;

    private native static String writeArchive(Context context, DraftStore store, SQLiteDatabase database,
            File output, boolean withToken) throws IOException;

    private native static String[][] recordManifest();

    private static String[] schemaCommands(Context context) throws IOException {
        return schema(context).toArray(new String[0]);
    }

    private native static int validate(SQLiteDatabase database) throws IOException;

    private native static void copyRecords(SQLiteDatabase database, boolean includeMedia);

    /**
     * Keeps only lines whose trimmed text starts with "CREATE ", so each CREATE statement in
     * schema.sql is expected to fit on one line.
     */
    private static List<String> schema(Context context) throws IOException {
        List<String> commands = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("schema.sql"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                if (line.trim().startsWith("CREATE ")) commands.add(line.trim());
            }
        }
        return commands;
    }

    private static boolean tableExists(SQLiteDatabase database, String table) {
        // Checks sqlite_master, so only real tables count, not views or indexes.
        return exists(database, "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", table);
    }

    private static boolean exists(SQLiteDatabase database, String sql, String... arguments) {
        // The result is true as soon as one row exists. Rows are never counted.
        try (Cursor cursor = database.rawQuery(sql, arguments)) {
            return cursor.moveToFirst();
        }
    }

    private static SQLiteDatabase open(File file, int mode) {
        // NO_LOCALIZED_COLLATORS keeps Android from setting up localized collation on the file.
        return SQLiteDatabase.openDatabase(file.getPath(), null,
                mode | SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }
}
