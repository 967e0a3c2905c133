// Natives of GpsNative: an NMEA 0183 stream parser per handle. feed splits the bytes into
// sentences, checks each checksum and keeps the latest fix (GGA, RMC, GLL, VTG, GSA, GST) and
// the satellites in view (GSV); snapshot lays them out as the diagnostics dialog reads them.
//
// Snapshot fields beyond those the dialog shows: 17 fix date-time UTC (ISO 8601, "" without a
// date), 18 GGA fix quality, 19 position source (1 autonomous, 2 differential, 3 RTK), 20 accuracy
// method (1 receiver-reported GST sigma, 3 estimated as HDOP x 5 m), 21 GSA fix mode; "" when
// unknown. The satellite status values are six floats per satellite: constellation type, svid,
// elevation, azimuth, C/N0 and used (1 or 0), as android.location.GnssStatus gives them.
#include "jni_support.h"

#include <algorithm>
#include <cmath>
#include <cstdio>
#include <cstdlib>
#include <deque>
#include <map>
#include <memory>
#include <mutex>
#include <set>

namespace {

struct Satellite {
    std::string id;
    int elevation = -1, azimuth = -1, snr = -1;
    int system = 0, prn = 0;  // the key GSA sentences name it by
    bool used = false;
};

struct Parser {
    bool mainTalker = false, qzss = false;
    double stationary = 0;
    std::string pending;
    long long valid = 0, bad = 0, bytes = 0;
    std::deque<std::string> recent;
    bool fix = false, sawGN = false;
    std::string time, date, quality, mode, gsaHdop, pdop, vdop, ggaHdop, used;
    double latitude = NAN, longitude = NAN, speed = NAN, heading = NAN, altitude = NAN, sigma = NAN;
    std::map<std::string, std::vector<Satellite>> inView, cycle;  // per GSV talker and signal
    std::map<int, std::set<int>> active;                           // GSA: system -> PRNs used
    bool fromStatus = false;
    std::vector<Satellite> status;
};

std::mutex lock;
std::map<jlong, std::unique_ptr<Parser>> parsers;
jlong nextHandle = 1;

Parser& parser(JNIEnv* env, jlong handle) {
    auto found = parsers.find(handle);
    if (found == parsers.end()) jni::illegalState(env, "GPS parser is closed");
    return *found->second;
}

std::vector<std::string> split(const std::string& s, char by) {
    std::vector<std::string> out(1);
    for (char c : s)
        if (c == by) out.emplace_back();
        else out.back().push_back(c);
    return out;
}

double number(const std::string& s) {
    if (s.empty()) return NAN;
    char* end;
    double v = std::strtod(s.c_str(), &end);
    return *end ? NAN : v;
}

// ddmm.mmmm with its hemisphere letter to signed decimal degrees.
double angle(const std::string& value, const std::string& hemisphere) {
    double v = number(value);
    if (std::isnan(v)) return NAN;
    double degrees = std::floor(v / 100);
    degrees += (v - degrees * 100) / 60;
    return hemisphere == "S" || hemisphere == "W" ? -degrees : degrees;
}

std::string fixed(double v, int decimals) {
    if (std::isnan(v)) return "Unavailable";
    char text[64];
    std::snprintf(text, sizeof text, "%.*f", decimals, v);
    return text;
}

std::string field(const std::vector<std::string>& f, size_t i) { return i < f.size() ? f[i] : ""; }

// GSV and GSA talkers and GSA system ids (NMEA 4.10) to one system number: 1 GPS, 2 GLONASS,
// 3 Galileo, 4 BeiDou, 5 QZSS, 6 NavIC.
int system(const std::string& talker) {
    static const std::map<std::string, int> systems = {{"GP", 1}, {"GL", 2}, {"GA", 3}, {"GB", 4},
        {"BD", 4}, {"GQ", 5}, {"QZ", 5}, {"GI", 6}};
    auto found = systems.find(talker);
    return found == systems.end() ? 0 : found->second;
}

std::string prefix(int system, int prn, bool qzss) {
    static const char* names[] = {"UN", "GP", "GL", "GA", "GB", "QZ", "GI"};
    if (system == 1 && prn >= 193 && prn <= 202) return qzss ? "QZ" : "GP";
    if (system == 5 && !qzss) return "GP";
    if (system == 1 && prn >= 33 && prn <= 64) return "SB";
    return names[system >= 0 && system <= 6 ? system : 0];
}

std::string svid(const std::string& prefix, int prn) {
    char text[32];
    std::snprintf(text, sizeof text, "%s%02d", prefix.c_str(), prn);
    return text;
}

void position(Parser& p, const std::string& time, double latitude, double longitude, bool valid) {
    p.fix = valid && !std::isnan(latitude) && !std::isnan(longitude);
    if (!time.empty()) p.time = time;
    p.latitude = latitude;
    p.longitude = longitude;
}

void sentence(Parser& p, const std::string& talker, const std::string& type, const std::vector<std::string>& f) {
    bool positional = type == "GGA" || type == "RMC" || type == "GLL" || type == "VTG" || type == "GSA" || type == "GST";
    if (talker == "GN") p.sawGN = true;
    // With mainTalker, the combined GN solution wins over each system's own copy of the fix.
    if (positional && p.mainTalker && p.sawGN && talker != "GN") return;
    if (type == "GGA") {
        p.quality = field(f, 6);
        position(p, field(f, 1), angle(field(f, 2), field(f, 3)), angle(field(f, 4), field(f, 5)),
                 !p.quality.empty() && p.quality != "0");
        p.used = field(f, 7).empty() ? "" : std::to_string(std::atoi(field(f, 7).c_str()));
        p.ggaHdop = field(f, 8);
        p.altitude = number(field(f, 9));
    } else if (type == "RMC") {
        position(p, field(f, 1), angle(field(f, 3), field(f, 4)), angle(field(f, 5), field(f, 6)), field(f, 2) == "A");
        p.speed = number(field(f, 7)) * 1.852;
        p.heading = number(field(f, 8));
        if (field(f, 9).size() == 6) p.date = field(f, 9);
    } else if (type == "GLL") {
        position(p, field(f, 5), angle(field(f, 1), field(f, 2)), angle(field(f, 3), field(f, 4)), field(f, 6) == "A");
    } else if (type == "VTG") {
        p.heading = number(field(f, 1));
        p.speed = number(field(f, 7));
    } else if (type == "GSA") {
        p.mode = field(f, 2);
        if (p.mode == "1") p.fix = false;
        p.pdop = field(f, 15);
        p.gsaHdop = field(f, 16);
        p.vdop = field(f, 17);
        int id = std::atoi(field(f, 18).c_str());
        int key = talker != "GN" ? system(talker) : id >= 1 && id <= 6 ? id : 0;
        std::set<int> prns;
        for (size_t i = 3; i <= 14; i++)
            if (!field(f, i).empty()) prns.insert(std::atoi(field(f, i).c_str()));
        // Without a system id, a GN sentence names satellites by the NMEA ranges.
        if (key == 0)
            for (int prn : prns) p.active[prn >= 65 && prn <= 96 ? 2 : 1].insert(prn);
        else
            p.active[key] = prns;
    } else if (type == "GST") {
        double lat = number(field(f, 6)), lon = number(field(f, 7));
        p.sigma = std::sqrt(lat * lat + lon * lon);
    } else if (type == "GSV") {
        int total = std::atoi(field(f, 1).c_str()), index = std::atoi(field(f, 2).c_str());
        // NMEA 4.10 appends a signal id after the groups of four fields.
        size_t end = f.size() - (f.size() % 4 == 1 ? 1 : 0);
        std::string key = talker + (end < f.size() ? f.back() : "");
        if (index == 1) p.cycle[key].clear();
        int sys = talker == "GN" ? 1 : system(talker);
        for (size_t i = 4; i + 3 < end; i += 4) {
            if (field(f, i).empty()) continue;
            Satellite s;
            s.prn = std::atoi(field(f, i).c_str());
            s.system = sys == 1 && s.prn >= 65 && s.prn <= 96 ? 2 : sys;
            s.id = svid(prefix(s.system, s.prn, p.qzss), s.prn);
            auto whole = [&](size_t at) { return field(f, at).empty() ? -1 : std::atoi(field(f, at).c_str()); };
            s.elevation = whole(i + 1);
            s.azimuth = whole(i + 2);
            s.snr = whole(i + 3);
            p.cycle[key].push_back(s);
        }
        if (index == total) p.inView[key] = p.cycle[key];
    }
}

// One line without its terminator; returns whether it held a sentence.
bool line(Parser& p, std::string text) {
    while (!text.empty() && (text.back() == '\r' || text.back() == ' ')) text.pop_back();
    size_t start = text.find_first_of("$!");
    if (start == std::string::npos) return false;
    text.erase(0, start);
    p.recent.push_back(text);
    if (p.recent.size() > 3) p.recent.pop_front();
    size_t star = text.rfind('*');
    unsigned sum = 0;
    for (size_t i = 1; i < star && star != std::string::npos; i++) sum ^= static_cast<unsigned char>(text[i]);
    char* end = nullptr;
    unsigned given = star == std::string::npos || star + 3 != text.size() ? 256
        : static_cast<unsigned>(std::strtoul(text.c_str() + star + 1, &end, 16));
    if (given != sum || (end != nullptr && *end)) {
        p.bad++;
        return true;
    }
    p.valid++;
    auto f = split(text.substr(1, star - 1), ',');
    if (f[0].size() >= 5) sentence(p, f[0].substr(0, f[0].size() - 3), f[0].substr(f[0].size() - 3), f);
    return true;
}

// The same satellite seen on two signals is listed once, with its stronger signal.
void keep(std::vector<Satellite>& list, const Satellite& s) {
    auto at = std::find_if(list.begin(), list.end(), [&](const Satellite& o) { return o.id == s.id; });
    if (at == list.end()) list.push_back(s);
    else if (s.snr > at->snr) *at = s;
}

std::vector<Satellite> satellites(const Parser& p) {
    std::vector<Satellite> out;
    if (p.fromStatus) return p.status;
    for (const auto& entry : p.inView)
        for (Satellite s : entry.second) {
            auto found = p.active.find(s.system);
            s.used = found != p.active.end() && found->second.count(s.prn);
            keep(out, s);
        }
    return out;
}

std::string sourceOf(const std::string& quality) {
    if (quality == "1") return "1";
    if (quality == "2" || quality == "3") return "2";
    if (quality == "4" || quality == "5") return "3";
    return "";
}

std::vector<std::string> snapshot(const Parser& p) {
    static const std::map<std::string, std::string> names = {{"1", "GPS fix"}, {"2", "DGPS fix"},
        {"3", "PPS fix"}, {"4", "RTK fixed"}, {"5", "RTK float"}, {"6", "Estimated fix"},
        {"7", "Manual input"}, {"8", "Simulation"}};
    auto sats = satellites(p);
    int usedCount = 0;
    for (const auto& s : sats) usedCount += s.used;
    bool slow = p.stationary > 0 && p.speed < p.stationary;
    std::string hdop = !p.ggaHdop.empty() ? p.ggaHdop : p.gsaHdop;
    double uncertainty = !std::isnan(p.sigma) ? p.sigma : number(hdop) * 5;
    auto known = [](const std::string& s) { return s.empty() ? std::string("Unavailable") : s; };
    std::string state = "No current valid fix";
    if (p.fix) {
        auto name = names.find(p.quality);
        state = name != names.end() ? name->second : "Valid fix";
        if (p.mode == "2" || p.mode == "3") state += " (" + p.mode + "D)";
    }
    std::string when;
    if (p.fix && p.date.size() == 6 && p.time.size() >= 6)
        when = (p.date.substr(4, 2) < "80" ? "20" : "19") + p.date.substr(4, 2) + "-" + p.date.substr(2, 2) + "-" + p.date.substr(0, 2) + "T"
            + p.time.substr(0, 2) + ":" + p.time.substr(2, 2) + ":" + p.time.substr(4) + "Z";
    std::string recent;
    for (const auto& s : p.recent) recent += (recent.empty() ? "" : "\n") + s;
    std::vector<std::string> v = {
        state,
        p.fix && p.time.size() >= 6 ? p.time.substr(0, 2) + ":" + p.time.substr(2, 2) + ":" + p.time.substr(4) : "Unavailable",
        p.fix ? fixed(p.latitude, 8) : "Unavailable",
        p.fix ? fixed(p.longitude, 8) : "Unavailable",
        p.fromStatus || p.used.empty() ? (sats.empty() ? "Unavailable" : std::to_string(usedCount)) : p.used,
        sats.empty() ? "Unavailable" : std::to_string(sats.size()),
        p.fix ? (slow ? "0.0" : fixed(p.speed, 1)) : "Unavailable",
        p.fix && !slow ? fixed(p.heading, 1) : "Unavailable",
        p.fix ? fixed(p.altitude, 1) : "Unavailable",
        known(hdop), known(p.pdop), known(p.vdop),
        std::to_string(p.valid), std::to_string(p.bad), std::to_string(p.bytes),
        recent,
        p.fix ? fixed(uncertainty, 2) : "Unavailable",
        when,
        p.fix ? p.quality : "",
        p.fix ? sourceOf(p.quality) : "",
        p.fix && !std::isnan(uncertainty) ? (std::isnan(p.sigma) ? "3" : "1") : "",
        p.mode,
    };
    for (const auto& s : sats) {
        v.push_back(s.id);
        v.push_back(std::to_string(s.elevation));
        v.push_back(std::to_string(s.azimuth));
        v.push_back(std::to_string(s.snr));
        v.push_back(s.used ? "1" : "0");
    }
    return v;
}

// The last sentence of a recent-NMEA text that carries a valid fix: its time of day in seconds
// and its position.
bool lastFix(const std::string& text, double& seconds, double& latitude, double& longitude) {
    Parser p;
    bool found = false;
    for (const auto& each : split(text, '\n')) {
        p.fix = false;
        if (!line(p, each) || !p.fix || p.time.size() < 6) continue;
        seconds = std::atoi(p.time.substr(0, 2).c_str()) * 3600 + std::atoi(p.time.substr(2, 2).c_str()) * 60 + number(p.time.substr(4));
        latitude = p.latitude;
        longitude = p.longitude;
        found = true;
    }
    return found;
}

}  // namespace

