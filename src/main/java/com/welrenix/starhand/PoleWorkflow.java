/*
 * Builds the two data-entry screens of an inspection draft, the pole information page and the
 * notes page, and writes every edit straight to the draft store. Each screen is rebuilt from
 * scratch: pole() and notes() add rows to the activity's content, and every control reads its
 * starting value from the in-memory values map. Edits go through save, which updates that map and
 * then persists the changed keys, and choices that alter the layout also call refreshPole to
 * redraw the page. Moving from pole to notes runs custom-field, validation and warning checks
 * first, and finishing runs validation again on the stored fields, plus an optional GPS/cadastral
 * check, before the draft is marked complete.
 */
package com.welrenix.starhand;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

final class PoleWorkflow {
    /**
     * Order matters: the multi-choice dialog joins checked entries in this order, and
     * single-choice mode saves one of these exact strings.
     */
    private static final String[] METHODS = {
        "Visual", "Sound & Bore", "Partial Excavate", "Excavate"
    };
    /**
     * Offered as-is by the Class picker; the stored value is the chosen string itself.
     */
    private static final String[] CLASSES = {
        "8", "7", "6", "5", "4", "3", "2", "1", "0", "00", "000",
        "H1", "H2", "H3", "H4", "H5"
    };
    /**
     * Multiples of five from 4*5 to 28*5, so the Height picker offers "20", "25", ... "140", 25
     * entries in all.
     */
    private static final String[] HEIGHTS = IntStream.rangeClosed(4, 28)
        .mapToObj(step -> Integer.toString(step * 5)).toArray(String[]::new);
    /**
     * The leading empty entry is shown as "None" by select, so picking it clears the count.
     */
    private static final String[] TREATMENT_COUNTS = {"", "3", "4", "5", "6", "7", "8"};

    private final MainActivity activity;
    /**
     * Fields of the current draft. It is shared with ConstructionPicker and the calculator, and
     * save keeps it in step with the store.
     */
    private final Map<String, String> values;
    /**
     * Fields of the draft just before the current one in store.ids(), or an empty map when there
     * is none; it drives Copy Previous and the "Last Pole #" line.
     */
    private final Map<String, String> previous;
    /**
     * Resize callbacks registered by poleGraphic and poleAction; pole() runs each one with the
     * same extra height once the available space is known.
     */
    private final List<IntConsumer> poleControlHeights = new ArrayList<>();
    /**
     * Counts rows made by poleRow, so that leftover height can be shared evenly between them.
     */
    private int poleRows;

    PoleWorkflow(MainActivity activity) {
        this.activity = activity;
        values = activity.store.loadFields(activity.draftId);
        var ids = activity.store.ids();
        int index = ids.indexOf(activity.draftId);
        // indexOf gives -1 for an unknown id and 0 for the first one; neither has a predecessor,
        // so both get an empty map.
        previous = index > 0 ? activity.store.loadFields(ids.get(index - 1)) : Collections.emptyMap();
    }

    void pole() {
        activity.page("POLE INFO", true);
        poleSummary();
        poleActionsAndLocation();
        poleIdentification();
        poleConstruction();
        poleDimensions();
        poleTreatment();
        poleMethods();
        poleNavigation();
        // Every row has been added by this point, so poleRows is final. Example: 160 px available
        // over 8 rows gives 20 px, capped at dp(20), and that amount is added to each control.
        activity.fitPoleControls(available -> {
            int height = Math.min(activity.dp(20), available / poleRows);
            for (var control : poleControlHeights) control.accept(height);
        });
    }

