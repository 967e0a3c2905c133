/*
 * Writes every inspection record to a file in one of three formats chosen from the menu, driven by
 * field rules loaded from an XML asset and by native writers. Records are read from DraftStore
 * inside one non-exclusive read transaction that also covers image reads during the write. For
 * GeoPackage the output database is set up, filled in a single transaction, then checked with
 * SQLite's integrity and foreign-key checks. Images feeds photo and drawing bytes to the native
 * code by record id and column, and the native library is loaded when the class is initialised.
 */
package com.welrenix.starhand;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.ParcelFileDescriptor;
import android.util.Xml;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class DataExport {
    /**
     * These values only select the format and rules file here; anything other than Access or
     * GeoPackage is treated as Excel.
     */
    private static final int EXCEL = 54;
    private static final int GEOPACKAGE = 55;
    private static final int ACCESS = 58;

    static {
        System.loadLibrary("starhand_rules");
    }

    private final MainActivity activity;

    DataExport(MainActivity owner) {
        activity = owner;
    }

    void show(boolean geoPackage) {
        show(geoPackage ? GEOPACKAGE : EXCEL);
    }

    void showAccess() {
        show(ACCESS);
    }

    private void show(final int kind) {
        // Pending edits must be flushed first; if that fails the export does not start.
        if (!activity.flush()) return;
        ExportDelivery.Format format = kind == ACCESS ? ExportDelivery.Format.ACCESS
                : kind == GEOPACKAGE ? ExportDelivery.Format.GEOPACKAGE : ExportDelivery.Format.EXCEL;
        // After the user chooses a selection, generate calls back with the context and output
        // file; the writer returns an empty string when the write completes without throwing.
        activity.exportDelivery.choose(format, selection ->
                activity.exportDelivery.generate(format, selection,
                        "Example STAR Records" + format.extension, (context, output) -> {
                    write(context, output, kind);
                    return "";
                }));
    }

    private static void write(Context context, File output, int kind) throws IOException {
        // Only Excel reads the Excel rules; Access and GeoPackage both read the Access rules file.
        String[] rules = rules(context, kind != EXCEL);
        try (DraftStore store = new DraftStore(context)) {
            SQLiteDatabase reader = store.getReadableDatabase();
            // Records and images are read under one transaction, so the written file sees one
            // consistent state of the store.
            reader.beginTransactionNonExclusive();
            try {
                String[][] records = store.recordsForExport();
                if (kind == ACCESS) {
                    AccessExport.write(context, output, rules, accessRows(records, rules),
                            new Images(context, store)::read);
                } else if (kind == GEOPACKAGE) {
                    try (SQLiteDatabase target = SQLiteDatabase.openDatabase(output.getPath(), null,
                            SQLiteDatabase.OPEN_READWRITE | SQLiteDatabase.NO_LOCALIZED_COLLATORS)) {
                        target.setForeignKeyConstraintsEnabled(true);
                        // Rollback journal with full sync, plus header values set before any table
                        // is written.
                        target.disableWriteAheadLogging();
                        target.execSQL("PRAGMA synchronous=FULL");
                        target.execSQL("PRAGMA application_id=1196444487");
                        target.setVersion(10300);
                        target.beginTransaction();
                        try {
                            // If the native writer throws, endTransaction runs without success and
                            // the output's changes are rolled back.
                            writeGeoPackage(target, records, rules, new Images(context, store));
                            target.setTransactionSuccessful();
                        } finally {
                            target.endTransaction();
                        }
                        verify(target);
                    }
                } else {
                    writeExcel(output.getPath(), records, rules);
                }
                reader.setTransactionSuccessful();
            } finally {
                reader.endTransaction();
            }
        }
    }

    /**
     * integrity_check must return exactly one row reading "ok", and foreign_key_check must return
     * no rows at all.
     */
    private static void verify(SQLiteDatabase database) throws IOException {
        try (Cursor cursor = database.rawQuery("PRAGMA integrity_check", null)) {
            if (!cursor.moveToFirst() || !"ok".equals(cursor.getString(0)) || cursor.moveToNext()) {
                throw new IOException("GeoPackage integrity check failed.");
            }
        }
        try (Cursor cursor = database.rawQuery("PRAGMA foreign_key_check", null)) {
            if (cursor.moveToFirst()) throw new IOException("GeoPackage reference integrity failed.");
        }
    }

    private static String[] rules(Context context, boolean access) throws IOException {
        String name = access ? "AccessExportFields.xml" : "ExcelExportFields.xml";
        return rules(StarConfiguration.open(context, name), name, access);
    }

    // Parses the export field rules and closes the stream.
    static String[] rules(InputStream stream, String name, boolean access) throws IOException {
        try (InputStream input = stream) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, "", "Export");
            attributes(parser, "format", "name", "records", "freezeHeader", "autoFilter");
            String expected = access ? "access" : "excel";
            // A missing format becomes "", which never matches, so the attribute is effectively
            // required.
            if (!expected.equals(attribute(parser, "format", ""))) {
                throw new IOException("Export XML format does not match the selected export.");
            }
            String records = attribute(parser, "records", "all");
            if (!"all".equals(records) && !"saved".equals(records)) {
                throw new IOException("Export records must be all or saved.");
            }
            // Result layout: name, records, freezeHeader, autoFilter, then one triple of source,
            // name, width per enabled Field. An enabled Field with source "pole" and no width adds
            // "pole", its name and "22".
            List<String> values = new ArrayList<>(Arrays.asList(
                    attribute(parser, "name", "Inspections"),
                    records,
                    Boolean.toString(option(parser, "freezeHeader")),
                    Boolean.toString(option(parser, "autoFilter"))));
            boolean foundEdm = false;
            // Each child must be a Field element closed right after its start tag; other elements
            // or text make the parser throw.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, "", "Field");
                attributes(parser, "source", "name", "enabled", "width");
                // Set even when the Field is disabled, so a disabled EDM stays out while an absent
                // one is appended below.
                if ("EDM".equals(attribute(parser, "source", ""))) foundEdm = true;
                if (option(parser, "enabled")) {
                    values.add(attribute(parser, "source", ""));
                    values.add(attribute(parser, "name", ""));
                    values.add(attribute(parser, "width", "22"));
                }
                parser.nextTag();
                parser.require(XmlPullParser.END_TAG, "", "Field");
            }
            parser.require(XmlPullParser.END_TAG, "", "Export");
            // Any event after the closing Export tag other than end of document rejects the file.
            if (parser.next() != XmlPullParser.END_DOCUMENT) {
                throw new IOException("Unexpected export XML content.");
            }
            // The contains check matches any entry, so a Field name or width equal to "EDM" also
            // stops the append.
            if (!foundEdm && !values.contains("EDM")) values.addAll(Arrays.asList("EDM", "EDM", "22"));
            return values.toArray(new String[0]);
        } catch (XmlPullParserException e) {
            throw new IOException("Cannot read " + name + ".", e);
        }
    }

    /**
     * Any attribute not in the allowed list rejects the file, so a misspelled option fails instead
     * of being ignored.
     */
    private static void attributes(XmlPullParser parser, String... allowed) throws IOException {
        List<String> names = Arrays.asList(allowed);
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            if (!names.contains(parser.getAttributeName(i))) {
                throw new IOException("Unknown export XML option.");
            }
        }
    }

    /**
     * A missing attribute means true; only the exact lowercase words "true" and "false" are
     * accepted.
     */
    private static boolean option(XmlPullParser parser, String name) throws IOException {
        String value = attribute(parser, name, "true");
        if (!"true".equals(value) && !"false".equals(value)) {
            throw new IOException("Invalid export XML boolean.");
        }
        return "true".equals(value);
    }

    private static String attribute(XmlPullParser parser, String name, String fallback) {
        String value = parser.getAttributeValue(null, name);
        return value != null ? value : fallback;
    }

    static native void validateRules(String[] rules, boolean access);

    private static native void writeExcel(String output, String[][] records, String[] rules);

    private static native String[][] accessRows(String[][] records, String[] rules);

    private static native void writeGeoPackage(SQLiteDatabase target, String[][] records, String[] rules,
                                               Images images);

    private static final class Images {
        private final Context context;
        private final DraftStore store;

        Images(Context owner, DraftStore source) {
            context = owner;
            store = source;
        }

        /**
         * The decay_diagram column comes from StarBackup; other columns must end in a slot digit,
         * so "photo3" gives 3. Returns null when no photo is recorded, and throws when one is
         * recorded but cannot be opened.
         */
        private byte[] read(long id, String column, String name) throws IOException {
            if ("decay_diagram".equals(column)) return StarBackup.drawingForExport(context, store, id, name);
            int slot = column.charAt(column.length() - 1) - '0';
            if (!store.hasPhoto(id, slot)) return null;
            ParcelFileDescriptor descriptor = store.openPhoto(id, slot);
            if (descriptor == null) throw new IOException("A saved inspection photo is missing.");
            return PhotoFiles.read(descriptor);
        }
    }
}
