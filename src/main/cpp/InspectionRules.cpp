// Natives of InspectionRules: the pole record's rules, the circumference calculator and the report.
#include "jni_support.h"

// ---- Pole Info and Notes rules ----

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <cstdlib>
#include <ctime>
#include <map>
#include <memory>
#include <sstream>

// The DraftStore parsers, so the cadastral check reads township, range and section as the record does.
namespace starhand {
std::string designation(const std::string& text, const std::string& letters);
int sectionNumber(const std::string& text);
}

namespace pole {

using Fields = std::map<std::string, std::string>;

// Flat [key, value, ...] arrays are looked up by key; a missing key reads as "".
Fields fields(JNIEnv* env, jobjectArray flat) {
    auto v = jni::strings(env, flat);
    Fields out;
    for (size_t i = 0; i + 1 < v.size(); i += 2) out[v[i]] = v[i + 1];
    return out;
}

std::string get(const Fields& f, const std::string& key) {
    auto it = f.find(key);
    return it == f.end() ? std::string() : it->second;
}

bool digits(const std::string& s, size_t most) {
    return !s.empty() && s.size() <= most && std::all_of(s.begin(), s.end(), [](char c) { return c >= '0' && c <= '9'; });
}

int currentYear() {
    std::time_t now = std::time(nullptr);
    std::tm local{};
    localtime_r(&now, &local);
    return local.tm_year + 1900;
}

bool validPole(const std::string& s) {
    return !s.empty() && s.size() <= 16 && std::all_of(s.begin(), s.end(), [](char c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-';
    });
}

// Whole inches 14..120; a year 1900..this year; optional measurements may be empty.
bool valid(const std::string& key, const std::string& value, const std::string& original) {
    if (key == "original") return digits(value, 3) && std::stoi(value) >= 14 && std::stoi(value) <= 120;
    if (key == "vintage") return digits(value, 4) && value.size() == 4 && std::stoi(value) >= 1900 && std::stoi(value) <= currentYear();
    if (value.empty()) return true;
    if (key == "effective") {
        int most = valid("original", original, "") ? std::stoi(original) : 120;
        return digits(value, 3) && std::stoi(value) <= most;
    }
    if (key == "decay_this" || key == "decay_last") return digits(value, 3);
    return digits(value, 9);
}

// The record fields that Copy Previous Record carries to the next pole.
const char* const COPIED[] = {"pole_number", "location", "vintage", "species", "preservative", "class", "height", "original"};

std::string format(const char* pattern, double value) {
    char text[64];
    std::snprintf(text, sizeof text, pattern, value);
    return text;
}

// ---- Circumference calculator ----

enum Kind { SHELL, EXTERIOR, ENCLOSED, HEART };
const double PI = 3.14159265358979323846;

// One decay area; a and b are the dimensions in tenths of an inch, side is N/S/E/W or '-'.
struct Area {
    int kind = SHELL, coverage = 4;
    char side = '-';
    int a = 0, b = 0;
};

// Outward unit vector of a side in diagram coordinates (x east, y south).
void direction(char side, double& x, double& y) {
    x = side == 'E' ? 1 : side == 'W' ? -1 : 0;
    y = side == 'S' ? 1 : side == 'N' ? -1 : 0;
}

bool needsSide(const Area& area) { return area.kind != HEART && !(area.kind == SHELL && area.coverage == 4); }
bool complete(const Area& area) {
    bool two = area.kind == EXTERIOR || area.kind == ENCLOSED;
    return area.a > 0 && (!two || area.b > 0) && (!needsSide(area) || area.side != '-');
}

// True when the point (inches from the centre) lies in the decayed part of area on a pole of radius r.
bool decayed(const Area& area, double r, double x, double y) {
    double a = area.a / 10.0, b = area.b / 10.0, dx, dy;
    direction(area.side, dx, dy);
    double u = x * dx + y * dy, v = -x * dy + y * dx, d = std::hypot(x, y);
    switch (area.kind) {
        case SHELL:
            if (d < r - a) return false;
            if (area.coverage == 4) return true;
            return std::acos(std::max(-1.0, std::min(1.0, d == 0 ? 1 : u / d))) <= PI / (area.coverage == 2 ? 2 : 4) + 1e-9;
        case EXTERIOR: return u >= r - b && std::fabs(v) <= a / 2;
        case ENCLOSED: {
            double c = r - b - a / 2;
            return std::hypot(x - dx * c, y - dy * c) <= a / 2;
        }
        default: return d <= r - a;
    }
}

// The smallest section modulus over bending axes every 15 degrees, on a grid over the cross-section.
double modulus(const std::vector<Area>& areas, double r) {
    const int n = 160;
    std::vector<std::pair<double, double>> cells;
    for (int i = 0; i < n; i++)
        for (int j = 0; j < n; j++) {
            double x = -r + (i + .5) * 2 * r / n, y = -r + (j + .5) * 2 * r / n;
            if (std::hypot(x, y) > r) continue;
            bool sound = true;
            for (const Area& area : areas) sound = sound && !decayed(area, r, x, y);
            if (sound) cells.emplace_back(x, y);
        }
    if (cells.empty()) return 0;
    double least = -1;
    for (int degrees = 0; degrees < 180; degrees += 15) {
        double nx = std::cos(degrees * PI / 180), ny = std::sin(degrees * PI / 180), mean = 0, inertia = 0, far = 0;
        for (auto& c : cells) mean += c.first * nx + c.second * ny;
        mean /= cells.size();
        for (auto& c : cells) {
            double s = c.first * nx + c.second * ny - mean;
            inertia += s * s;
            far = std::max(far, std::fabs(s) + r / n);
        }
        double z = inertia / far;
        if (least < 0 || z < least) least = z;
    }
    return least;
}

// Eff Circ: the circumference of a sound pole of equal section modulus, in whole inches.
int effective(int original, const std::vector<Area>& areas) {
    if (areas.empty()) return original;
    double r = original / (2 * PI), ratio = modulus(areas, r) / modulus({}, r);
    return static_cast<int>(std::floor(original * std::cbrt(ratio) + 1e-6));
}

std::string point(double x, double y) { return format("%.4f", x) + "," + format("%.4f", y); }

std::string circle(double cx, double cy, double radius) {
    std::string out;
    for (int i = 0; i <= 48; i++)
        out += (i ? " " : "") + point(cx + radius * std::cos(i * PI / 24), cy + radius * std::sin(i * PI / 24));
    return out;
}

// The area's polygon in unit coordinates (1 = pole radius), or "" while it is too incomplete to draw.
std::string polygon(const Area& area, double r) {
    double a = area.a / 10.0 / r, b = area.b / 10.0 / r, dx, dy;
    direction(area.side, dx, dy);
    if (area.a <= 0 || ((area.kind == EXTERIOR || area.kind == ENCLOSED) && area.b <= 0) || (needsSide(area) && area.side == '-')) return "";
    switch (area.kind) {
        case SHELL: {
            if (area.coverage == 4) return circle(0, 0, 1) + " " + circle(0, 0, std::max(0.0, 1 - a));
            double centre = std::atan2(dy, dx), half = PI / (area.coverage == 2 ? 2 : 4), inner = std::max(0.0, 1 - a);
            std::string out;
            for (int i = 0; i <= 24; i++) out += (i ? " " : "") + point(std::cos(centre - half + i * half / 12), std::sin(centre - half + i * half / 12));
            for (int i = 24; i >= 0; i--) out += " " + point(inner * std::cos(centre - half + i * half / 12), inner * std::sin(centre - half + i * half / 12));
            return out;
        }
        case EXTERIOR: {
            double u0 = 1 - b, u1 = 1.05, v = a / 2;
            return point(u0 * dx - v * dy, u0 * dy + v * dx) + " " + point(u1 * dx - v * dy, u1 * dy + v * dx) + " " +
                   point(u1 * dx + v * dy, u1 * dy - v * dx) + " " + point(u0 * dx + v * dy, u0 * dy - v * dx);
        }
        case ENCLOSED: {
            double c = 1 - b - a / 2;
            return circle(dx * c, dy * c, a / 2);
        }
        default: return circle(0, 0, std::max(0.0, 1 - a));
    }
}

std::string polygons(const std::vector<Area>& areas, int original) {
    std::string out;
    for (const Area& area : areas) {
        std::string p = polygon(area, original / (2 * PI));
        if (!p.empty()) out += (out.empty() ? "" : ";") + p;
    }
    return out;
}

// calculator_input: v1|<original>|<kind>,<coverage>,<side>,<a>,<b>;...
std::string serialise(int original, const std::vector<Area>& areas) {
    std::string out = "v1|" + std::to_string(original) + "|";
    for (size_t i = 0; i < areas.size(); i++)
        out += (i ? ";" : "") + std::to_string(areas[i].kind) + "," + std::to_string(areas[i].coverage) + "," +
               areas[i].side + "," + std::to_string(areas[i].a) + "," + std::to_string(areas[i].b);
    return out;
}

bool parse(const std::string& text, int& original, std::vector<Area>& areas) {
    if (text.rfind("v1|", 0) != 0) return false;
    size_t bar = text.find('|', 3);
    if (bar == std::string::npos || !digits(text.substr(3, bar - 3), 3)) return false;
    original = std::stoi(text.substr(3, bar - 3));
    std::stringstream list(text.substr(bar + 1));
    for (std::string item; std::getline(list, item, ';');) {
        Area area;
        char comma[4];
        if (std::sscanf(item.c_str(), "%d%c%d%c%c%c%d%c%d", &area.kind, &comma[0], &area.coverage, &comma[1], &area.side,
                        &comma[2], &area.a, &comma[3], &area.b) != 9 || area.kind < 0 || area.kind > 3)
            return false;
        areas.push_back(area);
    }
    return original > 0;
}

// The polygons of a stored calculator_input, or "" when it cannot be read.
std::string diagram(const std::string& input) {
    int original = 0;
    std::vector<Area> areas;
    return parse(input, original, areas) ? polygons(areas, original) : "";
}

// decay-v1.csv rows: kind,dimension,min_original,max_original,values_tenths (space separated).
struct Table {
    int kind, dimension, low, high;
    std::vector<int> values;
};

struct Session {
    int original, page = 0, dimension = 0;
    std::vector<Table> tables;
    std::vector<Area> areas;
    Area area;
    std::string notice, digits;

