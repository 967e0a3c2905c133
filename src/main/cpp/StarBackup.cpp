// Natives of StarBackup: the STAR archive (.starbackup), set up, restored and written through the
// draft connection with the archive attached as "archive".
#include "jni_support.h"

#include <map>
#include <regex>

namespace starhand {
const std::vector<std::pair<std::string, std::string>>& flatColumns();
bool isBlob(const std::string& column);
std::map<std::string, bool> tableColumns(JNIEnv* env, jobject db, const std::string& schema);
}

namespace {

const char* const INVALID = "The selected file is not a valid STAR backup.";

jmethodID method(JNIEnv* env, jclass cls, const char* name, const char* signature) {
    jmethodID m = env->GetStaticMethodID(cls, name, signature);
    jni::check(env);
    return m;
}

std::string columnList(bool includeMedia) {
    std::string list;
    for (auto& column : starhand::flatColumns())
        list += (list.empty() ? "" : ",") + (includeMedia || !starhand::isBlob(column.first) ? column.first : "NULL");
    return list;
}

// Runs f inside a transaction on db; it commits only when f returns.
template <class F>
void transaction(JNIEnv* env, jobject db, F&& f) {
    jclass dbClass = env->GetObjectClass(db);
    env->CallVoidMethod(db, env->GetMethodID(dbClass, "beginTransaction", "()V"));
    jni::check(env);
    jmethodID end = env->GetMethodID(dbClass, "endTransaction", "()V");
    try {
        f();
        env->CallVoidMethod(db, env->GetMethodID(dbClass, "setTransactionSuccessful", "()V"));
        jni::check(env);
    } catch (...) {
        jthrowable pending = env->ExceptionOccurred();
        env->ExceptionClear();
        env->CallVoidMethod(db, end);
        env->ExceptionClear();
        if (pending != nullptr) env->Throw(pending);
        throw;
    }
    env->CallVoidMethod(db, end);
    jni::check(env);
}

// A Java SQLiteException pending from reading the picked file becomes the validation message.
template <class F>
void asBackup(JNIEnv* env, F&& f) {
    try {
        f();
    } catch (const jni::Pending&) {
        // JNI allows no FindClass while an exception is pending.
        jthrowable pending = env->ExceptionOccurred();
        env->ExceptionClear();
        if (!env->IsInstanceOf(pending, env->FindClass("android/database/sqlite/SQLiteException"))) {
            env->Throw(pending);
            throw;
        }
        jni::ioError(env, INVALID);
    }
}

void initialize(JNIEnv* env, jclass cls, jobject context, jobject db) {
    auto commands = jni::strings(env, static_cast<jobjectArray>(env->CallStaticObjectMethod(
            cls, method(env, cls, "schemaCommands", "(Landroid/content/Context;)[Ljava/lang/String;"), context)));
    jni::check(env);
    jmethodID ddl = method(env, cls, "executeBackupDdl", "(Landroid/database/sqlite/SQLiteDatabase;Ljava/lang/String;)V");
    static const std::regex object("^(CREATE (UNIQUE )?(TABLE|INDEX|TRIGGER|VIEW) )");
    for (auto& command : commands) {
        jstring qualified = jni::newString(env, std::regex_replace(command, object, "$1archive.", std::regex_constants::format_first_only));
        env->CallStaticVoidMethod(cls, ddl, db, qualified);
        env->DeleteLocalRef(qualified);
        jni::check(env);
    }
    env->CallStaticVoidMethod(cls, method(env, cls, "seedReferences",
            "(Landroid/content/Context;Landroid/database/sqlite/SQLiteDatabase;)V"), context, db);
    jni::check(env);
}

void attach(JNIEnv* env, jclass cls, jobject db, jobject file) {
    env->CallStaticVoidMethod(cls, method(env, cls, "attachArchive", "(Landroid/database/sqlite/SQLiteDatabase;Ljava/io/File;)V"), db, file);
    jni::check(env);
}

int validate(JNIEnv* env, jobject db) {
    auto tables = jni::scalar(env, db, "SELECT count(*) FROM archive.sqlite_master WHERE type='table' "
            "AND name IN ('inspections','star_backup_assets','reference_sets')");
    if (tables.value_or("0") != "3") jni::ioError(env, INVALID);
    auto present = starhand::tableColumns(env, db, "archive");
    for (auto& column : starhand::flatColumns())
        if (!present.count(column.first)) jni::ioError(env, INVALID);
    return std::stoi(jni::scalar(env, db, "SELECT count(*) FROM archive.inspections").value_or("0"));
}

void copyRecords(JNIEnv* env, jobject db, bool includeMedia) {
    jni::exec(env, db, "INSERT INTO archive.inspections(" + columnList(true) + ") SELECT " + columnList(includeMedia) +
            " FROM main.inspections ORDER BY id");
}

}  // namespace

