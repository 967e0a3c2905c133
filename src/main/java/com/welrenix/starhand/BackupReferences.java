/*
 * Fills the archive's reference tables with starting catalogs. Each catalog gets one row in
 * archive.reference_sets under a numeric set id, and its codes then go into a per-category choice
 * table under that same id. seed writes sets 1 to 9 in a fixed order: built-in lists, customer
 * construction codes, two XML brand assets, and a CSV circumference asset whose content hash
 * becomes part of its version. Every write goes through the caller's SQLiteDatabase. A bad or
 * unreadable asset stops seeding with an exception.
 */
package com.welrenix.starhand;

import android.content.Context;
import android.content.res.AssetManager;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

final class BackupReferences {
    private static final String INITIAL =
            "Customer supplied initial choices; not a dimensional standards certification";

    private BackupReferences() {
    }

    /**
     * Set ids are hard-coded and must match between each set call and its choice calls. Sets 1 to
     * 5 take their id from their position in names plus one, so reordering that array changes
     * which category each id belongs to.
     */
    static void seed(Context context, SQLiteDatabase archive) throws IOException {
        String[] names = {"species", "preservative", "class", "height", "construction"};
        for (int index = 0; index < names.length; index++) {
            set(archive, index + 1, names[index], "initial-1", INITIAL);
        }
        for (String code : new String[]{"SP", "WC", "DF", "LP"}) {
            choice(archive, "pole_species", 1, code, code);
        }
        for (String code : new String[]{"C", "P", "CCA"}) {
            choice(archive, "preservative_codes", 2, code, code);
        }
        choice(archive, "preservative_codes", 2, "X", "Historical/Unknown");
        // Sixteen class codes are inserted in the listed order: the numeric classes first, then
        // the H codes.
        for (String code : "8 7 6 5 4 3 2 1 0 00 000 H1 H2 H3 H4 H5".split(" ")) {
            choice(archive, "pole_classes", 3, code, code);
        }
        // Heights run from 20 to 140 inclusive in steps of 5, which gives 25 rows for set 4.
        for (int height = 20; height <= 140; height += 5) {
            String value = Integer.toString(height);
            choice(archive, "pole_heights", 4, value, value);
        }
        // Set 5 holds only A1 and C5, while set 6 below holds all 27 codes from A1 to C9, so A1
        // and C5 appear under both ids.
        choice(archive, "construction_codes", 5, "A1", "A1");
        choice(archive, "construction_codes", 5, "C5", "C5");
        set(archive, 6, "construction",
                "customer-2",
                "Customer requested A1-A9, B1-B9, C1-C9; meanings not standards verified");
        for (char letter = 'A'; letter <= 'C'; letter++) {
            for (int number = 1; number <= 9; number++) {
                String code = Character.toString(letter) + number;
                choice(archive, "construction_codes", 6, code, code);
            }
        }
        // Sets 7 and 8 write into the same species and preservative tables as sets 1 and 2, so
        // their codes sit beside the built-in ones and are told apart only by set id.
        brands(context, archive, 7, "SpeciesBrands.xml", "species", "pole_species");
        brands(context, archive, 8, "TreatBrands.xml", "preservative", "preservative_codes");
        circumference(context.getAssets(), archive);
    }

    /**
     * Every reference set is written with the status Provisional. The columns of reference_sets
     * must be in the order id, category, version, source, status.
     */
    private static void set(SQLiteDatabase db, int id, String category,
                            String version, String source) {
        db.execSQL("INSERT INTO archive.reference_sets VALUES(?,?,?,?,'Provisional')",
                new Object[]{id, category, version, source});
    }

    /**
     * The table name is joined into the SQL text while the values are bound, so callers pass only
     * this class's fixed table literals.
     */
    private static void choice(SQLiteDatabase db, String table, int set, String code, String label) {
        db.execSQL("INSERT INTO archive." + table + "(set_id,code,label) VALUES(?,?,?)",
                new Object[]{set, code, label});
    }

