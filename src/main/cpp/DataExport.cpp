// Natives of DataExport: the field rules check and the Excel, Access and GeoPackage writers.
#include "jni_support.h"

#include <cstring>
#include <fstream>
#include <map>
#include <set>
#include <sstream>

namespace {

using Record = std::map<std::string, std::string>;

// A readOutputRecords row is alternating key and value.
std::vector<Record> records(JNIEnv* env, jobjectArray rows) {
    std::vector<Record> out;
    jsize n = rows == nullptr ? 0 : env->GetArrayLength(rows);
    for (jsize i = 0; i < n; i++) {
        auto row = static_cast<jobjectArray>(env->GetObjectArrayElement(rows, i));
        auto values = jni::strings(env, row);
        env->DeleteLocalRef(row);
        Record record;
        for (size_t k = 0; k + 1 < values.size(); k += 2) record[values[k]] = values[k + 1];
        out.push_back(std::move(record));
    }
    return out;
}

std::string value(const Record& record, const std::string& key) {
    auto it = record.find(key);
    return it == record.end() ? std::string() : it->second;
}

// The records the rules select: "saved" keeps only completed inspections.
std::vector<Record> selected(JNIEnv* env, jobjectArray rows, const std::vector<std::string>& rules) {
    std::vector<Record> out;
    for (auto& record : records(env, rows)) {
        if (rules[1] == "all" || value(record, "status") == "Completed") out.push_back(std::move(record));
    }
    return out;
}

bool attachment(const std::string& source) {
    return source == "decay_diagram" || source == "image_1" || source == "image_2" || source == "image_3";
}

bool integer(const std::string& text, long long low, long long high) {
    if (text.empty() || text.size() > 9) return false;
    for (char c : text) if (c < '0' || c > '9') return false;
    long long v = std::stoll(text);
    return v >= low && v <= high;
}

// Rules: name, records, freezeHeader, autoFilter, then source, name and width per field.
void validate(JNIEnv* env, const std::vector<std::string>& rules) {
    if (rules.size() < 4 || (rules.size() - 4) % 3 != 0) jni::illegalArgument(env, "Export rules are incomplete.");
    if (rules[0].empty()) jni::illegalArgument(env, "Export name is empty.");
    if (rules[1] != "all" && rules[1] != "saved") jni::illegalArgument(env, "Export records must be all or saved.");
    std::set<std::string> names;
    for (size_t i = 4; i < rules.size(); i += 3) {
        if (rules[i].empty()) jni::illegalArgument(env, "Export field source is empty.");
        if (rules[i + 1].empty()) jni::illegalArgument(env, "Export field name is empty.");
        if (!names.insert(rules[i + 1]).second) jni::illegalArgument(env, "Export field " + rules[i + 1] + " is repeated.");
        if (!integer(rules[i + 2], 1, 255)) jni::illegalArgument(env, "Export field width must be 1 to 255.");
    }
}

// ---- Excel: a stored (uncompressed) zip of SpreadsheetML parts ----

uint32_t crc32(const std::string& data) {
    static uint32_t table[256];
    if (table[1] == 0) {
        for (uint32_t i = 0; i < 256; i++) {
            uint32_t c = i;
            for (int k = 0; k < 8; k++) c = c & 1 ? 0xEDB88320u ^ (c >> 1) : c >> 1;
            table[i] = c;
        }
    }
    uint32_t c = 0xFFFFFFFFu;
    for (unsigned char b : data) c = table[(c ^ b) & 0xFF] ^ (c >> 8);
    return c ^ 0xFFFFFFFFu;
}

void le(std::string& out, uint32_t v, int bytes) {
    for (int i = 0; i < bytes; i++) out.push_back(static_cast<char>((v >> (8 * i)) & 0xFF));
}

std::string zip(const std::vector<std::pair<std::string, std::string>>& entries) {
    std::string out, directory;
    for (const auto& [name, data] : entries) {
        uint32_t crc = crc32(data), offset = static_cast<uint32_t>(out.size());
        std::string common;
        le(common, 20, 2); le(common, 0x0800, 2); le(common, 0, 2); le(common, 0, 2); le(common, 0x21, 2);
        le(common, crc, 4); le(common, static_cast<uint32_t>(data.size()), 4); le(common, static_cast<uint32_t>(data.size()), 4);
        le(common, static_cast<uint32_t>(name.size()), 2); le(common, 0, 2);
        le(out, 0x04034b50, 4); out += common; out += name; out += data;
        le(directory, 0x02014b50, 4); le(directory, 20, 2); directory += common;
        le(directory, 0, 2); le(directory, 0, 2); le(directory, 0, 2); le(directory, 0, 4); le(directory, offset, 4);
        directory += name;
    }
    uint32_t start = static_cast<uint32_t>(out.size());
    out += directory;
    le(out, 0x06054b50, 4); le(out, 0, 2); le(out, 0, 2);
    le(out, static_cast<uint32_t>(entries.size()), 2); le(out, static_cast<uint32_t>(entries.size()), 2);
    le(out, static_cast<uint32_t>(directory.size()), 4); le(out, start, 4); le(out, 0, 2);
    return out;
}

// XML text with the characters XML 1.0 forbids dropped.
std::string escape(const std::string& text) {
    std::string out;
    for (char c : text) {
        switch (c) {
            case '&': out += "&amp;"; break;
            case '<': out += "&lt;"; break;
            case '>': out += "&gt;"; break;
            case '"': out += "&quot;"; break;
            default: if (static_cast<unsigned char>(c) >= 0x20 || c == '\t' || c == '\n' || c == '\r') out.push_back(c);
        }
    }
    return out;
}

std::string column(size_t index) {
    std::string name;
    for (size_t n = index + 1; n > 0; n = (n - 1) / 26) name.insert(name.begin(), static_cast<char>('A' + (n - 1) % 26));
    return name;
}

std::string cell(const std::string& ref, const std::string& text, bool number, bool header) {
    if (number) return "<c r=\"" + ref + "\"><v>" + text + "</v></c>";
    return "<c r=\"" + ref + "\" t=\"inlineStr\"" + (header ? " s=\"1\"" : "") + "><is><t xml:space=\"preserve\">"
           + escape(text) + "</t></is></c>";
}

std::string sheet(const std::vector<Record>& rows, const std::vector<std::string>& rules) {
    size_t fields = (rules.size() - 4) / 3;
    std::string xml = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n"
                      "<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">";
    if (rules[2] == "true") {
        xml += "<sheetViews><sheetView workbookViewId=\"0\"><pane ySplit=\"1\" topLeftCell=\"A2\" "
               "activePane=\"bottomLeft\" state=\"frozen\"/></sheetView></sheetViews>";
    }
    if (fields > 0) {
        xml += "<cols>";
        for (size_t k = 0; k < fields; k++) {
            std::string n = std::to_string(k + 1);
            xml += "<col min=\"" + n + "\" max=\"" + n + "\" width=\"" + rules[6 + 3 * k] + "\" customWidth=\"1\"/>";
        }
        xml += "</cols>";
    }
    xml += "<sheetData><row r=\"1\">";
    for (size_t k = 0; k < fields; k++) xml += cell(column(k) + "1", rules[5 + 3 * k], false, true);
    xml += "</row>";
    for (size_t r = 0; r < rows.size(); r++) {
        std::string line = std::to_string(r + 2);
        xml += "<row r=\"" + line + "\">";
        for (size_t k = 0; k < fields; k++) {
            std::string text = value(rows[r], rules[4 + 3 * k]);
            if (text.empty()) continue;
            xml += cell(column(k) + line, text, rules[4 + 3 * k] == "EDM" && integer(text, 0, 999999999), false);
        }
        xml += "</row>";
    }
    xml += "</sheetData>";
    if (rules[3] == "true" && fields > 0) {
        xml += "<autoFilter ref=\"A1:" + column(fields - 1) + std::to_string(rows.size() + 1) + "\"/>";
    }
    return xml + "</worksheet>";
}

std::string sheetName(const std::string& name) {
    std::string out;
    for (char c : name) if (!std::strchr("[]:*?/\\", c)) out.push_back(c);
    return escape(out.substr(0, 31).empty() ? "Sheet1" : out.substr(0, 31));
}

// ---- GeoPackage ----

std::string quoted(const std::string& name) {
    std::string out = "\"";
    for (char c : name) { out.push_back(c); if (c == '"') out.push_back('"'); }
    return out + "\"";
}

// A GeoPackage binary point: header GP, version 0, little endian without envelope, srs 4326, WKB.
std::string point(double lon, double lat) {
    std::string out = "GP";
    out.push_back(0); out.push_back(1);
    le(out, 4326, 4);
    out.push_back(1);
    le(out, 1, 4);
    for (double v : {lon, lat}) {
        uint64_t bits;
        std::memcpy(&bits, &v, sizeof bits);
        le(out, static_cast<uint32_t>(bits), 4);
        le(out, static_cast<uint32_t>(bits >> 32), 4);
    }
    return out;
}

// Decimal text read in the C locale, whatever the process locale is.
bool coordinate(const std::string& text, double low, double high, double& out) {
    std::istringstream in(text);
    in.imbue(std::locale::classic());
    in >> out;
    return !text.empty() && !in.fail() && in.peek() == EOF && out >= low && out <= high;
}

}  // namespace