extern "C" JNIEXPORT jlong JNICALL Java_com_welrenix_starhand_GpsNative_openConfigured(JNIEnv* env, jclass, jboolean mainTalker, jboolean qzss, jdouble threshold) {
    return jni::guard(env, [&]() -> jlong {
        auto p = std::make_unique<Parser>();
        p->mainTalker = mainTalker;
        p->qzss = qzss;
        p->stationary = threshold;
        std::lock_guard<std::mutex> hold(lock);
        jlong handle = nextHandle++;
        parsers[handle] = std::move(p);
        return handle;
    });
}

extern "C" JNIEXPORT jint JNICALL Java_com_welrenix_starhand_GpsNative_feed(JNIEnv* env, jclass, jlong handle, jbyteArray bytes, jint count) {
    return jni::guard(env, [&]() -> jint {
        auto data = jni::bytes(env, bytes);
        if (count < 0 || static_cast<size_t>(count) > data.size()) jni::illegalArgument(env, "Invalid GPS byte count");
        std::lock_guard<std::mutex> hold(lock);
        Parser& p = parser(env, handle);
        p.bytes += count;
        jint sentences = 0;
        for (jint i = 0; i < count; i++) {
            char c = static_cast<char>(data[static_cast<size_t>(i)]);
            if (c == '\n') {
                // A line longer than 4096 characters is dropped whole.
                if (p.pending.size() <= 4096) sentences += line(p, p.pending);
                p.pending.clear();
            } else if (p.pending.size() <= 4096) {
                p.pending.push_back(c);
            }
        }
        return sentences;
    });
}

