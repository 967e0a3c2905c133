// Natives of DraftStore: the flat inspections table.
#include "jni_support.h"

#include <cctype>
#include <cmath>
#include <ctime>
#include <map>

namespace starhand {

// Every column of the flat inspections table, in table order: the ones DraftStore.onCreate
// creates, then the ones prepareFlatTable adds (name and declaration).
const std::vector<std::pair<std::string, std::string>>& flatColumns() {
    static const std::vector<std::pair<std::string, std::string>> columns = [] {
        std::vector<std::pair<std::string, std::string>> c;
        for (const char* name : {"id", "uuid", "created_local", "status", "customer", "inspector", "weather",
                                 "map_number", "location", "township", "township_direction", "range_number",
                                 "range_direction", "section", "side", "pole_number", "notes", "job_number"})
            c.emplace_back(name, "");
        c.emplace_back("EDM", "INTEGER CHECK(EDM IS NULL OR (typeof(EDM)='integer' AND EDM BETWEEN 0 AND 20000))");
        c.emplace_back("latitude", "REAL CHECK(latitude IS NULL OR latitude BETWEEN -90 AND 90)");
        c.emplace_back("longitude", "REAL CHECK(longitude IS NULL OR longitude BETWEEN -180 AND 180)");
        c.emplace_back("GPSDateTimeUTC", "TEXT");
        c.emplace_back("GPSHorizontalAccuracy", "REAL");
        c.emplace_back("GPSFixQuality", "INTEGER");
        c.emplace_back("GPSSatellitesUsed", "INTEGER");
        c.emplace_back("GPSHDOP", "REAL");
        c.emplace_back("GPSPositionSource", "INTEGER");
        c.emplace_back("GPSAccuracyMethod", "INTEGER");
        for (int n = 1; n <= 3; n++) {
            std::string data = "image_" + std::to_string(n) + "_data";
            c.emplace_back("image_" + std::to_string(n) + "_mime", "TEXT");
            c.emplace_back(data, "BLOB CHECK(" + data + " IS NULL OR length(" + data + ")>0)");
            c.emplace_back("photo" + std::to_string(n), "TEXT");
        }
        for (const char* name : {"drawing_path", "drawing_strokes", "calculator_layer", "calculator_input"})
            c.emplace_back(name, "TEXT");
        c.emplace_back("drawing_data", "BLOB");
        for (const char* name : {"reading1", "clearance", "ground_wire", "ground_rods", "guy_markers", "vintage",
                                 "estimated", "species", "preservative", "class", "height", "original", "effective",
                                 "effective_basis", "decay_this", "decay_last", "previous_treatment", "internal_treat",
                                 "boron_count", "superfume_count", "inspection_method", "disposition", "transformers",
                                 "construction_mode", "construction_manual", "construction_order"})
            c.emplace_back(name, "TEXT");
        for (const char* kind : {"bool", "text", "int", "float"})
            for (int n = 1; n <= 10; n++)
                c.emplace_back(std::string("ext_") + kind + "_" + std::to_string(n),
                               kind == std::string("int") ? "INTEGER" : kind == std::string("float") ? "REAL" : "TEXT");
        return c;
    }();
    return columns;
}

bool isBlob(const std::string& column) {
    return column == "drawing_data" || column == "image_1_data" || column == "image_2_data" || column == "image_3_data";
}

// "<digits><letter>" from text such as "3N", "T03 n" or "R12E", or "" when it is not one.
std::string designation(const std::string& text, const std::string& letters) {
    std::string s;
    for (char ch : text)
        if (!std::isspace(static_cast<unsigned char>(ch))) s += static_cast<char>(std::toupper(static_cast<unsigned char>(ch)));
    if (!s.empty() && (s[0] == 'T' || s[0] == 'R')) s.erase(0, 1);
    if (s.size() < 2 || letters.find(s.back()) == std::string::npos) return "";
    std::string digits = s.substr(0, s.size() - 1);
    if (digits.empty() || digits.size() > 6) return "";
    for (char ch : digits)
        if (!std::isdigit(static_cast<unsigned char>(ch))) return "";
    int number = std::stoi(digits);
    if (number < 1 || number > 999) return "";
    return std::to_string(number) + s.back();
}

int sectionNumber(const std::string& text) {
    size_t begin = text.find_first_not_of(" \t"), end = text.find_last_not_of(" \t");
    if (begin == std::string::npos) return 0;
    std::string s = text.substr(begin, end - begin + 1);
    if (s.size() > 4) return 0;
    for (char ch : s)
        if (!std::isdigit(static_cast<unsigned char>(ch))) return 0;
    int number = std::stoi(s);
    return number >= 1 && number <= 36 ? number : 0;
}

// Columns of the table as it is in db (an upgraded table may order them differently): name → notnull.
std::map<std::string, bool> tableColumns(JNIEnv* env, jobject db, const std::string& schema = "main") {
    std::map<std::string, bool> columns;
    for (auto& row : jni::query(env, db, "PRAGMA " + schema + ".table_info(inspections)"))
        columns[row[1].value_or("")] = row[3].value_or("0") != "0";
    return columns;
}

// The records of "SELECT <columns> FROM inspections <rest>", each in the alternating key/value form.
std::vector<std::vector<std::string>> readRecords(JNIEnv* env, jobject db, const std::string& rest,
                                                  const std::vector<std::optional<std::string>>& args = {}) {
    std::vector<std::string> names;
    std::string sql;
    for (auto& column : tableColumns(env, db)) {
        if (isBlob(column.first)) continue;
        names.push_back(column.first);
        sql += (sql.empty() ? "SELECT " : ",") + column.first;
    }
    std::vector<std::vector<std::string>> records;
    for (auto& row : jni::query(env, db, sql + " FROM inspections " + rest, args)) {
        std::map<std::string, std::string> values;
        std::vector<std::string> out;
        for (size_t i = 0; i < names.size(); i++) {
            values[names[i]] = row[i].value_or("");
            out.push_back(names[i]);
            out.push_back(values[names[i]]);
        }
        auto header = [&](const char* key, const std::string& number, const std::string& suffix) {
            out.push_back(key);
            out.push_back(values[number].empty() ? "" : values[number] + suffix);
        };
        header("header_township", "township", values["township_direction"]);
        header("header_range", "range_number", values["range_direction"]);
        header("header_section", "section", "");
        records.push_back(std::move(out));
    }
    return records;
}

}  // namespace starhand