    private void poleActionsAndLocation() {
        var row = poleRow();
        // With no previous record the action is null, so the graphic has no click handler.
        poleGraphic(row, "handheld-copy last_001.png", "Copy Previous Record", "COPY PREV", 46,
            previous.isEmpty() ? null : this::copyLast)
            .setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.55f));
        // The 1.55 and 3.45 weights split the row so the location cell takes most of the width
        // beside the copy graphic.
        var location = poleCell(row, 3.45f);
        if (!previous.isEmpty()) {
            var lastPole = poleLabel("Last Pole #: " + previous.getOrDefault("pole_number", ""));
            lastPole.setSingleLine();
            lastPole.setEllipsize(TextUtils.TruncateAt.END);
            location.addView(lastPole);
        }
        // For the "location" key, input does not add its caption to the cell, so the hint set
        // below is the only visible label.
        var locationBox = input(location, "Location", "location", 1000, false, InputType.TYPE_CLASS_TEXT);
        locationBox.setHint("Location");
        poleGraphic(row, "handheld-back_001.png", "Back to Home", "BACK", 46,
            () -> activity.navigate("home"));
    }

    private void poleIdentification() {
        var row = poleRow();
        // The pole number is the only required free-text field; its caption turns red and bold
        // until validPole accepts the text.
        input(poleCell(row), "Pole #", "pole_number", 16, true, InputType.TYPE_CLASS_TEXT);
        number(poleCell(row), "Date", "vintage", true);
        check(poleCell(row, 2f), "Estimated?", "estimated", true);
    }

    private void poleConstruction() {
        var row = poleRow();
        brand(poleCell(row), "Species", "species", "SpeciesBrands.xml", "Species");
        brand(poleCell(row), "Orig Treat", "preservative", "TreatBrands.xml", "Preservative");
        var construction = poleCell(row);
        construction.addView(poleLabel("Construction"));
        // Shows the manual or ordered construction text, depending on construction_mode, and opens
        // ConstructionPicker once pending edits are flushed.
        poleAction(construction, constructionText(), this::constructionDialog, true);
    }

    private void poleDimensions() {
        var row = poleRow();
        choice(poleCell(row), "Class", "class", CLASSES, true);
        choice(poleCell(row), "Height", "height", HEIGHTS, true);
        number(poleCell(row), "Circumference", "original", true);
        var row2 = poleRow();
        // The calculator is on unless the preference is explicitly false; when off, Eff Circ gets
        // a plain label instead of an info-button caption.
        boolean calculator = activity.preferences()
            .getBoolean("calculator_enabled", true);
        number(poleCell(row2), "Eff Circ", "effective", false,
            calculator ? () -> activity.showCalculator(values) : null);
        number(poleCell(row2), "Decay This Cycle", "decay_this", false);
        number(poleCell(row2), "Decay Last Cycle", "decay_last", false);
    }

    private void poleTreatment() {
        var row = poleRow();
        // The weights 1.2, .6, 1 and 1.2 give the narrow IT checkbox less room than the two
        // pickers beside it.
        input(poleCell(row, 1.2f), "Prior Insp", "previous_treatment", 100, false, InputType.TYPE_CLASS_TEXT);
        check(poleCell(row, .6f), "IT", "internal_treat", true);
        choice(poleCell(row), "Boron Rods", "boron_count", TREATMENT_COUNTS, false);
        choice(poleCell(row, 1.2f), "SuperFume\u2122", "superfume_count", TREATMENT_COUNTS, false);
    }

    private void poleMethods() {
        var row = poleRow();
        var method = poleCell(row, 2f);
        // Red until any method is stored. REJECT and DANGER appear only after that, so a
        // disposition cannot be picked before a method.
        required(method, "Inspection method", !value("inspection_method").isEmpty());
        poleAction(method, value("inspection_method").isEmpty()
            ? "Select inspection methods" : value("inspection_method"), this::methodDialog, false);
        if (!value("inspection_method").isEmpty()) {
            disposition(poleCell(row), "REJECT");
            disposition(poleCell(row), "DANGER");
        }
    }

    private void poleNavigation() {
        var row = poleRow();
        // The custom fields button appears only when CustomFields reports it available; otherwise
        // NEXT has the row to itself.
        if (new CustomFields(activity).available()) {
            var fields = new Button(activity);
            fields.setText("CUSTOM FIELDS");
            fields.setMinHeight(activity.dp(44));
            fields.setOnClickListener(view -> activity.navigate("custom-fields"));
            row.addView(fields, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        poleGraphic(row, "handheld-simple-continue.png", "Continue to Notes", "NEXT", 49,
            this::continueToNotes);
    }

    private void poleSummary() {
        // Added straight to content rather than through poleRow, so these summary lines do not
        // count towards poleRows.
        if (!value("map_number").trim().isEmpty()) {
            activity.content.addView(poleLabel("Map # " + value("map_number")));
        }
        var parts = new ArrayList<String>();
        summaryDesignation(parts, "Township", value("header_township"), "NS");
        summaryDesignation(parts, "Range", value("header_range"), "EW");
        Integer section = DraftStore.section(value("header_section"));
        if (section != null) parts.add("Section: " + section);
        if (!value("side").isEmpty()) parts.add("Side: " + value("side"));
        // Only parts that have a value are joined, e.g. "Township: 03N, Section: 12"; with nothing
        // set, no summary line is shown.
        if (!parts.isEmpty()) activity.content.addView(poleLabel(String.join(", ", parts)));
    }

    /**
     * DraftStore.designation returns a number followed by one letter, or an empty string when
     * there is nothing valid to show.
     */
    private static void summaryDesignation(List<String> parts, String label, String value, String letters) {
        String stored = DraftStore.designation(value, letters);
        if (stored.isEmpty()) return;
        int split = stored.length() - 1;
        int amount = Integer.parseInt(stored.substring(0, split));
        // Numbers below ten are padded to two digits: "3N" becomes "Township: 03N", while "12E"
        // stays "Range: 12E".
        parts.add(label + ": " + (amount < 10 ? "0" : "") + amount + stored.charAt(split));
    }

    private LinearLayout poleRow() {
        poleRows++;
        // Bottom gravity lines up the controls of cells whose captions have different heights.
        var row = activity.addRow();
        row.setGravity(Gravity.BOTTOM);
        return row;
    }

    /**
     * Wraps activity.graphic and registers a resize callback that grows the icon by the shared
     * extra height.
     */
    private LinearLayout poleGraphic(LinearLayout row, String asset, String description,
            String text, int heightDp, Runnable action) {
        var graphic = activity.graphic(row, asset, description, text, heightDp, action);
        var icon = graphic.getChildAt(0);
        // Height is the minimum plus extra, capped at the graphic's inner width but never below
        // the minimum. Example: minimum 92 px, extra 30, inner width 100 gives min(122, max(92,
        // 100)) = 100.
        poleControlHeights.add(extra -> {
            int minimum = activity.dp(heightDp);
            int height = minimum + extra;
            // Before layout the width is 0, so the cap is skipped and only minimum plus extra is
            // used.
            if (graphic.getWidth() > 0) {
                int width = graphic.getWidth() - graphic.getPaddingLeft() - graphic.getPaddingRight();
                height = Math.min(height, Math.max(minimum, width));
            }
            var params = icon.getLayoutParams();
            // Layout params are set again only when the height really changes, which avoids extra
            // layout requests.
            if (params.height != height) {
                params.height = height;
                icon.setLayoutParams(params);
            }
        });
        return graphic;
    }

    private LinearLayout poleCell(LinearLayout row) {
        return poleCell(row, 1f);
    }

    /**
     * Zero width with a weight makes cells share the row in proportion to their weights; the
     * default weight is 1.
     */
    private LinearLayout poleCell(LinearLayout row, float weight) {
        var cell = activity.column(row);
        cell.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, weight));
        return cell;
    }

    void notes() {
        activity.page("NOTES");
        // Notes rows are built in this order top to bottom; fitNotesDiagram runs last so it can
        // size the diagram from the finished layout.
        activity.content.setPadding(activity.dp(16), activity.dp(8), activity.dp(16), activity.dp(10));
        notesBackButton();
        var drawing = notesDrawing();
        var comments = notesComments();
        notesTools(comments);
        notesRecordDetails();
        notesFinishButton(comments);
        activity.fitNotesDiagram(drawing.row, drawing.column, drawing.drawing);
    }

    private void notesBackButton() {
        var row = activity.addRow();
        activity.graphic(row, "handheld-back_001.png", "Back to Pole Info", "BACK", 64,
            () -> activity.navigate("pole"));
        // Two empty columns fill the rest of the row beside the back graphic.
        activity.column(row);
        activity.column(row);
    }

    private NotesDrawing notesDrawing() {
        var row = activity.addRow();
        var drawingHost = activity.column(row);
        drawingHost.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 2f));
        var decayTitle = activity.label("DECAY DIAGRAM");
        decayTitle.setGravity(Gravity.CENTER);
        drawingHost.addView(decayTitle);
        // The calculator diagram is drawn under the strokes only when calculator_layer is "1";
        // otherwise an empty diagram string is passed.
        String diagram = "1".equals(value("calculator_layer"))
            ? InspectionRules.diagram(value("calculator_input")) : "";
        var drawing = new DecayDrawing(activity, value("drawing_strokes"), diagram,
            activity.store.drawingBase(value("drawing_path")), strokes -> save("drawing_strokes", strokes));
        drawingHost.addView(drawing, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(224)));
        var drawingTools = activity.column(row);
        var largerBrush = new Switch(activity);
        largerBrush.setText("Larger Brush");
        largerBrush.setOnCheckedChangeListener((button, checked) -> drawing.setLargerBrush(checked));
        drawingTools.addView(largerBrush);
        // Clearing resets three keys in one save, then reloads the notes page so a fresh
        // DecayDrawing is built from the emptied fields.
        activity.graphic(drawingTools, "handheld-clear drawing.png", "Clear drawing", "CLEAR", 65, () -> {
            Runnable clear = () -> {
                var update = new LinkedHashMap<String, String>();
                update.put("calculator_layer", "0");
                update.put("drawing_strokes", "");
                update.put("drawing_path", "");
                if (save(update)) {
                    activity.navigate("notes");
                }
            };
            // Confirmation is asked only when a calculator layer or a drawing base path exists;
            // otherwise the clear runs at once.
            if ("1".equals(value("calculator_layer")) || !value("drawing_path").isEmpty()) {
                new AlertDialog.Builder(activity)
                    .setTitle("Clear drawing?")
                    .setMessage("Clear the decay diagram and manual marks?")
                    .setNegativeButton("Cancel", null)
                    .setPositiveButton("Clear", (dialog, which) -> clear.run())
                    .show();
            } else
                clear.run();
        });
        return new NotesDrawing(row, drawingHost, drawing);
    }

    private EditText notesComments() {
        activity.addText("COMMENTS");
        // Stored comments are capped at 255 characters by the length filter; newlines and sentence
        // capitals are allowed.
        var comments = editBox(value("notes"), 255,
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        comments.setContentDescription("Comments");
        comments.setMinLines(3);
        activity.content.addView(comments, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Each change is cleaned by InspectionRules.notes before saving. If it throws
        // IllegalArgumentException, the error shows on the box and the text is not saved.
        watch(comments, value -> {
            try {
                save("notes", InspectionRules.notes(value));
                comments.setError(null);
            } catch (IllegalArgumentException e) {
                comments.setError(e.getMessage());
            }
        });
        return comments;
    }

    private void notesTools(EditText comments) {
        var tools = activity.addRow();
        // With GPS off, an empty column keeps the CODES and IMAGES graphics in the same positions.
        if (activity.preferences().getBoolean("gps_enabled", true))
            activity.graphic(tools, "handheld-get gps alt.png", "Acquire GPS", "ACQUIRE", 65,
                activity::acquireGps);
        else
            activity.column(tools);
        activity.graphic(tools, "handheld-codes.png", "Comment abbreviations", "CODES", 65,
            () -> commentCodes(comments));
        activity.graphic(tools, "handheld-camera.png", "Images", "IMAGES", 65,
            () -> activity.navigate("images"));
    }

    private void notesRecordDetails() {
        var details = activity.addRow();
        check(activity.column(details), "Transformer(s)", "transformers");
        if (activity.preferences().getBoolean("gps_enabled", true)) {
            // coordinates is null when none are stored, and both lines then show "?".
            var coordinates = activity.store.coordinates(activity.draftId);
            var coordinateValues = activity.column(details);
            coordinateValues.addView(activity.label("Latitude: " + (coordinates == null ? "?"
                : String.format(java.util.Locale.US, "%.6f", coordinates[0]))));
            coordinateValues.addView(activity.label("Longitude: " + (coordinates == null ? "?"
                : String.format(java.util.Locale.US, "%.6f", coordinates[1]))));
        }
    }

    private void notesFinishButton(EditText comments) {
        activity.graphic(activity.content, "handheld-finish save.png", "Finished - save inspection",
            "", 80, () -> finish(comments));
    }

    /**
     * Runs the completion checks in order: save the comments, validate the stored fields, run the
     * cadastral check, then complete or warn. Any RuntimeException stops the chain with a message.
     */
    private void finish(EditText comments) {
        try {
            // The comment text is saved again here so the final check sees exactly what is on
            // screen; a failed save stops completion.
            if (!save("notes", InspectionRules.notes(comments.getText().toString()))) {
                return;
            }
            long savedDraftId = activity.draftId;
            // Fields are reloaded from the store rather than taken from values, so validation runs
            // on what was actually persisted.
            var savedFields = activity.store.loadFields(savedDraftId);
            String[] fields = InspectionRules.fields(savedFields);
            String[] errors = InspectionRules.errors(fields);
            if (errors.length != 0) {
                message("Cannot complete inspection", String.join("\n", errors));
                return;
            }
            boolean cadastral = activity.preferences().getBoolean("check_cadastral", false);
            var coordinates = activity.store.coordinates(savedDraftId);
            // The tolerance is a string preference; a value that does not parse throws and is
            // reported by the outer catch.
            double tolerance = Double.parseDouble(activity.preferences()
                .getString("gps_tolerance_meters", "804.67"));
            String[] warning;
            try {
                // Cadastral features are loaded only when the check is on, coordinates exist and
                // the stored PLSS fields are complete; otherwise an empty feature array is passed.
                warning = InspectionRules.cadastral(fields, coordinates,
                    cadastral && coordinates != null
                        && DraftStore.completePlss(activity.store.load(savedDraftId))
                        ? StarBackup.cadastralFeatures(activity,
                        activity.store.getReadableDatabase()) : new String[0][],
                    cadastral, tolerance);
            } catch (RuntimeException e) {
                // A failed cadastral check becomes a warning instead of an error. Its fingerprint
                // includes the stored fields, so a changed record warns again.
                String error = "Cadastral validation unavailable: " + e.getMessage();
                warning = new String[] {savedFields.toString() + error, error};
            }
            // warning[0] is a fingerprint and warning[1] the text shown. A fingerprint the
            // activity already remembers for this draft skips the dialog.
            if (warning.length == 0
                || !activity.shouldWarnCadastral(savedDraftId, warning[0])) {
                complete();
                return;
            }
            String fingerprint = warning[0];
            new AlertDialog.Builder(activity)
                .setTitle("GPS/Cadastral warning - may continue")
                .setMessage(warning[1])
                .setPositiveButton("Dismiss", null)
                .setOnDismissListener(dismissed -> {
                    // The draft id was captured before the dialog opened; if the activity is
                    // closing or another draft is now loaded, nothing is remembered or completed.
                    if (activity.isFinishing() || activity.isDestroyed()
                        || activity.draftId != savedDraftId) {
                        return;
                    }
                    activity.rememberCadastral(savedDraftId, fingerprint);
                    complete();
                }).show();
        } catch (RuntimeException e) {
            message("Cannot complete inspection", e.getMessage());
        }
    }

    private void complete() {
        try {
            // Completion acts on the activity's current draftId, which the dismiss path has
            // checked still equals the validated draft.
            activity.store.complete(activity.draftId);
            activity.navigate("home");
        } catch (RuntimeException e) {
            message("Cannot complete inspection", e.getMessage());
        }
    }

    private void continueToNotes() {
        // Pending edits are flushed first; if flushing fails, no checks or navigation happen.
        if (!activity.flush()) return;
        try {
            new CustomFields(activity).verifyRequired();
        } catch (RuntimeException e) {
            message("Custom fields", e.getMessage());
            return;
        }
        // Unlike finish, these checks use the in-memory values, which save has kept equal to what
        // was written.
        String[] fields = InspectionRules.fields(values);
        String[] errors = InspectionRules.errors(fields);
        if (errors.length > 0) {
            message("Required fields and validation", String.join("\n", errors));
            return;
        }
        // Warnings compare measurements against the bundled circumference table, with a threshold
        // percent preference that defaults to 50.
        String[] warnings = InspectionRules.warnings(fields,
            activity.assetText("circumference-v1.csv"),
            activity.preferences().getInt("circumference_warning_percent", 50));
        // With no warnings it navigates straight to notes; otherwise the user may go Back or
        // Continue past the warnings.
        if (warnings.length == 0) {
            activity.navigate("notes");
        } else {
            new AlertDialog.Builder(activity).setTitle("Inspection warning")
                .setMessage(String.join("\n\n", warnings))
                .setNegativeButton("Back", null)
                .setPositiveButton("Continue", (dialog, which) -> activity.navigate("notes")).show();
        }
    }

    private void commentCodes(EditText comments) {
        var entries = activity.entries("comment-abbrv.xml", "Code", "id", null);
        String[] keys = entries.keySet().toArray(new String[0]);
        String[] labels = Arrays.stream(keys)
            .map(key -> key + "  " + entries.get(key)).toArray(String[]::new);
        new AlertDialog.Builder(activity).setTitle("Comment abbreviations")
            .setItems(labels, (dialog, which) -> {
                var current = comments.getText().toString();
                try {
                    // The chosen code is appended after a space, or alone when the box is empty.
                    // The whole text is cleaned again, and setText then fires the watcher, which
                    // saves it.
                    comments.setText(InspectionRules.notes(
                        current + (current.isEmpty() ? "" : " ") + keys[which]));
                    // Keeps the cursor at the end after the text is replaced.
                    comments.setSelection(comments.length());
                } catch (IllegalArgumentException e) {
                    // If the joined text is rejected, the comments stay as they were and only the
                    // error is shown.
                    comments.setError(e.getMessage());
                }
            }).setNegativeButton("Dismiss", null).show();
    }

    private void copyLast() {
        // copyLastEdits returns a flat array of alternating keys and values; e.g. {"pole_number",
        // "A12", "location", "Yard"} becomes two map entries.
        String[] copied = InspectionRules.copyLastEdits(InspectionRules.fields(previous));
        Runnable copy = () -> {
            var updates = new LinkedHashMap<String, String>();
            for (int index = 0; index < copied.length; index += 2) {
                updates.put(copied[index], copied[index + 1]);
            }
            saveAndRefresh(updates);
        };
        // Confirmation is asked only when the current draft already has data the copy would
        // replace.
        if (InspectionRules.copyLastWouldOverwrite(InspectionRules.fields(values))) {
            new AlertDialog.Builder(activity).setTitle("Copy Last?")
                .setMessage("Replace the current pole number, location, date, species, treatment, class, height and original circumference?")
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Copy", (dialog, which) -> copy.run()).show();
        } else copy.run();
    }

    private void brand(LinearLayout parent, String label, String key, String asset, String element) {
        var entries = activity.entries(asset, element, "code", "name");
        // Four fixed quick codes per list; the info button opens the full list read from the
        // asset.
        String[] codes = "species".equals(key)
            ? new String[] {"SP", "DF", "WC", "WL"} : new String[] {"C", "P", "CCA", "N"};
        caption(parent, label, !value(key).isEmpty(), label + " additional information", () -> {
            // Picking an entry saves its code, not its display text, then redraws the page.
            String[] saved = entries.keySet().toArray(new String[0]);
            String[] choices = Arrays.stream(saved)
                .map(code -> code + "  " + entries.get(code)).toArray(String[]::new);
            new AlertDialog.Builder(activity).setTitle(label)
                .setItems(choices, (dialog, which) ->
                    saveAndRefresh(Collections.singletonMap(key, saved[which])))
                .setNegativeButton("Close", null).show();
        });
        choiceButton(parent, label, key, codes);
    }

    private String constructionText() {
        // construction_mode "manual" shows the free-text construction; any other mode shows the
        // ordered selection.
        var current = value("manual".equals(value("construction_mode")) ? "construction_manual"
            : "construction_order");
        return current.isEmpty() ? "Select" : current;
    }

    private void constructionDialog() {
        // Unsaved text is flushed before the picker opens, since the picker works on the shared
        // values map.
        if (activity.flush()) {
            new ConstructionPicker(activity, values).show();
        }
    }

    private void methodDialog() {
        // The stored method is a comma-separated list; selected() splits it into trimmed,
        // non-blank names.
        var current = selected(value("inspection_method"));
        var builder = new AlertDialog.Builder(activity).setTitle("Inspection method");
        if (activity.preferences().getBoolean("multiple_methods", false)) {
            boolean[] checked = new boolean[METHODS.length];
            for (int index = 0; index < checked.length; index++) {
                checked[index] = current.contains(METHODS[index]);
            }
            // The listener only updates the local checked array; nothing is saved until Accept.
            builder.setMultiChoiceItems(METHODS, checked, (dialog, which, value) -> checked[which] = value)
                .setPositiveButton("Accept", (dialog, which) -> saveAndRefresh(Collections.singletonMap(
                    "inspection_method", String.join(", ", IntStream.range(0, METHODS.length)
                    .filter(index -> checked[index]).mapToObj(index -> METHODS[index])
                    .collect(Collectors.toList())))));
        } else {
            // Single mode preselects only when exactly one method is stored; otherwise indexOf("")
            // gives -1 and nothing is checked.
            String selected = current.size() == 1 ? current.get(0) : "";
            builder.setSingleChoiceItems(METHODS, Arrays.asList(METHODS).indexOf(selected), (dialog, which) -> {
                dialog.dismiss();
                saveAndRefresh(Collections.singletonMap("inspection_method", METHODS[which]));
            });
        }
        builder.setNegativeButton("Cancel", null).show();
    }

    private void disposition(LinearLayout parent, String disposition) {
        // Tapping the selected disposition clears it; tapping the other one replaces it, so at
        // most one is stored.
        boolean selected = disposition.equals(value("disposition"));
        var button = poleAction(parent, disposition,
            () -> saveAndRefresh(Collections.singletonMap("disposition", selected ? "" : disposition)), false);
        button.setBackgroundTintList(ColorStateList.valueOf(selected ? Color.rgb(190, 0, 0) : Color.rgb(211, 215, 220)));
        button.setTextColor(selected ? Color.WHITE : Color.BLACK);
    }

    private void number(LinearLayout parent, String label, String key, boolean required) {
        number(parent, label, key, required, null);
    }

    private void number(LinearLayout parent, String label, String key, boolean required, Runnable calculate) {
        // Optional fields always count as valid; required ones are checked by validMeasurement,
        // which is also given the stored original circumference.
        boolean valid = !required || InspectionRules.validMeasurement(key, value(key), value("original"));
        if (calculate == null) {
            required(parent, label, valid);
        } else {
            caption(parent, label, valid, "Eff Circ calculator", calculate);
        }
        // Empty fields show "Set Date" for the date and "Enter" for others, and the content
        // description repeats the same text.
        String empty = "vintage".equals(key) ? "Set Date" : "Enter";
        poleAction(parent, value(key).isEmpty() ? empty : value(key),
            () -> numericDialog(label, key, value(key), value -> {
                var update = new LinkedHashMap<String, String>();
                update.put(key, value);
                // A hand-entered Eff Circ also records effective_basis as manual-override in the
                // same save.
                if ("effective".equals(key)) {
                    update.put("effective_basis", "manual-override");
                }
                saveAndRefresh(update);
            }), "vintage".equals(key))
            .setContentDescription(label + " " + (value(key).isEmpty() ? empty : value(key)));
    }

    private void numericDialog(String title, String key, String current, Consumer<String> save) {
        // Only the reading1 and clearance keys get a decimal keyboard; every other key takes whole
        // numbers.
        boolean decimal = "reading1".equals(key) || "clearance".equals(key);
        // An empty date starts with "19" typed in and the cursor after it.
        var input = editBox("vintage".equals(key) && current.isEmpty() ? "19" : current, 12,
            InputType.TYPE_CLASS_NUMBER | (decimal ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
        input.setSelection(input.length());
        var body = dialogBody();
        body.addView(input);
        var dialog = new AlertDialog.Builder(activity).setTitle(title).setView(body)
            .setNegativeButton("Cancel", null).setPositiveButton("Accept", null).create();
        // The Accept listener is attached after the dialog is shown, which replaces the default
        // auto-dismiss so invalid input keeps the dialog open.
        dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            .setOnClickListener(button -> {
                var value = input.getText().toString();
                if (!InspectionRules.validMeasurement(key, value, value("original"))) {
                    input.setError("Enter a valid " + title.toLowerCase(java.util.Locale.ROOT));
                    return;
                }
                dialog.dismiss();
                // The dialog is dismissed before the value is handed to the callback.
                save.accept(value);
            }));
        dialog.show();
    }

    private void choice(LinearLayout parent, String label, String key, String[] options, boolean required) {
        required(parent, label, !required || !value(key).isEmpty());
        choiceButton(parent, label, key, options);
    }

    private void choiceButton(LinearLayout parent, String label, String key, String[] options) {
        poleAction(parent, value(key).isEmpty() ? "Select" : value(key),
            () -> select(label, options, value(key), value -> saveAndRefresh(
                Collections.singletonMap(key, value))), false)
            .setContentDescription(label + " " + (value(key).isEmpty() ? "Select" : value(key)));
    }

    /**
     * Empty options are labelled "None"; a current value not in the list gives index -1, so
     * nothing is preselected.
     */
    private void select(String title, String[] options, String current, Consumer<String> save) {
        String[] labels = Arrays.stream(options)
            .map(value -> value.isEmpty() ? "None" : value).toArray(String[]::new);
        new AlertDialog.Builder(activity).setTitle(title)
            .setSingleChoiceItems(labels, Arrays.asList(options).indexOf(current), (dialog, which) -> {
                dialog.dismiss();
                save.accept(options[which]);
            }).setNegativeButton("Cancel", null).show();
    }

    private EditText input(LinearLayout parent, String label, String key, int maximum,
            boolean required, int type) {
        var caption = poleLabel(label);
        // The location caption is created and coloured but never added to the cell.
        if (!"location".equals(key)) parent.addView(caption);
        paintRequired(caption, !required || validPole(value(key)));
        var input = editBox(value(key), maximum, type);
        input.setId(View.generateViewId());
        input.setTextSize(14f);
        input.setMinHeight(activity.dp(38));
        input.setPadding(activity.dp(5), 0, activity.dp(5), 0);
        // Links the caption to the field for accessibility; the generated id gives setLabelFor a
        // target.
        caption.setLabelFor(input.getId());
        parent.addView(input, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Every keystroke is saved, and required fields repaint their caption with the new
        // validity.
        watch(input, value -> {
            save(key, value);
            if (required) paintRequired(caption, validPole(value));
        });
        return input;
    }

    private static boolean validPole(String value) {
        // Accepts 1 to 16 letters, digits or hyphens, e.g. "A-1234"; an empty string or a space
        // fails.
        return value.matches("[A-Za-z0-9-]{1,16}");
    }

    private void check(LinearLayout parent, String label, String key) {
        check(parent, label, key, false);
    }

    private void check(LinearLayout parent, String label, String key, boolean compact) {
        var check = new CheckBox(activity);
        if (compact) {
            check.setTextSize(13f);
            check.setMinHeight(activity.dp(40));
            check.setPadding(0, 0, 0, 0);
        }
        check.setText(label);
        // The box is ticked only when the stored value is "1"; it saves "1" or "0" on every
        // change.
        check.setChecked("1".equals(value(key)));
        check.setOnCheckedChangeListener((button, checked) -> save(key, checked ? "1" : "0"));
        parent.addView(check, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    private TextView required(LinearLayout parent, String label, boolean valid) {
        var text = poleLabel(label);
        paintRequired(text, valid);
        parent.addView(text);
        return text;
    }

    private static void paintRequired(TextView text, boolean valid) {
        // Invalid captions are dark red and bold; valid ones are black and normal.
        text.setTextColor(valid ? Color.BLACK : Color.rgb(180, 0, 0));
        text.setTypeface(null, valid ? Typeface.NORMAL : Typeface.BOLD);
    }

    private TextView poleLabel(String value) {
        var label = activity.label(value);
        label.setPadding(0, 0, 0, 0);
        label.setTextSize(13f);
        // Font padding is dropped so labels stack tightly over their controls in short rows.
        label.setIncludeFontPadding(false);
        return label;
    }

    private void caption(LinearLayout parent, String label, boolean valid, String contentDescription,
            Runnable information) {
        var caption = new LinearLayout(activity);
        caption.setGravity(Gravity.CENTER_VERTICAL);
        var text = poleLabel(label);
        paintRequired(text, valid);
        caption.addView(text, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        var info = new ImageButton(activity);
        info.setImageDrawable(new InfoIcon());
        info.setScaleType(ImageView.ScaleType.FIT_CENTER);
        info.setContentDescription(contentDescription);
        info.setTooltipText("Additional information");
        int padding = activity.dp(6);
        info.setPadding(padding, padding, padding, padding);
        var feedback = new TypedValue();
        // Uses the theme's borderless ripple so the info button shows touch feedback without a
        // visible box.
        activity.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, feedback, true);
        info.setBackgroundResource(feedback.resourceId);
        info.setOnClickListener(view -> information.run());
        caption.addView(info, new LinearLayout.LayoutParams(activity.dp(27), activity.dp(26)));
        parent.addView(caption, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Sets a 44 dp starting height and registers a callback that raises it by the shared extra
     * height.
     */
    private Button poleAction(LinearLayout parent, String label, Runnable action, boolean primary) {
        Button button = action(parent, label, action, primary);
        button.setMinHeight(activity.dp(44));
        // Clearing the View-level minimum leaves the TextView minimum set above as the only height
        // floor.
        button.setMinimumHeight(0);
        button.setTextSize(13f);
        poleControlHeights.add(extra -> button.setMinHeight(activity.dp(44) + extra));
        return button;
    }

    private Button action(LinearLayout parent, String label, Runnable action, boolean primary) {
        var button = new Button(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setMinHeight(activity.dp(48));
        button.setMinimumWidth(0);
        button.setPadding(activity.dp(4), 0, activity.dp(4), 0);
        // Primary buttons get white text on a blue tint; others keep the default style.
        if (primary) {
            button.setTextColor(Color.WHITE);
            button.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(0, 103, 192)));
        }
        // A null action leaves the button without a click listener.
        if (action != null) button.setOnClickListener(view -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return button;
    }

    private EditText editBox(String value, int maximum, int type) {
        // DoneEditText receives activity::flush, so finishing input on the keyboard flushes
        // pending edits.
        var input = new DoneEditText(activity, activity::flush);
        // Single-line unless the input type includes the multi-line flag.
        input.setSingleLine((type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0);
        input.setInputType(type);
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maximum) });
        input.setText(value);
        return input;
    }

    /**
     * Callers register the watcher after editBox sets the first text, so loading a value does not
     * trigger a save.
     */
    private static void watch(EditText input, Consumer<String> consumer) {
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence value, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence value, int start, int before, int count) {
                // The full current text is passed after every change, not just the inserted part.
                consumer.accept(value.toString());
            }

            @Override
            public void afterTextChanged(Editable value) {
            }
        });
    }

    private LinearLayout dialogBody() {
        var body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(activity.dp(20), activity.dp(8), activity.dp(20), activity.dp(8));
        return body;
    }

    private static List<String> selected(String value) {
        // Example: " Visual, ,Excavate" gives [Visual, Excavate]. The ArrayList result can be
        // changed by the caller.
        return Arrays.stream(value.split(",")).map(String::trim)
            .filter(part -> !part.isEmpty()).collect(Collectors.toCollection(ArrayList::new));
    }

    private String value(String key) {
        // Missing keys read as an empty string, so callers never see null.
        return values.getOrDefault(key, "");
    }

    private boolean save(String key, String value) {
        return save(Collections.singletonMap(key, value));
    }

    private boolean save(Map<String, String> update) {
        // The in-memory map is updated before the store write and is not rolled back if saveFields
        // returns false.
        values.putAll(update);
        return activity.saveFields(update);
    }

    private void saveAndRefresh(Map<String, String> update) {
        // The pole page is redrawn only after a successful save, so labels and required colours
        // match the stored values.
        if (save(update)) activity.refreshPole();
    }

    private void message(String title, String text) {
        new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
            .setPositiveButton("OK", null).show();
    }

    /**
     * Holds the row, the column hosting the diagram and the drawing view, so notes() can pass all
     * three to fitNotesDiagram after the other rows are built.
     */
    private static final class NotesDrawing {
        final LinearLayout row;
        final LinearLayout column;
        final DecayDrawing drawing;

        NotesDrawing(LinearLayout row, LinearLayout column, DecayDrawing drawing) {
            this.row = row;
            this.column = column;
            this.drawing = drawing;
        }
    }
}
