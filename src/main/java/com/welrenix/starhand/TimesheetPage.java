/*
 * Builds the weekly timesheet screen from the week that TimesheetStore returns for the chosen
 * ending date, and lets the user edit hours, notes and employees and then export a PDF. show()
 * resolves the ending date, the inspector and the job and customer fields, then reload() fetches
 * the sheet and render() rebuilds the page from it. Every edit writes through TimesheetStore and
 * then calls reload(), so the page always redraws from stored data. The ending date, the adjust
 * mode and any export delivery choice made before the page opened survive recreation through
 * saveState and the constructor.
 */
package com.welrenix.starhand;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

final class TimesheetPage {
    /**
     * A color of 0 tells action() to leave the default button styling; any other value tints the
     * button and makes its text white.
     */
    private static final int GREY = 0, GREEN = 0xFF147337, RED = 0xFFBE0000, BLUE = 0xFF0067C0;
    /**
     * Index 0 is Sunday, and the day index passed to TimesheetStore.hours comes from this order.
     */
    private static final String[] DAYS =
            {"Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday"};

    /**
     * Unlike Runnable it may throw IOException, so run() can turn both checked and runtime
     * failures into one error dialog.
     */
    private interface Task { void run() throws IOException; }

    private final MainActivity activity;
    /**
     * Null until show() fills in the default ending, and set back to null by open() so a newly
     * opened page starts from the default week.
     */
    private LocalDate ending;
    /**
     * True while the page shows one hour line per employee instead of the single default line.
     */
    private boolean adjusting;
    private String inspector, job, customer;
    private TimesheetStore.Sheet sheet;
    /**
     * Delivery choice made in open(); generate() uses it once and then clears it.
     */
    private ExportDelivery.Selection delivery;

    /**
     * Reads back the keys written by saveState; with no saved bundle every field keeps its default
     * and show() fills in the rest.
     */
    TimesheetPage(MainActivity activity, Bundle state) {
        this.activity = activity;
        if (state == null) return;
        String saved = state.getString("timesheet_ending");
        if (saved != null) ending = LocalDate.parse(saved);
        adjusting = state.getBoolean("timesheet_adjusting");
        // Both delivery flags are always saved together, so the presence of the save key alone is
        // enough to rebuild the selection.
        if (state.containsKey("timesheet_save")) {
            delivery = new ExportDelivery.Selection(
                    state.getBoolean("timesheet_save"), state.getBoolean("timesheet_share"));
        }
    }

    void saveState(Bundle state) {
        if (ending != null) state.putString("timesheet_ending", ending.toString());
        state.putBoolean("timesheet_adjusting", adjusting);
        if (delivery != null) {
            state.putBoolean("timesheet_save", delivery.save);
            state.putBoolean("timesheet_share", delivery.share);
        }
    }

    /**
     * Asks for the export delivery first and only navigates once a choice is made, so the page
     * never opens without a pending selection.
     */
    void open() {
        activity.exportDelivery.choose(
                ExportDelivery.Format.TIMESHEET, selection -> {
                    delivery = selection;
                    ending = null;
                    adjusting = false;
                    activity.navigate("timesheet");
                });
    }

    private LocalDate today() { return LocalDate.now(); }

    private LocalDate defaultEnding() {
        return LocalDate.parse(TimesheetNative.defaultEnding(today().toString()));
    }

    /**
     * With no draft open (draftId 0) the field map is empty, so the job number is blank and the
     * customer falls back to the stored preference or a fixed name.
     */
    void show() {
        run(() -> {
            if (ending == null) ending = defaultEnding();
            inspector = activity.inspector();
            Map<String, String> fields = activity.draftId == 0
                    ? Collections.emptyMap() : activity.store.loadFields(activity.draftId);
            job = fields.getOrDefault("job_number", "");
            customer = fields.getOrDefault("customer",
                    activity.preferences().getString("default_customer",
                            "Example Customer"));
            reload();
        });
    }

    /**
     * Every change ends here so the displayed sheet matches what the store holds for this ending
     * date, inspector, job and customer.
     */
    private void reload() throws IOException {
        sheet = TimesheetStore.week(activity, ending.toString(), inspector,
                job, customer);
        render();
    }