using namespace starhand;

extern "C" JNIEXPORT void JNICALL Java_com_welrenix_starhand_DraftStore_writeCoordinates(
        JNIEnv* env, jclass, jobject db, jlong id, jdouble latitude, jdouble longitude, jobjectArray metadata) {
    jni::guard(env, [&] {
        if (!(latitude >= -90 && latitude <= 90) || !(longitude >= -180 && longitude <= 180))
            jni::illegalArgument(env, "Coordinates are out of range.");
        auto meta = jni::strings(env, metadata);
        meta.resize(7);
        jni::Args args{static_cast<double>(latitude), static_cast<double>(longitude)};
        for (auto& value : meta) args.push_back(value.empty() ? jni::Arg() : jni::Arg(value));
        args.push_back(static_cast<long long>(id));
        if (jni::update(env, db, "UPDATE inspections SET latitude=?,longitude=?,GPSDateTimeUTC=?,GPSHorizontalAccuracy=?,"
                "GPSFixQuality=?,GPSSatellitesUsed=?,GPSHDOP=?,GPSPositionSource=?,GPSAccuracyMethod=? WHERE id=?", args) != 1)
            jni::illegalState(env, "Inspection is unavailable.");
    });
}

extern "C" JNIEXPORT jlong JNICALL Java_com_welrenix_starhand_DraftStore_insertDraft(
        JNIEnv* env, jclass, jobject db, jstring identity, jstring created, jstring customer, jstring inspector,
        jlong successor, jstring mapNumber) {
    return jni::guard(env, [&]() -> jlong {
        jni::Args args{jni::string(env, identity), jni::string(env, created), jni::string(env, customer),
                       jni::string(env, inspector)};
        if (successor != 0) {
            // The next pole keeps the previous record's job header.
            args.push_back(static_cast<long long>(successor));
            long long next = jni::insert(env, db, "INSERT INTO inspections(uuid,created_local,customer,inspector,"
                    "job_number,weather,map_number,township,township_direction,range_number,range_direction,section,side) "
                    "SELECT ?,?,?,?,job_number,weather,map_number,township,township_direction,range_number,"
                    "range_direction,section,side FROM inspections WHERE id=?", args);
            if (next > 0) return next;
            args.pop_back();
        }
        args.push_back(jni::string(env, mapNumber));
        return jni::insert(env, db, "INSERT INTO inspections(uuid,created_local,customer,inspector,map_number) "
                "VALUES(?,?,?,?,?)", args);
    });
}

