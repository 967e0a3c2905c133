// Natives of CustomFields: checks extension-fields.tsv and the values of its fields.
//
// Line 0 is a header. Each data row: cell (0-9), type (0-6), key number (0-9, column ext_<kind>_<n+1>),
// required ("1", "0" or ""), caption, minimum and maximum (types 4 and 6), maximum length (type 3),
// then the options (types 1 and 2). Empty limits mean none.
#include "jni_support.h"

#include <regex>
#include <set>

namespace {

const char* KINDS[] = {"bool", "text", "text", "text", "int", "bool", "float"};
const std::regex INTEGER("[-+]?[0-9]+");
const std::regex DECIMAL("[-+]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][-+]?[0-9]+)?");

struct Field {
    int cell = 0, type = 0;
    std::vector<std::string> columns;
    std::string caption() const { return columns[4]; }
};

std::vector<std::string> split(const std::string& s, char separator) {
    std::vector<std::string> out;
    size_t start = 0;
    for (size_t end; (end = s.find(separator, start)) != std::string::npos; start = end + 1) {
        out.push_back(s.substr(start, end - start));
    }
    out.push_back(s.substr(start));
    return out;
}

bool digit(const std::string& s) {
    return s.size() == 1 && s[0] >= '0' && s[0] <= '9';
}

// Every data row, checked as the Java parser and the inspections table need it.
std::vector<Field> fields(JNIEnv* env, const std::string& source) {
    if (source.find('\r') != std::string::npos) jni::illegalArgument(env, "Custom fields must use LF line endings.");
    auto lines = split(source, '\n');
    while (lines.size() > 1 && lines.back().empty()) lines.pop_back();
    std::vector<Field> out;
    std::set<int> cells;
    std::set<std::string> keys;
    for (size_t i = 1; i < lines.size(); i++) {
        std::string bad = "Invalid custom field definition at line " + std::to_string(i + 1) + ".";
        Field field;
        field.columns = split(lines[i], '\t');
        const auto& c = field.columns;
        if (c.size() < 8 || !digit(c[0]) || !digit(c[1]) || c[1][0] > '6' || !digit(c[2])
                || (c[3] != "1" && c[3] != "0" && !c[3].empty()) || c[4].empty()) {
            jni::illegalArgument(env, bad);
        }
        field.cell = c[0][0] - '0';
        field.type = c[1][0] - '0';
        std::string key = std::string(KINDS[field.type]) + std::to_string(c[2][0] - '0');
        bool numeric = field.type == 4 || field.type == 6;
        for (int limit = 5; limit <= 6; limit++) {
            if (!c[limit].empty() && (!numeric || !std::regex_match(c[limit], DECIMAL))) jni::illegalArgument(env, bad);
        }
        if (!c[7].empty() && (field.type != 3 || !std::regex_match(c[7], std::regex("[0-9]{1,6}")))) {
            jni::illegalArgument(env, bad);
        }
        bool listed = field.type == 1 || field.type == 2;
        if (listed != (c.size() > 8)) jni::illegalArgument(env, bad);
        for (size_t o = 8; o < c.size(); o++) if (c[o].empty()) jni::illegalArgument(env, bad);
        if (!cells.insert(field.cell).second || !keys.insert(key).second) jni::illegalArgument(env, bad);
        out.push_back(field);
    }
    return out;
}

size_t characters(const std::string& s) {
    size_t n = 0;
    for (unsigned char c : s) n += (c & 0xC0) != 0x80;
    return n;
}

}  // namespace

extern "C" JNIEXPORT void JNICALL
Java_com_welrenix_starhand_CustomFields_validate(JNIEnv* env, jclass, jstring source, jint cell, jstring value,
                                                 jboolean required) {
    jni::guard(env, [&] {
        auto rows = fields(env, jni::string(env, source));
        if (cell < 0) return;
        const Field* field = nullptr;
        for (const auto& row : rows) if (row.cell == cell) field = &row;
        if (field == nullptr) jni::illegalArgument(env, "No custom field in cell " + std::to_string(cell) + ".");
        const auto& c = field->columns;
        std::string text = jni::string(env, value);
        if (text.empty()) {
            if (required && c[3] == "1") jni::illegalArgument(env, field->caption() + " is required.");
            return;
        }
        if (required) return;
        switch (field->type) {
            case 0:
            case 5:
                if (text != "1" && text != "0") jni::illegalArgument(env, field->caption() + " must be Yes or No.");
                break;
            case 1:
            case 2: {
                bool listed = false;
                for (size_t o = 8; o < c.size(); o++) listed = listed || c[o] == text;
                if (!listed) jni::illegalArgument(env, field->caption() + " must be one of its options.");
                break;
            }
            case 3:
                if (!c[7].empty() && characters(text) > std::stoul(c[7])) {
                    jni::illegalArgument(env, field->caption() + " allows at most " + c[7] + " characters.");
                }
                break;
            default: {
                bool whole = field->type == 4;
                if (!std::regex_match(text, whole ? INTEGER : DECIMAL)
                        || (whole && text.size() > 18)) {
                    jni::illegalArgument(env, field->caption() + (whole ? " must be a whole number." : " must be a number."));
                }
                double number = std::stod(text);
                if (!c[5].empty() && number < std::stod(c[5])) jni::illegalArgument(env, field->caption() + " must be at least " + c[5] + ".");
                if (!c[6].empty() && number > std::stod(c[6])) jni::illegalArgument(env, field->caption() + " must be at most " + c[6] + ".");
            }
        }
    });
}
