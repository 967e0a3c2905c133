// Natives of InspectionRules: the pole record's rules, the circumference calculator and the report.
#include "jni_support.h"

// ---- Pole Info and Notes rules ----



// ---- Report rendering (renderReports) ----

#include <cmath>
#include <fstream>
#include <map>
#include <sstream>

namespace report {

using Record = std::map<std::string, std::string>;

std::string field(const Record& record, const char* key) {
    auto it = record.find(key);
    return it == record.end() ? std::string() : it->second;
}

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
        try {
            size_t used = 0;
            float w = std::stof(width, &used);
            if (used != width.size() || !(w >= 1 && w <= 200) || points.empty()) continue;
        } catch (const std::exception&) {
            continue;
        }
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
Java_com_welrenix_starhand_InspectionRules_renderReports(JNIEnv* env, jclass rulesClass, jobjectArray rows, jboolean lppd,
                                                         jboolean rejects, jobject exporter, jstring filename) {
    return jni::guard(env, [&]() -> jint {
        std::vector<report::Record> chosen;
        jsize n = rows == nullptr ? 0 : env->GetArrayLength(rows);
        for (jsize i = 0; i < n; i++) {
            auto row = static_cast<jobjectArray>(env->GetObjectArrayElement(rows, i));
            auto values = jni::strings(env, row);
            env->DeleteLocalRef(row);
            report::Record record;
            for (size_t k = 0; k + 1 < values.size(); k += 2) record[values[k]] = values[k + 1];
            std::string disposition = report::field(record, "disposition");
            if (report::field(record, "status") != "Completed") continue;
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
        jmethodID diagram = env->GetStaticMethodID(rulesClass, "diagram", "(Ljava/lang/String;)Ljava/lang/String;");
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
                        text(report::field(record, cell.key), cell.left, rowTop + 11, cell.width, height - 11, false, 10, cell.multiline);
                    }
                    rowTop += height;
                }
                // The decay diagram sits at the right of the block, drawn whenever the record has one.
                float left = 874, diagramTop = top + 8, size = 108;
                std::string path = report::field(record, "drawing_path"), strokes = report::strokes(report::field(record, "drawing_strokes"));
                std::string input = report::field(record, "calculator_input"), fills;
                if (report::field(record, "calculator_layer") == "1" && !input.empty()) {
                    jstring s = jni::newString(env, input);
                    auto result = static_cast<jstring>(env->CallStaticObjectMethod(rulesClass, diagram, s));
                    env->DeleteLocalRef(s);
                    jni::check(env);
                    fills = jni::string(env, result);
                }
                if (path.empty() && strokes.empty() && fills.empty()) {
                    env->CallVoidMethod(exporter, drawEllipse, left, diagramTop, size, size, 0.4f, JNI_FALSE);
                } else {
                    jstring a = jni::newString(env, strokes), b = jni::newString(env, fills), c = jni::newString(env, path);
                    env->CallVoidMethod(exporter, drawDiagram, static_cast<jlong>(std::stoll(report::field(record, "id"))),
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