    double radius() const { return original / (2 * PI); }

    const Table* table(int kind, int dimension) const {
        for (const Table& t : tables)
            if (t.kind == kind && t.dimension == dimension && t.low <= original && original <= t.high) return &t;
        return nullptr;
    }

    // Table values for the dimension being chosen that still fit in this pole.
    std::vector<int> values() const {
        std::vector<int> out;
        const Table* t = table(area.kind, dimension);
        if (t == nullptr) return out;
        double limit = (area.kind == SHELL || area.kind == HEART ? 1 : 2) * radius();
        for (int v : t->values)
            if (v / 10.0 < limit) out.push_back(v);
        return out;
    }

    void set(int tenths) {
        (dimension == 0 ? area.a : area.b) = tenths;
        page = 2;
    }

    // Applies one button press; returns a notice for a refused one.
    std::string update(const std::string& action, int value) {
        if (action == "add") {
            if (areas.size() >= 8) return "No more than 8 decay areas can be added.";
            page = 1;
        } else if (action == "type") {
            if (value < SHELL || value > HEART) return "Choose a decay type.";
            area = Area();
            area.kind = value;
            page = 2;
        } else if (action == "coverage") {
            if (area.kind != SHELL || (value != 4 && value != 2 && value != 1)) return "Coverage applies to shell rot only.";
            area.coverage = value;
            if (value == 4) area.side = '-';
        } else if (action == "side") {
            if (value != 'N' && value != 'S' && value != 'E' && value != 'W') return "Choose N, S, E or W.";
            area.side = static_cast<char>(value);
        } else if (action == "dimension") {
            dimension = value == 1 ? 1 : 0;
            digits.clear();
            page = table(area.kind, dimension) ? 3 : 4;
        } else if (action == "value") {
            if (value <= 0) return "Choose a value.";
            set(value);
        } else if (action == "key") {
            size_t dot = digits.find('.');
            if (value == '.' ? dot != std::string::npos
                             : value < '0' || value > '9' || (dot != std::string::npos && digits.size() > dot + 1) || digits.size() >= 4)
                return "";
            digits += static_cast<char>(value);
        } else if (action == "clear") {
            digits.clear();
        } else if (action == "acceptDigits") {
            double inches = digits.empty() || digits == "." ? 0 : std::stod(digits);
            if (inches <= 0) return "Enter a measurement greater than 0 inches.";
            set(static_cast<int>(std::lround(inches * 10)));
        } else if (action == "acceptArea") {
            if (!complete(area)) return needsSide(area) && area.side == '-' && area.a > 0 ? "Choose a side." : "Enter every dimension of the area.";
            double a = area.a / 10.0, b = area.b / 10.0, r = radius();
            bool fits = area.kind == SHELL || area.kind == HEART ? a < r : area.kind == EXTERIOR ? a <= 2 * r && b < 2 * r : a + b < 2 * r;
            if (!fits) return "The area does not fit inside a pole of " + std::to_string(original) + " in.";
            areas.push_back(area);
            area = Area();
            page = 0;
        } else if (action == "back") {
            page = page == 1 ? 0 : page == 2 ? 1 : page >= 3 ? 2 : 0;
        }
        return "";
    }

