/*
 * Builds a full-screen dialog of live GPS receiver diagnostics: recent raw NMEA text, a fix
 * summary, a coloured accuracy banner, a sky plot and a scrollable signal-strength chart. The
 * caller creates it and calls show, then keeps passing the native snapshot array to update. update
 * rewrites the text views, refills the shared satellites list and invalidates the two custom views
 * that draw from that list. running, status and acquisitionState adjust the controls, and every
 * dismissal runs the caller's onBack callback. Passing onAcquire selects an embedded layout with
 * acquire and back buttons in place of start, stop and Close.
 */
package com.welrenix.starhand;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Android-specific live diagnostics for the GPS test screen.
 */
final class GpsDiagnostics {
    /**
     * Fill colour for satellites flagged as used in the fix, shared by the sky plot dots and the
     * signal bars; OTHER colours the rest.
     */
    private static final int USED = Color.rgb(0, 88, 190);
    private static final int OTHER = Color.rgb(110, 120, 130);

    private final MainActivity activity;
    private final android.app.Dialog dialog;
    private final View start;
    private final View stop;
    private final TextView status;
    private final TextView raw;
    private final TextView position;
    private final TextView quality;
    private final SkyPlot sky;
    private final SignalBars bars;
    private final TextView accuracy;
    /**
     * Set only in the embedded layout; while it stays null, acquisitionState returns early.
     */
    private View acquireButton;
    private View backButton;

    /**
     * Rebuilt on every update and read by SkyPlot and SignalBars while drawing, so both views
     * always show the same snapshot.
     */
    private final java.util.List<Satellite> satellites = new java.util.ArrayList<>();

    /**
     * Standalone variant: with no acquire action the dialog keeps its Close button and its
     * start/stop controls.
     */
    GpsDiagnostics(MainActivity activity, String roleTitle, Runnable onStart, Runnable onStop, Runnable onBack) {
        this(activity, roleTitle, onStart, onStop, onBack, null, false);
    }