    /**
     * Streams the XML with a pull parser. The root element (depth 1) creates the set row, and each
     * direct child (depth 2) becomes one choice from its code and name attributes. Deeper
     * elements, text and end tags are skipped.
     */
    private static void brands(Context context, SQLiteDatabase db, int set,
                               String asset, String category, String table) throws IOException {
        try (InputStream in = StarConfiguration.open(context, asset)) {
            XmlPullParser xml = Xml.newPullParser();
            xml.setInput(in, null);
            while (true) {
                int event = xml.next();
                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (event != XmlPullParser.START_TAG) {
                    continue;
                }
                if (xml.getDepth() == 1) {
                    // A missing version or source attribute becomes empty text. A root with
                    // version 2 for set 7 yields the version asset:2:7, and a root without it
                    // yields asset::7.
                    String version = xml.getAttributeValue(null, "version");
                    String supplied = xml.getAttributeValue(null, "source");
                    set(db, set, category, "asset:" + (version == null ? "" : version) + ":" + set,
                            asset + "; supplied source: " + (supplied == null ? "" : supplied)
                                    + "; customer supplied, not independently verified");
                } else if (xml.getDepth() == 2) {
                    choice(db, table, set, xml.getAttributeValue(null, "code"),
                            xml.getAttributeValue(null, "name"));
                }
            }
        } catch (XmlPullParserException error) {
            // Parser errors are rethrown as IOException, so asset problems reach seed's caller as
            // that one checked type.
            throw new IOException("Cannot load the STAR reference catalog " + asset + ".", error);
        }
    }

    /**
     * The whole asset is buffered first because the same bytes feed both the version hash and the
     * row parsing.
     */
    private static void circumference(AssetManager assets, SQLiteDatabase db) throws IOException {
        byte[] bytes;
        try (InputStream input = assets.open("circumference-v1.csv");
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = input.read(buffer)) != -1; ) {
                output.write(buffer, 0, count);
            }
            bytes = output.toByteArray();
        }
        // 64-bit FNV-1a hash of the asset identifies the reference version.
        long hash = -0x340d631b7bdddcdbL;
        for (byte value : bytes) {
            // Multiplication overflow wraps modulo 2^64, which this hash relies on.
            // Byte.toUnsignedInt maps negative bytes to 128 to 255 instead of sign-extending them.
            hash = (hash ^ Byte.toUnsignedInt(value)) * 1_099_511_628_211L;
        }
        set(db, 9, "circumference_advisory",
                "usda-local-v1-" + Long.toUnsignedString(hash),
                "Local USDA Bulletins 1728F-700 (Tables 3,5-9; Appendix A p24), "
                        + "1724E-150 p10 Eq5.2. Source dimensions transcribed; "
                        + "utility top-to-butt screening range is provisional, not ANSI certification.");
        // Splitting on LF or CRLF accepts both line endings. split drops trailing empty strings,
        // so a final newline adds no row. Row 0 is treated as a header and never inserted.
        String[] rows = new String(bytes, StandardCharsets.UTF_8).split("\\r?\\n");
        // One compiled statement is rebound and executed for every row. The set id 9 is fixed in
        // the SQL and must match the set call above.
        try (SQLiteStatement insert = db.compileStatement(
                "INSERT INTO archive.circumference_references VALUES(9,?,?,?,?,?,?,?,?,?)")) {
            for (int index = 1; index < rows.length; index++) {
                if (rows[index].isEmpty()) {
                    continue;
                }
                // The -1 limit keeps trailing empty fields, so a row ending in a comma still
                // counts all 9 fields. A row with a missing column fails the length check.
                String[] fields = rows[index].split(",", -1);
                if (fields.length != 9) {
                    throw new IOException("Invalid STAR circumference reference row.");
                }
                insert.bindString(1, fields[0]);
                insert.bindString(2, fields[1]);
                // Fields 2 to 7 go to bind positions 3 to 8 as integers. A non-numeric field
                // throws NumberFormatException, which is not wrapped in IOException.
                for (int column = 2; column < 8; column++) {
                    insert.bindLong(column + 1, Integer.parseInt(fields[column]));
                }
                insert.bindString(9, fields[8]);
                insert.execute();
            }
        }
    }
}
