/*
 * The installed configuration package. A package is a ZIP of flat, known file names (lists,
 * branding, export definitions, custom fields and a client.ini with [sync] and [device]
 * sections). read checks every file with the reader that will use it, without changing anything;
 * install swaps the files in as a whole, keeps the previous set as a rollback copy, and stores
 * the sync server and the device settings in the app's preferences. open serves an installed file
 * and falls back to the bundled asset of the same name.
 */
package com.welrenix.starhand;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * An instance holds one package's file bytes exactly as read. Only read creates one, and check
 * fills settings while it validates, so hasSync and install see client.ini values only after read
 * has returned.
 */
final class StarConfiguration {
    /**
     * These are the only entry names read accepts. Each is a bare name, so an entry inside a
     * folder, such as one under a subdirectory, is refused as unknown. The ending picks the check:
     * the two ExportFields.xml names go to the export rule reader, other .xml names only have to
     * parse, the .tsv goes to CustomFields, and the logo files fall through to the image check.
     */
    private static final List<String> NAMES = List.of("client.ini", "customers.xml", "weather.xml",
            "SpeciesBrands.xml", "TreatBrands.xml", "comment-abbrv.xml", "CompanyBranding.xml",
            "company-logo.png", "company-logo.jpg", "ExcelExportFields.xml", "AccessExportFields.xml",
            "extension-fields.tsv");
    /**
     * These are device keys, without their "device." prefix, that install stores as booleans.
     * Boolean.parseBoolean turns any value but a case-insensitive "true" into false, so check
     * validates only their names.
     */
    private static final List<String> FLAGS = List.of("gps_enabled", "calculator_enabled",
            "check_cadastral", "multiple_methods", "grounding_enabled", "clearances_enabled",
            "edm_enabled", "advanced_weather_data", "report_partial");
    /**
     * These device keys are stored as strings unchanged. check verifies their names only, not that
     * the gps values hold numbers.
     */
    private static final List<String> TEXTS = List.of("inspector", "default_customer",
            "gps_tolerance_meters", "gps_green_below_meters", "gps_red_from_meters");

    /**
     * Maps entry name to content in ZIP order, so check and install walk the entries in the order
     * the package lists them. install writes only these names, so a name the package leaves out is
     * served by open from the bundled asset.
     */
    private final Map<String, byte[]> files;
    /**
     * client.ini as "section.key", value pairs; empty when the package has no client.ini.
     */
    private final Map<String, String> settings = new LinkedHashMap<>();

    private StarConfiguration(Map<String, byte[]> files) {
        this.files = files;
    }

