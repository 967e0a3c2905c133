// Shared JNI helpers of starhand_rules: strings and arrays, SQL run through the SQLiteDatabase
// the caller hands in, and Java exceptions.
#pragma once

#include <jni.h>

#include <cstdint>
#include <cstdio>
#include <optional>
#include <string>
#include <type_traits>
#include <utility>
#include <vector>

namespace jni {

// Thrown in C++ while a Java exception is pending; guard() lets it reach Java.
struct Pending {};

inline void check(JNIEnv* env) {
    if (env->ExceptionCheck()) throw Pending{};
}

inline jclass findClass(JNIEnv* env, const char* name) {
    jclass c = env->FindClass(name);
    check(env);
    return c;
}

[[noreturn]] inline void fail(JNIEnv* env, const char* cls, const std::string& message) {
    if (!env->ExceptionCheck()) env->ThrowNew(env->FindClass(cls), message.c_str());
    throw Pending{};
}
[[noreturn]] inline void illegalState(JNIEnv* env, const std::string& m) { fail(env, "java/lang/IllegalStateException", m); }
[[noreturn]] inline void illegalArgument(JNIEnv* env, const std::string& m) { fail(env, "java/lang/IllegalArgumentException", m); }
[[noreturn]] inline void ioError(JNIEnv* env, const std::string& m) { fail(env, "java/io/IOException", m); }

// Runs f at the JNI boundary: a pending Java exception goes back to Java as it is; a C++ exception
// becomes a RuntimeException. Returns f's value, or a zero value after an exception.
template <class F>
auto guard(JNIEnv* env, F&& f) -> decltype(f()) {
    using R = decltype(f());
    try {
        return f();
    } catch (const Pending&) {
    } catch (const std::exception& e) {
        if (!env->ExceptionCheck()) env->ThrowNew(env->FindClass("java/lang/RuntimeException"), e.what());
    }
    if constexpr (!std::is_void_v<R>) return R{};
}

// Strings travel as real UTF-8 (not JNI's modified UTF-8).
inline std::optional<std::string> optString(JNIEnv* env, jstring s) {
    if (s == nullptr) return std::nullopt;
    static jmethodID getBytes = env->GetMethodID(findClass(env, "java/lang/String"), "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = env->NewStringUTF("UTF-8");
    auto bytes = static_cast<jbyteArray>(env->CallObjectMethod(s, getBytes, charset));
    env->DeleteLocalRef(charset);
    check(env);
    jsize n = env->GetArrayLength(bytes);
    std::string out(static_cast<size_t>(n), '\0');
    if (n > 0) env->GetByteArrayRegion(bytes, 0, n, reinterpret_cast<jbyte*>(&out[0]));
    env->DeleteLocalRef(bytes);
    return out;
}
inline std::string string(JNIEnv* env, jstring s) { return optString(env, s).value_or(std::string()); }

inline jstring newString(JNIEnv* env, const std::string& s) {
    static jclass stringClass = static_cast<jclass>(env->NewGlobalRef(findClass(env, "java/lang/String")));
    static jmethodID init = env->GetMethodID(stringClass, "<init>", "([BLjava/lang/String;)V");
    jbyteArray bytes = env->NewByteArray(static_cast<jsize>(s.size()));
    check(env);
    env->SetByteArrayRegion(bytes, 0, static_cast<jsize>(s.size()), reinterpret_cast<const jbyte*>(s.data()));
    jstring charset = env->NewStringUTF("UTF-8");
    auto out = static_cast<jstring>(env->NewObject(stringClass, init, bytes, charset));
    env->DeleteLocalRef(bytes);
    env->DeleteLocalRef(charset);
    check(env);
    return out;
}

// A null array gives an empty vector; null elements give "".
inline std::vector<std::string> strings(JNIEnv* env, jobjectArray array) {
    std::vector<std::string> out;
    if (array == nullptr) return out;
    jsize n = env->GetArrayLength(array);
    out.reserve(static_cast<size_t>(n));
    for (jsize i = 0; i < n; i++) {
        auto e = static_cast<jstring>(env->GetObjectArrayElement(array, i));
        out.push_back(string(env, e));
        if (e != nullptr) env->DeleteLocalRef(e);
    }
    return out;
}

inline jobjectArray stringArray(JNIEnv* env, const std::vector<std::string>& values) {
    jclass stringClass = findClass(env, "java/lang/String");
    jobjectArray out = env->NewObjectArray(static_cast<jsize>(values.size()), stringClass, nullptr);
    env->DeleteLocalRef(stringClass);
    check(env);
    for (size_t i = 0; i < values.size(); i++) {
        jstring s = newString(env, values[i]);
        env->SetObjectArrayElement(out, static_cast<jsize>(i), s);
        env->DeleteLocalRef(s);
    }
    return out;
}

inline jobjectArray stringMatrix(JNIEnv* env, const std::vector<std::vector<std::string>>& rows) {
    jclass rowClass = findClass(env, "[Ljava/lang/String;");
    jobjectArray out = env->NewObjectArray(static_cast<jsize>(rows.size()), rowClass, nullptr);
    env->DeleteLocalRef(rowClass);
    check(env);
    for (size_t i = 0; i < rows.size(); i++) {
        jobjectArray row = stringArray(env, rows[i]);
        env->SetObjectArrayElement(out, static_cast<jsize>(i), row);
        env->DeleteLocalRef(row);
    }
    return out;
}

inline std::vector<uint8_t> bytes(JNIEnv* env, jbyteArray array) {
    std::vector<uint8_t> out;
    if (array == nullptr) return out;
    out.resize(static_cast<size_t>(env->GetArrayLength(array)));
    if (!out.empty()) env->GetByteArrayRegion(array, 0, static_cast<jsize>(out.size()), reinterpret_cast<jbyte*>(out.data()));
    return out;
}

inline jbyteArray byteArray(JNIEnv* env, const void* data, size_t size) {
    jbyteArray out = env->NewByteArray(static_cast<jsize>(size));
    check(env);
    env->SetByteArrayRegion(out, 0, static_cast<jsize>(size), static_cast<const jbyte*>(data));
    return out;
}
inline jbyteArray byteArray(JNIEnv* env, const std::vector<uint8_t>& b) { return byteArray(env, b.data(), b.size()); }
inline jbyteArray byteArray(JNIEnv* env, const std::string& b) { return byteArray(env, b.data(), b.size()); }

// ---- SQL through android.database.sqlite.SQLiteDatabase ----

// One bound value of a statement.
struct Arg {
    enum Kind { Null, Text, Blob, Integer, Real } kind = Null;
    std::string text;
    long long integer = 0;
    double real = 0;
    Arg() = default;
    Arg(std::nullopt_t) {}
    Arg(std::string s) : kind(Text), text(std::move(s)) {}
    Arg(const char* s) : kind(Text), text(s) {}
    Arg(const std::optional<std::string>& s) : kind(s ? Text : Null), text(s.value_or("")) {}
    Arg(int v) : kind(Integer), integer(v) {}
    Arg(long v) : kind(Integer), integer(v) {}
    Arg(long long v) : kind(Integer), integer(v) {}
    Arg(double v) : kind(Real), real(v) {}
    static Arg blob(std::string data) { Arg a; a.kind = Blob; a.text = std::move(data); return a; }
};
using Args = std::vector<Arg>;

// A row of a query: NULL is nullopt; a BLOB holds its raw bytes.
using Row = std::vector<std::optional<std::string>>;

enum class Run { Execute, UpdateDelete, Insert };

// Compiles sql on db, binds args and runs it; returns the changed-row count (UpdateDelete),
// the new rowid (Insert) or 0 (Execute).
inline long long statement(JNIEnv* env, jobject db, const std::string& sql, const Args& args, Run run) {
    jclass dbClass = env->GetObjectClass(db);
    jmethodID compile = env->GetMethodID(dbClass, "compileStatement", "(Ljava/lang/String;)Landroid/database/sqlite/SQLiteStatement;");
    env->DeleteLocalRef(dbClass);
    jstring jsql = newString(env, sql);
    jobject st = env->CallObjectMethod(db, compile, jsql);
    env->DeleteLocalRef(jsql);
    check(env);
    jclass stClass = env->GetObjectClass(st);
    static const char* names[] = {"bindNull", "bindString", "bindBlob", "bindLong", "bindDouble"};
    static const char* sigs[] = {"(I)V", "(ILjava/lang/String;)V", "(I[B)V", "(IJ)V", "(ID)V"};
    long long result = 0;
    try {
        for (size_t i = 0; i < args.size(); i++) {
            const Arg& a = args[i];
            jmethodID m = env->GetMethodID(stClass, names[a.kind], sigs[a.kind]);
            jint index = static_cast<jint>(i + 1);
            switch (a.kind) {
                case Arg::Null: env->CallVoidMethod(st, m, index); break;
                case Arg::Text: { jstring s = newString(env, a.text); env->CallVoidMethod(st, m, index, s); env->DeleteLocalRef(s); break; }
                case Arg::Blob: { jbyteArray b = byteArray(env, a.text); env->CallVoidMethod(st, m, index, b); env->DeleteLocalRef(b); break; }
                case Arg::Integer: env->CallVoidMethod(st, m, index, static_cast<jlong>(a.integer)); break;
                case Arg::Real: env->CallVoidMethod(st, m, index, static_cast<jdouble>(a.real)); break;
            }
            check(env);
        }
        if (run == Run::Execute) {
            env->CallVoidMethod(st, env->GetMethodID(stClass, "execute", "()V"));
        } else if (run == Run::UpdateDelete) {
            result = env->CallIntMethod(st, env->GetMethodID(stClass, "executeUpdateDelete", "()I"));
        } else {
            result = env->CallLongMethod(st, env->GetMethodID(stClass, "executeInsert", "()J"));
        }
        check(env);
    } catch (const Pending&) {
        jthrowable pending = env->ExceptionOccurred();
        env->ExceptionClear();
        env->CallVoidMethod(st, env->GetMethodID(stClass, "close", "()V"));
        env->ExceptionClear();
        env->Throw(pending);
        throw;
    }
    env->CallVoidMethod(st, env->GetMethodID(stClass, "close", "()V"));
    env->DeleteLocalRef(stClass);
    env->DeleteLocalRef(st);
    check(env);
    return result;
}

inline void exec(JNIEnv* env, jobject db, const std::string& sql, const Args& args = {}) {
    statement(env, db, sql, args, Run::Execute);
}
inline long long update(JNIEnv* env, jobject db, const std::string& sql, const Args& args = {}) {
    return statement(env, db, sql, args, Run::UpdateDelete);
}
inline long long insert(JNIEnv* env, jobject db, const std::string& sql, const Args& args = {}) {
    return statement(env, db, sql, args, Run::Insert);
}

// SQLiteDatabase.execSQL(sql): for PRAGMA, ATTACH and other statements compileStatement refuses.
inline void execSQL(JNIEnv* env, jobject db, const std::string& sql) {
    jclass dbClass = env->GetObjectClass(db);
    jmethodID m = env->GetMethodID(dbClass, "execSQL", "(Ljava/lang/String;)V");
    env->DeleteLocalRef(dbClass);
    jstring jsql = newString(env, sql);
    env->CallVoidMethod(db, m, jsql);
    env->DeleteLocalRef(jsql);
    check(env);
}

// Runs a query; each argument is bound as text (SQLiteDatabase.rawQuery), null as NULL.
inline std::vector<Row> query(JNIEnv* env, jobject db, const std::string& sql,
                              const std::vector<std::optional<std::string>>& args = {}) {
    jclass dbClass = env->GetObjectClass(db);
    jmethodID raw = env->GetMethodID(dbClass, "rawQuery", "(Ljava/lang/String;[Ljava/lang/String;)Landroid/database/Cursor;");
    env->DeleteLocalRef(dbClass);
    jclass stringClass = findClass(env, "java/lang/String");
    jobjectArray jargs = env->NewObjectArray(static_cast<jsize>(args.size()), stringClass, nullptr);
    env->DeleteLocalRef(stringClass);
    for (size_t i = 0; i < args.size(); i++) {
        if (!args[i]) continue;
        jstring s = newString(env, *args[i]);
        env->SetObjectArrayElement(jargs, static_cast<jsize>(i), s);
        env->DeleteLocalRef(s);
    }
    jstring jsql = newString(env, sql);
    jobject cursor = env->CallObjectMethod(db, raw, jsql, jargs);
    env->DeleteLocalRef(jsql);
    env->DeleteLocalRef(jargs);
    check(env);
    jclass c = findClass(env, "android/database/Cursor");
    jmethodID moveToNext = env->GetMethodID(c, "moveToNext", "()Z");
    jmethodID getType = env->GetMethodID(c, "getType", "(I)I");
    jmethodID getString = env->GetMethodID(c, "getString", "(I)Ljava/lang/String;");
    jmethodID getDouble = env->GetMethodID(c, "getDouble", "(I)D");
    jmethodID getBlob = env->GetMethodID(c, "getBlob", "(I)[B");
    jmethodID close = env->GetMethodID(c, "close", "()V");
    std::vector<Row> rows;
    try {
        jint count = env->CallIntMethod(cursor, env->GetMethodID(c, "getColumnCount", "()I"));
        check(env);
        while (env->CallBooleanMethod(cursor, moveToNext)) {
            check(env);
            Row row;
            row.reserve(static_cast<size_t>(count));
            for (jint i = 0; i < count; i++) {
                jint type = env->CallIntMethod(cursor, getType, i);
                check(env);
                if (type == 0) {
                    row.emplace_back(std::nullopt);
                } else if (type == 4) {
                    auto b = static_cast<jbyteArray>(env->CallObjectMethod(cursor, getBlob, i));
                    check(env);
                    auto v = bytes(env, b);
                    row.emplace_back(std::string(v.begin(), v.end()));
                    env->DeleteLocalRef(b);
                } else if (type == 2) {
                    // A cursor window gives a REAL's text with %g; this keeps every stored digit.
                    jdouble v = env->CallDoubleMethod(cursor, getDouble, i);
                    check(env);
                    char text[32];
                    std::snprintf(text, sizeof text, "%.15g", v);
                    row.emplace_back(std::string(text));
                } else {
                    auto s = static_cast<jstring>(env->CallObjectMethod(cursor, getString, i));
                    check(env);
                    row.emplace_back(optString(env, s));
                    if (s != nullptr) env->DeleteLocalRef(s);
                }
            }
            rows.push_back(std::move(row));
        }
        check(env);
    } catch (const Pending&) {
        jthrowable pending = env->ExceptionOccurred();
        env->ExceptionClear();
        env->CallVoidMethod(cursor, close);
        env->ExceptionClear();
        env->Throw(pending);
        throw;
    }
    env->CallVoidMethod(cursor, close);
    env->DeleteLocalRef(cursor);
    env->DeleteLocalRef(c);
    check(env);
    return rows;
}

// The first column of the first row, or nullopt when there is none.
inline std::optional<std::string> scalar(JNIEnv* env, jobject db, const std::string& sql,
                                         const std::vector<std::optional<std::string>>& args = {}) {
    auto rows = query(env, db, sql, args);
    if (rows.empty() || rows[0].empty()) return std::nullopt;
    return rows[0][0];
}

}  // namespace jni
