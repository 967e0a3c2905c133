/*
 * Stores pole inspection records in an on-device SQLite database and hands most record rules to a
 * native library that is loaded when the class initialises. Callers create drafts, edit them
 * through key/value maps, attach up to three photos and a decay diagram, mark records completed,
 * and read them back for reports, export or deletion. Edits follow one path: loadFields gets the
 * stored record as a map, InspectionRules.fields turns the maps into arrays, a native routine
 * writes them inside a transaction, and the diagram raster is rebuilt in that same transaction.
 * Every method goes through the single connection this helper manages.
 */
package com.welrenix.starhand;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class DraftStore extends SQLiteOpenHelper {
    static {
        System.loadLibrary("starhand_rules");
    }

    /**
     * The order of these keys sets the order of the array returned by load, so adding or moving
     * one changes every caller's indexing.
     */
    static final String[] FIELDS = {"job_number", "customer", "inspector", "weather", "map_number",
            "header_township", "header_range", "header_section", "side", "location", "pole_number",
            "vintage", "species", "preservative", "original", "inspection_method", "notes"};

    private final Context context;

    DraftStore(final Context context) {
        // Schema version 7 is the target that onUpgrade checks for. The corruption handler only
        // logs, so the framework's default corruption handling is not applied to this database.
        super(context, "inspections.sqlite3", null, 7,
                db -> Log.e("STARhand", "SQLite reported corruption in the inspection database."));
        // Keeps the application context, so the helper does not hold on to whatever component
        // created it.
        this.context = context.getApplicationContext();
        // Must be set before the first getWritableDatabase or getReadableDatabase call to affect
        // how the database is opened.
        setWriteAheadLoggingEnabled(true);
    }

    @Override
    public void onConfigure(final SQLiteDatabase db) {
        // onConfigure runs on every open, before onCreate or onUpgrade, because foreign-key
        // enforcement is a per-connection setting.
        db.setForeignKeyConstraintsEnabled(true);
        try (Cursor c = db.rawQuery("PRAGMA synchronous=FULL", null)) {
            c.moveToFirst();
        }
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // The CHECK clauses enforce field limits in the database itself. For example, job_number
        // "A-12" passes, but "A 12" fails the GLOB because a space is outside letters, digits and
        // hyphen, and section must lie between 1 and 36.
        final String columns = """
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                uuid TEXT NOT NULL UNIQUE,
                created_local TEXT NOT NULL,
                status TEXT NOT NULL DEFAULT 'Draft' CHECK(status IN ('Draft','Completed')),
                customer TEXT NOT NULL,
                inspector TEXT NOT NULL DEFAULT '',
                weather TEXT NOT NULL DEFAULT '',
                map_number TEXT NOT NULL DEFAULT '' CHECK(length(map_number)<=55),
                location TEXT NOT NULL DEFAULT '',
                township INTEGER, township_direction TEXT NOT NULL DEFAULT 'N',
                range_number INTEGER, range_direction TEXT NOT NULL DEFAULT 'W',
                section INTEGER CHECK(section BETWEEN 1 AND 36),
                side TEXT NOT NULL DEFAULT '',
                pole_number TEXT NOT NULL DEFAULT '' CHECK(length(pole_number)<=16),
                notes TEXT NOT NULL DEFAULT '' CHECK(length(notes)<=255),
                job_number TEXT NOT NULL DEFAULT ''
                    CHECK(length(job_number)<=16 AND job_number NOT GLOB '*[^A-Za-z0-9-]*')""";
        db.execSQL("CREATE TABLE inspections ( " + columns + ")");
        db.execSQL("CREATE INDEX ix_inspections_pole ON inspections(pole_number)");
        // A fresh install passes false, where the upgrade path passes true, so the native routine
        // can tell a new table from an existing one.
        prepareFlatTable(db, false);
        createBackupState(db);
    }

    private static void createMediaTables(final SQLiteDatabase db) {
        // The composite primary key allows each construction code only once per inspection, and
        // each photo slot only once per inspection.
        db.execSQL(
                "CREATE TABLE inspection_construction(inspection_id INTEGER NOT NULL REFERENCES inspections(id), code TEXT NOT NULL, PRIMARY KEY(inspection_id,code))");
        db.execSQL("""
                CREATE TABLE inspection_photos(inspection_id INTEGER NOT NULL REFERENCES inspections(id),
                slot INTEGER NOT NULL CHECK(slot BETWEEN 1 AND 3),
                mime TEXT NOT NULL CHECK(mime IN ('image/jpeg','image/png')),
                data BLOB NOT NULL CHECK(length(data)>0),
                PRIMARY KEY(inspection_id,slot))""");
    }

    private static void createGpsTable(final SQLiteDatabase db) {
        // Making inspection_id the primary key limits each inspection to a single GPS reading.
        db.execSQL("""
                CREATE TABLE gps_readings (
                inspection_id INTEGER PRIMARY KEY REFERENCES inspections(id),
                latitude REAL NOT NULL CHECK(latitude BETWEEN -90 AND 90),
                longitude REAL NOT NULL CHECK(longitude BETWEEN -180 AND 180),
                GPSDateTimeUTC TEXT,
                GPSHorizontalAccuracy REAL,
                GPSFixQuality INTEGER,
                GPSSatellitesUsed INTEGER,
                GPSHDOP REAL,
                GPSPositionSource INTEGER,
                GPSAccuracyMethod INTEGER)""");
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int old, final int next) {
        // Only upgrades to version 7 from versions 1 to 6 are handled; anything else throws
        // instead of leaving a partly migrated schema.
        if (next != 7 || old < 1 || old > 6)
            throw new IllegalStateException("Missing STARhand database migration");
        // Version 6 differs only by the EDM column, so it returns before the steps below. EDM must
        // be NULL, or an integer between 0 and 20000.
        if (old == 6) {
            db.execSQL(
                    "ALTER TABLE inspections ADD COLUMN EDM INTEGER CHECK(EDM IS NULL OR (typeof(EDM)='integer' AND EDM BETWEEN 0 AND 20000))");
            return;
        }
        // The steps are cumulative. From version 2, for example, media tables are skipped, then
        // the GPS table, backup_state and the flat-table preparation all run; from version 1, all
        // of them run.
        if (old == 1) createMediaTables(db);
        if (old < 3) createGpsTable(db);
        if (old < 4) createBackupState(db);
        prepareFlatTable(db, true);
    }

    private static void createBackupState(final SQLiteDatabase db) {
        // CHECK(id=1) limits the table to a single row of archive state.
        db.execSQL(
                "CREATE TABLE backup_state (id INTEGER PRIMARY KEY CHECK(id=1), archive TEXT NOT NULL)");
    }

    /**
     * Returns null when no asset descriptor is found for the drawing; read failures are rethrown
     * unchecked with a message.
     */
    Bitmap drawingBitmap(final String drawing) {
        try (var descriptor = StarBackup.openAsset(context, getReadableDatabase(), drawing)) {
            return descriptor == null ? null : BitmapFactory.decodeFileDescriptor(descriptor.getFileDescriptor());
        } catch (final IOException exception) {
            throw new IllegalStateException("Cannot read the saved decay diagram.", exception);
        }
    }

    /**
     * Returns null when no row has this id or no coordinates are stored.
     */
    double[] coordinates(final long id) {
        try (Cursor c = getReadableDatabase().query("inspections", new String[]{"latitude", "longitude"}, "id = ?", args(id), null, null, null)) {
            return c.moveToFirst() && !c.isNull(0) && !c.isNull(1) ? new double[]{c.getDouble(0), c.getDouble(1)} : null;
        }
    }

    Bitmap drawingBase(final String drawing) {
        // Decodes a bitmap only when StarBackup reports that the drawing uses a raster; otherwise
        // null.
        return StarBackup.usesRaster(context, getReadableDatabase(), drawing) ? drawingBitmap(drawing) : null;
    }

    void saveCoordinates(final long id, final double latitude, final double longitude, final String[] metadata) {
        writeCoordinates(getWritableDatabase(), id, latitude, longitude, metadata);
    }

    private static native void writeCoordinates(SQLiteDatabase db, long id, double latitude, double longitude, String[] metadata);

    /**
     * The id is the primary key, so the count is 0 or 1, and the result is true only for an
     * existing Completed row.
     */
    boolean completed(final long id) {
        return DatabaseUtils.longForQuery(getReadableDatabase(), "SELECT count(*) FROM inspections WHERE id = ? AND status = 'Completed'", args(id)) == 1;
    }

    /**
     * Creates a new draft that receives the previous record's id along with the customer and
     * inspector, and returns the new id. The insert is committed only if insertDraft returns
     * without throwing.
     */
    long successor(final long previous, final String customer, final String inspector) {
        var db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            long next = insertDraft(db, UUID.randomUUID().toString(), systemLocalTimestamp(), customer, inspector, previous, "");
            db.setTransactionSuccessful();
            return next;
        } finally {
            db.endTransaction();
        }
    }

    void complete(final long id) {
        var db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            // Validation and the status change happen in completeRecord; the raster is saved in
            // the same transaction, so either both commit or neither does.
            completeRecord(db, id, InspectionRules.fields(loadFields(id)));
            saveDrawingRaster(db, id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Validates the slot before the name is spliced into SQL, because column names cannot be bound
     * as parameters. Example: slot 2 with "mime" gives image_2_mime.
     */
    private static String photoColumn(final int slot, final String field) {
        if (slot < 1 || slot > 3) throw new IllegalArgumentException("Invalid photo slot.");
        return "image_" + slot + '_' + field;
    }

    boolean hasPhoto(final long id, final int slot) {
        // True when either the blob column is set or the older photoN path column is non-empty.
        return DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT count(*) FROM inspections WHERE id=? AND " + photoColumn(slot, "data") + " IS NOT NULL",
                args(id)) != 0 || !legacyPhoto(id, slot).isEmpty();
    }

    void savePhoto(final long id, final int slot, final String mime, final byte[] data) {
        var values = new ContentValues();
        values.put(photoColumn(slot, "mime"), mime);
        values.put(photoColumn(slot, "data"), data);
        // Clearing the older path column means the new blob is the only source for this slot
        // afterwards.
        values.putNull("photo" + slot);
        // Exactly one row must change; a missing id throws instead of silently losing the photo.
        if (getWritableDatabase().update("inspections", values, "id=?", args(id)) != 1)
            throw new IllegalStateException("Inspection is unavailable.");
    }

    ParcelFileDescriptor openPhoto(final long inspectionId, final int slot) {
        try (var statement = getReadableDatabase().compileStatement(
                "SELECT " + photoColumn(slot, "data") + " FROM inspections WHERE id=?")) {
            statement.bindLong(1, inspectionId);
            try {
                // Returns null when the column is NULL and throws SQLiteDoneException when no row
                // matches; both cases fall through to the older path below.
                var descriptor = statement.simpleQueryForBlobFileDescriptor();
                if (descriptor != null) return descriptor;
            } catch (final SQLiteDoneException ignored) {
                // No row: fall back to the legacy photo path.
            }
        }
        return StarBackup.openAsset(context, getReadableDatabase(), legacyPhoto(inspectionId, slot));
    }

    private String legacyPhoto(final long id, final int slot) {
        // Rejects an invalid slot before it is built into the query.
        photoColumn(slot, "data");
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT coalesce(photo" + slot + ",'') FROM inspections WHERE id=?", args(id))) {
            // A NULL path and a missing row both give the empty string.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }

    /**
     * Shifts the remaining photos down to fill gaps. For example, with photos in slots 1 and 3 and
     * removedSlot 1, slot 1 is skipped, slot 3 is copied into slot 1, then slots 2 and 3 are
     * cleared.
     */
    void compactPhotos(final long id, final Integer removedSlot) {
        var db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            var next = 1;
            for (var old = 1; old <= 3; ++old) {
                // The && binds tighter than ||, so a slot is skipped when it is the removed one or
                // when it holds no photo.
                if (removedSlot != null && removedSlot.intValue() == old || !hasPhoto(id, old)) continue;
                if (old != next) {
                    // Copies blob, mime and the older path column together, so a slot's three
                    // columns never come from different photos.
                    db.execSQL("UPDATE inspections SET " + photoColumn(next, "data") + '=' + photoColumn(old, "data") +
                                    ',' + photoColumn(next, "mime") + '=' + photoColumn(old, "mime") +
                                    ",photo" + next + "=photo" + old + " WHERE id=?",
                            args(id));
                }
                ++next;
            }
            // Every slot from next upward is emptied, which also clears stale copies left behind
            // by the moves above.
            while (next <= 3) {
                db.execSQL("UPDATE inspections SET " + photoColumn(next, "data") + "=NULL," +
                        photoColumn(next, "mime") + "=NULL,photo" + next + "=NULL WHERE id=?", args(id));
                ++next;
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    long create(final String prefill, final String customer) {
        // Passes 0 for the successor argument and the prefill text as the map number, with an
        // empty inspector.
        return insertDraft(getWritableDatabase(), UUID.randomUUID().toString(), systemLocalTimestamp(), customer, "", 0, prefill);
    }

    private static native long insertDraft(SQLiteDatabase db, String identity, String created,
                                           String customer, String inspector, long successor, String mapNumber);

    void save(final long id, final Map<String, String> values) {
        var db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            // The current record and the incoming values are both converted by
            // InspectionRules.fields, so saveRecord receives two arrays built the same way.
            saveRecord(db, id, InspectionRules.fields(loadFields(id)), InspectionRules.fields(values));
            // The raster is rebuilt only when one of the four drawing-related keys is in the edit;
            // other edits leave drawing_data as it was.
            if (values.containsKey("drawing_strokes") || values.containsKey("calculator_layer") ||
                    values.containsKey("calculator_input") || values.containsKey("drawing_path"))
                saveDrawingRaster(db, id);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    private static native void saveRecord(SQLiteDatabase db, long id, String[] current, String[] fields);

    private void saveDrawingRaster(final SQLiteDatabase db, final long id) {
        // Reloads the record so that the render reflects the values just written by saveRecord.
        var fields = loadFields(id);
        var drawingPath = fields.getOrDefault("drawing_path", "");
        var values = new ContentValues();
        // A drawing exists when there is a path, non-empty strokes, or a calculator_layer of "1";
        // otherwise drawing_data is set to NULL.
        var hasDrawing = !drawingPath.isEmpty() || !fields.getOrDefault("drawing_strokes", "").isEmpty() ||
                "1".equals(fields.get("calculator_layer"));
        if (!hasDrawing) values.putNull("drawing_data");
        else try {
            values.put("drawing_data", StarBackup.drawingForExport(context, this, id, drawingPath));
        } catch (final IOException exception) {
            throw new IllegalStateException("Cannot save the decay diagram.", exception);
        }
        // The row count is not checked here; callers have already read this id.
        db.update("inspections", values, "id=?", args(id));
    }

    private static native void completeRecord(SQLiteDatabase db, long id, String[] fields);

    private static long executeRecordSql(final SQLiteDatabase db, final String sql, final String[] args,
                                         final boolean insert) {
        try (var statement = db.compileStatement(sql)) {
            // Parameters are 1-based, and nulls go through bindNull because bindString rejects
            // null.
            for (var index = 0; index < args.length; ++index)
                if (args[index] == null) statement.bindNull(index + 1);
                else statement.bindString(index + 1, args[index]);
            // Returns the new row id for inserts, or the number of changed rows otherwise.
            return insert ? statement.executeInsert() : statement.executeUpdateDelete();
        }
    }

    private static native String systemLocalTimestamp();

    private static native void prepareFlatTable(SQLiteDatabase db, boolean upgrading);

    static native boolean headerReady(String[] fields);

    static native boolean completePlss(String[] fields);

    static native String designation(String township, String range);

    static Integer section(final String value) {
        var section = sectionNumber(value);
        // The native parser's 0 becomes null, which matches the nullable section column.
        return section == 0 ? null : Integer.valueOf(section);
    }

    private static native int sectionNumber(String value);

    String[] load(final long id) {
        var values = loadFields(id);
        var fields = new String[FIELDS.length];
        for (var index = 0; index < fields.length; ++index)
            fields[index] = values.getOrDefault(FIELDS[index], "");
        return fields;
    }

    Map<String, String> loadFields(final long id) {
        var values = new HashMap<String, String>();
        var fields = readRecord(getReadableDatabase(), id);
        // readRecord returns keys and values alternating, for example {"customer","X","notes",""},
        // which gives two map entries. A repeated key keeps its last value.
        for (var index = 0; index < fields.length; index += 2)
            values.put(fields[index], fields[index + 1]);
        return values;
    }

    private static native String[] readRecord(SQLiteDatabase db, long id);

    String[][] reportRecords() {
        return recordsForOutput(false);
    }

    String[][] recordsForExport() {
        return recordsForOutput(true);
    }

    private String[][] recordsForOutput(final boolean backup) {
        SQLiteDatabase database = getReadableDatabase();
        // All rows are read inside one transaction, so a report or export sees a single consistent
        // state.
        database.beginTransactionNonExclusive();
        try {
            String[][] rows = readOutputRecords(database, backup);
            database.setTransactionSuccessful();
            return rows;
        } finally {
            database.endTransaction();
        }
    }

    private static native String[][] readOutputRecords(SQLiteDatabase database, boolean backup);

    private static String[] queryRecordSql(final SQLiteDatabase db, final String sql, final String[] args) {
        List<String> rows = new ArrayList<>();
        // Rows are flattened in row order. Two rows of three columns give six strings, and the
        // column count is not returned with them.
        try (Cursor cursor = db.rawQuery(sql, args)) {
            while (cursor.moveToNext())
                for (int index = 0; index < cursor.getColumnCount(); ++index)
                    rows.add(cursor.getString(index));
        }
        return rows.toArray(new String[0]);
    }

    List<Long> ids() {
        final var result = new ArrayList<Long>();
        // Ids are returned in ascending order.
        try (Cursor c = getReadableDatabase().query("inspections", new String[]{"id"}, null, null, null, null, "id")) {
            while (c.moveToNext()) result.add(c.getLong(0));
        }
        return result;
    }

    String identity(final long id) {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT uuid FROM inspections WHERE id=?", args(id))) {
            // Returns null when no row has this id.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    long latestDraft() {
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id FROM inspections WHERE status='Draft' ORDER BY id DESC LIMIT 1", null)) {
            // Returns 0 when there is no draft; AUTOINCREMENT ids start at 1, so 0 is never a real
            // id.
            return cursor.moveToFirst() ? cursor.getLong(0) : 0L;
        }
    }

    boolean deleteInspection(final long id, final String identity) {
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransactionNonExclusive();
        try {
            // A null identity returns false without calling the native routine. Returning before
            // setTransactionSuccessful rolls back anything deleteRecord changed.
            if (identity == null || !deleteRecord(db, id, identity)) return false;
            db.setTransactionSuccessful();
            return true;
        } finally {
            db.endTransaction();
        }
    }

    private static native boolean deleteRecord(SQLiteDatabase db, long id, String identity);

    String integrityStatus() {
        try (var cursor = getReadableDatabase().rawQuery("PRAGMA integrity_check", null)) {
            // Only the first result row is returned, which SQLite sets to "ok" when the check
            // finds nothing.
            return cursor.moveToFirst() ? cursor.getString(0) : "Integrity check returned no result";
        }
    }

    long completedCount() {
        return DatabaseUtils.longForQuery(getReadableDatabase(),
                "SELECT count(*) FROM inspections WHERE status='Completed'", null);
    }

    /**
     * Ids are passed as string arguments, and SQLite converts them to match the integer id column.
     */
    private static String[] args(final long id) {
        return new String[]{Long.toString(id)};
    }
}