    /**
     * Goes through the application context, so callers may pass any Context, such as the
     * MainActivity that syncDisabled receives, and all of them reach the same preferences.
     */
    static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences("starhand", Context.MODE_PRIVATE);
    }

    /**
     * Throws FileNotFoundException when neither an installed file nor an asset has this name.
     */
    static InputStream open(Context context, String name) throws IOException {
        // An installed file wins over an asset of the same name. isFile is false for a directory,
        // so a directory with that name falls through to the asset.
        File installed = new File(folder(context), name);
        if (installed.isFile()) return new FileInputStream(installed);
        return context.getAssets().open(name);
    }

    /**
     * Reads the stream to its end; a null stream or more than limit bytes is an IOException.
     */
    static byte[] bytes(InputStream input, int limit) throws IOException {
        if (input == null) throw new IOException("No data to read.");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read returns -1 only at the end of the stream. The size test runs before each write, so
        // a stream of exactly limit bytes passes and one byte more fails.
        for (int count; (count = input.read(buffer)) >= 0; ) {
            if (output.size() + count > limit) throw new IOException("File exceeds " + limit + " bytes.");
            output.write(buffer, 0, count);
        }
        return output.toByteArray();
    }

    static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder(bytes.length * 2);
        // Each byte becomes two lowercase hex digits, high nibble first. The masks drop sign
        // extension, so a byte of -1 gives "ff".
        for (byte value : bytes) text.append(Character.forDigit((value >> 4) & 15, 16)).append(Character.forDigit(value & 15, 16));
        return text.toString();
    }

    /**
     * True while no installed configuration has named a sync server.
     */
    static boolean syncDisabled(MainActivity activity) {
        return preferences(activity).getString("sync_endpoint", "").isEmpty();
    }

    static StarConfiguration read(Context context, Uri source) throws Exception {
        Map<String, byte[]> files = new LinkedHashMap<>();
        try (InputStream input = context.getContentResolver().openInputStream(source)) {
            // The whole upload is buffered, up to 16 MiB, before any entry is unzipped, so an
            // oversized package fails before any check runs.
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes(input, 16 * 1024 * 1024)));
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                if (!NAMES.contains(name)) throw new IOException("Unknown file in configuration: " + name);
                // Each entry is capped at 8 MiB once unzipped, because bytes reads the
                // ZipInputStream only to the end of the current entry. put returns the earlier
                // value for a repeated name, so a duplicate entry is refused rather than
                // overwriting the first.
                if (files.put(name, bytes(zip, 8 * 1024 * 1024)) != null)
                    throw new IOException("Repeated file in configuration: " + name);
            }
        }
        // No single file is required, but a package must hold at least one known file.
        if (files.isEmpty()) throw new IOException("Not a STARhand configuration package.");
        StarConfiguration configuration = new StarConfiguration(files);
        // check fills settings as it runs, so it must finish before the instance is handed out.
        // Any exception it throws means read returns nothing.
        configuration.check();
        return configuration;
    }

    /**
     * Validates without writing anything. Every file goes through the reader that will later use
     * it, then the client.ini keys and values are checked.
     */
    private void check() throws Exception {
        for (var file : files.entrySet()) {
            String name = file.getKey();
            byte[] data = file.getValue();
            if (name.equals("client.ini")) {
                String[] pairs = SyncClient.parseClientIni(data);
                // The array alternates key and value, so index steps by two. A key that appears
                // twice keeps its last value.
                for (int index = 0; index < pairs.length; index += 2) settings.put(pairs[index], pairs[index + 1]);
            } else if (name.endsWith("ExportFields.xml")) {
                // The name's prefix sets the format the rules must declare, so
                // AccessExportFields.xml is read as Access rules.
                boolean access = name.startsWith("Access");
                DataExport.validateRules(DataExport.rules(new ByteArrayInputStream(data), name, access), access);
            } else if (name.endsWith(".xml")) {
                // Other XML files only have to be well formed.
                DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(data));
            } else if (name.endsWith(".tsv")) {
                // Cell -1 with an empty value checks only the definition rows, as CustomFieldsTest
                // also calls it.
                CustomFields.validate(new String(data, StandardCharsets.UTF_8), -1, "", false);
            } else if (BitmapFactory.decodeByteArray(data, 0, data.length) == null) {
                throw new IOException("Unreadable image in configuration: " + name);
            }
        }
        String endpoint = settings.getOrDefault("sync.endpoint", "");
        if (!endpoint.isEmpty() && !endpoint.startsWith("https://"))
            throw new IOException("The sync server must use https.");
        // The endpoint and the API key must be both set or both empty; either one alone fails.
        if (endpoint.isEmpty() != settings.getOrDefault("sync.apiKey", "").isEmpty())
            throw new IOException("The sync server needs both an endpoint and an API key.");
        for (var setting : settings.entrySet()) {
            String key = setting.getKey();
            // && binds tighter than ||, so this makes two separate tests: a sync key other than
            // endpoint and apiKey, or a device key outside FLAGS, TEXTS and
            // circumference_warning_percent. Keys in any other section pass unchecked.
            if (key.startsWith("sync.") && !key.equals("sync.endpoint") && !key.equals("sync.apiKey")
                    || key.startsWith("device.") && !FLAGS.contains(key.substring(7))
                    && !TEXTS.contains(key.substring(7)) && !key.equals("device.circumference_warning_percent"))
                throw new IOException("Unknown setting in client.ini: " + key);
            // The value is parsed only so that a non-integer throws NumberFormatException here,
            // which keeps install's parseInt from failing later.
            if (key.equals("device.circumference_warning_percent")) Integer.parseInt(setting.getValue());
        }
    }

    boolean hasSync() {
        return !settings.getOrDefault("sync.endpoint", "").isEmpty();
    }

    /**
     * Writes every file into a staging folder, then swaps folders by renaming, so open sees either
     * the old set or the new set whole. Preferences are written last; when applyDevicePolicy is
     * false, the device section is ignored.
     */
    void install(Context context, boolean applyDevicePolicy) throws Exception {
        File folder = folder(context);
        File staging = new File(context.getFilesDir(), "configuration-new");
        File rollback = new File(context.getFilesDir(), "configuration-rollback");
        // Clears anything left in the staging folder by an earlier attempt, since mkdirs returns
        // false when the folder already exists.
        delete(staging);
        if (!staging.mkdirs()) throw new IOException("Could not prepare the configuration folder.");
        for (var file : files.entrySet()) Files.write(new File(staging, file.getKey()).toPath(), file.getValue());
        // Only one rollback copy is kept. The older copy is dropped before the current set takes
        // its place.
        delete(rollback);
        // On a first install there is no folder yet, so nothing is moved.
        if (folder.exists() && !folder.renameTo(rollback)) throw new IOException("Could not keep a rollback copy.");
        if (!staging.renameTo(folder)) {
            // Moves the previous set back into place. Its result is not checked.
            rollback.renameTo(folder);
            throw new IOException("Could not install the configuration.");
        }
        SharedPreferences.Editor editor = preferences(context).edit();
        // When the package names no sync server, the stored endpoint, key and sign-in keep their
        // earlier values.
        if (hasSync()) {
            String endpoint = settings.get("sync.endpoint");
            // Credentials belong to one server, so a new server needs a new sign-in.
            if (!endpoint.equals(preferences(context).getString("sync_endpoint", "")))
                editor.remove("sync_pin").remove("sync_real_name");
            editor.putString("sync_endpoint", endpoint).putString("sync_api_key", settings.get("sync.apiKey"));
        }
        // Each device key is stored under its name without the prefix, typed by list: FLAGS as
        // booleans, TEXTS as strings, and the one remaining key, circumference_warning_percent, as
        // an int that check has already parsed.
        if (applyDevicePolicy) {
            for (var setting : settings.entrySet()) {
                if (!setting.getKey().startsWith("device.")) continue;
                String key = setting.getKey().substring(7);
                if (FLAGS.contains(key)) editor.putBoolean(key, Boolean.parseBoolean(setting.getValue()));
                else if (TEXTS.contains(key)) editor.putString(key, setting.getValue());
                else editor.putInt(key, Integer.parseInt(setting.getValue()));
            }
        }
        // commit writes synchronously and returns whether it succeeded. A failure here leaves the
        // new files installed.
        if (!editor.commit()) throw new IOException("Could not save the configuration settings.");
    }

    private static File folder(Context context) {
        return new File(context.getFilesDir(), "configuration");
    }

    /**
     * Deletes depth first, because File.delete removes only empty directories. listFiles returns
     * null for a plain file or a missing path, which ends the recursion. Failures are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) for (File child : children) delete(child);
        file.delete();
    }
}
