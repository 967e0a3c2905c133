// Natives of DecayDrawing: the stored text of the hand-drawn decay strokes.
#include "jni_support.h"

#include <cmath>
#include <cstdio>

namespace {

std::string number(float value) {
    char text[32];
    std::snprintf(text, sizeof text, value == std::floor(value) ? "%.0f" : "%.1f", static_cast<double>(value));
    return text;
}

}  // namespace

// Appends one stroke as "width|x0,y0 x1,y1 ..." after a ";"; a text grown past 200 000 characters keeps
// its old strokes.
extern "C" JNIEXPORT jstring JNICALL
Java_com_welrenix_starhand_DecayDrawing_appendStroke(JNIEnv* env, jclass, jstring strokes, jfloat width, jfloatArray xy) {
    return jni::guard(env, [&] {
        std::string text = jni::string(env, strokes);
        jsize n = xy == nullptr ? 0 : env->GetArrayLength(xy) / 2 * 2;
        if (n == 0) return jni::newString(env, text);
        std::vector<jfloat> points(static_cast<size_t>(n));
        env->GetFloatArrayRegion(xy, 0, n, points.data());
        float brush = std::isfinite(width) ? std::fmin(200.f, std::fmax(1.f, width)) : 35.f;
        std::string stroke = number(brush) + "|";
        for (jsize i = 0; i < n; i += 2)
            stroke += (i ? " " : "") + number(points[i]) + "," + number(points[i + 1]);
        if (text.size() + stroke.size() + 1 > 200000) return jni::newString(env, text);
        return jni::newString(env, text + (text.empty() ? "" : ";") + stroke);
    });
}