extern "C" JNIEXPORT jobjectArray JNICALL Java_com_welrenix_starhand_GpsNative_snapshot(JNIEnv* env, jclass, jlong handle) {
    return jni::guard(env, [&]() -> jobjectArray {
        std::vector<std::string> values;
        {
            std::lock_guard<std::mutex> hold(lock);
            values = snapshot(parser(env, handle));
        }
        return jni::stringArray(env, values);
    });
}

extern "C" JNIEXPORT void JNICALL Java_com_welrenix_starhand_GpsNative_satelliteStatus(JNIEnv* env, jclass, jlong handle, jfloatArray values) {
    jni::guard(env, [&] {
        std::vector<float> v(values == nullptr ? 0 : static_cast<size_t>(env->GetArrayLength(values)));
        if (!v.empty()) env->GetFloatArrayRegion(values, 0, static_cast<jsize>(v.size()), v.data());
        if (v.size() % 6) jni::illegalArgument(env, "Satellite status needs six values per satellite");
        std::lock_guard<std::mutex> hold(lock);
        Parser& p = parser(env, handle);
        static const int systems[] = {0, 1, 0, 2, 5, 4, 3, 6};  // GnssStatus constellation types
        std::vector<Satellite> list;
        for (size_t i = 0; i < v.size(); i += 6) {
            Satellite s;
            int type = static_cast<int>(v[i]);
            s.prn = static_cast<int>(v[i + 1]);
            s.id = svid(type == 2 ? "SB" : prefix(type >= 0 && type <= 7 ? systems[type] : 0, s.prn, true), s.prn);
            s.elevation = static_cast<int>(std::lround(v[i + 2]));
            s.azimuth = static_cast<int>(std::lround(v[i + 3]));
            s.snr = v[i + 4] > 0 ? static_cast<int>(std::lround(v[i + 4])) : -1;
            s.used = v[i + 5] != 0;
            keep(list, s);
        }
        p.status = list;
        p.fromStatus = !list.empty();
    });
}