extern "C" JNIEXPORT void JNICALL Java_com_welrenix_starhand_StarBackup_initializeArchive(
        JNIEnv* env, jclass cls, jobject context, jobject db) {
    jni::guard(env, [&] { initialize(env, cls, context, db); });
}

extern "C" JNIEXPORT void JNICALL Java_com_welrenix_starhand_StarBackup_restoreArchive(
        JNIEnv* env, jclass cls, jobject context, jobject db, jobject backup) {
    jni::guard(env, [&] {
        // The picked file is kept as the local archive, so it first becomes a standalone file.
        asBackup(env, [&] {
            jobject archive = env->CallStaticObjectMethod(cls, method(env, cls, "open",
                    "(Ljava/io/File;I)Landroid/database/sqlite/SQLiteDatabase;"), backup, 0);
            jni::check(env);
            env->CallStaticVoidMethod(cls, method(env, cls, "useStandaloneJournal", "(Landroid/database/sqlite/SQLiteDatabase;)V"), archive);
            jthrowable pending = env->ExceptionOccurred();
            env->ExceptionClear();
            jclass dbClass = env->GetObjectClass(archive);
            env->CallVoidMethod(archive, env->GetMethodID(dbClass, "close", "()V"));
            if (pending != nullptr) env->Throw(pending);
            jni::check(env);
            attach(env, cls, db, backup);
            validate(env, db);
        });
        jclass fileClass = env->GetObjectClass(backup);
        std::string name = jni::string(env, static_cast<jstring>(env->CallObjectMethod(
                backup, env->GetMethodID(fileClass, "getName", "()Ljava/lang/String;"))));
        jni::check(env);
        auto previous = jni::scalar(env, db, "SELECT archive FROM main.backup_state WHERE id=1");
        transaction(env, db, [&] {
            env->CallStaticVoidMethod(cls, method(env, cls, "deleteInspections", "(Landroid/database/sqlite/SQLiteDatabase;)V"), db);
            jni::check(env);
            jni::exec(env, db, "INSERT INTO main.inspections(" + columnList(true) + ") SELECT " + columnList(true) +
                    " FROM archive.inspections ORDER BY id");
            jni::execSQL(env, db, "CREATE TABLE IF NOT EXISTS main.cleared_archives(name TEXT PRIMARY KEY)");
            if (previous && *previous != name)
                jni::exec(env, db, "INSERT OR IGNORE INTO main.cleared_archives VALUES(?)", {*previous});
            jni::exec(env, db, "INSERT OR REPLACE INTO main.backup_state(id,archive) VALUES(1,?)", {name});
        });
        jni::execSQL(env, db, "DETACH DATABASE archive");
    });
}