    /**
     * Adjust mode shows one bold name and a seven-day line for each row, and its only button
     * leaves adjust mode; the normal view edits the default line, passing a null row.
     */
    private void render() {
        activity.page(adjusting ? "TIMESHEET - ADJUST" : "TIMESHEET");
        LinearLayout body = activity.content;
        if (adjusting) {
            for (TimesheetStore.Row row : sheet.rows) {
                text(body, row.name, 16).setTypeface(null, Typeface.BOLD);
                days(body, row.hours, row);
            }
            // Switching mode only re-renders from the sheet already loaded; nothing is read from
            // the store again.
            action(body, "RETURN", GREY, () -> { adjusting = false; render(); });
            return;
        }
        text(body, "Job Number: " + job + "\nCustomer: " + customer, 16);
        text(body, "Week Ending", 16);
        Button weekEnding = action(body, ending.format(
                DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US)), GREY,
                this::date);
        // The button text is just a date, so the description adds the label for screen readers.
        weekEnding.setContentDescription(
                "Week Ending " + weekEnding.getText());
        action(body, "Employees", GREY, () -> employees(false));
        days(body, sheet.defaults, null);
        action(body, "ADJUST", GREY, () -> { adjusting = true; render(); });
        action(body, "NOTES", GREY, this::notes);
        if (!sheet.notes.isEmpty()) text(body, sheet.notes, 14);
        action(body, "GENERATE", GREEN, this::generate);
        action(body, "RETURN", GREY, () -> activity.navigate("home"));
        action(body, "RESET", RED, this::reset);
    }

    /**
     * Returns true when it handled Back by leaving adjust mode; false lets the caller handle Back
     * as usual.
     */
    boolean back() {
        if (!adjusting) return false;
        adjusting = false;
        render();
        return true;
    }

    /**
     * The picker opens on the current ending date and limits selection to 14 days either side of
     * today, at the start of day in the system zone; the chosen date is still checked by
     * validEnding.
     */
    private void date() {
        LocalDate today = today();
        DatePickerDialog dialog = new DatePickerDialog(activity, (p, y, m, d) -> {
            // DatePicker months count from zero, so 0 is January; the same offset is taken off
            // below when setting the start date.
            LocalDate selected = LocalDate.of(y, m + 1, d);
            if (!validEnding(selected)) error("Choose a date within 14 days of today.");
            else { ending = selected; run(this::reload); }
        }, ending.getYear(), ending.getMonthValue() - 1, ending.getDayOfMonth());
        ZoneId zone = ZoneId.systemDefault();
        dialog.getDatePicker().setMinDate(today.minusDays(14).atStartOfDay(zone).toInstant().toEpochMilli());
        dialog.getDatePicker().setMaxDate(today.plusDays(14).atStartOfDay(zone).toInstant().toEpochMilli());
        dialog.setTitle("Week Ending");
        dialog.show();
    }

    private boolean validEnding(LocalDate candidate) {
        return TimesheetNative.validEnding(candidate.toString(), today().toString());
    }

    /**
     * Lays out seven equal-weight columns, each a button with the day's first letter above its
     * hour value, followed by the week's total.
     */
    private void days(LinearLayout body, Integer[] values, TimesheetStore.Row row) {
        LinearLayout line = horizontal(body);
        for (int i = 0; i < 7; i++) {
            // The loop variable is not effectively final, so a copy is captured for the click
            // handler.
            final int day = i;
            LinearLayout column = new LinearLayout(activity);
            column.setOrientation(LinearLayout.VERTICAL);
            column.setPadding(activity.dp(2), 0, activity.dp(2), 0);
            line.addView(column, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            // Reads values[day] at click time, from the array this line was drawn with.
            Button dayButton = action(column, DAYS[i].substring(0, 1), GREY,
                    () -> editHours(day, values[day], row));
            dayButton.setPadding(0, 0, 0, 0);
            dayButton.setContentDescription(DAYS[i] + " hours"
                    + (row == null ? "" : " for " + row.name));
            TextView hours = text(column, values[i] == null ? ""
                    : TimesheetStore.format(values[i]), 13);
            hours.setMinHeight(activity.dp(20));
            hours.setGravity(Gravity.CENTER);
        }
        text(body, "Total Hours: " + TimesheetStore.total(values), 16);
    }

    /**
     * Builds a keypad dialog around a text buffer; Accept is shown only while
     * TimesheetStore.quarters accepts the buffer, and accepting stores the quarter count for this
     * day and row (null row for the default line).
     */
    private void editHours(int day, Integer currentValue, TimesheetStore.Row row) {
        LinearLayout body = body();
        text(body, "0-24 hours; quarter hours: .25, .5, .75", 14);
        TextView display = text(body, "", 28);
        display.setGravity(Gravity.CENTER);
        final StringBuilder value = new StringBuilder(currentValue == null
                ? "" : TimesheetStore.format(currentValue));
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Hours").setView(body).create();
        // A one-element array, because the Accept button is created after the key handlers that
        // refer to it.
        final Button[] accept = new Button[1];
        // Shows the Accept button only while the entry parses as quarter hours.
        Runnable refresh = () -> {
            display.setText(value.length() == 0 ? " " : value.toString());
            try {
                TimesheetStore.quarters(value.toString());
                if (accept[0] != null) accept[0].setVisibility(View.VISIBLE);
            } catch (IllegalArgumentException invalid) {
                if (accept[0] != null) accept[0].setVisibility(View.GONE);
            }
        };
        String[][] keys = {{"7", "8", "9"}, {"4", "5", "6"},
                {"1", "2", "3"}, {"0", ".", "Back"}};
        for (String[] labels : keys) {
            LinearLayout line = horizontal(body);
            for (String label : labels) {
                action(line, label, GREY, () -> {
                    if (label.equals("Back")) { dialog.dismiss(); return; }
                    // The decimal point is added only once; typing it into an empty entry gives
                    // "0.".
                    int decimal = value.indexOf(".");
                    if (label.equals(".")) {
                        if (decimal < 0) {
                            if (value.length() == 0) value.append('0');
                            value.append('.');
                        }
                    } else {
                        int length = value.length();
                        // At most three digits before the point and two after it.
                        if (decimal < 0 ? length < 3 : length - decimal - 1 < 2)
                            value.append(label);
                    }
                    refresh.run();
                    // A value above 24, for example "25", brings up an out-of-range message, and
                    // dismissing it empties the entry. A buffer that BigDecimal cannot parse skips
                    // the check.
                    try {
                        if (value.length() > 0
                                && new BigDecimal(value.toString())
                                        .compareTo(BigDecimal.valueOf(24)) > 0) {
                            new AlertDialog.Builder(activity).setMessage("Value out of range")
                                    .setPositiveButton("Dismiss", null)
                                    .setOnDismissListener(clear -> {
                                        value.setLength(0);
                                        refresh.run();
                                    }).show();
                        }
                    } catch (NumberFormatException invalid) {
                    }
                });
            }
        }
        action(body, "Clear", GREY, () -> { value.setLength(0); refresh.run(); });
        // quarters throws on an invalid entry, and run() shows that as an error dialog while the
        // keypad stays open.
        accept[0] = action(body, "Accept", GREEN, () -> run(() -> {
            int quarters = TimesheetStore.quarters(value.toString());
            TimesheetStore.hours(activity, sheet.ending, day, quarters, row);
            dialog.dismiss();
            reload();
        }));
        // Sets the first display and Accept visibility, so a blank or invalid starting value hides
        // Accept.
        refresh.run();
        dialog.show();
    }

    /**
     * Edits the week's notes, up to 255 characters; the trash button only empties the field, and
     * nothing is stored until Accept.
     */
    private void notes() {
        LinearLayout body = body();
        EditText notes = new DoneEditText(activity);
        notes.setContentDescription("Timesheet notes");
        notes.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        notes.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
        notes.setMinHeight(activity.dp(120)); notes.setMaxHeight(activity.dp(220));
        notes.setGravity(Gravity.TOP); notes.setText(sheet.notes);
        body.addView(notes);
        LinearLayout buttons = horizontal(body);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Notes")
                .setView(body).create();
        action(buttons, "Accept", GREEN, () -> run(() -> {
            TimesheetStore.notes(activity, sheet.ending, notes.getText().toString());
            dialog.dismiss(); reload();
        }));
        action(buttons, "Dismiss", GREY, dialog::dismiss);
        trash(buttons, "Clear notes", () -> { notes.setText(""); notes.requestFocus(); });
        dialog.show();
    }

    /**
     * After confirmation it clears every saved week, then goes back to the default ending and the
     * normal view before reloading.
     */
    private void reset() {
        new AlertDialog.Builder(activity).setTitle("Reset timesheet?")
                .setMessage("Remove all timesheet employees, hours and notes for every saved week? The inspector assigned in Settings and inspection records will be kept.")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Reset", (d, w) -> run(() -> {
                    TimesheetStore.reset(activity);
                    ending = defaultEnding(); adjusting = false; reload();
                })).show();
    }

    /**
     * Lists the inspector followed by the stored employees. removing adds a delete button to each
     * employee row, and the "-" button reopens the dialog with that mode flipped.
     */
    private void employees(boolean removing) {
        run(() -> {
            LinearLayout body = body();
            ScrollView scroll = new ScrollView(activity);
            LinearLayout names = new LinearLayout(activity);
            names.setOrientation(LinearLayout.VERTICAL);
            scroll.addView(names);
            text(names, inspector, 16);
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("Employees").setView(body).create();
            for (TimesheetStore.Row row : TimesheetStore.employees(activity)) {
                LinearLayout line = horizontal(names); line.setGravity(Gravity.CENTER_VERTICAL);
                if (removing) trash(line, "Delete " + row.name, () -> {
                    dialog.dismiss(); confirmEmployee(row);
                });
                text(line, row.name, 16);
            }
            // The list gets 36dp for each line, the inspector included, held between 72dp and
            // 320dp; for example four lines give 144dp.
            int listHeight = Math.min(activity.dp(320),
                    Math.max(activity.dp(72), names.getChildCount() * activity.dp(36)));
            body.addView(scroll, new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, listHeight));
            LinearLayout buttons = horizontal(body);
            action(buttons, "+", BLUE, () -> { dialog.dismiss(); addEmployee(); });
            // The page behind is reloaded only when the dialog closes with DONE.
            action(buttons, "DONE", GREEN, () -> { dialog.dismiss(); run(this::reload); });
            action(buttons, "-", RED, () -> { dialog.dismiss(); employees(!removing); });
            dialog.show();
        });
    }

    /**
     * Every way out (Cancel, cancelling the dialog, or Confirm) reopens the employee list in
     * normal mode. Confirm removes the row and reloads the page before doing so.
     */
    private void confirmEmployee(TimesheetStore.Row row) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Are you sure?")
                .setMessage("Remove this employee and their saved timesheet hours?")
                .setNegativeButton("Cancel", (d, w) -> employees(false))
                .setPositiveButton("Confirm", (d, w) -> run(() -> {
                    TimesheetStore.remove(activity, row.id);
                    reload();
                    employees(false);
                })).create();
        dialog.setOnCancelListener(d -> employees(false));
        dialog.show();
    }

    /**
     * Accept is disabled when the dialog shows and is enabled only while TimesheetStore.validName
     * accepts the text.
     */
    private void addEmployee() {
        LinearLayout body = body();
        text(body, "Name", 16);
        EditText name = new DoneEditText(activity);
        name.setContentDescription("Employee name"); name.setSingleLine();
        name.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        name.setFilters(new InputFilter[]{new InputFilter.LengthFilter(26)});
        body.addView(name); text(body, "Use letters and spaces only, up to 26 characters.", 13);
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Employee name")
                .setView(body).setNegativeButton("Dismiss", (d, w) -> employees(false))
                .setPositiveButton("Accept", (d, w) -> {
                    // Failures are caught here rather than through run() so that every outcome,
                    // including an error, goes back to the employee list.
                    try {
                        String accepted = name.getText().toString();
                        // A name whose key matches the inspector's key is refused, because the
                        // inspector is always shown as the first employee.
                        if (TimesheetStore.key(accepted).equals(TimesheetStore.key(inspector))) {
                            new AlertDialog.Builder(activity)
                                    .setTitle("Employee already included")
                                    .setMessage("The inspector is already the first employee.")
                                    .setPositiveButton("Dismiss", null)
                                    .setOnDismissListener(close -> employees(false)).show();
                            return;
                        }
                        TimesheetStore.add(activity, accepted);
                        reload(); employees(false);
                    } catch (IOException | RuntimeException invalid) {
                        new AlertDialog.Builder(activity).setTitle("Employee not added")
                                .setMessage(invalid.getMessage())
                                .setPositiveButton("Dismiss", null)
                                .setOnDismissListener(close -> employees(false)).show();
                    }
                }).create();
        dialog.setOnCancelListener(d -> employees(false));
        dialog.setOnShowListener(d -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
            name.requestFocus();
        });
        name.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int removed, int added) {
                // getButton is checked for null because text changes can come before the dialog
                // has created its buttons.
                if (dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(TimesheetStore.validName(s.toString()));
            }
            @Override public void afterTextChanged(Editable s) { }
        });
        dialog.show();
    }

    /**
     * Stops early when the inspector key is empty or the ending date fails validEnding. Otherwise
     * it uses the delivery chosen in open() once, clearing it so later exports ask again.
     */
    private void generate() {
        if (TimesheetStore.key(inspector).isEmpty()) {
            error("Set the Inspector name in Settings first."); return;
        }
        if (!validEnding(ending)) { error("Choose a date within 14 days of today."); return; }
        // Takes the sheet as it is now, so a reload while the delivery chooser is open does not
        // change what gets written.
        TimesheetStore.Sheet snapshot = sheet;
        ExportDelivery.Selection selection = delivery;
        delivery = null;
        if (selection == null) {
            activity.exportDelivery.choose(ExportDelivery.Format.TIMESHEET,
                    chosen -> generate(snapshot, chosen));
        } else {
            generate(snapshot, selection);
        }
    }

    /**
     * The writer callback returns the message shown after export, built from the page count
     * TimesheetPdf.write returns.
     */
    private void generate(TimesheetStore.Sheet snapshot,
            ExportDelivery.Selection selection) {
        activity.exportDelivery.generate(ExportDelivery.Format.TIMESHEET, selection,
                "Timesheet.pdf", (context, output) ->
                        TimesheetPdf.write(context, output, snapshot) + " page(s) created.");
    }

    /**
     * Vertical container with padding, used as the content of each dialog.
     */
    private LinearLayout body() {
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(activity.dp(24), activity.dp(8), activity.dp(24), activity.dp(12));
        return body;
    }

    /**
     * A new LinearLayout is horizontal by default, so no orientation is set.
     */
    private LinearLayout horizontal(LinearLayout parent) {
        LinearLayout row = new LinearLayout(activity);
        parent.addView(row); return row;
    }

    /**
     * In a horizontal parent the view gets zero width and weight 1, so its siblings share the row
     * equally; in a vertical parent it fills the width.
     */
    private TextView text(LinearLayout parent, String value, int size) {
        TextView label = activity.label(value);
        label.setTextSize(size);
        parent.addView(label, new LinearLayout.LayoutParams(
                parent.getOrientation() == LinearLayout.HORIZONTAL ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                parent.getOrientation() == LinearLayout.HORIZONTAL ? 1 : 0));
        return label;
    }

    /**
     * Sizing follows text(): equal shares in a horizontal row, full width in a vertical one. The
     * minimum widths are cleared so narrow columns such as the seven day buttons can shrink.
     */
    private Button action(LinearLayout parent, String value, int color, Runnable click) {
        Button button = new Button(activity);
        button.setAllCaps(false); button.setText(value);
        button.setMinHeight(activity.dp(48));
        button.setMinimumWidth(0);
        button.setMinWidth(0);
        if (color != GREY) {
            button.setBackgroundTintList(ColorStateList.valueOf(color));
            button.setTextColor(Color.WHITE);
        }
        button.setOnClickListener(v -> click.run());
        parent.addView(button, new LinearLayout.LayoutParams(
                parent.getOrientation() == LinearLayout.HORIZONTAL ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT,
                parent.getOrientation() == LinearLayout.HORIZONTAL ? 1 : 0));
        return button;
    }

    /**
     * Fixed 36dp square icon button with a transparent background; the description gives screen
     * readers its meaning.
     */
    private void trash(LinearLayout parent, String description, Runnable remove) {
        ImageButton button = new ImageButton(activity);
        button.setImageDrawable(new InspectionImages.TrashIcon());
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setContentDescription(description);
        button.setOnClickListener(v -> remove.run());
        parent.addView(button, new LinearLayout.LayoutParams(
                activity.dp(36), activity.dp(36)));
    }

    /**
     * Catches IOException and any RuntimeException from the task and shows its message in the
     * Timesheet error dialog instead of letting it propagate.
     */
    private void run(Task task) {
        try { task.run(); }
        catch (IOException | RuntimeException failure) { error(failure.getMessage()); }
    }

    private void error(String message) {
        new AlertDialog.Builder(activity).setTitle("Timesheet")
                .setMessage(message).setPositiveButton("Dismiss", null).show();
    }
}