    GpsDiagnostics(MainActivity activity, String roleTitle, Runnable onStart, Runnable onStop, Runnable onBack,
                   Runnable onAcquire, boolean alternateArtwork) {
        this.activity = activity;
        // A non-null acquire action alone decides embedded mode, which hides Close and the
        // start/stop column and adds the acquire and back buttons at the bottom.
        boolean embedded = onAcquire != null;
        boolean landscape = activity.getResources().getConfiguration().screenWidthDp
                > activity.getResources().getConfiguration().screenHeightDp;
        dialog = new android.app.Dialog(activity, android.R.style.Theme_Material_Light_NoActionBar);
        android.view.Window window = dialog.getWindow();
        // On API 30+ the content draws behind the system bars, so the insets listener below has to
        // supply that padding.
        if (Build.VERSION.SDK_INT >= 30 && window != null) window.setDecorFitsSystemWindows(false);
        LinearLayout root = vertical();
        root.setBackgroundColor(Color.WHITE);
        root.setPadding(activity.dp(12), activity.dp(4), activity.dp(12), activity.dp(4));
        // Keeps the base 12dp/4dp padding and adds the system bar and cutout insets, e.g. a 24px
        // status bar makes the top padding 24px plus dp(4); below API 30 the fixed padding set
        // above stays.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                android.graphics.Insets bars = insets.getInsets(android.view.WindowInsets.Type.systemBars()
                        | android.view.WindowInsets.Type.displayCutout());
                view.setPadding(bars.left + activity.dp(12), bars.top + activity.dp(4),
                        bars.right + activity.dp(12), bars.bottom + activity.dp(4));
            }
            return insets;
        });

        LinearLayout header = new LinearLayout(activity);
        header.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(header);
        TextView title = compact(embedded ? "GPS" : "GPS TEST", 17);
        title.setTypeface(null, Typeface.BOLD);
        // Zero width with weight 1 lets the title take all the room left of the Close button.
        header.addView(title, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        Button close = new Button(activity);
        close.setText("Close");
        close.setOnClickListener(view -> dialog.dismiss());
        if (!embedded) header.addView(close);
        TextView role = compact(roleTitle, 13);
        role.setTypeface(null, Typeface.BOLD);
        root.addView(role);
        accuracy = compact("No valid fix", 24);
        accuracy.setTextColor(Color.WHITE);
        accuracy.setBackgroundColor(Color.BLACK);
        accuracy.setGravity(Gravity.CENTER);
        root.addView(accuracy);

        LinearLayout controls = new LinearLayout(activity);
        controls.setGravity(Gravity.CENTER_VERTICAL);
        root.addView(controls);
        LinearLayout buttons = vertical();
        controls.addView(buttons, new LinearLayout.LayoutParams(activity.dp(70), LinearLayout.LayoutParams.WRAP_CONTENT));
        if (embedded) buttons.setVisibility(View.GONE);
        // start and stop share one column, and running() shows exactly one of them.
        start = activity.graphic(buttons, "settings-start.png", "Start GPS diagnostics", "", 38, onStart);
        stop = activity.graphic(buttons, "settings-stop.png", "Stop GPS diagnostics", "", 38, onStop);
        status = compact("Stopped. Tap Start to connect to the receiver.", 13);
        status.setPadding(activity.dp(6), 0, 0, 0);
        controls.addView(status, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout content = new LinearLayout(activity);
        content.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.addView(content, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout diagnostics = vertical();
        // In landscape the text column gets weight 2 against the graphics column's weight 1, so it
        // takes two thirds of the width; in portrait it spans the full width at its natural
        // height.
        content.addView(diagnostics, new LinearLayout.LayoutParams(landscape ? 0 : LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, landscape ? 2 : 0));
        TextView rawTitle = compact("Recent NMEA", 12);
        rawTitle.setTypeface(null, Typeface.BOLD);
        diagnostics.addView(rawTitle);
        raw = compact("No data yet.", 10);
        // Three fixed lines with horizontal scrolling keep long sentences on single lines inside
        // the scroller instead of wrapping.
        raw.setLines(3); raw.setTypeface(Typeface.MONOSPACE); raw.setHorizontallyScrolling(true);
        raw.setTextIsSelectable(true);
        android.widget.HorizontalScrollView rawScroller = new android.widget.HorizontalScrollView(activity);
        rawScroller.setBackgroundColor(Color.rgb(243, 246, 249));
        rawScroller.addView(raw);
        diagnostics.addView(rawScroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        LinearLayout summary = new LinearLayout(activity);
        summary.setPadding(0, activity.dp(4), 0, 0);
        diagnostics.addView(summary);
        position = compact("", 12);
        quality = compact("", 12);
        summary.addView(position, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        quality.setPadding(activity.dp(5), 0, 0, 0);
        summary.addView(quality, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));

        sky = new SkyPlot();
        // In portrait the sky plot goes straight into content below the text; in landscape it goes
        // into a new right-hand column.
        LinearLayout graphics = landscape ? vertical() : content;
        if (landscape) content.addView(graphics, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        graphics.addView(sky, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        // Portrait then redirects the chart title and scroller to root, so they sit below content
        // rather than inside it.
        if (!landscape) graphics = root;
        TextView chartTitle = compact("Signal strength (dB-Hz)  ·  Blue: used in fix  ·  Swipe for more", 12);
        chartTitle.setTypeface(null, Typeface.BOLD);
        graphics.addView(chartTitle);
        bars = new SignalBars();
        android.widget.HorizontalScrollView chartScroller = new android.widget.HorizontalScrollView(activity);
        chartScroller.setContentDescription("Horizontally scroll satellite signals");
        // Fill viewport stretches the bars to the full width when few satellites are listed; wider
        // content scrolls.
        chartScroller.setFillViewport(true);
        chartScroller.setScrollbarFadingEnabled(false);
        chartScroller.setBackgroundColor(Color.rgb(243, 246, 249));
        chartScroller.addView(bars, new android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT, activity.dp(104)));
        graphics.addView(chartScroller, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, activity.dp(108)));
        if (embedded) {
            LinearLayout modalButtons = new LinearLayout(activity);
            root.addView(modalButtons);
            acquireButton = activity.graphic(modalButtons, "handheld-get gps alt.png", "Acquire GPS", "", 60, onAcquire);
            backButton = activity.graphic(modalButtons, "settings-dismiss.png", "Dismiss GPS", "", 60, dialog::dismiss);
            // Starts with an enabled acquire button and the plain dismiss art, and
            // alternateArtwork chooses the completed acquire image.
            acquisitionState(alternateArtwork, false, false);
        }
        dialog.setContentView(root);
        // Runs on every dismissal path: Close, the back button, dismiss() and system back.
        dialog.setOnDismissListener(ignored -> onBack.run());
        // Fills the placeholder texts and shows Start until the caller reports that it is running.
        update(null); running(false);
    }

    private LinearLayout vertical() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    private TextView compact(String text, int sizeSp) {
        TextView view = activity.label(text);
        view.setTextSize(sizeSp);
        view.setPadding(0, 0, 0, 0);
        return view;
    }

    void show() {
        dialog.show();
        android.view.Window window = dialog.getWindow();
        // Set after show so the dialog window fills the screen in both dimensions.
        if (window != null) window.setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * Guarded so that repeated calls do nothing; each real dismissal still triggers onBack.
     */
    void dismiss() { if (dialog.isShowing()) dialog.dismiss(); }

    void running(boolean running) {
        start.setVisibility(running ? View.GONE : View.VISIBLE);
        stop.setVisibility(running ? View.VISIBLE : View.GONE);
    }

    void status(String value) { status.setText(value); }

    /**
     * Does nothing in the standalone layout. complete swaps the acquire art, acquiring disables
     * the button and fades it to half, and saveBack switches the back button's art and spoken
     * description.
     */
    void acquisitionState(boolean complete, boolean saveBack, boolean acquiring) {
        if (acquireButton == null) return;
        replaceArt(acquireButton, complete ? "handheld-get gps alt 2.png" : "handheld-get gps alt.png");
        acquireButton.setEnabled(!acquiring);
        acquireButton.setAlpha(acquiring ? .5f : 1f);
        replaceArt(backButton, saveBack ? "settings-Save Back alt.png" : "settings-dismiss.png");
        backButton.setContentDescription(saveBack ? "Save and go back" : "Dismiss GPS");
    }

    /**
     * Assumes that the view built by activity.graphic is a LinearLayout whose first child is the
     * ImageView holding the art.
     */
    private void replaceArt(View item, String asset) {
        ((ImageView) ((LinearLayout) item).getChildAt(0)).setImageDrawable(activity.image(asset).getDrawable());
    }

    /**
     * latest is the native snapshot array or null. Fields 0–13 hold fix and counter texts, 14 the
     * byte count, 15 the recent NMEA text and 16 the uncertainty shown in metres. Field 20 is
     * compared against "3", and satellites follow in groups of five from 22 onward. Null resets
     * every view to its placeholder.
     */
    void update(String[] latest) {
        raw.setText(latest == null || latest[15].isEmpty() ? "No data yet." : latest[15]);
        // The placeholder array has only 14 entries, so every higher index below is reached only
        // when latest is non-null.
        String[] fields = latest == null ? new String[]{"No current valid fix", "Unavailable", "Unavailable",
                "Unavailable", "Unavailable", "Unavailable", "Unavailable", "Unavailable", "Unavailable",
                "Unavailable", "Unavailable", "Unavailable", "0", "0"} : latest;
        position.setText("Status: " + fields[0]
                + "\nUTC: " + fields[1]
                + "\nLatitude: " + coordinate(fields[2])
                + "\nLongitude: " + coordinate(fields[3])
                + "\nSpeed: " + unit(fields[6], " km/h")
                + "\nHeading: " + unit(fields[7], "°")
                + "\nAltitude: " + unit(fields[8], " m"));
        quality.setText("Satellites used: " + fields[4]
                + "\nIn view: " + fields[5]
                + "\nHDOP: " + fields[9]
                + "   PDOP: " + fields[10]
                + "\nVDOP: " + fields[11]
                + "\nBytes: " + (latest == null ? "0" : latest[14])
                + "\nValid sentences: " + fields[12]
                + "\nBad checksum: " + fields[13]);
        // A fix is assumed when a snapshot exists and its UTC field is not "Unavailable".
        boolean fix = latest != null && !fields[1].equals("Unavailable");
        // NaN means there is no numeric estimate, which leaves the grey "Accuracy unknown" banner,
        // or the black one when there is no fix.
        double uncertainty = fix && !fields[16].equals("Unavailable") ? Double.parseDouble(fields[16]) : Double.NaN;
        int accuracyColor = fix ? Color.rgb(72, 80, 90) : Color.BLACK;
        String accuracyText = fix ? "Accuracy unknown" : "No valid fix";
        if (Double.isFinite(uncertainty)) {
            double green = setting(activity, "gps_green_below_meters", 3);
            double red = setting(activity, "gps_red_from_meters", 10);
            // Inconsistent preferences fall back to both defaults together, so green always stays
            // positive and below red.
            if (green <= 0 || red <= green) { green = 3; red = 10; }
            // With the defaults 3 and 10, 2.4 m is green, 5.0 m orange and 12.0 m red; exactly 3.0
            // counts as orange and exactly 10.0 as red.
            accuracyColor = uncertainty >= red ? Color.rgb(165, 26, 31)
                    : uncertainty >= green ? Color.rgb(153, 67, 0) : Color.rgb(15, 105, 51);
            // Locale.US keeps the decimal point whatever the device locale; e.g. 4.5 with field 20
            // equal to "3" reads "~4.50 m estimated".
            accuracyText = String.format(java.util.Locale.US, "%s%.2f m estimated",
                    "3".equals(fields[20]) ? "~" : "", uncertainty);
        }
        accuracy.setBackgroundColor(accuracyColor);
        accuracy.setText(accuracyText);
        satellites.clear();
        // Takes only complete five-field groups from index 22, dropping a trailing partial group;
        // e.g. length 35 yields two satellites, at 22 and 27, because 32 + 4 is not below 35.
        for (int index = 22; index + 4 < fields.length; index += 5) satellites.add(new Satellite(fields, index));
        sky.setContentDescription("Satellite sky plot, " + satellites.size() + " in view");
        sky.invalidate();
        // Reserves 26dp for the axis labels plus 35dp per bar, with at least one slot, e.g. 4
        // satellites need dp(166); the width is set only when it changes.
        int minimum = activity.dp(26 + 35 * Math.max(1, satellites.size()));
        if (bars.getMinimumWidth() != minimum) bars.setMinimumWidth(minimum);
        bars.setContentDescription("Satellite signal strength bars, " + satellites.size() + " satellites");
        bars.invalidate();
    }

    /**
     * Reads a numeric string preference and returns fallback for non-finite or negative values,
     * e.g. "-2" or "NaN", while "0" is returned as is.
     */
    static double setting(MainActivity activity, String name, double fallback) {
        try {
            double value = Double.parseDouble(activity.preferences().getString(name, Double.toString(fallback)));
            return Double.isFinite(value) && value >= 0 ? value : fallback;
        } catch (NumberFormatException ignored) {
            // Malformed private preferences cannot prevent GPS diagnostics from using a safe default.
            return fallback;
        }
    }
    private static String coordinate(String value) {
        // Expects a numeric string or "Unavailable"; numbers get seven decimals, e.g. "48.1"
        // becomes "48.1000000".
        return value.equals("Unavailable") ? value : String.format(Locale.US, "%.7f", Double.parseDouble(value));
    }
    /**
     * The suffix is appended only to real values, so placeholders read plainly.
     */
    private static String unit(String value, String suffix) { return value.equals("Unavailable") ? value : value + suffix; }

    private static final class Satellite {
        /**
         * One group of five snapshot fields: id, elevation, azimuth, signal value, and a used flag
         * that is true only for "1".
         */
        final String id; final int elevation, azimuth, snr; final boolean used;
        Satellite(String[] fields, int base) {
            // Integer.parseInt throws on non-integer text, so the three numeric positions of each
            // group must hold integers.
            id = fields[base]; elevation = Integer.parseInt(fields[base + 1]); azimuth = Integer.parseInt(fields[base + 2]);
            snr = Integer.parseInt(fields[base + 3]); used = "1".equals(fields[base + 4]);
        }
    }

    private final class SkyPlot extends View {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        SkyPlot() { super(activity); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.save();
            // Draws in a 160-unit square that is scaled to the smaller side of the view, capped at
            // dp(220), and centred.
            float size = Math.min(activity.dp(220), Math.min(getWidth(), getHeight()));
            canvas.translate((getWidth() - size) / 2f, (getHeight() - size) / 2f);
            canvas.scale(size / 160f, size / 160f);
            ink.setColor(Color.rgb(140, 150, 160)); ink.setStyle(Paint.Style.STROKE); ink.setStrokeWidth(1);
            // Rings at 64, 42 and 21 units mark roughly 0°, 30° and 60° elevation around the
            // zenith at the centre.
            for (int radius : new int[]{64, 42, 21}) canvas.drawCircle(80, 80, radius, ink);
            canvas.drawLine(16, 80, 144, 80, ink); canvas.drawLine(80, 16, 80, 144, ink);
            ink.setStyle(Paint.Style.FILL); ink.setTextAlign(Paint.Align.CENTER); ink.setTextSize(10);
            ink.setColor(Color.BLACK); canvas.drawText("N", 80, 12, ink); canvas.drawText("S", 80, 157, ink);
            canvas.drawText("W", 8, 84, ink); canvas.drawText("E", 152, 84, ink);
            for (Satellite item : satellites) {
                // Negative elevation or azimuth means no plotted position; such satellites appear
                // only in the bar chart.
                if (item.elevation < 0 || item.azimuth < 0) continue;
                // Radius shrinks linearly with elevation, from the outer ring at 0° to the centre
                // at 90°, and azimuth runs clockwise from north; e.g. azimuth 90 with elevation 45
                // gives x = 112, y = 80.
                double angle = Math.toRadians(item.azimuth), distance = 64.0 * (90 - item.elevation) / 90;
                float x = 80 + (float) (distance * Math.sin(angle)), y = 80 - (float) (distance * Math.cos(angle));
                ink.setColor(item.used ? USED : OTHER); canvas.drawCircle(x, y, 8, ink);
                ink.setTextSize(8); ink.setColor(Color.WHITE);
                // Drops the first two characters of the id for the dot label, so ids must be at
                // least two characters long; the full id is printed under the bars.
                canvas.drawText(item.id.substring(2), x, y + 3, ink);
            }
            canvas.restore();
        }
    }

    private final class SignalBars extends View {
        private final Paint ink = new Paint(Paint.ANTI_ALIAS_FLAG);
        SignalBars() { super(activity); }
        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Width follows the minimum width set by update so the scroller can reach every bar;
            // the height defaults to dp(104).
            setMeasuredDimension(resolveSize(getMinimumWidth(), widthMeasureSpec), resolveSize(activity.dp(104), heightMeasureSpec)); }
        @Override protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            // The scale is 1dp per dB-Hz above the baseline, so the grid lines at 0, 20, 40 and 60
            // line up with the bar heights.
            int baseline = activity.dp(82);
            for (int level : new int[]{0, 20, 40, 60}) {
                int y = baseline - activity.dp(level);
                ink.setColor(Color.rgb(199, 208, 217));
                canvas.drawLine(activity.dp(24), y, getWidth(), y, ink);
                ink.setColor(Color.rgb(70, 82, 94));
                ink.setTextAlign(Paint.Align.RIGHT); ink.setTextSize(activity.dp(9));
                canvas.drawText(Integer.toString(level), activity.dp(20), y + activity.dp(3), ink);
            }
            if (satellites.isEmpty()) {
                ink.setTextAlign(Paint.Align.LEFT); ink.setTextSize(activity.dp(12));
                canvas.drawText("Waiting for satellite data", activity.dp(34), activity.dp(52), ink);
                return;
            }
            ink.setTextAlign(Paint.Align.CENTER); ink.setTextSize(activity.dp(10));
            for (int index = 0; index < satellites.size(); ++index) {
                Satellite item = satellites.get(index);
                // Each slot is 35dp wide after a 26dp label margin and centred 17dp in; e.g. index
                // 2 is centred at dp(113).
                int center = activity.dp(26 + index * 35 + 17);
                // The value is clamped to 0–60, so a negative value draws no bar and is labelled
                // "?".
                int height = activity.dp(Math.min(60, Math.max(0, item.snr)));
                ink.setColor(item.used ? USED : OTHER);
                canvas.drawRoundRect(center - activity.dp(9), baseline - height, center + activity.dp(9), baseline,
                        activity.dp(2), activity.dp(2), ink);
                ink.setColor(Color.rgb(36, 47, 58));
                canvas.drawText(item.snr < 0 ? "?" : Integer.toString(item.snr), center,
                        baseline - height - activity.dp(4), ink);
                canvas.drawText(item.id, center, activity.dp(99), ink);
            }
        }
    }
}