    std::vector<std::string> state() const {
        std::vector<Area> drawn = areas;
        if (page >= 2) drawn.push_back(area);
        std::vector<std::string> out = {std::to_string(page), notice, std::to_string(original),
                                        std::to_string(effective(original, areas)), areas.empty() ? "0" : "1",
                                        areas.size() < 8 ? "1" : "0", "1111", std::to_string(area.kind),
                                        std::to_string(area.a), std::to_string(area.b), std::to_string(area.coverage),
                                        std::string(1, area.side), std::to_string(dimension), digits, polygons(drawn, original)};
        if (page == 3)
            for (int v : values()) out.push_back(std::to_string(v));
        return out;
    }
};

Session* session(jlong handle) { return reinterpret_cast<Session*>(handle); }

// ---- Cadastral check ----

std::string upper(std::string s) {
    for (char& c : s) c = static_cast<char>(std::toupper(static_cast<unsigned char>(c)));
    return s;
}

int number(const std::string& s) {
    std::string t = s;
    t.erase(std::remove(t.begin(), t.end(), ' '), t.end());
    return digits(t, 9) ? std::stoi(t) : -1;
}

// Metres from (lat, lon) to the segment p-q, on a local equirectangular projection.
double segment(double lat, double lon, double plat, double plon, double qlat, double qlon) {
    double k = std::cos(lat * PI / 180) * 111320;
    double px = (plon - lon) * k, py = (plat - lat) * 111320, qx = (qlon - lon) * k, qy = (qlat - lat) * 111320;
    double ex = qx - px, ey = qy - py, length = ex * ex + ey * ey;
    double t = length == 0 ? 0 : std::max(0.0, std::min(1.0, -(px * ex + py * ey) / length));
    return std::hypot(px + t * ex, py + t * ey);
}

}  // namespace pole

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_welrenix_starhand_InspectionRules_errors(JNIEnv* env, jclass, jobjectArray flat) {
    return jni::guard(env, [&] {
        auto f = pole::fields(env, flat);
        std::vector<std::string> out;
        if (!pole::validPole(pole::get(f, "pole_number"))) out.push_back("Pole # is required (1-16 letters, digits or hyphens).");
        if (!pole::valid("vintage", pole::get(f, "vintage"), ""))
            out.push_back("Date must be a year from 1900 to " + std::to_string(pole::currentYear()) + ".");
        const char* required[][2] = {{"species", "Species"}, {"preservative", "Orig Treat"}, {"class", "Class"}, {"height", "Height"}};
        for (auto& r : required)
            if (pole::get(f, r[0]).empty()) out.push_back(std::string(r[1]) + " is required.");
        std::string original = pole::get(f, "original");
        if (!pole::valid("original", original, original)) out.push_back("Circumference must be 14 to 120 whole inches.");
        if (!pole::valid("effective", pole::get(f, "effective"), original)) out.push_back("Eff Circ must be whole inches, no more than the circumference.");
        if (!pole::valid("decay_this", pole::get(f, "decay_this"), original)) out.push_back("Decay This Cycle must be whole inches.");
        if (!pole::valid("decay_last", pole::get(f, "decay_last"), original)) out.push_back("Decay Last Cycle must be whole inches.");
        if (pole::get(f, "inspection_method").empty()) out.push_back("Inspection method is required.");
        return jni::stringArray(env, out);
    });
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_welrenix_starhand_InspectionRules_validMeasurement(JNIEnv* env, jclass, jstring key, jstring value, jstring original) {
    return jni::guard(env, [&]() -> jboolean {
        return pole::valid(jni::string(env, key), jni::string(env, value), jni::string(env, original));
    });
}

// The comment as saved: line breaks become \n, other control characters are dropped.
extern "C" JNIEXPORT jstring JNICALL
Java_com_welrenix_starhand_InspectionRules_notes(JNIEnv* env, jclass, jstring text) {
    return jni::guard(env, [&] {
        std::string in = jni::string(env, text), out;
        size_t characters = 0;
        for (size_t i = 0; i < in.size(); i++) {
            unsigned char c = static_cast<unsigned char>(in[i]);
            if (c == '\r') {
                if (i + 1 < in.size() && in[i + 1] == '\n') continue;
                c = '\n';
            }
            if ((c < 0x20 && c != '\n') || c == 0x7F) continue;
            if ((c & 0xC0) != 0x80) characters++;
            out += static_cast<char>(c);
        }
        if (characters > 255) jni::illegalArgument(env, "Comments are limited to 255 characters.");
        return jni::newString(env, out);
    });
}

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_welrenix_starhand_InspectionRules_copyLastEdits(JNIEnv* env, jclass, jobjectArray previous) {
    return jni::guard(env, [&] {
        auto f = pole::fields(env, previous);
        std::vector<std::string> out;
        for (const char* key : pole::COPIED)
            if (!pole::get(f, key).empty()) {
                out.push_back(key);
                out.push_back(pole::get(f, key));
            }
        return jni::stringArray(env, out);
    });
}

extern "C" JNIEXPORT jboolean JNICALL
Java_com_welrenix_starhand_InspectionRules_copyLastWouldOverwrite(JNIEnv* env, jclass, jobjectArray current) {
    return jni::guard(env, [&]() -> jboolean {
        auto f = pole::fields(env, current);
        for (const char* key : pole::COPIED)
            if (!pole::get(f, key).empty()) return true;
        return false;
    });
}

extern "C" JNIEXPORT jlong JNICALL
Java_com_welrenix_starhand_InspectionRules_openDecay(JNIEnv* env, jclass, jint original, jstring csv) {
    return jni::guard(env, [&]() -> jlong {
        auto s = std::make_unique<pole::Session>();
        s->original = original;
        std::stringstream lines(jni::string(env, csv));
        std::string line;
        std::getline(lines, line);
        while (std::getline(lines, line)) {
            if (!line.empty() && line.back() == '\r') line.pop_back();
            if (line.empty()) continue;
            pole::Table t;
            int used = 0;
            if (std::sscanf(line.c_str(), "%d,%d,%d,%d,%n", &t.kind, &t.dimension, &t.low, &t.high, &used) != 4 || used == 0)
                jni::illegalArgument(env, "The decay table could not be read.");
            std::stringstream values(line.substr(used));
            for (int v; values >> v;) t.values.push_back(v);
            s->tables.push_back(t);
        }
        bool covered = false;
        for (auto& t : s->tables) covered = covered || (t.low <= original && original <= t.high);
        if (!covered) jni::illegalArgument(env, "The decay table has no values for a " + std::to_string(original) + " in circumference.");
        return reinterpret_cast<jlong>(s.release());
    });
}

extern "C" JNIEXPORT void JNICALL
Java_com_welrenix_starhand_InspectionRules_closeDecay(JNIEnv*, jclass, jlong handle) {
    delete pole::session(handle);
}

extern "C" JNIEXPORT void JNICALL
Java_com_welrenix_starhand_InspectionRules_updateDecay(JNIEnv* env, jclass, jlong handle, jstring action, jint value) {
    jni::guard(env, [&] {
        auto s = pole::session(handle);
        s->notice = s->update(jni::string(env, action), value);
    });
}

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_welrenix_starhand_InspectionRules_decayState(JNIEnv* env, jclass, jlong handle) {
    return jni::guard(env, [&] { return jni::stringArray(env, pole::session(handle)->state()); });
}

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_welrenix_starhand_InspectionRules_commitDecay(JNIEnv* env, jclass, jlong handle, jobjectArray stored) {
    return jni::guard(env, [&] {
        auto s = pole::session(handle);
        if (s->areas.empty()) jni::illegalState(env, "Add a decay area before committing.");
        if (pole::get(pole::fields(env, stored), "original") != std::to_string(s->original))
            jni::illegalState(env, "The original circumference changed; reopen the calculator.");
        return jni::stringArray(env, {"effective", std::to_string(pole::effective(s->original, s->areas)), "effective_basis",
                                      "calculator", "calculator_input", pole::serialise(s->original, s->areas),
                                      "calculator_layer", "1"});
    });
}

extern "C" JNIEXPORT jstring JNICALL
Java_com_welrenix_starhand_InspectionRules_diagram(JNIEnv* env, jclass, jstring input) {
    return jni::guard(env, [&] { return jni::newString(env, pole::diagram(jni::string(env, input))); });
}

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_welrenix_starhand_InspectionRules_cadastral(JNIEnv* env, jclass, jobjectArray flat, jdoubleArray latLon,
                                                     jobjectArray features, jboolean check, jdouble tolerance) {
    return jni::guard(env, [&] {
        if (!check) return jni::stringArray(env, {});
        auto f = pole::fields(env, flat);
        std::string township = starhand::designation(pole::get(f, "header_township"), "NS");
        std::string range = starhand::designation(pole::get(f, "header_range"), "EW");
        int section = starhand::sectionNumber(pole::get(f, "header_section"));
        std::string side = pole::get(f, "side"), message, where = "?,?";
        double lat = 0, lon = 0;
        if (latLon != nullptr && env->GetArrayLength(latLon) >= 2) {
            env->GetDoubleArrayRegion(latLon, 0, 1, &lat);
            env->GetDoubleArrayRegion(latLon, 1, 1, &lon);
            where = pole::format("%.6f", lat) + "," + pole::format("%.6f", lon);
        }
        if (!(std::isfinite(tolerance) && tolerance > 0)) jni::illegalArgument(env, "the GPS tolerance must be a positive number of meters.");
        if (where == "?,?") {
            message = "No GPS position is stored; the cadastral check was skipped.";
        } else if (township.empty() || range.empty() || section == 0) {
            message = "Township, range and section are incomplete; the cadastral check was skipped.";
        } else {
            std::string name = "T" + std::string(township.size() == 2 ? "0" : "") + township + " R" +
                               std::string(range.size() == 2 ? "0" : "") + range;
            double nearest = -1;
            std::string source;
            jsize count = features == nullptr ? 0 : env->GetArrayLength(features);
            for (jsize i = 0; i < count; i++) {
                auto element = static_cast<jobjectArray>(env->GetObjectArrayElement(features, i));
                auto row = jni::strings(env, element);
                env->DeleteLocalRef(element);
                if (row.size() < 11 || (row.size() - 9) % 2 != 0) jni::illegalArgument(env, "a cadastral feature is malformed.");
                if (pole::number(row[0]) != std::stoi(township.substr(0, township.size() - 1)) || pole::upper(row[1]) != township.substr(township.size() - 1) ||
                    pole::number(row[2]) != std::stoi(range.substr(0, range.size() - 1)) || pole::upper(row[3]) != range.substr(range.size() - 1) ||
                    pole::number(row[4]) != section || (!side.empty() && !row[5].empty() && pole::upper(side) != pole::upper(row[5])))
                    continue;
                std::vector<std::pair<double, double>> v;
                for (size_t k = 9; k + 1 < row.size(); k += 2) {
                    char *endLat, *endLon;
                    double vLat = std::strtod(row[k].c_str(), &endLat), vLon = std::strtod(row[k + 1].c_str(), &endLon);
                    if (row[k].empty() || row[k + 1].empty() || *endLat || *endLon) jni::illegalArgument(env, "a cadastral feature is malformed.");
                    v.emplace_back(vLat, vLon);
                }
                bool inside = false, area = pole::upper(row[6]).find("POLYGON") != std::string::npos && v.size() >= 3;
                double distance = -1;
                for (size_t k = 0; k < v.size(); k++) {
                    auto& p = v[k];
                    auto& q = v[(k + 1) % v.size()];
                    double d = area ? pole::segment(lat, lon, p.first, p.second, q.first, q.second)
                                    : pole::segment(lat, lon, p.first, p.second, p.first, p.second);
                    distance = distance < 0 ? d : std::min(distance, d);
                    if (area && ((p.first > lat) != (q.first > lat)) &&
                        lon < p.second + (lat - p.first) * (q.second - p.second) / (q.first - p.first))
                        inside = !inside;
                }
                if (inside) distance = 0;
                if (nearest < 0 || distance < nearest) {
                    nearest = distance;
                    source = row[7] + " " + row[8];
                }
            }
            if (nearest < 0)
                message = "No verified cadastral data for " + name + " S" + std::to_string(section) + ".";
            else if (nearest > tolerance)
                message = "GPS position is " + pole::format("%.0f", nearest) + " m (" + pole::format("%.2f", nearest / 1609.344) +
                          " mi) outside " + name + " Section " + std::to_string(section) + " (source " + source + ").";
        }
        if (message.empty()) return jni::stringArray(env, {});
        return jni::stringArray(env, {where + "|" + township + "|" + range + "|" + std::to_string(section) + "|" + side + "|" +
                                          pole::format("%.2f", tolerance) + "|" + message, message});
    });
}

// Compares the circumference with circumference-v1.csv, whose header names the columns: the row of the
// record's species, class and height gives the expected range (the columns named min and max, top
// excluded), and a circumference off that range by more than percent is reported.
extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_welrenix_starhand_InspectionRules_warnings(JNIEnv* env, jclass, jobjectArray flat, jstring csv, jint percent) {
    return jni::guard(env, [&] {
        auto f = pole::fields(env, flat);
        std::vector<std::string> out;
        std::string original = pole::get(f, "original");
        std::stringstream lines(jni::string(env, csv));
        std::string line;
        auto split = [](const std::string& text) {
            std::vector<std::string> cells;
            std::stringstream row(text);
            for (std::string cell; std::getline(row, cell, ',');) cells.push_back(cell);
            return cells;
        };
        std::getline(lines, line);
        auto header = split(line);
        int species = -1, kind = -1, height = -1, low = -1, high = -1;
        for (int i = 0; i < static_cast<int>(header.size()); i++) {
            std::string h = header[i];
            std::transform(h.begin(), h.end(), h.begin(), ::tolower);
            if (h.find("species") != std::string::npos && species < 0) species = i;
            else if (h.find("class") != std::string::npos && kind < 0) kind = i;
            else if ((h.find("height") != std::string::npos || h.find("length") != std::string::npos) && height < 0) height = i;
            else if (h.find("top") == std::string::npos && h.find("min") != std::string::npos && low < 0) low = i;
            else if (h.find("top") == std::string::npos && h.find("max") != std::string::npos && high < 0) high = i;
        }
        if (species < 0 || kind < 0 || height < 0 || (low < 0 && high < 0) || !pole::valid("original", original, original))
            return jni::stringArray(env, out);
        int circumference = std::stoi(original);
        while (std::getline(lines, line)) {
            if (!line.empty() && line.back() == '\r') line.pop_back();
            auto cells = split(line);
            if (static_cast<int>(cells.size()) != static_cast<int>(header.size()) || pole::upper(cells[species]) != pole::upper(pole::get(f, "species")) ||
                cells[kind] != pole::get(f, "class") || cells[height] != pole::get(f, "height"))
                continue;
            int least = pole::number(cells[low < 0 ? high : low]), most = pole::number(cells[high < 0 ? low : high]);
            if (least <= 0 || most < least) break;
            int bound = circumference < least ? least : circumference > most ? most : 0;
            if (bound > 0 && std::abs(circumference - bound) * 100.0 / bound > percent)
                out.push_back("Circumference " + original + " in differs from the " + std::to_string(least) +
                              (most == least ? "" : "-" + std::to_string(most)) + " in expected for class " + cells[kind] + ", " +
                              cells[height] + " ft " + cells[species] + " by more than " + std::to_string(percent) + "%.");
            break;
        }
        return jni::stringArray(env, out);
    });
}



// ---- Report rendering (renderReports) ----

#include <cmath>
#include <fstream>
#include <map>
#include <sstream>

namespace report {

// One cell of a record's block: its label, record key, left edge and width, in points.
struct Cell { const char* label; const char* key; float left, width; bool multiline; };

// Rows of cells of the Legacy form; the PARTIAL form adds the partial decay row.
const std::vector<std::vector<Cell>> LEGACY = {
    {{"Pole #", "pole_number", 24, 90, false}, {"Job #", "job_number", 114, 90, false},
     {"Date", "created_local", 204, 120, false}, {"Inspector", "inspector", 324, 120, false},
     {"Customer", "customer", 444, 130, false}, {"Map #", "map_number", 574, 110, false},
     {"Location", "location", 684, 180, false}},
    {{"Species", "species", 24, 90, false}, {"Preservative", "preservative", 114, 90, false},
     {"Class", "class", 204, 50, false}, {"Height", "height", 254, 50, false},
     {"Vintage", "vintage", 304, 60, false}, {"Original", "original", 364, 70, false},
     {"Effective", "effective", 434, 70, false}, {"Method", "inspection_method", 504, 180, false},
     {"Disposition", "disposition", 684, 180, false}},
    {{"Notes", "notes", 24, 840, true}},
};
const std::vector<std::vector<Cell>> PARTIAL = {
    LEGACY[0], LEGACY[1],
    {{"Effective basis", "effective_basis", 24, 120, false}, {"Decay this", "decay_this", 144, 90, false},
     {"Decay last", "decay_last", 234, 90, false}, {"Notes", "notes", 324, 540, true}},
};
constexpr int PER_PAGE = 4;
constexpr float TOP = 96, BLOCK = 126;

// Strokes as the drawing stores them, each "width|points" or points with the default width 4,
// passed on as "width|points" with widths from 1 to 200, as the app's own drawing reads them.
std::string strokes(const std::string& text) {
    std::string out, record;
    std::stringstream in(text);
    while (std::getline(in, record, ';')) {
        auto bar = record.find('|');
        std::string width = bar == std::string::npos ? "4" : record.substr(0, bar);
        std::string points = bar == std::string::npos ? record : record.substr(bar + 1);
        std::istringstream number(width);
        number.imbue(std::locale::classic());
        float w = 0;
        number >> w;
        if (number.fail() || number.peek() != EOF || !(w >= 1 && w <= 200) || points.empty()) continue;
        if (!out.empty()) out += ";";
        out += width + "|" + points;
    }
    return out;
}

struct Pdf {
    std::ofstream out;
    std::vector<long long> offsets;
    long long position = 0;
    void write(const std::string& s) { out.write(s.data(), static_cast<std::streamsize>(s.size())); position += static_cast<long long>(s.size()); }
    void object(size_t n, const std::string& body) {
        offsets[n] = position;
        write(std::to_string(n) + " 0 obj\n" + body);
    }
};

}  // namespace report

extern "C" JNIEXPORT jint JNICALL
Java_com_welrenix_starhand_InspectionRules_renderReports(JNIEnv* env, jclass, jobjectArray rows, jboolean lppd,
                                                         jboolean rejects, jobject exporter, jstring filename) {
    return jni::guard(env, [&]() -> jint {
        std::vector<pole::Fields> chosen;
        jsize n = rows == nullptr ? 0 : env->GetArrayLength(rows);
        for (jsize i = 0; i < n; i++) {
            auto row = static_cast<jobjectArray>(env->GetObjectArrayElement(rows, i));
            auto record = pole::fields(env, row);
            env->DeleteLocalRef(row);
            std::string disposition = pole::get(record, "disposition");
            if (pole::get(record, "status") != "Completed") continue;
            if (rejects && disposition != "REJECT" && disposition != "DANGER") continue;
            chosen.push_back(std::move(record));
        }
        if (chosen.empty()) return 0;
        jclass pdfClass = env->GetObjectClass(exporter);
        jmethodID begin = env->GetMethodID(pdfClass, "begin", "(I)V");
        jmethodID beginPage = env->GetMethodID(pdfClass, "beginPage", "()V");
        jmethodID endPage = env->GetMethodID(pdfClass, "endPage", "()[B");
        jmethodID drawText = env->GetMethodID(pdfClass, "drawText", "(Ljava/lang/String;FFFFZFZ)V");
        jmethodID drawEllipse = env->GetMethodID(pdfClass, "drawEllipse", "(FFFFFZ)V");
        jmethodID drawLine = env->GetMethodID(pdfClass, "drawLine", "(FFFFFZ)V");
        jmethodID drawDiagram = env->GetMethodID(pdfClass, "drawDiagram", "(JLjava/lang/String;Ljava/lang/String;Ljava/lang/String;FFFF)V");
        jni::check(env);
        auto text = [&](const std::string& value, float left, float top, float width, float height, bool center, float size, bool multiline) {
            jstring s = jni::newString(env, value);
            env->CallVoidMethod(exporter, drawText, s, left, top, width, height, static_cast<jboolean>(center), size, static_cast<jboolean>(multiline));
            env->DeleteLocalRef(s);
            jni::check(env);
        };
        const auto& form = lppd ? report::PARTIAL : report::LEGACY;
        int pages = static_cast<int>((chosen.size() + report::PER_PAGE - 1) / report::PER_PAGE);
        report::Pdf pdf;
        pdf.out.open(jni::string(env, filename), std::ios::binary | std::ios::trunc);
        pdf.offsets.assign(3 + 3 * static_cast<size_t>(pages), 0);
        pdf.write("%PDF-1.4\n%\xE2\xE3\xCF\xD3\n");
        pdf.object(1, "<< /Type /Catalog /Pages 2 0 R >>\nendobj\n");
        std::string kids;
        for (int p = 0; p < pages; p++) kids += std::to_string(3 + 3 * p) + " 0 R ";
        pdf.object(2, "<< /Type /Pages /Count " + std::to_string(pages) + " /Kids [" + kids + "] >>\nendobj\n");
        env->CallVoidMethod(exporter, begin, static_cast<jint>(pages));
        jni::check(env);
        for (int p = 0; p < pages; p++) {
            env->CallVoidMethod(exporter, beginPage);
            jni::check(env);
            text(lppd ? "Pole Inspection Report w/ PARTIAL" : "Pole Inspection Report", 24, 24, 660, 30, false, 18, false);
            text("Page " + std::to_string(p + 1) + " of " + std::to_string(pages), 24, 56, 300, 18, false, 10, false);
            for (int slot = 0; slot < report::PER_PAGE; slot++) {
                size_t index = static_cast<size_t>(p) * report::PER_PAGE + static_cast<size_t>(slot);
                if (index >= chosen.size()) break;
                const auto& record = chosen[index];
                float top = report::TOP + report::BLOCK * static_cast<float>(slot);
                env->CallVoidMethod(exporter, drawLine, 24.f, top, 984.f, top, 1.f, JNI_FALSE);
                jni::check(env);
                float rowTop = top + 4;
                for (const auto& line : form) {
                    float height = line[0].multiline ? 42.f : 32.f;
                    for (const auto& cell : line) {
                        text(cell.label, cell.left, rowTop, cell.width, 11, false, 7, false);
                        text(pole::get(record, cell.key), cell.left, rowTop + 11, cell.width, height - 11, false, 10, cell.multiline);
                    }
                    rowTop += height;
                }
                // The decay diagram sits at the right of the block, drawn whenever the record has one.
                float left = 874, diagramTop = top + 8, size = 108;
                std::string path = pole::get(record, "drawing_path"), strokes = report::strokes(pole::get(record, "drawing_strokes"));
                std::string input = pole::get(record, "calculator_input"), fills;
                if (pole::get(record, "calculator_layer") == "1" && !input.empty()) fills = pole::diagram(input);
                if (path.empty() && strokes.empty() && fills.empty()) {
                    env->CallVoidMethod(exporter, drawEllipse, left, diagramTop, size, size, 0.4f, JNI_FALSE);
                } else {
                    jstring a = jni::newString(env, strokes), b = jni::newString(env, fills), c = jni::newString(env, path);
                    env->CallVoidMethod(exporter, drawDiagram, static_cast<jlong>(std::stoll(pole::get(record, "id"))),
                                        a, b, c, left, diagramTop, size, size);
                    env->DeleteLocalRef(a); env->DeleteLocalRef(b); env->DeleteLocalRef(c);
                }
                jni::check(env);
            }
            auto jpeg = static_cast<jbyteArray>(env->CallObjectMethod(exporter, endPage));
            jni::check(env);
            auto bytes = jni::bytes(env, jpeg);
            env->DeleteLocalRef(jpeg);
            size_t object = 3 + 3 * static_cast<size_t>(p);
            pdf.object(object, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 1008 612] /Resources << /XObject << /Image "
                       + std::to_string(object + 1) + " 0 R >> >> /Contents " + std::to_string(object + 2) + " 0 R >>\nendobj\n");
            pdf.object(object + 1, "<< /Type /XObject /Subtype /Image /Width 4200 /Height 2550 /ColorSpace /DeviceRGB "
                       "/BitsPerComponent 8 /Filter /DCTDecode /Length " + std::to_string(bytes.size()) + " >>\nstream\n");
            pdf.write(std::string(bytes.begin(), bytes.end()));
            pdf.write("\nendstream\nendobj\n");
            std::string content = "q 1008 0 0 612 0 0 cm /Image Do Q\n";
            pdf.object(object + 2, "<< /Length " + std::to_string(content.size()) + " >>\nstream\n" + content + "endstream\nendobj\n");
        }
        long long xref = pdf.position;
        std::string table = "xref\n0 " + std::to_string(pdf.offsets.size()) + "\n0000000000 65535 f \n";
        for (size_t i = 1; i < pdf.offsets.size(); i++) {
            char entry[24];
            std::snprintf(entry, sizeof entry, "%010lld 00000 n \n", pdf.offsets[i]);
            table += entry;
        }
        pdf.write(table + "trailer\n<< /Size " + std::to_string(pdf.offsets.size()) + " /Root 1 0 R >>\nstartxref\n"
                  + std::to_string(xref) + "\n%%EOF\n");
        pdf.out.close();
        if (!pdf.out) jni::ioError(env, "Cannot write the PDF report.");
        return static_cast<jint>(chosen.size());
    });
}
