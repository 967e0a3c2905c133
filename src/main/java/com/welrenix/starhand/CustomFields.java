/*
 * Builds a custom-fields page for one inspection record from a tab-separated definition read once
 * at construction (at most 32768 bytes). Each data row after the header becomes a Field placed in
 * one of ten grid cells, and show() lays these out in a five-by-two grid under any measurement
 * inputs that preferences switch on. Every control hands back a Supplier, so the back action can
 * read all current values later, check them, and write them in a single update to this record's
 * row in the inspections table before navigating to the pole page. The record id is captured in
 * the constructor, so a new instance is needed for another draft.
 */
package com.welrenix.starhand;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

final class CustomFields {
    private static final String NAME = "extension-fields.tsv";
    /**
     * Indexed by Field.type to build the column key; types 1, 2 and 3 all map to text, so type 4
     * with slot column 0 gives "ext_int_1".
     */
    private static final String[] TYPES = {"bool", "text", "text", "text", "int", "bool", "float"};

    private final MainActivity activity;
    private final String raw;
    private final long record;
    /**
     * Indexed by each row's cell number; show() reads index row*2+column, so slots 0 and 1 form
     * the first grid row, and a later row with the same cell replaces an earlier one.
     */
    private final Field[] cells = new Field[10];

    CustomFields(MainActivity owner) {
        activity = owner;
        record = activity.draftId;
        String text;
        // A missing file leaves the text empty, meaning no custom fields; any other read error
        // aborts construction.
        try (InputStream input = StarConfiguration.open(activity, NAME)) {
            text = new String(StarConfiguration.bytes(input, 32768), StandardCharsets.UTF_8);
        } catch (FileNotFoundException e) {
            text = "";
        } catch (IOException e) {
            throw new IllegalStateException("Could not open custom fields.", e);
        }
        raw = text;
        if (!raw.isEmpty()) {
            // The whole definition goes to the native check with cell -1 before any row is parsed,
            // so a rejected definition throws here before a Field is built.
            validate(raw, -1, "", false);
            String[] lines = raw.split("\n");
            // Starts at 1 to skip the header line; the -1 limit keeps trailing empty columns, so
            // column positions and option lists stay aligned.
            for (int i = 1; i < lines.length; i++) {
                Field field = new Field(lines[i].split("\t", -1));
                cells[field.cell] = field;
            }
        }
    }

    /**
     * True when show() would have something to put on the page: a measurement preference is on or
     * at least one cell is defined.
     */
    boolean available() {
        if (enabled("grounding_enabled") || enabled("clearances_enabled") || enabled("edm_enabled")) {
            return true;
        }
        for (Field cell : cells) if (cell != null) return true;
        return false;
    }

    private boolean enabled(String preference) {
        return activity.preferences().getBoolean(preference, false);
    }

