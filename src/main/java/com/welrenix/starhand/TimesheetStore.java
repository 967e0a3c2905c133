/*
 * Reads and edits weekly timesheets and an employee list through native functions that work on the
 * SQLite database passed in by StarBackup.timesheets. Each public method wraps one native call in
 * that callback; week and employees return what the callback returns. week turns the native string
 * grid into a Sheet, where empty strings become null hours. The static helpers hand name checks,
 * hour parsing, formatting and totals to TimesheetNative.
 */
package com.welrenix.starhand;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** Weekly labor timesheets kept in the database opened through StarBackup. */
final class TimesheetStore {

    static {
        // Runs when the class is first used. It must finish before any of the native methods below
        // are called.
        System.loadLibrary("starhand_rules");
    }

    static final class Row implements Serializable {
        final long id;
        final String name;
        /**
         * One slot per day. null means no hours were entered for that day.
         */
        final Integer[] hours = new Integer[7];

        Row(long id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    static final class Sheet implements Serializable {
        final String ending;
        final String inspector;
        final String job;
        final String customer;
        final String notes;
        final Integer[] defaults;
        final List<Row> rows;

        Sheet(String ending, String inspector, String job, String customer, String notes,
              Integer[] defaults, List<Row> rows) {
            this.ending = ending;
            this.inspector = inspector;
            this.job = job;
            this.customer = customer;
            this.notes = notes;
            this.defaults = defaults;
            this.rows = rows;
        }
    }

    static Sheet week(Context context, String ending, String inspector, String job, String customer)
            throws IOException {
        return StarBackup.timesheets(context, database -> {
            // Row 0 of the grid holds the notes followed by seven default hours. Each later row
            // holds id, name and seven hour strings, so index 1 of the grid is the first employee.
            String[][] values = readWeek(database, ending, inspector, job, customer);
            List<Row> rows = new ArrayList<>();
            for (int index = 1; index < values.length; index++) {
                Row row = new Row(Long.parseLong(values[index][0]), values[index][1]);
                // decodeHours always returns seven entries. Those entries are copied into the
                // row's array, which is final and already sized to 7.
                System.arraycopy(decodeHours(values[index], 2), 0, row.hours, 0, row.hours.length);
                rows.add(row);
            }
            return new Sheet(ending, inspector, job, customer, values[0][0],
                    decodeHours(values[0], 1), rows);
        });
    }

    private static Integer[] decodeHours(String[] values, int offset) {
        Integer[] hours = new Integer[7];
        for (int day = 0; day < 7; day++) {
            String value = values[offset + day];
            // An empty string stays null. Any other text that is not an integer makes
            // Integer.valueOf throw NumberFormatException.
            if (!value.isEmpty()) hours[day] = Integer.valueOf(value);
        }
        return hours;
    }

    static List<Row> employees(Context context) throws IOException {
        return StarBackup.timesheets(context, database -> {
            List<Row> rows = new ArrayList<>();
            String[] values = readEmployees(database);
            // The native array alternates id and name, so it must have an even length.
            for (int index = 0; index < values.length; index += 2)
                rows.add(new Row(Long.parseLong(values[index]), values[index + 1]));
            return rows;
        });
    }

    static void hours(Context context, String ending, int day, int quarters, Row row) throws IOException {
        StarBackup.timesheets(context, database -> {
            // A null row is the default line and passes 0 as the employee id.
            writeHours(database, ending, day, quarters, row == null, row == null ? 0 : row.id);
            return null;
        });
    }

    static void notes(Context context, String ending, String value) throws IOException {
        StarBackup.timesheets(context, database -> {
            writeNotes(database, ending, value);
            return null;
        });
    }

    static void add(Context context, String name) throws IOException {
        StarBackup.timesheets(context, database -> {
            insertEmployee(database, name);
            return null;
        });
    }

    static void remove(Context context, long id) throws IOException {
        StarBackup.timesheets(context, database -> {
            deleteEmployee(database, id);
            return null;
        });
    }

    static void reset(Context context) throws IOException {
        StarBackup.timesheets(context, database -> {
            resetWeeks(database);
            return null;
        });
    }

    static boolean validName(String value) { return TimesheetNative.validName(value); }
    static String key(String value) { return TimesheetNative.nameKey(value); }
    static int quarters(String value) { return TimesheetNative.quarters(value); }
    static String format(int value) { return TimesheetNative.format(value); }
    static String total(Integer[] values) {
        int[] normalized = new int[values.length];
        for (int index = 0; index < values.length; index++)
            normalized[index] = values[index] == null ? -1 : values[index];
        return TimesheetNative.total(normalized);
    }

    private static native String[][] readWeek(SQLiteDatabase database, String ending, String inspector,
                                              String job, String customer);

    private static native String[] readEmployees(SQLiteDatabase database);
    private static native void writeHours(SQLiteDatabase database, String ending, int day, int quarters,
                                          boolean defaultLine, long employeeId);

    private static native void writeNotes(SQLiteDatabase database, String ending, String notes);
    private static native void insertEmployee(SQLiteDatabase database, String name);
    private static native void deleteEmployee(SQLiteDatabase database, long id);
    private static native void resetWeeks(SQLiteDatabase database);
}
