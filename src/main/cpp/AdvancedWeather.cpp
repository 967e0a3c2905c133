// Natives of AdvancedWeather: when to fetch and rediscover stations, which stations to ask, how
// an NWS observation reads as a condition in degrees Fahrenheit and miles per hour, whether it
// still fits the position, and how it is offered against the condition the user entered.
#include "jni_support.h"

#include <algorithm>
#include <cctype>
#include <cmath>
#include <cstdio>
#include <ctime>

namespace {

// The conditions the rules produce, in the order they are offered after the configured ones.
const char* const CONDITIONS[] = {"Clear", "Partly Cloudy", "Mostly Cloudy", "Cloudy", "Fog", "Haze", "Smoke",
    "Drizzle", "Rain", "Freezing Rain", "Sleet", "Hail", "Snow", "Thunderstorm", "Windy"};

std::string lower(std::string s) {
    for (char& c : s) c = static_cast<char>(std::tolower(static_cast<unsigned char>(c)));
    return s;
}

std::string trim(const std::string& s) {
    size_t a = s.find_first_not_of(" \t\r\n"), b = s.find_last_not_of(" \t\r\n");
    return a == std::string::npos ? "" : s.substr(a, b - a + 1);
}

// Words of a weather text or NWS weather name to a condition, the most significant first; ""
// when none applies.
std::string classify(const std::string& text) {
    static const std::pair<const char*, const char*> words[] = {{"thunder", "Thunderstorm"},
        {"freezing", "Freezing Rain"}, {"hail", "Hail"}, {"ice_pellets", "Sleet"}, {"ice pellets", "Sleet"},
        {"sleet", "Sleet"}, {"snow", "Snow"}, {"drizzle", "Drizzle"}, {"rain", "Rain"}, {"shower", "Rain"},
        {"fog", "Fog"}, {"mist", "Fog"}, {"smoke", "Smoke"}, {"haze", "Haze"}, {"dust", "Haze"},
        {"overcast", "Cloudy"}, {"mostly cloudy", "Mostly Cloudy"}, {"partly", "Partly Cloudy"},
        {"mostly clear", "Partly Cloudy"}, {"mostly sunny", "Partly Cloudy"}, {"cloud", "Cloudy"},
        {"clear", "Clear"}, {"sunny", "Clear"}, {"fair", "Clear"}, {"wind", "Windy"}, {"breez", "Windy"}};
    std::string l = lower(text);
    for (const auto& word : words)
        if (l.find(word.first) != std::string::npos) return word.second;
    return "";
}

// The densest cloud amount (NWS cloudLayers or METAR cover codes) as a condition.
std::string cover(const std::vector<std::string>& amounts) {
    static const std::pair<const char*, const char*> covers[] = {{"VV", "Fog"}, {"OVC", "Cloudy"},
        {"BKN", "Mostly Cloudy"}, {"SCT", "Partly Cloudy"}, {"FEW", "Partly Cloudy"}, {"CLR", "Clear"}, {"SKC", "Clear"}};
    for (const auto& c : covers)
        for (const auto& amount : amounts)
            if (amount.rfind(c.first, 0) == 0) return c.second;
    return "";
}

// Present weather groups of a METAR (after the station, before RMK) as a condition, else its
// cloud cover.
std::string metar(const std::string& raw) {
    static const std::pair<const char*, const char*> codes[] = {{"TS", "Thunderstorm"}, {"FZ", "Freezing Rain"},
        {"GR", "Hail"}, {"GS", "Hail"}, {"PL", "Sleet"}, {"SN", "Snow"}, {"DZ", "Drizzle"}, {"RA", "Rain"},
        {"SH", "Rain"}, {"FG", "Fog"}, {"BR", "Fog"}, {"FU", "Smoke"}, {"HZ", "Haze"}, {"DU", "Haze"}, {"SA", "Haze"}};
    std::vector<std::string> tokens, amounts;
    for (size_t at = 0, end; at < raw.size(); at = end + 1) {
        end = raw.find(' ', at);
        if (end == std::string::npos) end = raw.size();
        if (end > at) tokens.push_back(raw.substr(at, end - at));
    }
    std::string found;
    for (size_t i = 1; i < tokens.size() && tokens[i] != "RMK"; i++) {
        std::string t = tokens[i];
        amounts.push_back(t);
        if (!t.empty() && (t[0] == '-' || t[0] == '+')) t.erase(0, 1);
        if (t.rfind("VC", 0) == 0) t.erase(0, 2);
        if (t.empty() || t.size() % 2 || !std::all_of(t.begin(), t.end(), ::isupper)) continue;
        for (const auto& code : codes)
            for (size_t k = 0; k < t.size() && found.empty(); k += 2)
                if (t.compare(k, 2, code.first) == 0) found = code.second;
    }
    return found.empty() ? cover(amounts) : found;
}

double distanceKm(const double* a, const double* b) {
    const double r = M_PI / 180;
    double h = std::pow(std::sin((b[0] - a[0]) * r / 2), 2)
        + std::cos(a[0] * r) * std::cos(b[0] * r) * std::pow(std::sin((b[1] - a[1]) * r / 2), 2);
    return 2 * 6371.0 * std::asin(std::sqrt(std::min(1.0, h)));
}

// A two-value point array, or an empty vector for null or any other length.
std::vector<double> point(JNIEnv* env, jdoubleArray array) {
    if (array == nullptr || env->GetArrayLength(array) != 2) return {};
    std::vector<double> v(2);
    env->GetDoubleArrayRegion(array, 0, 2, v.data());
    return v;
}

bool finite(const std::vector<double>& p) { return p.size() == 2 && std::isfinite(p[0]) && std::isfinite(p[1]); }

std::string number(double v) {
    char text[32];
    std::snprintf(text, sizeof text, "%.1f", v);
    return text;
}

// The part of an entered weather text before its first comma is its condition.
std::string conditionPart(const std::string& reported) { return trim(reported.substr(0, reported.find(','))); }

}  // namespace