extern "C" JNIEXPORT void JNICALL
Java_com_welrenix_starhand_DataExport_validateRules(JNIEnv* env, jclass, jobjectArray rules, jboolean) {
    jni::guard(env, [&] { validate(env, jni::strings(env, rules)); });
}

extern "C" JNIEXPORT void JNICALL
Java_com_welrenix_starhand_DataExport_writeExcel(JNIEnv* env, jclass, jstring output, jobjectArray rows, jobjectArray rulesArray) {
    jni::guard(env, [&] {
        auto rules = jni::strings(env, rulesArray);
        validate(env, rules);
        auto chosen = selected(env, rows, rules);
        std::string head = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>\n";
        std::string data = zip({
            {"[Content_Types].xml", head + "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\">"
                "<Default Extension=\"rels\" ContentType=\"application/vnd.openxmlformats-package.relationships+xml\"/>"
                "<Default Extension=\"xml\" ContentType=\"application/xml\"/>"
                "<Override PartName=\"/xl/workbook.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet.main+xml\"/>"
                "<Override PartName=\"/xl/worksheets/sheet1.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.worksheet+xml\"/>"
                "<Override PartName=\"/xl/styles.xml\" ContentType=\"application/vnd.openxmlformats-officedocument.spreadsheetml.styles+xml\"/>"
                "</Types>"},
            {"_rels/.rels", head + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                "<Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/officeDocument\" Target=\"xl/workbook.xml\"/>"
                "</Relationships>"},
            {"xl/workbook.xml", head + "<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" "
                "xmlns:r=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships\"><sheets><sheet name=\""
                + sheetName(rules[0]) + "\" sheetId=\"1\" r:id=\"rId1\"/></sheets></workbook>"},
            {"xl/_rels/workbook.xml.rels", head + "<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">"
                "<Relationship Id=\"rId1\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/worksheet\" Target=\"worksheets/sheet1.xml\"/>"
                "<Relationship Id=\"rId2\" Type=\"http://schemas.openxmlformats.org/officeDocument/2006/relationships/styles\" Target=\"styles.xml\"/>"
                "</Relationships>"},
            {"xl/worksheets/sheet1.xml", sheet(chosen, rules)},
            {"xl/styles.xml", head + "<styleSheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">"
                "<fonts count=\"2\"><font><sz val=\"11\"/><name val=\"Calibri\"/></font><font><b/><sz val=\"11\"/><name val=\"Calibri\"/></font></fonts>"
                "<fills count=\"2\"><fill><patternFill patternType=\"none\"/></fill><fill><patternFill patternType=\"gray125\"/></fill></fills>"
                "<borders count=\"1\"><border><left/><right/><top/><bottom/><diagonal/></border></borders>"
                "<cellStyleXfs count=\"1\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\"/></cellStyleXfs>"
                "<cellXfs count=\"2\"><xf numFmtId=\"0\" fontId=\"0\" fillId=\"0\" borderId=\"0\" xfId=\"0\"/>"
                "<xf numFmtId=\"0\" fontId=\"1\" fillId=\"0\" borderId=\"0\" xfId=\"0\" applyFont=\"1\"/></cellXfs>"
                "</styleSheet>"},
        });
        std::ofstream file(jni::string(env, output), std::ios::binary | std::ios::trunc);
        file.write(data.data(), static_cast<std::streamsize>(data.size()));
        file.close();
        if (!file) jni::ioError(env, "Cannot write the Excel file.");
    });
}

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_welrenix_starhand_DataExport_accessRows(JNIEnv* env, jclass, jobjectArray rows, jobjectArray rulesArray) {
    return jni::guard(env, [&] {
        auto rules = jni::strings(env, rulesArray);
        validate(env, rules);
        // Each row: inspection id, drawing path, then one text per field ("" for attachments).
        std::vector<std::vector<std::string>> out;
        for (const auto& record : selected(env, rows, rules)) {
            std::vector<std::string> row{value(record, "id"), value(record, "drawing_path")};
            for (size_t i = 4; i < rules.size(); i += 3) row.push_back(attachment(rules[i]) ? "" : value(record, rules[i]));
            out.push_back(std::move(row));
        }
        return jni::stringMatrix(env, out);
    });
}

