/*
 * Runs a multi-page circumference calculator dialog over a native decay session held in handle.
 * show picks one of three dialogs from the original field, and only the valid case opens a
 * session. After that, every button sends an action and value to updateDecay, and render rebuilds
 * the body from the array decayState returns. Commit merges the session result into the stored
 * record through the activity. Dismissing the dialog by any path releases the session and tells
 * the activity the calculator closed.
 */
package com.welrenix.starhand;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;

final class DecayEditor {
    private static final String PDF = "UEP_Bulletin_1730B-121.pdf";
    /**
     * Area kinds as reported in State.kind; their order matches the type names on the type page.
     */
    private static final int SHELL = 0, EXTERIOR = 1, ENCLOSED = 2, HEART = 3;
    private static final int BLUE = Color.rgb(0, 103, 192), GREEN = Color.rgb(16, 124, 65);
    private static final int GRAY = Color.rgb(211, 215, 220);

    /**
     * Parses the positional array from decayState. Fixed fields sit at indexes 0 to 14, flags are
     * the text 1, and every entry from index 15 on is a table value in tenths of an inch. A short
     * array or a non-numeric entry throws, and render does not catch it.
     */
    private static final class State {
        final int page; final String notice; final int original, effective;
        final boolean ready, canAdd; final String types; final int kind, a, b, coverage; final char side;
        final int dimension; final String digits; final String diagram; final int[] values;
        State(String[] v) {
            page = Integer.parseInt(v[0]); notice = v[1]; original = Integer.parseInt(v[2]);
            effective = Integer.parseInt(v[3]); ready = v[4].equals("1"); canAdd = v[5].equals("1");
            types = v[6]; kind = Integer.parseInt(v[7]); a = Integer.parseInt(v[8]); b = Integer.parseInt(v[9]);
            coverage = Integer.parseInt(v[10]); side = v[11].charAt(0); dimension = Integer.parseInt(v[12]);
            digits = v[13]; diagram = v[14]; values = new int[v.length - 15];
            for (int i = 0; i < values.length; i++) values[i] = Integer.parseInt(v[i + 15]);
        }
    }

    private final MainActivity activity;
    private final Map<String, String> fields;
    private AlertDialog dialog;
    private ScrollView scroll;
    private LinearLayout body;
    /**
     * Native session pointer; zero means none is open, which keeps release idempotent.
     */
    private long handle;
    /**
     * Captured at construction so commit can refuse to save into a different draft opened
     * meanwhile.
     */
    private final long recordId;
    /**
     * Commit error shown at the top of the page in place of the notice until the next update
     * clears it.
     */
    private String saveError = "";

    DecayEditor(MainActivity activity, Map<String, String> fields) {
        this.activity = activity; this.fields = fields; recordId = activity.draftId;
    }