extern "C" JNIEXPORT jstring JNICALL Java_com_welrenix_starhand_StarBackup_writeArchive(
        JNIEnv* env, jclass cls, jobject context, jobject store, jobject db, jobject output, jboolean withToken) {
    return jni::guard(env, [&]() -> jstring {
        jobject original = env->CallStaticObjectMethod(cls, method(env, cls, "original",
                "(Landroid/content/Context;Landroid/database/sqlite/SQLiteDatabase;)Ljava/io/File;"), context, db);
        jni::check(env);
        if (original != nullptr) {
            env->CallStaticVoidMethod(cls, method(env, cls, "copyArchive", "(Ljava/io/File;Ljava/io/File;)V"), original, output);
            jni::check(env);
        }
        attach(env, cls, db, output);
        jni::query(env, db, "PRAGMA archive.journal_mode=DELETE");
        jstring token = nullptr;
        transaction(env, db, [&] {
            if (original == nullptr) initialize(env, cls, context, db);
            jni::exec(env, db, "DELETE FROM archive.inspections");
            copyRecords(env, db, true);
            // Each diagram is stored as one composite BMP asset that the archive row points at.
            jmethodID render = method(env, cls, "renderArchiveDrawing",
                    "(Lcom/welrenix/starhand/DraftStore;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)[B");
            jmethodID raster = method(env, cls, "usesRaster",
                    "(Landroid/content/Context;Landroid/database/sqlite/SQLiteDatabase;Ljava/lang/String;)Z");
            jmethodID key = method(env, cls, "newDrawingKey", "()Ljava/lang/String;");
            jmethodID asset = method(env, cls, "storeDrawingAsset",
                    "(Landroid/database/sqlite/SQLiteDatabase;Ljava/lang/String;Ljava/lang/String;[B)V");
            for (auto& row : jni::query(env, db, "SELECT id,coalesce(drawing_strokes,''),coalesce(calculator_layer,''),"
                    "coalesce(calculator_input,''),coalesce(drawing_path,''),drawing_data IS NOT NULL FROM main.inspections "
                    "WHERE drawing_strokes<>'' OR calculator_layer='1' ORDER BY id")) {
                auto name = static_cast<jstring>(env->CallStaticObjectMethod(cls, key));
                jni::check(env);
                if (*row[5] == "1") {
                    // The saved raster is copied inside SQLite; a 4 MB row does not fit a cursor window.
                    std::string drawing = jni::string(env, name);
                    jni::exec(env, db, "INSERT INTO archive.star_backup_assets(path,data) SELECT ?,drawing_data "
                            "FROM main.inspections WHERE id=?", {drawing, *row[0]});
                    jni::exec(env, db, "UPDATE archive.inspections SET drawing_path=? WHERE id=?", {drawing, *row[0]});
                    env->DeleteLocalRef(name);
                    continue;
                }
                jstring path = jni::newString(env, *row[4]);
                bool base = env->CallStaticBooleanMethod(cls, raster, context, db, path);
                jni::check(env);
                jstring strokes = jni::newString(env, *row[1]);
                jstring input = jni::newString(env, *row[2] == "1" ? *row[3] : "");
                auto bytes = static_cast<jbyteArray>(env->CallStaticObjectMethod(cls, render, store, strokes, input, base ? path : nullptr));
                jni::check(env);
                jstring id = jni::newString(env, *row[0]);
                env->CallStaticVoidMethod(cls, asset, db, id, name, bytes);
                jni::check(env);
                for (jobject local : {static_cast<jobject>(bytes), static_cast<jobject>(id), static_cast<jobject>(path),
                                      static_cast<jobject>(strokes), static_cast<jobject>(input), static_cast<jobject>(name)})
                    env->DeleteLocalRef(local);
            }
            if (withToken) {
                token = static_cast<jstring>(env->CallStaticObjectMethod(cls, method(env, cls, "syncToken",
                        "(Landroid/content/Context;Landroid/database/sqlite/SQLiteDatabase;)Ljava/lang/String;"), context, db));
                jni::check(env);
            }
        });
        jni::execSQL(env, db, "DETACH DATABASE archive");
        return token;
    });
}

extern "C" JNIEXPORT jobjectArray JNICALL Java_com_welrenix_starhand_StarBackup_recordManifest(JNIEnv* env, jclass) {
    return jni::guard(env, [&] { return jni::stringMatrix(env, {{"inspections", columnList(true)}}); });
}

extern "C" JNIEXPORT jint JNICALL Java_com_welrenix_starhand_StarBackup_validate(JNIEnv* env, jclass, jobject db) {
    return jni::guard(env, [&]() -> jint { return validate(env, db); });
}