extern "C" JNIEXPORT void JNICALL
Java_com_welrenix_starhand_DataExport_writeGeoPackage(JNIEnv* env, jclass, jobject target, jobjectArray rows,
                                                      jobjectArray rulesArray, jobject images) {
    jni::guard(env, [&] {
        auto rules = jni::strings(env, rulesArray);
        validate(env, rules);
        auto chosen = selected(env, rows, rules);
        jclass imagesClass = env->GetObjectClass(images);
        jmethodID read = env->GetMethodID(imagesClass, "read", "(JLjava/lang/String;Ljava/lang/String;)[B");
        jni::check(env);
        jni::exec(env, target, "CREATE TABLE gpkg_spatial_ref_sys (srs_name TEXT NOT NULL, srs_id INTEGER NOT NULL PRIMARY KEY, "
                  "organization TEXT NOT NULL, organization_coordsys_id INTEGER NOT NULL, definition TEXT NOT NULL, description TEXT)");
        jni::exec(env, target, "CREATE TABLE gpkg_contents (table_name TEXT NOT NULL PRIMARY KEY, data_type TEXT NOT NULL, "
                  "identifier TEXT UNIQUE, description TEXT DEFAULT '', last_change DATETIME NOT NULL DEFAULT "
                  "(strftime('%Y-%m-%dT%H:%M:%fZ','now')), min_x DOUBLE, min_y DOUBLE, max_x DOUBLE, max_y DOUBLE, "
                  "srs_id INTEGER, CONSTRAINT fk_gc_r_srs_id FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys(srs_id))");
        jni::exec(env, target, "CREATE TABLE gpkg_geometry_columns (table_name TEXT NOT NULL, column_name TEXT NOT NULL, "
                  "geometry_type_name TEXT NOT NULL, srs_id INTEGER NOT NULL, z TINYINT NOT NULL, m TINYINT NOT NULL, "
                  "CONSTRAINT pk_geom_cols PRIMARY KEY (table_name, column_name), "
                  "CONSTRAINT fk_gc_tn FOREIGN KEY (table_name) REFERENCES gpkg_contents(table_name), "
                  "CONSTRAINT fk_gc_srs FOREIGN KEY (srs_id) REFERENCES gpkg_spatial_ref_sys(srs_id))");
        const std::string insertSrs = "INSERT INTO gpkg_spatial_ref_sys VALUES (?,?,?,?,?,?)";
        jni::exec(env, target, insertSrs, {"Undefined cartesian SRS", -1, "NONE", -1, "undefined", "undefined cartesian coordinate reference system"});
        jni::exec(env, target, insertSrs, {"Undefined geographic SRS", 0, "NONE", 0, "undefined", "undefined geographic coordinate reference system"});
        jni::exec(env, target, insertSrs, {"WGS 84 geodetic", 4326, "EPSG", 4326,
            "GEOGCS[\"WGS 84\",DATUM[\"WGS_1984\",SPHEROID[\"WGS 84\",6378137,298.257223563,AUTHORITY[\"EPSG\",\"7030\"]],"
            "AUTHORITY[\"EPSG\",\"6326\"]],PRIMEM[\"Greenwich\",0,AUTHORITY[\"EPSG\",\"8901\"]],"
            "UNIT[\"degree\",0.0174532925199433,AUTHORITY[\"EPSG\",\"9122\"]],AUTHORITY[\"EPSG\",\"4326\"]]",
            "longitude/latitude coordinates in decimal degrees on the WGS 84 spheroid"});
        std::string table = quoted(rules[0]);
        std::string create = "CREATE TABLE " + table + " (fid INTEGER PRIMARY KEY AUTOINCREMENT, geom POINT";
        std::string insert = "INSERT INTO " + table + " (geom", marks = "?";
        for (size_t i = 4; i < rules.size(); i += 3) {
            create += ", " + quoted(rules[i + 1]) + (attachment(rules[i]) ? " BLOB" : rules[i] == "EDM" ? " INTEGER" : " TEXT");
            insert += ", " + quoted(rules[i + 1]);
            marks += ",?";
        }
        jni::exec(env, target, create + ")");
        insert += ") VALUES (" + marks + ")";
        bool located = false;
        double minX = 0, minY = 0, maxX = 0, maxY = 0;
        for (const auto& record : chosen) {
            jni::Args args;
            double lat, lon;
            if (coordinate(value(record, "latitude"), -90, 90, lat) && coordinate(value(record, "longitude"), -180, 180, lon)) {
                args.push_back(jni::Arg::blob(point(lon, lat)));
                if (!located) { minX = maxX = lon; minY = maxY = lat; located = true; }
                minX = std::min(minX, lon); maxX = std::max(maxX, lon);
                minY = std::min(minY, lat); maxY = std::max(maxY, lat);
            } else {
                args.emplace_back();
            }
            long long id = std::stoll(value(record, "id"));
            for (size_t i = 4; i < rules.size(); i += 3) {
                std::string text = value(record, rules[i]);
                if (attachment(rules[i])) {
                    jstring column = jni::newString(env, rules[i]);
                    jstring name = jni::newString(env, value(record, "drawing_path"));
                    auto bytes = static_cast<jbyteArray>(env->CallObjectMethod(images, read, static_cast<jlong>(id), column, name));
                    env->DeleteLocalRef(column);
                    env->DeleteLocalRef(name);
                    jni::check(env);
                    if (bytes == nullptr) {
                        args.emplace_back();
                    } else {
                        auto data = jni::bytes(env, bytes);
                        env->DeleteLocalRef(bytes);
                        args.push_back(jni::Arg::blob(std::string(data.begin(), data.end())));
                    }
                } else if (text.empty()) {
                    args.emplace_back();
                } else if (rules[i] == "EDM" && integer(text, 0, 999999999)) {
                    args.emplace_back(std::stoll(text));
                } else {
                    args.emplace_back(text);
                }
            }
            jni::exec(env, target, insert, args);
        }
        jni::Args contents{rules[0], "features", rules[0]};
        for (double v : {minX, minY, maxX, maxY}) {
            if (located) contents.emplace_back(v); else contents.emplace_back();
        }
        jni::exec(env, target, "INSERT INTO gpkg_contents (table_name, data_type, identifier, min_x, min_y, max_x, max_y, srs_id) "
                  "VALUES (?,?,?,?,?,?,?,4326)", contents);
        jni::exec(env, target, "INSERT INTO gpkg_geometry_columns VALUES (?, 'geom', 'POINT', 4326, 0, 0)", {rules[0]});
    });
}