    void show() {
        String original = fields.getOrDefault("original", "");
        // Empty or non-digit input skips the range check and offers only the reference document.
        if (!original.matches("[0-9]+")) {
            dialog = new AlertDialog.Builder(activity).setTitle("No Circumference")
                    .setNegativeButton("Dismiss", null).setPositiveButton("RUS 1730B-121", (d, w) -> reference()).create();
        } else if (!InspectionRules.validMeasurement("original", original, original)) {
            dialog = new AlertDialog.Builder(activity).setTitle("Circumference Calculator")
                    .setMessage("Enter original circumference from 14 to 120 whole inches.")
                    .setPositiveButton("Dismiss", null).create();
        } else {
            try {
                handle = InspectionRules.openDecay(Integer.parseInt(original), activity.assetText("decay-v1.csv"));
                // Leaves 158 dp of screen height for the title and buttons, but never goes below
                // 160 dp: a 640 dp screen gives 482 dp.
                int limit = activity.dp(Math.max(160, activity.getResources().getConfiguration().screenHeightDp - 158));
                // Caps the dialog content height so the buttons below stay on screen.
                scroll = new ScrollView(activity) {@Override protected void onMeasure(int w, int h) {
                    int height = Math.min(MeasureSpec.getSize(h), limit);
                    // An unspecified height would let the content grow without bound, so the limit
                    // replaces it; otherwise the smaller of the parent size and the limit becomes
                    // an upper bound.
                    super.onMeasure(w, MeasureSpec.makeMeasureSpec(MeasureSpec.getMode(h) == MeasureSpec.UNSPECIFIED
                            ? limit : height, MeasureSpec.AT_MOST));
                }};
                body = new LinearLayout(activity); body.setOrientation(LinearLayout.VERTICAL);
                body.setPadding(activity.dp(18), activity.dp(4), activity.dp(18), activity.dp(6));
                scroll.addView(body, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                dialog = new AlertDialog.Builder(activity).setTitle("Circumference Calculator").setView(scroll)
                        .setNegativeButton("Dismiss", null).create();
                // Returns early so the dialog is shown once; the failure paths fall through to the
                // shared showDialog below.
                render(); showDialog(); return;
            } catch (RuntimeException e) {
                // A session may already be open when a later step throws, and the error dialog
                // owns none, so it is closed here.
                release();
                dialog = new AlertDialog.Builder(activity).setTitle("Circumference Calculator").setMessage(e.getMessage())
                        .setPositiveButton("Dismiss", null).create();
            }
        }
        showDialog();
    }

    private void showDialog() {
        // Every dismissal, whether from Dismiss, commit or close, releases the session here.
        dialog.setOnDismissListener(d -> {release(); activity.calculatorClosed(this);}); dialog.show();
    }

    void close() {
        // release also covers a dialog that was never shown; repeat calls do nothing once handle
        // is zero.
        if (dialog != null && dialog.isShowing()) dialog.dismiss(); release();
    }

    private void release() {if (handle != 0) {InspectionRules.closeDecay(handle); handle = 0;}}

    private void update(String action, int value) {
        // Any button press clears an earlier save error before the new state is rendered.
        saveError = ""; InspectionRules.updateDecay(handle, action, value); render();
    }

    private void render() {
        State state = new State(InspectionRules.decayState(handle)); body.removeAllViews();
        // A save error wins over the session notice; either one appears in the same red label at
        // the top.
        if (!saveError.isEmpty() || !state.notice.isEmpty()) label(saveError.isEmpty() ? state.notice : saveError, 14)
                .setTextColor(0xFFAA2300);
        switch (state.page) {
            case 0 -> summary(state);
            case 1 -> types(state);
            case 2 -> editArea(state);
            case 3 -> values(state);
            case 4 -> keypad(state);
            default -> throw new IllegalStateException("Unknown calculator page.");
        }
        // Each page starts at the top because the body is rebuilt from scratch.
        scroll.scrollTo(0, 0);
    }

    private void summary(State state) {
        label("Original circumference: " + state.original + " in", 16);
        label("Eff Circ " + state.effective, 20);
        button(body, "Add Area", BLUE, state.canAdd, () -> update("add", 0));
        diagram(state.diagram);
        button(body, "Commit", GREEN, state.ready, this::commit);
        button(body, "Advanced", GRAY, true, this::reference);
    }

    private void types(State state) {
        String[] names = {"SHELL ROT", "EXT DP", "ENCL DP", "HEART ROT"};
        // Lays the four type buttons out as two rows of two; a type is enabled when its flag in
        // types is 1.
        for (int row = 0; row < 4; row += 2) {
            LinearLayout line = row();
            for (int i = row; i < row + 2; i++) {
                final int type = i;
                button(line, names[i], GRAY, state.types.charAt(i) == '1', () -> update("type", type));
            }
        }
        back(body);
    }

    private void editArea(State state) {
        if (state.kind == SHELL) {
            label("Coverage", 14); LinearLayout line = row();
            coverage(line, state, "Full", 4); coverage(line, state, "Half", 2); coverage(line, state, "Quarter", 1);
        }
        // The side row is hidden for heart rot and for shell areas whose coverage is 4.
        if (state.kind != HEART && !(state.kind == SHELL && state.coverage == 4)) {
            label("Side (North is up)", 14); LinearLayout line = row();
            for (char side : "NSEW".toCharArray())
                button(line, String.valueOf(side), state.side == side ? BLUE : GRAY, true, () -> update("side", side));
        }
        // Exterior and enclosed areas take two dimensions side by side; other kinds take one
        // full-width button.
        if (state.kind == EXTERIOR || state.kind == ENCLOSED) {
            LinearLayout line = row(); dimension(line, state, 0); dimension(line, state, 1);
        } else dimension(body, state, 0);
        diagram(state.diagram);
        LinearLayout accept = row(); back(accept);
        button(accept, "ACCEPT", GREEN, true, () -> update("acceptArea", 0));
    }

    private void coverage(LinearLayout line, State state, String text, int value) {
        button(line, text, state.coverage == value ? BLUE : GRAY, true, () -> update("coverage", value));
    }

    private void dimension(LinearLayout line, State state, int index) {
        String base = dimensionLabel(state.kind, index);
        int value = index == 0 ? state.a : state.b;
        // Shows the value once it is nonzero, while the content description stays the plain label.
        button(line, value == 0 ? base : base + " " + inches(value), GRAY,
                true, () -> update("dimension", index)).setContentDescription(base);
    }

    private static String dimensionLabel(int kind, int index) {
        return switch (kind) {
            case SHELL -> "DEPTH";
            case EXTERIOR -> index == 0 ? "WIDTH" : "DEPTH";
            case ENCLOSED -> index == 0 ? "DIAMETER" : "SHELL THICK";
            default -> "SHELL THICK";
        };
    }

    private void values(State state) {
        label(dimensionLabel(state.kind, state.dimension), 14);
        // Heart values are listed one per row and others three per row, so seven values form rows
        // of 3, 3 and 1.
        int columns = state.kind == HEART ? 1 : 3;
        if (state.values.length == 0) label("No table values available for this circumference and dimension.", 14);
        for (int row = 0; row < state.values.length; row += columns) {
            LinearLayout line = row();
            for (int i = row; i < Math.min(row + columns, state.values.length); i++) {
                int value = state.values[i]; String text = inches(value);
                // Two heart values get labelled wording in place of the plain 1 and 1.5.
                if (state.kind == HEART && value == 10) text = "1 or less (DANGER)";
                if (state.kind == HEART && value == 15) text = "1.5 (REJECT)";
                button(line, text, BLUE, true, () -> update("value", value));
            }
        }
        back(body);
    }

    private void keypad(State state) {
        label(state.digits.isEmpty() ? "Enter inches" : state.digits, 26);
        String[] rows = {"789", "456", "123", "0."};
        for (String keys : rows) {
            LinearLayout line = row();
            for (char key : keys.toCharArray())
                button(line, String.valueOf(key), GRAY, true, () -> update("key", key));
            // Only the last row, 0 and the point, has two keys, so only it gains the Clear button.
            if (keys.length() == 2) button(line, "Clear", GRAY, true, () -> update("clear", 0));
        }
        LinearLayout accept = row(); back(accept);
        button(accept, "ACCEPT", GREEN, true, () -> update("acceptDigits", 0));
    }

    private void diagram(String polygons) {
        label("N", 14).setGravity(Gravity.CENTER);
        // The diagram text goes in as polygons, not strokes, so its points are read in unit
        // coordinates. The view is disabled so it ignores touch and never calls its empty
        // callback.
        DecayDrawing view = new DecayDrawing(activity, "", polygons, null, value -> {});
        view.setEnabled(false); view.setContentDescription("Calculator decay diagram");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(activity.dp(168), activity.dp(168));
        params.gravity = Gravity.CENTER_HORIZONTAL; body.addView(view, params);
    }

    private void commit() {
        try {
            // Refuses to save if the activity has moved to another draft or could not write
            // pending edits, so the result merges into the latest stored fields.
            if (activity.draftId != recordId || !activity.flush())
                throw new IllegalStateException("Could not save the inspection.");
            // Must run before dismiss, whose listener closes the session behind handle.
            String[] updates = InspectionRules.commitDecay(handle, InspectionRules.fields(activity.store.loadFields(recordId)));
            Map<String, String> values = new LinkedHashMap<>();
            // The result alternates key and value; a LinkedHashMap keeps that order for save.
            for (int i = 0; i < updates.length; i += 2) values.put(updates[i], updates[i + 1]);
            activity.store.save(recordId, values); dialog.dismiss(); activity.refreshPole();
        } catch (RuntimeException e) {
            Log.e("STARhand", "Calculator result could not be saved", e);
            // Re-rendering shows the error on the same page and keeps the session open for another
            // try.
            saveError = e.getMessage() == null ? "Unable to save the calculator result." : e.getMessage(); render();
        }
    }

    private void reference() {ConstructionReference.open(activity, PDF, "RUS 1730B-121", () -> {});}

    private void back(LinearLayout line) {button(line, "BACK", GRAY, true, () -> update("back", 0));}

    private TextView label(String text, int size) {
        TextView label = activity.label(text); label.setTextSize(size);
        body.addView(label, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)); return label;
    }