extern "C" JNIEXPORT jstring JNICALL Java_com_welrenix_starhand_AdvancedWeather_condition(JNIEnv* env, jclass, jstring reported) {
    return jni::guard(env, [&]() -> jstring {
        std::string text = trim(jni::string(env, reported));
        for (const char* c : CONDITIONS)
            if (lower(text) == lower(c)) return jni::newString(env, c);
        return jni::newString(env, text);
    });
}

extern "C" JNIEXPORT jintArray JNICALL Java_com_welrenix_starhand_AdvancedWeather_rankStations(JNIEnv* env, jclass, jdoubleArray at, jobjectArray ids, jdoubleArray stations) {
    return jni::guard(env, [&]() -> jintArray {
        // The nearest three stations within 50 km, nearest first; each one costs a request.
        auto here = point(env, at);
        jsize count = ids == nullptr ? 0 : env->GetArrayLength(ids);
        std::vector<double> flat(stations == nullptr ? 0 : static_cast<size_t>(env->GetArrayLength(stations)));
        if (!flat.empty()) env->GetDoubleArrayRegion(stations, 0, static_cast<jsize>(flat.size()), flat.data());
        std::vector<std::pair<double, jint>> near;
        for (jsize i = 0; finite(here) && i < count && static_cast<size_t>(2 * i + 1) < flat.size(); i++) {
            double d = distanceKm(here.data(), &flat[2 * static_cast<size_t>(i)]);
            if (d <= 50) near.emplace_back(d, i);
        }
        std::sort(near.begin(), near.end());
        near.resize(std::min<size_t>(near.size(), 3));
        std::vector<jint> order;
        for (const auto& n : near) order.push_back(n.second);
        jintArray out = env->NewIntArray(static_cast<jsize>(order.size()));
        jni::check(env);
        env->SetIntArrayRegion(out, 0, static_cast<jsize>(order.size()), order.data());
        return out;
    });
}

extern "C" JNIEXPORT jboolean JNICALL Java_com_welrenix_starhand_AdvancedWeather_discoveryDue(JNIEnv* env, jclass, jdoubleArray at, jdoubleArray previous, jlong current, jlong searched) {
    return jni::guard(env, [&]() -> jboolean {
        // Stations are found again after 10 km of movement or a day.
        auto here = point(env, at), before = point(env, previous);
        return !finite(before) || distanceKm(here.data(), before.data()) > 10 || current - searched > 86400;
    });
}

extern "C" JNIEXPORT jboolean JNICALL Java_com_welrenix_starhand_AdvancedWeather_fetchDue(JNIEnv* env, jclass, jdoubleArray at, jdoubleArray previous, jlong current, jlong next, jlong limit) {
    return jni::guard(env, [&]() -> jboolean {
        // A failure or rate limit blocks until limit; otherwise 5 km of movement fetches at once.
        if (current < limit) return false;
        auto here = point(env, at), before = point(env, previous);
        return !finite(before) || distanceKm(here.data(), before.data()) > 5 || current >= next;
    });
}

extern "C" JNIEXPORT jlong JNICALL Java_com_welrenix_starhand_AdvancedWeather_refreshDelay(JNIEnv*, jclass, jboolean updated, jlong rateLimit) {
    // Fifteen minutes after an update; after a failure at least two minutes, or the server's wait.
    return updated ? 900 : std::max<jlong>(120, rateLimit);
}

