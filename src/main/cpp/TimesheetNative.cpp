// Natives of TimesheetNative: the timesheet rules (quarter hours, week endings, names, totals) and
// the layout of one PDF page, drawn through TimesheetPdf's private helpers. Hours travel as whole
// quarter-hours 0..96 (-1 for none); dates as ISO yyyy-MM-dd; day 0 is Sunday.
#include "jni_support.h"

#include <cstdio>
#include <cstdlib>

namespace timesheet {

// Rows of the table on each PDF page; pageCount and drawPage share it.
constexpr int ROWS_PER_PAGE = 16;

// Days since 1970-01-01 of a proleptic Gregorian date, and back (H. Hinnant's civil algorithms).
static long long daysFromCivil(long long y, unsigned m, unsigned d) {
    y -= m <= 2;
    long long era = (y >= 0 ? y : y - 399) / 400;
    unsigned yoe = static_cast<unsigned>(y - era * 400);
    unsigned doy = (153 * (m > 2 ? m - 3 : m + 9) + 2) / 5 + d - 1;
    unsigned doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
    return era * 146097 + static_cast<long long>(doe) - 719468;
}

static void civilFromDays(long long z, int& y, unsigned& m, unsigned& d) {
    z += 719468;
    long long era = (z >= 0 ? z : z - 146096) / 146097;
    unsigned doe = static_cast<unsigned>(z - era * 146097);
    unsigned yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365;
    unsigned doy = doe - (365 * yoe + yoe / 4 - yoe / 100);
    unsigned mp = (5 * doy + 2) / 153;
    d = doy - (153 * mp + 2) / 5 + 1;
    m = mp < 10 ? mp + 3 : mp - 9;
    y = static_cast<int>(yoe + era * 400 + (m <= 2));
}

// Parses an ISO yyyy-MM-dd date into its day number; false for any other text or an impossible date.
bool parseDate(const std::string& text, long long& days) {
    if (text.size() != 10 || text[4] != '-' || text[7] != '-') return false;
    for (int i : {0, 1, 2, 3, 5, 6, 8, 9}) if (text[i] < '0' || text[i] > '9') return false;
    int y = std::atoi(text.substr(0, 4).c_str());
    unsigned m = std::atoi(text.substr(5, 2).c_str()), d = std::atoi(text.substr(8, 2).c_str());
    static const unsigned lengths[] = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
    bool leap = (y % 4 == 0 && y % 100 != 0) || y % 400 == 0;
    if (m < 1 || m > 12 || d < 1 || d > lengths[m - 1] + (m == 2 && leap)) return false;
    days = daysFromCivil(y, m, d);
    return true;
}

static std::string isoDate(long long days) {
    int y; unsigned m, d;
    civilFromDays(days, y, m, d);
    char out[16];
    std::snprintf(out, sizeof out, "%04d-%02u-%02u", y, m, d);
    return out;
}

// 0 = Sunday … 6 = Saturday; 1970-01-01 was a Thursday.
static int weekday(long long days) { return static_cast<int>(((days % 7) + 11) % 7); }

// Java's String.trim: strips characters up to U+0020 at both ends.
std::string trim(const std::string& s) {
    size_t begin = 0, end = s.size();
    while (begin < end && static_cast<unsigned char>(s[begin]) <= ' ') begin++;
    while (end > begin && static_cast<unsigned char>(s[end - 1]) <= ' ') end--;
    return s.substr(begin, end - begin);
}

// Letters and spaces only, 1..26 characters once trimmed.
bool validName(const std::string& name) {
    std::string t = trim(name);
    if (t.empty() || t.size() > 26) return false;
    for (char c : t) if (c != ' ' && !((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) return false;
    return true;
}

// Trimmed, whitespace runs collapsed to one space, ASCII letters lower-cased; "" only for a blank name.
std::string nameKey(const std::string& name) {
    std::string out;
    for (char c : trim(name)) {
        if (static_cast<unsigned char>(c) <= ' ') {
            if (out.back() != ' ') out += ' ';
        } else {
            out += (c >= 'A' && c <= 'Z') ? static_cast<char>(c - 'A' + 'a') : c;
        }
    }
    return out;
}

// Quarter count as decimal hours without trailing zeros: 34 → "8.5".
static std::string format(int quarters) {
    static const char* fractions[] = {"", ".25", ".5", ".75"};
    return std::to_string(quarters / 4) + fractions[quarters % 4];
}

static std::string total(const std::vector<int>& quarters, size_t from, size_t count) {
    int sum = 0;
    for (size_t i = from; i < from + count; i++) if (quarters[i] >= 0) sum += quarters[i];
    return format(sum);
}

}  // namespace timesheet

using namespace timesheet;

extern "C" JNIEXPORT jint JNICALL
Java_com_welrenix_starhand_TimesheetNative_quarters(JNIEnv* env, jclass, jstring text) {
    return jni::guard(env, [&]() -> jint {
        std::string s = jni::string(env, text);
        size_t point = s.find('.');
        std::string whole = s.substr(0, point);
        std::string fraction = point == std::string::npos ? "" : s.substr(point + 1);
        bool digits = !whole.empty() && whole.size() <= 3;
        for (char c : whole + fraction) digits = digits && c >= '0' && c <= '9';
        int quarter = fraction.empty() || fraction == "0" || fraction == "00" ? 0
                : fraction == "25" ? 1 : fraction == "5" || fraction == "50" ? 2 : fraction == "75" ? 3 : -1;
        int value = digits ? std::atoi(whole.c_str()) * 4 + quarter : -1;
        if (quarter < 0 || value < 0 || value > 96)
            jni::illegalArgument(env, "Enter 0-24 hours in quarter hours (.25, .5, .75).");
        return value;
    });
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_welrenix_starhand_TimesheetNative_defaultEnding(JNIEnv* env, jclass, jstring today) {
    return jni::guard(env, [&]() -> jstring {
        long long days;
        if (!parseDate(jni::string(env, today), days)) jni::illegalArgument(env, "Invalid date.");
        // The week runs Sunday to Saturday, so it ends on the Saturday on or after today.
        return jni::newString(env, isoDate(days + 6 - weekday(days)));
    });
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_welrenix_starhand_TimesheetNative_validEnding(JNIEnv* env, jclass, jstring ending, jstring today) {
    return jni::guard(env, [&]() -> jboolean {
        long long candidate, now;
        return parseDate(jni::string(env, ending), candidate) && parseDate(jni::string(env, today), now)
                && std::llabs(candidate - now) <= 14;
    });
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_welrenix_starhand_TimesheetNative_validName(JNIEnv* env, jclass, jstring name) {
    return jni::guard(env, [&]() -> jboolean { return name != nullptr && validName(jni::string(env, name)); });
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_welrenix_starhand_TimesheetNative_nameKey(JNIEnv* env, jclass, jstring name) {
    return jni::guard(env, [&]() -> jstring { return jni::newString(env, nameKey(jni::string(env, name))); });
}

extern "C" JNIEXPORT jint JNICALL
Java_com_welrenix_starhand_TimesheetNative_pageCount(JNIEnv* env, jclass, jint rows) {
    return jni::guard(env, [&]() -> jint { return rows <= 0 ? 1 : (rows + ROWS_PER_PAGE - 1) / ROWS_PER_PAGE; });
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_welrenix_starhand_TimesheetNative_format(JNIEnv* env, jclass, jint quarters) {
    return jni::guard(env, [&]() -> jstring {
        if (quarters < 0) jni::illegalArgument(env, "Hours cannot be negative.");
        return jni::newString(env, format(quarters));
    });
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_welrenix_starhand_TimesheetNative_total(JNIEnv* env, jclass, jintArray quarters) {
    return jni::guard(env, [&]() -> jstring {
        std::vector<int> values(static_cast<size_t>(env->GetArrayLength(quarters)));
        if (!values.empty()) env->GetIntArrayRegion(quarters, 0, static_cast<jsize>(values.size()), values.data());
        return jni::newString(env, total(values, 0, values.size()));
    });
}

// Draws page `page` of `pages`: the header beside the logo, a table of 16 rows (name, Sunday to
// Saturday, total) and the week's notes. Row i, day d of the hours is at i*7+d.
extern "C" JNIEXPORT void JNICALL
Java_com_welrenix_starhand_TimesheetNative_drawPage(JNIEnv* env, jclass, jstring ending, jstring job,
        jstring customer, jstring notes, jobjectArray names, jintArray hours, jint page, jint pages, jobject pdf) {
    jni::guard(env, [&] {
        std::vector<std::string> rows = jni::strings(env, names);
        std::vector<int> quarters(static_cast<size_t>(env->GetArrayLength(hours)));
        if (!quarters.empty()) env->GetIntArrayRegion(hours, 0, static_cast<jsize>(quarters.size()), quarters.data());
        long long end;
        if (quarters.size() != rows.size() * 7 || rows.empty() || page < 0 || page >= pages
                || !parseDate(jni::string(env, ending), end))
            jni::illegalArgument(env, "Invalid timesheet page.");
        jclass type = env->GetObjectClass(pdf);
        jmethodID branding = env->GetMethodID(type, "branding", "()V");
        jmethodID line = env->GetMethodID(type, "line", "(FFFF)V");
        jmethodID rectangle = env->GetMethodID(type, "rectangle", "(FFFF)V");
        jmethodID caption = env->GetMethodID(type, "caption", "(Ljava/lang/String;FFFFFZZZ)V");
        jni::check(env);
        auto text = [&](const std::string& value, float x, float y, float w, float h, float size,
                        bool center, bool bold = false, bool wrap = false) {
            jstring s = jni::newString(env, value);
            env->CallVoidMethod(pdf, caption, s, x, y, w, h, size, center, bold, wrap);
            env->DeleteLocalRef(s);
            jni::check(env);
        };
        auto stroke = [&](jmethodID method, float a, float b, float c, float d) {
            env->CallVoidMethod(pdf, method, a, b, c, d);
            jni::check(env);
        };
        env->CallVoidMethod(pdf, branding);
        jni::check(env);

        static const char* months[] = {"January", "February", "March", "April", "May", "June", "July",
                                       "August", "September", "October", "November", "December"};
        int y; unsigned m, d;
        civilFromDays(end, y, m, d);
        text("WEEKLY TIMESHEET", 250, 36, 322, 22, 16, false, true);
        text("Week Ending: " + std::string(months[m - 1]) + " " + std::to_string(d) + ", " + std::to_string(y),
             250, 64, 322, 16, 11, false);
        text("Job Number: " + jni::string(env, job), 250, 82, 322, 16, 11, false);
        text("Customer: " + jni::string(env, customer), 250, 100, 322, 16, 11, false);
        text("Inspector: " + rows[0], 250, 118, 322, 16, 11, false);
        text("Page " + std::to_string(page + 1) + " of " + std::to_string(pages), 250, 136, 322, 16, 11, false);

        // Columns: name 160, seven days of 40, total 60, from x 36; a 28 pt header and 24 pt rows.
        const float left = 36, top = 200, header = 28, height = 24, right = 36 + 160 + 7 * 40 + 60;
        static const char* days[] = {"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"};
        text("Name", left + 4, top, 156, header, 11, false, true);
        for (int day = 0; day < 7; day++) {
            civilFromDays(end - (6 - day), y, m, d);
            float x = left + 160 + day * 40;
            text(days[day], x, top + 2, 40, 13, 10, true, true);
            text(std::to_string(m) + "/" + std::to_string(d), x, top + 14, 40, 12, 9, true);
        }
        text("Total", left + 440, top, 60, header, 11, true, true);
        size_t first = static_cast<size_t>(page) * ROWS_PER_PAGE;
        for (int r = 0; r < ROWS_PER_PAGE; r++) {
            size_t row = first + r;
            if (row >= rows.size()) break;
            float rowTop = top + header + r * height;
            text(rows[row], left + 4, rowTop, 156, height, 10, false);
            for (int day = 0; day < 7; day++) {
                int value = quarters[row * 7 + day];
                if (value >= 0) text(format(value), left + 160 + day * 40, rowTop, 40, height, 10, true);
            }
            text(total(quarters, row * 7, 7), left + 440, rowTop, 60, height, 10, true, true);
        }
        float bottom = top + header + ROWS_PER_PAGE * height;
        stroke(rectangle, left, top, right - left, bottom - top);
        for (int day = 0; day <= 7; day++) stroke(line, left + 160 + day * 40, top, left + 160 + day * 40, bottom);
        for (int r = 0; r < ROWS_PER_PAGE; r++) stroke(line, left, top + header + r * height, right, top + header + r * height);
        if (page == pages - 1)
            text("Total Hours: " + total(quarters, 0, quarters.size()), left + 260, bottom + 4, right - left - 260, 18, 11, false, true);

        text("Notes", left, bottom + 26, 200, 16, 11, false, true);
        stroke(rectangle, left, bottom + 44, right - left, 110);
        text(jni::string(env, notes), left + 4, bottom + 48, right - left - 8, 102, 10, false, false, true);
    });
}