extern "C" JNIEXPORT void JNICALL Java_com_welrenix_starhand_DraftStore_saveRecord(
        JNIEnv* env, jclass, jobject db, jlong id, jobjectArray, jobjectArray fields) {
    jni::guard(env, [&] {
        auto columns = tableColumns(env, db);
        auto edits = jni::strings(env, fields);
        std::map<std::string, jni::Arg> set;
        for (size_t i = 0; i + 1 < edits.size(); i += 2) {
            const std::string& key = edits[i];
            const std::string& value = edits[i + 1];
            if (key == "header_township" || key == "header_range") {
                bool township = key == "header_township";
                std::string number = township ? "township" : "range_number";
                std::string d = designation(value, township ? "NS" : "EW");
                if (value.find_first_not_of(" \t") != std::string::npos && d.empty())
                    jni::illegalArgument(env, township ? "Enter the township as a number and N or S, for example 3N."
                                                       : "Enter the range as a number and E or W, for example 12W.");
                set[number] = d.empty() ? jni::Arg() : jni::Arg(d.substr(0, d.size() - 1));
                if (!d.empty()) set[township ? "township_direction" : "range_direction"] = jni::Arg(d.substr(d.size() - 1));
            } else if (key == "header_section") {
                int section = sectionNumber(value);
                if (section == 0 && value.find_first_not_of(" \t") != std::string::npos)
                    jni::illegalArgument(env, "Enter a section from 1 to 36.");
                set["section"] = section == 0 ? jni::Arg() : jni::Arg(section);
            } else if (key == "id" || isBlob(key) || !columns.count(key)) {
                jni::illegalArgument(env, "Unknown inspection field " + key + ".");
            } else {
                set[key] = value.empty() && !columns[key] ? jni::Arg() : jni::Arg(value);
            }
        }
        if (set.empty()) return;
        std::string sql;
        jni::Args args;
        for (auto& entry : set) {
            sql += (sql.empty() ? "UPDATE inspections SET " : ",") + entry.first + "=?";
            args.push_back(entry.second);
        }
        args.push_back(static_cast<long long>(id));
        if (jni::update(env, db, sql + " WHERE id=?", args) != 1) jni::illegalState(env, "Inspection is unavailable.");
    });
}

extern "C" JNIEXPORT void JNICALL Java_com_welrenix_starhand_DraftStore_completeRecord(
        JNIEnv* env, jclass, jobject db, jlong id, jobjectArray fields) {
    jni::guard(env, [&] {
        // The same completion rules the Notes page checks before it completes a record.
        jclass rules = jni::findClass(env, "com/welrenix/starhand/InspectionRules");
        jmethodID errors = env->GetStaticMethodID(rules, "errors", "([Ljava/lang/String;)[Ljava/lang/String;");
        jni::check(env);
        auto found = jni::strings(env, static_cast<jobjectArray>(env->CallStaticObjectMethod(rules, errors, fields)));
        jni::check(env);
        std::string message;
        for (auto& error : found) message += (message.empty() ? "" : "\n") + error;
        if (!message.empty()) jni::illegalState(env, message);
        if (jni::update(env, db, "UPDATE inspections SET status='Completed' WHERE id=?", {static_cast<long long>(id)}) != 1)
            jni::illegalState(env, "Inspection is unavailable.");
    });
}

extern "C" JNIEXPORT jstring JNICALL Java_com_welrenix_starhand_DraftStore_systemLocalTimestamp(JNIEnv* env, jclass) {
    return jni::guard(env, [&] {
        std::time_t now = std::time(nullptr);
        std::tm local{};
        localtime_r(&now, &local);
        char text[32];
        std::strftime(text, sizeof text, "%Y-%m-%d %H:%M:%S", &local);
        return jni::newString(env, text);
    });
}