extern "C" JNIEXPORT jobjectArray JNICALL Java_com_welrenix_starhand_AdvancedWeather_interpret(JNIEnv* env, jclass, jdouble, jdouble, jlong,
        jdoubleArray measurements, jobjectArray units, jstring raw, jstring descriptive, jobjectArray present, jobjectArray clouds) {
    return jni::guard(env, [&]() -> jobjectArray {
        double m[3] = {NAN, NAN, NAN};
        if (measurements != nullptr && env->GetArrayLength(measurements) >= 3) env->GetDoubleArrayRegion(measurements, 0, 3, m);
        auto unit = jni::strings(env, units);
        unit.resize(3);
        double temperature = m[0], speed = m[1];
        if (unit[0] == "wmoUnit:K") temperature = (m[0] - 273.15) * 9 / 5 + 32;
        else if (unit[0].find("degF") == std::string::npos) temperature = m[0] * 9 / 5 + 32;  // degC, the NWS unit
        if (unit[1].find("m_s-1") != std::string::npos) speed = m[1] * 3600 / 1609.344;
        else if (unit[1].find("kn") != std::string::npos) speed = m[1] * 1852 / 1609.344;
        else if (unit[1].find("mi_h-1") == std::string::npos) speed = m[1] / 1.609344;  // km/h
        static const char* points[] = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
        std::string direction = std::isfinite(m[2]) && !(speed < 0.5)
            ? points[static_cast<int>(std::lround(std::fmod(std::fmod(m[2], 360) + 360, 360) / 22.5)) % 16] : "";
        auto weather = jni::strings(env, present);
        std::string groups;
        for (const auto& w : weather) groups += w + " ";
        std::string condition = classify(groups);
        if (condition.empty()) condition = classify(jni::string(env, descriptive));
        if (condition.empty()) condition = cover(jni::strings(env, clouds));
        if (condition.empty()) condition = metar(jni::string(env, raw));
        return jni::stringArray(env, {std::isfinite(temperature) ? number(temperature) : "",
            std::isfinite(speed) ? number(speed) : "", direction, condition});
    });
}

extern "C" JNIEXPORT jboolean JNICALL Java_com_welrenix_starhand_AdvancedWeather_usableObservation(JNIEnv* env, jclass, jdoubleArray requested, jdoubleArray at,
        jlong observed, jdouble temperature, jdouble speed, jstring, jstring condition) {
    return jni::guard(env, [&]() -> jboolean {
        // Within 10 km of where it was asked for, at most two hours old (five minutes of clock
        // skew allowed) and saying something.
        auto a = point(env, requested), b = point(env, at);
        long long age = static_cast<long long>(std::time(nullptr)) - observed;
        return finite(a) && finite(b) && distanceKm(a.data(), b.data()) <= 10 && age >= -300 && age <= 7200
            && (std::isfinite(temperature) || std::isfinite(speed) || !jni::string(env, condition).empty());
    });
}

extern "C" JNIEXPORT jstring JNICALL Java_com_welrenix_starhand_AdvancedWeather_format(JNIEnv* env, jclass, jstring condition, jdouble temperature, jdouble speed, jstring direction) {
    return jni::guard(env, [&]() -> jstring {
        // For example "Clear, 72°F, wind NW 8 mph"; missing values are left out.
        std::string text = jni::string(env, condition), toward = jni::string(env, direction);
        char part[64];
        if (std::isfinite(temperature)) {
            std::snprintf(part, sizeof part, ", %.0f\u00b0F", temperature);
            text += part;
        }
        if (std::isfinite(speed) && std::lround(speed) == 0) {
            text += ", calm";
        } else if (std::isfinite(speed)) {
            std::snprintf(part, sizeof part, ", wind %s%s%ld mph", toward.c_str(), toward.empty() ? "" : " ", std::lround(speed));
            text += part;
        }
        return jni::newString(env, text);
    });
}

extern "C" JNIEXPORT jboolean JNICALL Java_com_welrenix_starhand_AdvancedWeather_discrepancy(JNIEnv* env, jclass, jstring reported, jstring internal) {
    return jni::guard(env, [&]() -> jboolean {
        // Conditions are compared by what they mean, so "Light rain" agrees with "Rain".
        std::string entered = conditionPart(jni::string(env, reported)), online = conditionPart(jni::string(env, internal));
        if (entered.empty() || online.empty()) return false;
        std::string a = classify(entered), b = classify(online);
        return lower(a.empty() ? entered : a) != lower(b.empty() ? online : b);
    });
}

extern "C" JNIEXPORT jstring JNICALL Java_com_welrenix_starhand_AdvancedWeather_replaceCondition(JNIEnv* env, jclass, jstring reported, jstring internal) {
    return jni::guard(env, [&]() -> jstring {
        // The entered condition gives way; whatever followed its first comma stays.
        std::string text = jni::string(env, reported);
        size_t comma = text.find(',');
        return jni::newString(env, trim(jni::string(env, internal)) + (comma == std::string::npos ? "" : text.substr(comma)));
    });
}

extern "C" JNIEXPORT jobjectArray JNICALL Java_com_welrenix_starhand_AdvancedWeather_mergeChoices(JNIEnv* env, jclass, jobjectArray runtime) {
    return jni::guard(env, [&]() -> jobjectArray {
        // The configured choices first, then the conditions online weather can give; each once,
        // whatever its case.
        std::vector<std::string> out, seen;
        auto add = [&](const std::string& value) {
            std::string t = trim(value);
            if (!t.empty() && std::find(seen.begin(), seen.end(), lower(t)) == seen.end()) {
                seen.push_back(lower(t));
                out.push_back(t);
            }
        };
        for (const auto& value : jni::strings(env, runtime)) add(value);
        for (const char* c : CONDITIONS) add(c);
        return jni::stringArray(env, out);
    });
}
