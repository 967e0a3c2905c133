// Natives of SyncClient: the STAR Server wire format, the upload plan, conflict decisions, commit
// receipts and the client ini.
//
// Wire format (requests without a file body and every reply): UTF-8 key=value pairs joined by '&',
// each key and value percent-encoded except A-Z a-z 0-9 - . _ ~.
// prepare replies id, sha256 (of the body received) and conflict.<uid>=<pole label> per record the
// server already holds; a decision is decision.<uid>=replace|skip; commit is sent every prepared
// field and decision and replies the receipt id, sha256, status=committed.
#include "jni_support.h"

#include <map>

namespace {

bool utf8(const std::string& s) {
    for (size_t i = 0; i < s.size();) {
        auto c = static_cast<unsigned char>(s[i]);
        size_t n = c < 0x80 ? 0 : (c >> 5) == 6 ? 1 : (c >> 4) == 14 ? 2 : (c >> 3) == 30 ? 3 : 9;
        if (n == 9 || (n > 0 && c < 0xC2) || i + n >= s.size()) return false;
        for (size_t k = 1; k <= n; k++) {
            if ((static_cast<unsigned char>(s[i + k]) & 0xC0) != 0x80) return false;
        }
        i += n + 1;
    }
    return true;
}

std::string percentEncode(const std::string& s) {
    static const char* digits = "0123456789ABCDEF";
    std::string out;
    for (unsigned char c : s) {
        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.'
                || c == '_' || c == '~') {
            out += static_cast<char>(c);
        } else {
            out += '%';
            out += digits[c >> 4];
            out += digits[c & 15];
        }
    }
    return out;
}

bool percentDecode(const std::string& s, std::string& out) {
    out.clear();
    for (size_t i = 0; i < s.size(); i++) {
        if (s[i] != '%') {
            out += s[i];
            continue;
        }
        if (i + 2 >= s.size() || !isxdigit(static_cast<unsigned char>(s[i + 1]))
                || !isxdigit(static_cast<unsigned char>(s[i + 2]))) {
            return false;
        }
        out += static_cast<char>(std::stoi(s.substr(i + 1, 2), nullptr, 16));
        i += 2;
    }
    return utf8(out);
}

std::string lower(std::string s) {
    for (char& c : s) c = static_cast<char>(tolower(static_cast<unsigned char>(c)));
    return s;
}

std::string trim(const std::string& s) {
    size_t b = s.find_first_not_of(" \t");
    if (b == std::string::npos) return "";
    return s.substr(b, s.find_last_not_of(" \t") - b + 1);
}

// Pairs into a map; a later duplicate wins, as in SyncClient.fields.
std::map<std::string, std::string> pairs(const std::vector<std::string>& values) {
    std::map<std::string, std::string> out;
    for (size_t i = 0; i + 1 < values.size(); i += 2) out[values[i]] = values[i + 1];
    return out;
}

bool receipt(const std::map<std::string, std::string>& fields, const std::string& token,
             const std::string& digest) {
    auto get = [&](const char* name) {
        auto found = fields.find(name);
        return found == fields.end() ? std::optional<std::string>() : found->second;
    };
    return !token.empty() && !digest.empty() && get("id") == token
            && get("sha256") && lower(*get("sha256")) == lower(digest) && get("status") == "committed";
}

}  // namespace