    private LinearLayout row() {
        LinearLayout line = new LinearLayout(activity); body.addView(line, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return line;
    }

    private Button button(LinearLayout line, String text, int color, boolean enabled, Runnable action) {
        Button button = new Button(activity); button.setAllCaps(false); button.setText(text);
        button.setMinHeight(activity.dp(44)); button.setMinimumWidth(0); button.setPadding(activity.dp(5), 0, activity.dp(5), 0);
        button.setEnabled(enabled); button.setBackgroundTintList(ColorStateList.valueOf(color));
        button.setTextColor(color == GRAY ? Color.BLACK : Color.WHITE);
        // Disabled buttons are also dimmed to 45 percent opacity.
        if (!enabled) button.setAlpha(.45f); button.setOnClickListener(v -> action.run());
        boolean horizontal = line.getOrientation() == LinearLayout.HORIZONTAL;
        // In a horizontal row each button takes an equal share of the width through weight 1; in
        // the vertical body it spans the full width.
        line.addView(button, new LinearLayout.LayoutParams(horizontal ? 0 : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, horizontal ? 1 : 0));
        return button;
    }

    private static String inches(int tenths) {
        // Formats tenths of an inch: 125 gives 12.5 and 120 gives 12.
        return (tenths / 10) + ((tenths % 10 == 0) ? "" : "." + (tenths % 10));
    }
}