extern "C" JNIEXPORT void JNICALL Java_com_welrenix_starhand_GpsNative_close(JNIEnv* env, jclass, jlong handle) {
    jni::guard(env, [&] {
        std::lock_guard<std::mutex> hold(lock);
        parsers.erase(handle);
    });
}

// Each argument is the recent-NMEA text of a snapshot (field 15), oldest first; the newest
// position is returned only when all three hold a valid fix whose time moves strictly forward.
extern "C" JNIEXPORT jdoubleArray JNICALL Java_com_welrenix_starhand_GpsNative_freshCoordinates(JNIEnv* env, jclass, jstring older, jstring intermediate, jstring newer) {
    return jni::guard(env, [&]() -> jdoubleArray {
        double t[3], lat[3], lon[3];
        jstring texts[] = {older, intermediate, newer};
        for (int i = 0; i < 3; i++)
            if (!lastFix(jni::string(env, texts[i]), t[i], lat[i], lon[i])) return nullptr;
        // Time of day wraps at midnight; forward means less than twelve hours ahead.
        for (int i = 1; i < 3; i++) {
            double step = std::fmod(t[i] - t[i - 1] + 86400, 86400);
            if (step == 0 || step >= 43200) return nullptr;
        }
        jdoubleArray out = env->NewDoubleArray(2);
        jni::check(env);
        double value[] = {lat[2], lon[2]};
        env->SetDoubleArrayRegion(out, 0, 2, value);
        return out;
    });
}