extern "C" JNIEXPORT void JNICALL Java_com_welrenix_starhand_DraftStore_prepareFlatTable(
        JNIEnv* env, jclass, jobject db, jboolean upgrading) {
    jni::guard(env, [&] {
        auto existing = tableColumns(env, db);
        for (auto& column : flatColumns())
            if (!column.second.empty() && !existing.count(column.first))
                jni::execSQL(env, db, "ALTER TABLE inspections ADD COLUMN " + column.first + " " + column.second);
        if (!upgrading) return;
        // Older versions kept construction codes, photos and the GPS fix in tables of their own.
        auto exists = [&](const char* table) {
            return jni::scalar(env, db, "SELECT 1 FROM sqlite_master WHERE type='table' AND name=?", {std::string(table)}).has_value();
        };
        if (exists("inspection_construction")) {
            jni::execSQL(env, db, "UPDATE inspections SET construction_mode='codes',construction_order=(SELECT "
                    "group_concat(code,', ') FROM inspection_construction WHERE inspection_id=inspections.id) "
                    "WHERE id IN (SELECT inspection_id FROM inspection_construction)");
            jni::execSQL(env, db, "DROP TABLE inspection_construction");
        }
        if (exists("inspection_photos")) {
            for (int n = 1; n <= 3; n++) {
                std::string slot = std::to_string(n), from = " FROM inspection_photos WHERE inspection_id=inspections.id AND slot=" + slot;
                jni::execSQL(env, db, "UPDATE inspections SET image_" + slot + "_mime=(SELECT mime" + from + "),image_" + slot +
                        "_data=(SELECT data" + from + ") WHERE id IN (SELECT inspection_id FROM inspection_photos WHERE slot=" + slot + ")");
            }
            jni::execSQL(env, db, "DROP TABLE inspection_photos");
        }
        if (exists("gps_readings")) {
            std::string sql;
            for (const char* name : {"latitude", "longitude", "GPSDateTimeUTC", "GPSHorizontalAccuracy", "GPSFixQuality",
                                     "GPSSatellitesUsed", "GPSHDOP", "GPSPositionSource", "GPSAccuracyMethod"})
                sql += (sql.empty() ? "UPDATE inspections SET " : ",") + std::string(name) + "=(SELECT " + name +
                       " FROM gps_readings WHERE inspection_id=inspections.id)";
            jni::execSQL(env, db, sql + " WHERE id IN (SELECT inspection_id FROM gps_readings)");
            jni::execSQL(env, db, "DROP TABLE gps_readings");
        }
    });
}

extern "C" JNIEXPORT jboolean JNICALL Java_com_welrenix_starhand_DraftStore_headerReady(JNIEnv* env, jclass, jobjectArray fields) {
    return jni::guard(env, [&]() -> jboolean {
        auto f = jni::strings(env, fields);
        f.resize(17);
        if (f[0].empty() || f[0].size() > 16 || f[1].empty() || f[2].empty()) return false;
        for (char ch : f[0])
            if (!std::isalnum(static_cast<unsigned char>(ch)) && ch != '-') return false;
        return true;
    });
}

extern "C" JNIEXPORT jboolean JNICALL Java_com_welrenix_starhand_DraftStore_completePlss(JNIEnv* env, jclass, jobjectArray fields) {
    return jni::guard(env, [&]() -> jboolean {
        auto f = jni::strings(env, fields);
        f.resize(17);
        return !designation(f[5], "NS").empty() && !designation(f[6], "EW").empty() && sectionNumber(f[7]) != 0;
    });
}

extern "C" JNIEXPORT jstring JNICALL Java_com_welrenix_starhand_DraftStore_designation(
        JNIEnv* env, jclass, jstring text, jstring letters) {
    return jni::guard(env, [&] { return jni::newString(env, designation(jni::string(env, text), jni::string(env, letters))); });
}

extern "C" JNIEXPORT jint JNICALL Java_com_welrenix_starhand_DraftStore_sectionNumber(JNIEnv* env, jclass, jstring text) {
    return jni::guard(env, [&]() -> jint { return sectionNumber(jni::string(env, text)); });
}

extern "C" JNIEXPORT jobjectArray JNICALL Java_com_welrenix_starhand_DraftStore_readRecord(
        JNIEnv* env, jclass, jobject db, jlong id) {
    return jni::guard(env, [&] {
        auto records = readRecords(env, db, "WHERE id=?", {std::to_string(id)});
        return jni::stringArray(env, records.empty() ? std::vector<std::string>() : records[0]);
    });
}

extern "C" JNIEXPORT jobjectArray JNICALL Java_com_welrenix_starhand_DraftStore_readOutputRecords(
        JNIEnv* env, jclass, jobject db, jboolean) {
    return jni::guard(env, [&] { return jni::stringMatrix(env, readRecords(env, db, "ORDER BY id")); });
}

extern "C" JNIEXPORT jboolean JNICALL Java_com_welrenix_starhand_DraftStore_deleteRecord(
        JNIEnv* env, jclass, jobject db, jlong id, jstring identity) {
    return jni::guard(env, [&]() -> jboolean {
        return jni::update(env, db, "DELETE FROM inspections WHERE id=? AND uuid=?",
                           {static_cast<long long>(id), jni::string(env, identity)}) == 1;
    });
}
