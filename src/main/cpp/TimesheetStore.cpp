// Natives of TimesheetStore: weeks, hours, notes and employees in the timesheet_ tables of the
// archive database StarBackup.timesheets hands in (inside its transaction). In timesheet_hours the
// employee id -1 is the week's default line and 0 the inspector's row.
#include "jni_support.h"

#include <map>

namespace timesheet {
bool parseDate(const std::string& text, long long& days);
std::string trim(const std::string& s);
bool validName(const std::string& name);
std::string nameKey(const std::string& name);
}

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_welrenix_starhand_TimesheetStore_readWeek(JNIEnv* env, jclass, jobject db, jstring jending,
        jstring jinspector, jstring, jstring) {
    return jni::guard(env, [&]() -> jobjectArray {
        std::string ending = jni::string(env, jending);
        // Each row of the grid: its id, name, then seven hour strings; a row's own value wins over the
        // default line's.
        std::vector<std::vector<std::string>> grid;
        grid.push_back({jni::scalar(env, db, "SELECT notes FROM timesheet_weeks WHERE ending=?", {ending})
                                .value_or("")});
        std::string inspector = timesheet::trim(jni::string(env, jinspector));
        if (!inspector.empty()) grid.push_back({"0", inspector});
        for (auto& row : jni::query(env, db, "SELECT id, name FROM timesheet_employees ORDER BY id"))
            grid.push_back({row[0].value_or(""), row[1].value_or("")});
        std::map<std::string, std::vector<std::string>> hours;
        for (auto& row : jni::query(env, db, "SELECT employee_id, day, quarters FROM timesheet_hours WHERE ending=?", {ending})) {
            auto& line = hours[row[0].value_or("")];
            line.resize(7);
            line[std::stoi(row[1].value_or("0"))] = row[2].value_or("");
        }
        std::vector<std::string> defaults = hours["-1"];
        defaults.resize(7);
        grid[0].insert(grid[0].end(), defaults.begin(), defaults.end());
        for (size_t i = 1; i < grid.size(); i++) {
            std::vector<std::string> own = hours[grid[i][0]];
            own.resize(7);
            for (int day = 0; day < 7; day++) grid[i].push_back(own[day].empty() ? defaults[day] : own[day]);
        }
        return jni::stringMatrix(env, grid);
    });
}

extern "C" JNIEXPORT jobjectArray JNICALL
Java_com_welrenix_starhand_TimesheetStore_readEmployees(JNIEnv* env, jclass, jobject db) {
    return jni::guard(env, [&]() -> jobjectArray {
        std::vector<std::string> out;
        for (auto& row : jni::query(env, db, "SELECT id, name FROM timesheet_employees ORDER BY id")) {
            out.push_back(row[0].value_or(""));
            out.push_back(row[1].value_or(""));
        }
        return jni::stringArray(env, out);
    });
}

extern "C" JNIEXPORT void JNICALL
Java_com_welrenix_starhand_TimesheetStore_writeHours(JNIEnv* env, jclass, jobject db, jstring jending,
        jint day, jint quarters, jboolean defaultLine, jlong employeeId) {
    jni::guard(env, [&] {
        std::string ending = jni::string(env, jending);
        long long date;
        if (!timesheet::parseDate(ending, date)) jni::illegalArgument(env, "Invalid week ending.");
        if (day < 0 || day > 6) jni::illegalArgument(env, "Invalid day.");
        if (quarters < 0 || quarters > 96) jni::illegalArgument(env, "Enter 0-24 hours in quarter hours (.25, .5, .75).");
        long long id = defaultLine ? -1 : employeeId;
        if (id < -1 || (id > 0 && !jni::scalar(env, db, "SELECT 1 FROM timesheet_employees WHERE id=?", {std::to_string(id)})))
            jni::illegalArgument(env, "This employee is no longer on the list.");
        jni::exec(env, db, "INSERT OR REPLACE INTO timesheet_hours(ending, employee_id, day, quarters) VALUES(?,?,?,?)",
                  {ending, id, static_cast<int>(day), static_cast<int>(quarters)});
    });
}

extern "C" JNIEXPORT void JNICALL
Java_com_welrenix_starhand_TimesheetStore_writeNotes(JNIEnv* env, jclass, jobject db, jstring ending, jstring notes) {
    jni::guard(env, [&] {
        jni::exec(env, db, "INSERT OR REPLACE INTO timesheet_weeks(ending, notes) VALUES(?,?)",
                  {jni::string(env, ending), jni::string(env, notes)});
    });
}

extern "C" JNIEXPORT void JNICALL
Java_com_welrenix_starhand_TimesheetStore_insertEmployee(JNIEnv* env, jclass, jobject db, jstring jname) {
    jni::guard(env, [&] {
        std::string name = jni::string(env, jname);
        if (!timesheet::validName(name)) jni::illegalArgument(env, "Use letters and spaces only, up to 26 characters.");
        std::string key = timesheet::nameKey(name);
        if (jni::scalar(env, db, "SELECT 1 FROM timesheet_employees WHERE name_key=?", {key}))
            jni::illegalArgument(env, "This employee is already on the list.");
        jni::exec(env, db, "INSERT INTO timesheet_employees(name, name_key) VALUES(?,?)", {timesheet::trim(name), key});
    });
}

extern "C" JNIEXPORT void JNICALL
Java_com_welrenix_starhand_TimesheetStore_deleteEmployee(JNIEnv* env, jclass, jobject db, jlong id) {
    jni::guard(env, [&] {
        // The default line (-1) and the inspector (0) are not employees.
        if (id <= 0) jni::illegalArgument(env, "Only listed employees can be removed.");
        jni::exec(env, db, "DELETE FROM timesheet_hours WHERE employee_id=?", {static_cast<long long>(id)});
        jni::exec(env, db, "DELETE FROM timesheet_employees WHERE id=?", {static_cast<long long>(id)});
    });
}

extern "C" JNIEXPORT void JNICALL
Java_com_welrenix_starhand_TimesheetStore_resetWeeks(JNIEnv* env, jclass, jobject db) {
    jni::guard(env, [&] {
        for (const char* table : {"timesheet_hours", "timesheet_weeks", "timesheet_employees"})
            jni::exec(env, db, std::string("DELETE FROM ") + table);
    });
}