    private void measurement(LinearLayout parent, Map<String, Supplier<String>> reads,
                             String column, String labelText, boolean decimal) {
        parent.addView(activity.label(labelText));
        DoneEditText input = new DoneEditText(activity);
        input.setSingleLine();
        input.setInputType(InputType.TYPE_CLASS_NUMBER | (decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        // Reloads the saved fields for the record on each call; a column with no saved value shows
        // as empty.
        input.setText(activity.store.loadFields(record).getOrDefault(column, ""));
        parent.addView(input);
        // Trimmed, so whitespace-only input counts as empty and is saved as null.
        reads.put(column, () -> input.getText().toString().trim());
    }

    /**
     * Adds controls straight into the activity content in the order grounding, clearance, EDM, and
     * returns their suppliers keyed by database column in that insertion order.
     */
    private Map<String, Supplier<String>> measurements() {
        Map<String, Supplier<String>> reads = new LinkedHashMap<>();
        Map<String, String> saved = activity.store.loadFields(record);
        if (enabled("grounding_enabled")) {
            measurement(activity.content, reads, "reading1", "Resistance (ohms)", true);
            CheckBox repair = new CheckBox(activity);
            repair.setText("Ground wire repair");
            repair.setChecked("1".equals(saved.get("ground_wire")));
            activity.content.addView(repair);
            reads.put("ground_wire", () -> repair.isChecked() ? "1" : "0");
            // The leading empty entry means unset; a saved value not in the list gives indexOf -1,
            // clamped to position 0.
            List<String> counts = Arrays.asList("", "0", "1", "2", "3", "4", "5");
            for (String column : Arrays.asList("ground_rods", "guy_markers")) {
                activity.content.addView(activity.label(column.equals("ground_rods")
                        ? "Ground rods installed" : "Guy markers installed"));
                Spinner spinner = new Spinner(activity);
                spinner.setAdapter(new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_dropdown_item, counts));
                spinner.setSelection(Math.max(0, counts.indexOf(saved.get(column))));
                activity.content.addView(spinner);
                // A position of -1 (nothing selected) is clamped to 0 and reads as the empty
                // entry.
                reads.put(column, () -> counts.get(Math.max(0, spinner.getSelectedItemPosition())));
            }
        }
        if (enabled("clearances_enabled")) measurement(activity.content, reads, "clearance", "Clearance", true);
        if (enabled("edm_enabled")) measurement(activity.content, reads, "EDM", "EDM (0\u201320000)", false);
        return reads;
    }

    /**
     * Returns "" when the row is missing or the column is null. Type 6 is read as a double, so a
     * stored 2 comes back as "2.0".
     */
    private String read(Field field) {
        SQLiteDatabase db = activity.store.getReadableDatabase();
        try (Cursor cursor = db.query("inspections", new String[] {field.key}, "id=?",
                new String[] {Long.toString(record)}, null, null, null)) {
            if (!cursor.moveToFirst() || cursor.isNull(0)) return "";
            return field.type == 6 ? Double.toString(cursor.getDouble(0)) : cursor.getString(0);
        }
    }

    /**
     * Checks the stored database values, not the on-screen input, for every defined cell in
     * required mode.
     */
    void verifyRequired() {
        for (Field field : cells) {
            if (field != null) validate(raw, field.cell, read(field), true);
        }
    }

    void show() {
        activity.page("CUSTOM FIELDS", true);
        // Measurements are added before the grid, so they appear above it.
        Map<String, Supplier<String>> measurements = measurements();
        List<Supplier<String>> values = new ArrayList<>();
        // All five rows with two columns each are always created, even for empty cells, keeping
        // the layout fixed; values is filled in cell order, skipping empty slots.
        for (int row = 0; row < 5; row++) {
            LinearLayout columns = activity.addRow();
            columns.setMinimumHeight(activity.dp(50));
            for (int column = 0; column < 2; column++) {
                LinearLayout cell = activity.column(columns);
                Field field = cells[(row * 2) + column];
                if (field == null) continue;
                cell.addView(activity.label(field.caption));
                values.add(control(cell, field, read(field)));
            }
        }
        activity.graphic(activity.content, "handheld-back_001.png", "Back to Pole Info", "BACK", 64, () -> {
            try {
                ContentValues update = new ContentValues();
                // Empty input stores null. EDM needs one to five digits and at most 20000;
                // clearance and reading1 need up to three digits plus an optional one or two
                // decimals, capped at 99 and 159.99. For example "160" fails for reading1 and
                // "12.345" fails the pattern; other columns are stored unchecked.
                for (Map.Entry<String, Supplier<String>> entry : measurements.entrySet()) {
                    String column = entry.getKey();
                    String value = entry.getValue().get();
                    if (value.isEmpty()) update.putNull(column);
                    else if (column.equals("EDM")) {
                        if (!value.matches("[0-9]{1,5}") || Integer.parseInt(value) > 20000) {
                            throw new IllegalArgumentException("EDM must be a whole number from 0 to 20000.");
                        }
                        update.put(column, Integer.parseInt(value));
                    } else {
                        if ((column.equals("clearance") || column.equals("reading1"))
                                && (!value.matches("[0-9]{1,3}(\\.[0-9]{1,2})?")
                                || Double.parseDouble(value) > (column.equals("clearance") ? 99D : 159.99D))) {
                            throw new IllegalArgumentException("Enter a measurement in the allowed range.");
                        }
                        update.put(column, value);
                    }
                }
                // Both this loop and show() skip empty slots in cell order, so the nth defined
                // field pairs with the nth supplier.
                int index = 0;
                for (Field field : cells) {
                    if (field == null) continue;
                    String value = values.get(index++).get();
                    // A rejected value throws before the update runs, so nothing from this page is
                    // written.
                    validate(raw, field.cell, value, false);
                    if (value.isEmpty()) update.putNull(field.key);
                    else update.put(field.key, value);
                }
                // The update runs only if something was collected and must change exactly one row
                // with this id.
                if (update.size() > 0 && activity.store.getWritableDatabase().update(
                        "inspections", update, "id=?", new String[] {Long.toString(record)}) != 1) {
                    throw new IllegalStateException("The inspection could not be saved.");
                }
                activity.navigate("pole");
            } catch (RuntimeException e) {
                new AlertDialog.Builder(activity).setTitle("Custom fields")
                        .setMessage(e.getMessage()).setPositiveButton("Dismiss", null).show();
            }
        });
    }

    /**
     * Builds the control for the field's type and returns a supplier of its current value; the
     * one-element array lets the listeners change the value the returned supplier reads.
     */
    private Supplier<String> control(LinearLayout cell, Field field, String initial) {
        String[] value = {initial};
        if (field.type == 0) {
            Button toggle = new Button(activity);
            Runnable show = () -> toggle.setText(value[0].isEmpty() ? "Not set"
                    : ("1".equals(value[0]) ? "Yes" : "No"));
            show.run();
            toggle.setOnClickListener(ignored -> {
                // Three-state cycle "" to "1" to "0" and back to "", so a stored "0" shows No and
                // one tap clears it.
                value[0] = value[0].isEmpty() ? "1" : ("1".equals(value[0]) ? "0" : "");
                show.run();
            });
            cell.addView(toggle);
        } else if (field.type == 5) {
            CheckBox checkBox = new CheckBox(activity);
            // Starts as Not set when empty, but once toggled can only be "1" or "0"; an untouched
            // empty box still reads "".
            checkBox.setChecked("1".equals(initial));
            checkBox.setText(initial.isEmpty() ? "Not set" : ("1".equals(initial) ? "Yes" : "No"));
            checkBox.setOnCheckedChangeListener((ignored, checked) -> {
                value[0] = checked ? "1" : "0";
                checkBox.setText(checked ? "Yes" : "No");
            });
            cell.addView(checkBox);
        } else if (field.type == 1 || field.type == 2) {
            List<String> options = new ArrayList<>();
            options.add("Not set");
            options.addAll(field.options);
            // Position in the options list plus one; an initial value not among the options gives
            // -1+1=0, Not set. With options [A, B] and initial B, selected is 2.
            int selected = Math.max(0, field.options.indexOf(initial) + 1);
            if (field.type == 1) {
                RadioGroup group = new RadioGroup(activity);
                // Starts at 1 to skip the Not set entry, since clearing is done with the Clear
                // button instead.
                for (int i = 1; i < options.size(); i++) {
                    RadioButton button = new RadioButton(activity);
                    button.setId(View.generateViewId());
                    button.setText(options.get(i));
                    group.addView(button);
                    if (i == selected) group.check(button.getId());
                    int index = i;
                    // Copied into index because the lambda needs an effectively final value.
                    button.setOnClickListener(ignored -> value[0] = field.options.get(index - 1));
                }
                // A saved value that matches no option is dropped, so saving clears it.
                if (selected == 0) value[0] = "";
                cell.addView(group);
                Button clear = new Button(activity);
                clear.setText("Clear");
                clear.setOnClickListener(ignored -> {
                    group.clearCheck();
                    value[0] = "";
                });
                cell.addView(clear);
            } else {
                Spinner spinner = new Spinner(activity);
                spinner.setAdapter(new ArrayAdapter<>(activity,
                        android.R.layout.simple_spinner_dropdown_item, options));
                spinner.setSelection(selected);
                cell.addView(spinner, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                // Position 0 is Not set; any other position maps to the option one below it.
                return () -> spinner.getSelectedItemPosition() <= 0 ? ""
                        : field.options.get(spinner.getSelectedItemPosition() - 1);
            }
        } else {
            DoneEditText input = new DoneEditText(activity);
            input.setSingleLine();
            // Type 3 is free text; the other types get signed numeric input, with decimals allowed
            // only for type 6.
            input.setInputType(field.type == 3 ? InputType.TYPE_CLASS_TEXT
                    : InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
                    | (field.type == 6 ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
            input.setText(initial);
            cell.addView(input, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            // Returned untrimmed.
            return () -> input.getText().toString();
        }
        return () -> value[0];
    }

    static native void validate(String source, int cell, String value, boolean required);

    private static final class Field {
        final int cell;
        final int type;
        final String key;
        final String caption;
        final List<String> options;

        /**
         * Reads column 0 as cell, 1 as type, 2 as a zero-based key number, 3 as the required flag,
         * 4 as caption, and 8 onward as options; columns 5 to 7 are not read. A row "3, 4, 0, 1,
         * Depth" gives cell 3, key "ext_int_1" and caption "Depth (required)".
         */
        Field(String[] fields) {
            cell = Integer.parseInt(fields[0]);
            type = Integer.parseInt(fields[1]);
            key = "ext_" + TYPES[type] + "_" + (Integer.parseInt(fields[2]) + 1);
            caption = fields[4] + ("1".equals(fields[3]) ? " (required)" : "");
            options = Arrays.asList(fields).subList(8, fields.length);
        }
    }
}