extern "C" JNIEXPORT jbyteArray JNICALL
Java_com_welrenix_starhand_SyncClient_encodeWire(JNIEnv* env, jclass, jobjectArray pairs) {
    return jni::guard(env, [&] {
        jsize n = pairs == nullptr ? 0 : env->GetArrayLength(pairs);
        if (n % 2 != 0) jni::ioError(env, "Sync fields must come in pairs.");
        auto element = [&](jsize i) {
            auto s = static_cast<jstring>(env->GetObjectArrayElement(pairs, i));
            auto text = jni::optString(env, s);
            if (s != nullptr) env->DeleteLocalRef(s);
            return text;
        };
        std::string body;
        for (jsize i = 0; i < n; i += 2) {
            auto key = element(i);
            auto value = element(i + 1);
            if (!key || !value) jni::ioError(env, "Missing sync field: " + key.value_or(""));
            if (!body.empty()) body += '&';
            body += percentEncode(*key) + '=' + percentEncode(*value);
        }
        return jni::byteArray(env, body);
    });
}

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_welrenix_starhand_SyncClient_decodeWire(JNIEnv* env, jclass, jbyteArray bytes) {
    return jni::guard(env, [&] {
        auto raw = jni::bytes(env, bytes);
        std::string body(raw.begin(), raw.end());
        std::vector<std::string> out;
        size_t start = 0;
        while (!body.empty() && start <= body.size()) {
            size_t end = body.find('&', start);
            if (end == std::string::npos) end = body.size();
            std::string item = body.substr(start, end - start);
            size_t equals = item.find('=');
            std::string key, value;
            if (equals == std::string::npos || !percentDecode(item.substr(0, equals), key)
                    || key.empty() || !percentDecode(item.substr(equals + 1), value)) {
                jni::ioError(env, "Malformed STAR sync response.");
            }
            out.push_back(key);
            out.push_back(value);
            start = end + 1;
        }
        return jni::stringArray(env, out);
    });
}

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_welrenix_starhand_SyncClient_prepareUploadPlan(JNIEnv* env, jclass, jobjectArray prepared,
                                                       jstring hash) {
    return jni::guard(env, [&] {
        auto reply = pairs(jni::strings(env, prepared));
        std::vector<std::string> fields, conflicts;
        for (const auto& [key, value] : reply) {
            if (key.rfind("conflict.", 0) == 0) {
                conflicts.push_back(key.substr(9));
                conflicts.push_back(value);
            } else {
                fields.push_back(key);
                fields.push_back(value);
            }
        }
        if (reply["id"].empty()) jni::ioError(env, "STAR Server returned no upload id.");
        std::string digest = jni::string(env, hash);
        if (digest.empty() || lower(reply["sha256"]) != lower(digest)) {
            jni::ioError(env, "STAR Server received a different archive than the one sent.");
        }
        return jni::stringMatrix(env, {fields, conflicts});
    });
}

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_welrenix_starhand_SyncClient_uploadDecision(JNIEnv* env, jclass, jstring uid, jboolean replace) {
    return jni::guard(env, [&] {
        return jni::stringArray(env, {"decision." + jni::string(env, uid), replace ? "replace" : "skip"});
    });
}

// Sends commit with every upload field through SyncClient.requestVerification and returns only
// when the reply is the receipt of this upload (its id and archive digest).
extern "C" JNIEXPORT void JNICALL
Java_com_welrenix_starhand_SyncClient_verifyTransport(JNIEnv* env, jclass cls, jobjectArray uploadFields,
                                                     jobject transport) {
    jni::guard(env, [&] {
        auto sent = pairs(jni::strings(env, uploadFields));
        jmethodID request = env->GetStaticMethodID(cls, "requestVerification",
                "(Lcom/welrenix/starhand/SyncClient$VerificationTransport;Ljava/lang/String;[Ljava/lang/String;)[Ljava/lang/String;");
        jni::check(env);
        jstring operation = jni::newString(env, "commit");
        auto reply = static_cast<jobjectArray>(
                env->CallStaticObjectMethod(cls, request, transport, operation, uploadFields));
        jni::check(env);
        if (!receipt(pairs(jni::strings(env, reply)), sent["id"], sent["sha256"])) {
            jni::ioError(env, "STAR Server did not confirm the upload.");
        }
    });
}

// [section] headers, key = value lines, ; and # comments; returns "section.key", value pairs.
extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_welrenix_starhand_SyncClient_parseClientIni(JNIEnv* env, jclass, jbyteArray bytes) {
    return jni::guard(env, [&] {
        auto raw = jni::bytes(env, bytes);
        std::string text(raw.begin(), raw.end());
        if (text.rfind("\xEF\xBB\xBF", 0) == 0) text.erase(0, 3);
        if (!utf8(text)) jni::ioError(env, "Invalid client configuration: not UTF-8 text.");
        std::vector<std::string> out;
        std::map<std::string, bool> seen;
        std::string section;
        size_t start = 0;
        for (int number = 1; start <= text.size(); number++) {
            size_t end = text.find('\n', start);
            if (end == std::string::npos) end = text.size();
            std::string line = text.substr(start, end - start);
            start = end + 1;
            if (!line.empty() && line.back() == '\r') line.pop_back();
            line = trim(line);
            if (line.empty() || line[0] == ';' || line[0] == '#') continue;
            std::string bad = "Invalid client configuration at line " + std::to_string(number) + ".";
            if (line[0] == '[') {
                if (line.back() != ']' || trim(line.substr(1, line.size() - 2)).empty()) jni::ioError(env, bad);
                section = trim(line.substr(1, line.size() - 2));
                continue;
            }
            size_t equals = line.find('=');
            if (equals == std::string::npos || section.empty()) jni::ioError(env, bad);
            std::string key = section + "." + trim(line.substr(0, equals));
            if (key.size() == section.size() + 1 || seen[key]) jni::ioError(env, bad);
            seen[key] = true;
            out.push_back(key);
            out.push_back(trim(line.substr(equals + 1)));
        }
        return jni::stringArray(env, out);
    });
}
