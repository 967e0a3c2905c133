/*
 * The launcher activity. It owns the draft store and the id of the open draft, builds every page
 * into one scrolling content column, and holds the helpers that build the other pages and dialogs:
 * each is created in onCreate, gets every activity result, and saves its state with the activity.
 * The home page reaches every job; a new inspection starts on the job header page, whose values
 * DraftStore.headerReady must accept before the draft is created and pole entry begins. The
 * current page survives recreation, and the open draft is remembered in the "inspection"
 * preference. GPS fixes come from the built-in receiver through InternalGnssStream, read on a
 * worker thread and parsed by GpsNative, for the GPS test and for acquiring a draft's position.
 */
package com.welrenix.starhand;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.GnssStatus;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.InputType;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.IntConsumer;

import javax.xml.parsers.DocumentBuilderFactory;

public class MainActivity extends Activity {
    /**
     * Created in onCreate and closed in onDestroy only after the helpers, the GPS stream and any
     * decay editor have been closed.
     */
    DraftStore store;
    /**
     * The open draft; 0 when none is open.
     */
    long draftId;
    /**
     * The column inside the scroll view that page() empties before each page is built; the header
     * and settings pages add their views straight into it.
     */
    LinearLayout content;
    ExportDelivery exportDelivery;
    SettingsAdministration settings;
    private ScrollView scroll;
    private BackupTransfer backupTransfer;
    private InspectionImages images;
    private TimesheetPage timesheet;
    private AdvancedWeather weather;
    private DataExport dataExport;
    private ReportExport reportExport;
    private SyncUpload syncUpload;
    /**
     * The open decay editor, or null; navigate and showCalculator close it before anything
     * replaces it.
     */
    private DecayEditor calc;
    /**
     * The page navigate last showed, kept across recreation.
     */
    private String current = "home";
    /**
     * Job header values while the header page is open, in DraftStore.FIELDS order.
     */
    private final Map<String, String> header = new LinkedHashMap<>();
    /**
     * The record the header page was prefilled from; 0 when none.
     */
    private long headerPrevious;
    /**
     * The header page's online-weather line; navigate sets it to null, so onlineWeatherUpdated
     * does nothing unless the header page is showing.
     */
    private TextView onlineWeather;
    /**
     * The open GPS dialog, or null; while it is set, gpsTest and acquireGps open nothing, and
     * startGps only runs when it is set.
     */
    private GpsDiagnostics gps;
    /**
     * The running receiver stream, or null; readGps and gpsUpdate compare their own stream with it
     * to drop work from a stream that was stopped or replaced.
     */
    private InternalGnssStream gpsStream;
    private HandlerThread gpsLooper;
    /**
     * The draft whose position the open acquire dialog saves, and the recent NMEA of the fixes seen
     * since Acquire was tapped, oldest first; acquiring is false outside an acquisition.
     */
    private long gpsRecord;
    private boolean acquiring;
    private final ArrayDeque<String> gpsFixes = new ArrayDeque<>();
    /**
     * The value of item 1 of the last snapshot handled; a snapshot with the same value is skipped,
     * and it is reset on each start so the first fix of a session counts.
     */
    private String gpsTime = "";
    /**
     * Items 2 and 3 of the newest new snapshot this session, parsed as numbers; it is kept after
     * GPS stops and is preferred by weatherCoordinates.
     */
    private double[] gpsPoint;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new DraftStore(this);
        draftId = preferences().getLong("inspection", 0);
        // A remembered id whose record no longer exists (identity gives null) falls back to no
        // open draft.
        if (store.identity(draftId) == null) draftId = 0;
        scroll = new ScrollView(this);
        scroll.setBackgroundColor(Color.WHITE);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(content, new ScrollView.LayoutParams(ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
        setContentView(scroll);
        // Helpers that keep state get the saved Bundle; all are built before navigate, so the
        // first page drawn can already use them.
        exportDelivery = new ExportDelivery(this, state);
        settings = new SettingsAdministration(this);
        backupTransfer = new BackupTransfer(this);
        images = new InspectionImages(this, state);
        timesheet = new TimesheetPage(this, state);
        weather = new AdvancedWeather(this);
        dataExport = new DataExport(this);
        reportExport = new ReportExport(this);
        syncUpload = new SyncUpload(this);
        String page = state == null ? "home" : state.getString("page", "home");
        // Without an open draft only the timesheet and settings pages survive recreation; a saved
        // "notes" page with draftId 0, for example, becomes home.
        navigate(draftId == 0 && !page.equals("timesheet") && !page.equals("settings") ? "home" : page);
    }

    @Override
    protected void onResume() {
        super.onResume();
        weather.start();
    }

    @Override
    protected void onPause() {
        weather.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // stopGps runs before store.close, so a fix still queued for the UI thread finds gpsStream
        // changed and never reaches the closed store.
        syncUpload.close();
        weather.close();
        stopGps();
        if (calc != null) calc.close();
        store.close();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Every result goes to all four helpers, and any filtering by request code is left to
        // them.
        exportDelivery.result(request, result, data);
        backupTransfer.result(request, result, data);
        settings.result(request, result, data);
        images.result(request, result, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        exportDelivery.saveState(state);
        images.saveState(state);
        timesheet.saveState(state);
        // The header page's typed values are not kept, so a recreated header page starts over.
        state.putString("page", current.equals("header") ? "home" : current);
    }

    /**
     * Only the first result is checked, since startGps asks for the single fine-location
     * permission.
     */
    @Override
    public void onRequestPermissionsResult(int request, String[] permissions, int[] results) {
        // A refusal leaves the dialog's notice; asking again at once would repeat without end.
        if (gps != null && results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) startGps();
    }

    @Override
    public void onBackPressed() {
        // The timesheet page handles back first and stops here when it consumes it; otherwise
        // notes and custom fields return to pole, images to notes, other pages to home, and only
        // home leaves the activity.
        if (current.equals("timesheet") && timesheet.back()) return;
        if (current.equals("home")) super.onBackPressed();
        else navigate(current.equals("notes") || current.equals("custom-fields") ? "pole"
                : current.equals("images") ? "notes" : "home");
    }

    /**
     * Closes any decay editor, records the page and builds it; clearing onlineWeather means only a
     * header page built by this call sets it again.
     */
    void navigate(String target) {
        if (calc != null) calc.close();
        current = target;
        onlineWeather = null;
        switch (target) {
            // A fresh PoleWorkflow is made for each visit, so nothing it holds carries over
            // between pages.
            case "pole" -> new PoleWorkflow(this).pole();
            case "notes" -> new PoleWorkflow(this).notes();
            case "images" -> images.show();
            case "custom-fields" -> new CustomFields(this).show();
            case "timesheet" -> timesheet.show();
            case "header" -> header();
            case "settings" -> settingsPage();
            // Any unknown target also lands here and draws the home page.
            default -> home();
        }
    }

    private void home() {
        // Set again because the default branch also catches unknown targets, which are then
        // recorded as home.
        current = "home";
        page("STARhand");
        ImageView logo = image("welrenixLogo_Color.png");
        logo.setContentDescription("Welrenix");
        content.addView(logo, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(72)));
        // Only a draft that is not completed counts as open; a completed open draft shows "No
        // inspection open" and leaves Current without an action.
        boolean open = draftId != 0 && !store.completed(draftId);
        addText(open ? "Current inspection: Pole # " + store.loadFields(draftId).getOrDefault("pole_number", "")
                + " (draft)" : "No inspection open").setGravity(Gravity.CENTER);
        content.addView(label("Completed records: " + store.completedCount()));
        LinearLayout row = addRow();
        graphic(row, "handheld-new inspection.png", "New inspection", "NEW INSPECTION", 56, () -> navigate("header"));
        // With no open draft the action is null, so the Current button gets no click listener.
        graphic(row, "handheld-current inspection.png", "Current inspection", "CURRENT", 56, open ? () -> navigate("pole") : null);
        graphic(row, "handheld-timesheet.png", "Timesheet", "TIMESHEET", 56, timesheet::open);
        row = addRow();
        graphic(row, "handheld-excel.png", "Excel export", "EXCEL", 56, () -> dataExport.show(false));
        graphic(row, "handheld-geopackage.png", "GeoPackage export", "GEOPACKAGE", 56, () -> dataExport.show(true));
        graphic(row, "handheld-access.png", "Access export", "ACCESS", 56, dataExport::showAccess);
        graphic(row, "handheld-report.png", "PDF report", "REPORT", 56, reportExport::show);
        row = addRow();
        graphic(row, "handheld-backup.png", "Backup", "BACKUP", 56, backupTransfer::backup);
        graphic(row, "handheld-restore.png", "Restore", "RESTORE", 56, backupTransfer::restore);
        graphic(row, "handheld-sync.png", "Sync upload", "SYNC", 56, syncUpload::start);
        graphic(row, "handheld-settings.png", "Settings", "SETTINGS", 56, () -> navigate("settings"));
    }

    /**
     * The job header of a new inspection, prefilled from the open draft (or the latest record) so
     * the next pole of a job needs no typing.
     */
    private void header() {
        page("JOB HEADER");
        List<Long> ids = store.ids();
        // Prefills from the open draft, else from the last id store.ids() returns; with no records
        // previous is 0, the map is empty and every field starts blank.
        long previous = draftId != 0 ? draftId : ids.isEmpty() ? 0 : ids.get(ids.size() - 1);
        Map<String, String> last = previous == 0 ? Map.of() : store.loadFields(previous);
        headerPrevious = previous;
        header.clear();
        // Only FIELDS indexes 0 through 8 go into header; a field missing from the previous record
        // becomes empty, so each of the nine keys is present.
        for (int index = 0; index <= 8; index++) header.put(DraftStore.FIELDS[index], last.getOrDefault(DraftStore.FIELDS[index], ""));
        // A blank customer or inspector falls back to the settings values, so even a first job
        // starts with both filled when settings hold them.
        if (header.get("customer").isEmpty()) header.put("customer", preferences().getString("default_customer", "Example Customer"));
        if (header.get("inspector").isEmpty()) header.put("inspector", inspector());
        headerText("Job #", "job_number", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        // Customer names are the keys of entries(), so a name repeated in customers.xml is offered
        // once.
        List<String> customers = new ArrayList<>(entries("customers.xml", "Customer", "name", "name").keySet());
        headerChoice("Customer", "customer", customers);
        headerText("Inspector", "inspector", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        headerChoice("Weather", "weather", AdvancedWeather.choices(new ArrayList<>(entries("weather.xml", "Weather", "name", "name").keySet())));
        onlineWeather = addText("");
        // Tapping copies the current online observation into header and into the weather choice,
        // found by its tag; with no observation nothing changes.
        onlineWeather.setOnClickListener(view -> {
            String online = weather.onlineSnapshot(weatherCoordinates());
            if (online != null) {
                header.put("weather", online);
                ((TextView) content.findViewWithTag("weather")).setText(online);
            }
        });
        // Fills the online line as soon as the page is built instead of waiting for the next
        // weather update.
        onlineWeatherUpdated();
        headerText("Map #", "map_number", InputType.TYPE_CLASS_TEXT);
        LinearLayout row = addRow();
        headerText(column(row), "Township", "header_township");
        headerText(column(row), "Range", "header_range");
        headerText(column(row), "Section", "header_section");
        headerText(column(row), "Side", "side");
        row = addRow();
        graphic(row, "handheld-back_001.png", "Back to Home", "BACK", 56, () -> navigate("home"));
        // The empty column takes the middle third of the row, so Start sits at the right and Back
        // at the left.
        column(row);
        graphic(row, "handheld-simple-continue.png", "Start pole entry", "START", 56, this::startInspection);
    }

    private void headerText(String caption, String key, int type) {
        LinearLayout row = addRow();
        headerText(column(row), caption, key).setInputType(type);
    }

    /**
     * Each keystroke stores the trimmed text in header, so startInspection reads current values
     * without touching the views; the label is linked to the input for accessibility.
     */
    private EditText headerText(LinearLayout parent, String caption, String key) {
        TextView label = label(caption);
        parent.addView(label);
        EditText input = new DoneEditText(this);
        input.setSingleLine(true);
        input.setId(android.view.View.generateViewId());
        label.setLabelFor(input.getId());
        input.setText(header.get(key));
        input.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                header.put(key, value.toString().trim());
            }
            @Override public void afterTextChanged(android.text.Editable value) {}
        });
        parent.addView(input);
        return input;
    }

    /**
     * key must already be in header, since get is called without a default; the value view carries
     * key as its tag so the weather handlers can find it, and an empty value shows "Select".
     */
    private void headerChoice(String caption, String key, List<String> choices) {
        content.addView(label(caption));
        TextView value = label(header.get(key).isEmpty() ? "Select" : header.get(key));
        value.setTag(key);
        value.setContentDescription(caption);
        value.setBackgroundColor(Color.rgb(228, 234, 242));
        value.setMinHeight(dp(44));
        value.setGravity(Gravity.CENTER_VERTICAL);
        value.setOnClickListener(view -> new AlertDialog.Builder(this).setTitle(caption)
                .setItems(choices.toArray(new String[0]), (dialog, which) -> {
                    header.put(key, choices.get(which));
                    value.setText(choices.get(which));
                }).show());
        content.addView(value);
    }

    private void startInspection() {
        // Builds a full FIELDS-length array in which fields outside the header stay empty, so
        // headerReady judges the complete set.
        String[] fields = new String[DraftStore.FIELDS.length];
        for (int index = 0; index < fields.length; index++) fields[index] = header.getOrDefault(DraftStore.FIELDS[index], "");
        if (!DraftStore.headerReady(fields)) {
            message("Job header incomplete", "Enter the job number (letters, digits and dashes, up to 16 "
                    + "characters), the customer and the inspector.");
            return;
        }
        // id stays 0 until the store returns one, so the catch deletes only a draft that was
        // actually created.
        long id = 0;
        try {
            // With a previous record the draft comes from successor with the chosen customer and
            // inspector; with none, create uses the map number and customer.
            id = headerPrevious != 0 ? store.successor(headerPrevious, header.get("customer"), header.get("inspector"))
                    : store.create(header.get("map_number"), header.get("customer"));
            store.save(id, header);
            draftId = id;
            // The new draft is remembered so the next start reopens it.
            preferences().edit().putLong("inspection", id).apply();
        } catch (RuntimeException e) {
            // A header value the store refuses leaves no empty draft behind.
            if (id != 0) store.deleteInspection(id, store.identity(id));
            message("Inspection not started", e.getMessage());
            return;
        }
        navigate("pole");
    }

    private void settingsPage() {
        page("SETTINGS");
        settingText("Inspector", "inspector", InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        settingText("Default customer", "default_customer", InputType.TYPE_CLASS_TEXT);
        settingCheck("GPS", "gps_enabled", true);
        settingCheck("Advanced weather data", "advanced_weather_data", false);
        settingCheck("Circumference calculator", "calculator_enabled", true);
        settingCheck("Check cadastral position", "check_cadastral", false);
        settingCheck("Multiple inspection methods", "multiple_methods", false);
        settingCheck("Grounding", "grounding_enabled", false);
        settingCheck("Clearances", "clearances_enabled", false);
        settingCheck("EDM", "edm_enabled", false);
        settingText("GPS tolerance (m)", "gps_tolerance_meters", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        settingText("GPS green below (m)", "gps_green_below_meters", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        settingText("GPS red from (m)", "gps_red_from_meters", InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        content.addView(label("Circumference warning (%)"));
        EditText percent = new DoneEditText(this);
        percent.setContentDescription("Circumference warning (%)");
        percent.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The stored warning percent defaults to 50 when never set.
        percent.setText(Integer.toString(preferences().getInt("circumference_warning_percent", 50)));
        percent.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                try {
                    // Each valid keystroke stores the number; text that does not parse as an int,
                    // such as "", "5a" or "99999999999", keeps the last stored value and marks the
                    // field.
                    preferences().edit().putInt("circumference_warning_percent", Integer.parseInt(value.toString())).apply();
                } catch (NumberFormatException e) {
                    percent.setError("Enter a whole number.");
                }
            }
            @Override public void afterTextChanged(android.text.Editable value) {}
        });
        content.addView(percent);
        String name = preferences().getString("sync_real_name", "");
        // Sync status comes from configuration first, then from the stored sign-in name.
        addText(StarConfiguration.syncDisabled(this) ? "Sync is not configured."
                : name.isEmpty() ? "Not signed in." : "Signed in as " + name + ".");
        LinearLayout row = addRow();
        graphic(row, "settings-sign in.png", "Sign in", "SIGN IN", 56, settings::authenticate);
        graphic(row, "settings-import.png", "Import configuration", "IMPORT", 56, settings::pick);
        graphic(row, "settings-gps test.png", "GPS test", "GPS TEST", 56, this::gpsTest);
        graphic(row, "handheld-back_001.png", "Back to Home", "BACK", 56, () -> navigate("home"));
    }

    private void settingText(String caption, String key, int type) {
        content.addView(label(caption));
        EditText input = new DoneEditText(this);
        input.setSingleLine(true);
        input.setContentDescription(caption);
        input.setInputType(type);
        // An unset setting shows as an empty field.
        input.setText(preferences().getString(key, ""));
        input.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence value, int start, int before, int count) {
                // An empty text removes the setting, so its reader's default applies again.
                String text = value.toString().trim();
                if (text.isEmpty()) preferences().edit().remove(key).apply();
                else preferences().edit().putString(key, text).apply();
            }
            @Override public void afterTextChanged(android.text.Editable value) {}
        });
        content.addView(input);
    }

    private void settingCheck(String caption, String key, boolean fallback) {
        CheckBox check = new CheckBox(this);
        check.setText(caption);
        // The fallback given here is the value shown when the key was never stored.
        check.setChecked(preferences().getBoolean(key, fallback));
        check.setOnCheckedChangeListener((view, checked) -> {
            preferences().edit().putBoolean(key, checked).apply();
            // Only these two settings turn online weather on or off.
            if (key.equals("gps_enabled") || key.equals("advanced_weather_data")) weather.changed();
        });
        content.addView(check);
    }

    void page(String title) {
        page(title, false);
    }

    /**
     * Clears the content and shows the title; a fitted page, which shares out the screen's
     * leftover height itself, gets narrower margins.
     */
    void page(String title, boolean fit) {
        setTitle(title);
        content.removeAllViews();
        // Example: on a device with density 2, a normal page gets 24 px margins and a fitted page
        // 8 px.
        int margin = dp(fit ? 4 : 12);
        content.setPadding(margin, margin, margin, margin);
        // Each new page starts scrolled to the top, whatever the previous page's position.
        scroll.scrollTo(0, 0);
    }

    LinearLayout addRow() {
        LinearLayout row = new LinearLayout(this);
        content.addView(row, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        return row;
    }

    /**
     * Every column has width 0 and weight 1, so a row's columns share its width equally: four
     * columns get a quarter each.
     */
    LinearLayout column(LinearLayout row) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        row.addView(column, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return column;
    }

    TextView addText(String text) {
        TextView view = label(text);
        view.setTextSize(18);
        view.setTypeface(null, Typeface.BOLD);
        content.addView(view);
        return view;
    }

    TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(16);
        view.setTextColor(Color.BLACK);
        view.setPadding(dp(4), dp(4), dp(4), dp(4));
        return view;
    }

    /**
     * Adds a button to parent: a column whose first child is the art (height dp), with the text
     * under it. Art that is not installed shows as a grey panel, captioned with the description
     * when there is no text. A null action leaves the button without a click listener.
     */
    LinearLayout graphic(LinearLayout parent, String asset, String description, String text, int height, Runnable action) {
        LinearLayout button = new LinearLayout(this);
        button.setOrientation(LinearLayout.VERTICAL);
        button.setPadding(dp(3), dp(3), dp(3), dp(3));
        ImageView art = image(asset);
        art.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // A missing asset leaves no drawable, and the grey background marks where the art would
        // be.
        if (art.getDrawable() == null) art.setBackgroundColor(Color.rgb(205, 212, 222));
        button.addView(art, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(height)));
        // Example: text "" with missing art captions with the description; text "" with art
        // present shows no caption at all.
        String caption = text.isEmpty() && art.getDrawable() == null ? description : text;
        if (!caption.isEmpty()) {
            TextView words = label(caption);
            words.setGravity(Gravity.CENTER);
            words.setTextSize(13);
            button.addView(words);
        }
        button.setContentDescription(description);
        if (action != null) button.setOnClickListener(view -> action.run());
        // In a row the button takes one column's share; in a column, the full width.
        parent.addView(button, parent.getOrientation() == LinearLayout.VERTICAL
                ? new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT) : new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        return button;
    }

    /**
     * The asset's art, or an ImageView without a drawable when the asset is missing.
     */
    ImageView image(String asset) {
        ImageView view = new ImageView(this);
        // Any IOException, such as a missing asset, leaves the view empty, and graphic checks
        // getDrawable() for null to detect it.
        try (InputStream input = getAssets().open(asset)) {
            view.setImageDrawable(Drawable.createFromStream(input, asset));
        } catch (IOException e) {
            view.setImageDrawable(null);
        }
        return view;
    }

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Nothing is held back: pages save each edit as it is made. Only a photo still being saved
     * keeps other jobs from starting.
     */
    boolean flush() {
        // Callers that start other jobs check this first and stop when it returns false.
        if (!images.inProgress()) return true;
        message("Image in progress", "Wait until the image is saved, then try again.");
        return false;
    }

    SharedPreferences preferences() {
        return StarConfiguration.preferences(this);
    }

    /**
     * Every element of the configuration file, in document order, keyed by keyAttribute; the
     * value is valueAttribute, or the element's text when valueAttribute is null. A file that is
     * not installed gives no entries.
     */
    Map<String, String> entries(String asset, String element, String keyAttribute, String valueAttribute) {
        Map<String, String> entries = new LinkedHashMap<>();
        // A FileNotFoundException gives an empty map; any other read or parse failure becomes an
        // IllegalStateException naming the file.
        try (InputStream input = StarConfiguration.open(this, asset)) {
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input)
                    .getElementsByTagName(element);
            for (int index = 0; index < nodes.getLength(); index++) {
                Element node = (Element) nodes.item(index);
                // A repeated key keeps its first position in the LinkedHashMap but takes the later
                // value; an element without the attribute is keyed by the empty string, which is
                // what DOM getAttribute returns.
                entries.put(node.getAttribute(keyAttribute),
                        valueAttribute == null ? node.getTextContent().trim() : node.getAttribute(valueAttribute));
            }
        } catch (FileNotFoundException e) {
            return entries;
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read " + asset + ".", e);
        }
        return entries;
    }

    String assetText(String name) {
        try (InputStream input = getAssets().open(name)) {
            // The input is read through StarConfiguration.bytes with a cap of 8 MiB and decoded as
            // UTF-8.
            return new String(StarConfiguration.bytes(input, 8 * 1024 * 1024), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + name + ".", e);
        }
    }

    /**
     * Codes of the family whose drawings construction-<code>.png are installed, by number.
     */
    String[] constructionCodes(String family) {
        String[] names;
        try {
            // Lists the root of the assets; a failed listing gives no codes.
            names = getAssets().list("");
        } catch (IOException e) {
            return new String[0];
        }
        // Example: family "A" and "construction-A12.png": substring(13) drops "construction-" and
        // the length-4 end drops ".png", giving "A12"; the sort parses from the second character,
        // so with a one-letter family A2 sorts before A12.
        return Arrays.stream(names == null ? new String[0] : names)
                .filter(name -> name.matches("construction-" + family + "[0-9]+\\.png"))
                .map(name -> name.substring(13, name.length() - 4))
                .sorted(Comparator.comparingInt(code -> Integer.parseInt(code.substring(1))))
                .toArray(String[]::new);
    }

    /**
     * Runs once the page is laid out, with the height left below the content (at least 0).
     */
    private void afterLayout(IntConsumer action) {
        // The listener removes itself on its first call, so the action runs once, after the next
        // layout.
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                content.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // Example: scroll height 1800 and content height 1500 give 300; content taller
                // than the scroll gives 0.
                action.accept(Math.max(0, scroll.getHeight() - content.getHeight()));
            }
        });
    }

    void fitPoleControls(IntConsumer fit) {
        afterLayout(fit);
    }

    /**
     * Grows the diagram by the leftover height, keeping it no taller than the column is wide.
     */
    void fitNotesDiagram(LinearLayout row, LinearLayout column, DecayDrawing drawing) {
        afterLayout(leftover -> {
            var params = drawing.getLayoutParams();
            // Example: a column 600 wide with 10 padding each side gives 580; a 300 high drawing
            // with 400 leftover grows to min(700, 580) = 580, and never shrinks below 300.
            int width = column.getWidth() - column.getPaddingLeft() - column.getPaddingRight();
            params.height = Math.max(params.height, Math.min(params.height + leftover, width));
            drawing.setLayoutParams(params);
        });
    }

    /**
     * Redraws the pole page from the store, since some editors save around PoleWorkflow's values.
     */
    void refreshPole() {
        navigate("pole");
    }

    /**
     * Saves into the open draft; a refusal is shown as a dialog and reported as false, so the
     * caller can keep its own values.
     */
    boolean saveFields(Map<String, String> update) {
        try {
            store.save(draftId, update);
            return true;
        } catch (RuntimeException e) {
            message("Not saved", e.getMessage());
            return false;
        }
    }

    void showCalculator(Map<String, String> fields) {
        if (calc != null) calc.close();
        calc = new DecayEditor(this, fields);
        calc.show();
    }

    void calculatorClosed(DecayEditor editor) {
        // Only the editor that is still current clears calc, so an older editor closing after a
        // new one opened leaves calc in place.
        if (calc == editor) calc = null;
    }

    /**
     * fingerprint must not be null; with no stored fingerprint for the record getString returns
     * null and the warning is due.
     */
    boolean shouldWarnCadastral(long id, String fingerprint) {
        return !fingerprint.equals(preferences().getString("cadastral_" + id, null));
    }

    void rememberCadastral(long id, String fingerprint) {
        preferences().edit().putString("cadastral_" + id, fingerprint).apply();
    }

    /**
     * Only one GPS dialog at a time; the last action given stops the stream and clears gps, after
     * which another dialog can open.
     */
    private void gpsTest() {
        if (gps != null) return;
        gps = new GpsDiagnostics(this, "Built-in GNSS", this::startGps, this::stopGps, () -> {
            stopGps();
            gps = null;
        });
        gps.show();
    }

    /**
     * Opens the GPS dialog for the open draft and starts the receiver. Acquire waits for three
     * fixes newer than the tap, saves the newest with its quality data, and the dialog's back
     * button then saves and returns to the notes page, which shows the new position.
     */
    void acquireGps() {
        // Nothing opens while a dialog is up, when no draft is open, or while a photo is still
        // being saved.
        if (gps != null || draftId == 0 || !flush()) return;
        // The record is fixed when the dialog opens, so a later change of draftId does not
        // redirect where the position is saved.
        gpsRecord = draftId;
        acquiring = false;
        gps = new GpsDiagnostics(this, "Built-in GNSS", this::startGps, this::stopGps, () -> {
            stopGps();
            gps = null;
            acquiring = false;
            // Rebuilds the notes page only if it is still showing the same draft, so it displays
            // the new position.
            if (current.equals("notes") && draftId == gpsRecord) navigate("notes");
        }, () -> {
            // Clearing the window at the tap means only fixes that arrive afterwards can count
            // toward the three.
            acquiring = true;
            gpsFixes.clear();
            gps.acquisitionState(store.coordinates(gpsRecord) != null, false, true);
            gps.status("Acquiring position…");
        }, store.coordinates(gpsRecord) != null);
        gps.show();
        startGps();
    }

    private void startGps() {
        // With no dialog, or a stream already running, this does nothing, so repeated Start taps
        // never open a second stream.
        if (gps == null || gpsStream != null) return;
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            gps.status("Allow location access to use built-in GNSS.");
            // The answer arrives in onRequestPermissionsResult, which calls startGps again if
            // access was granted.
            requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            return;
        }
        // The stream's callbacks run on their own looper, since the reader thread blocks.
        gpsLooper = new HandlerThread("STARhand GNSS");
        gpsLooper.start();
        InternalGnssStream stream;
        try {
            // If the stream cannot be made, stopGps quits the looper just started and the error
            // text becomes the dialog's status.
            stream = new InternalGnssStream(getSystemService(LocationManager.class), new Handler(gpsLooper.getLooper()), true);
        } catch (IOException | RuntimeException e) {
            stopGps();
            gps.status(e.getMessage());
            return;
        }
        gpsStream = stream;
        gpsTime = "";
        // The parser handle belongs to this session; the reader thread closes it together with the
        // stream when it ends.
        long handle = GpsNative.open(true, false);
        gps.running(true);
        gps.status("Connected to built-in GNSS. Waiting for data…");
        new Thread(() -> readGps(stream, handle), "STARhand GPS").start();
    }

    private void readGps(InternalGnssStream stream, long handle) {
        String end = "Stopped. Tap Start to connect to the receiver.";
        try {
            byte[] buffer = new byte[4096];
            // A negative count ends the loop; a positive one feeds that many bytes to the parser,
            // and 0 passes the latest satellite status when there is one.
            for (int count; (count = stream.readDiagnostics(buffer)) >= 0; ) {
                if (count > 0) GpsNative.feed(handle, buffer, count);
                else if (stream.satelliteStatus() != null) GpsNative.satelliteStatus(handle, satellites(stream.satelliteStatus()));
                String[] latest = GpsNative.snapshot(handle);
                // Each read, with or without new bytes, sends a fresh snapshot to the UI thread.
                runOnUiThread(() -> gpsUpdate(stream, latest));
            }
        } catch (IOException | RuntimeException e) {
            end = e.getMessage();
        } finally {
            // The stream and handle are closed on every exit, whether the read ended normally or
            // failed.
            stream.close();
            GpsNative.close(handle);
        }
        String message = end;
        runOnUiThread(() -> {
            // Only the session still current, or one whose stream was already cleared, reports its
            // end, so a newer session's dialog is left alone; if this stream is still current,
            // stopGps clears it and quits the looper.
            if (gps == null || gpsStream != stream && gpsStream != null) return;
            if (gpsStream == stream) stopGps();
            gps.status(message);
        });
    }

    private static float[] satellites(GnssStatus status) {
        // Six floats per satellite: constellation, svid, elevation, azimuth, C/N0 and 1 or 0 for
        // used in fix; two satellites, for example, give 12 values.
        float[] values = new float[status.getSatelliteCount() * 6];
        for (int index = 0; index < status.getSatelliteCount(); index++) {
            values[index * 6] = status.getConstellationType(index);
            values[index * 6 + 1] = status.getSvid(index);
            values[index * 6 + 2] = status.getElevationDegrees(index);
            values[index * 6 + 3] = status.getAzimuthDegrees(index);
            values[index * 6 + 4] = status.getCn0DbHz(index);
            values[index * 6 + 5] = status.usedInFix(index) ? 1 : 0;
        }
        return values;
    }

    private void gpsUpdate(InternalGnssStream stream, String[] latest) {
        // Snapshots from a stream that has been stopped or replaced are dropped.
        if (gps == null || gpsStream != stream) return;
        gps.update(latest);
        // A changed item 1 marks a new fix; "Unavailable" or the same value as last time ends here
        // without recording a point.
        if (latest[1].equals("Unavailable") || latest[1].equals(gpsTime)) return;
        gpsTime = latest[1];
        gpsPoint = new double[] {Double.parseDouble(latest[2]), Double.parseDouble(latest[3])};
        if (!acquiring) return;
        gpsFixes.addLast(latest[15]);
        // Keeps the three newest item-15 strings, oldest first.
        if (gpsFixes.size() > 3) gpsFixes.removeFirst();
        if (gpsFixes.size() < 3) return;
        String[] fixes = gpsFixes.toArray(new String[0]);
        // A null result keeps waiting: after fixes f1, f2 and f3 are refused, the next fix makes
        // the window f2, f3, f4.
        double[] fresh = GpsNative.freshCoordinates(fixes[0], fixes[1], fixes[2]);
        if (fresh == null) return;
        // Quality data in the order of the gps_readings columns: time, accuracy, fix quality,
        // satellites used, HDOP, position source and accuracy method.
        String[] metadata = new String[7];
        int[] fields = {17, 16, 18, 4, 9, 19, 20};
        for (int index = 0; index < 7; index++) {
            // An "Unavailable" value is saved as an empty string.
            metadata[index] = latest[fields[index]].equals("Unavailable") ? "" : latest[fields[index]];
        }
        try {
            store.saveCoordinates(gpsRecord, fresh[0], fresh[1], metadata);
        } catch (RuntimeException e) {
            gps.status("Position not saved: " + e.getMessage());
            return;
        }
        acquiring = false;
        gps.acquisitionState(true, true, false);
        gps.status(String.format(Locale.US, "Position saved: %.6f, %.6f", fresh[0], fresh[1]));
        // The saved position may change the weather location, so weather is refreshed at once.
        weather.refresh();
    }

    private void stopGps() {
        InternalGnssStream stream = gpsStream;
        // gpsStream is cleared before the close, so snapshots still queued from this stream fail
        // the check in gpsUpdate; with nothing running the call only marks the dialog stopped.
        gpsStream = null;
        if (stream != null) stream.close();
        if (gpsLooper != null) gpsLooper.quitSafely();
        gpsLooper = null;
        if (gps != null) gps.running(false);
    }

    /**
     * The latest GPS fix of this session, else the open draft's saved position.
     */
    double[] weatherCoordinates() {
        // Falls back to the draft's saved position, or null when no draft is open.
        if (gpsPoint != null) return gpsPoint;
        return draftId == 0 ? null : store.coordinates(draftId);
    }

    /**
     * Shows the online observation on the header page; tapping it uses it as the weather.
     */
    void onlineWeatherUpdated() {
        // onlineWeather is null whenever a page other than the header is showing.
        if (onlineWeather == null) return;
        String online = weather.onlineSnapshot(weatherCoordinates());
        onlineWeather.setText(online == null ? "" : "Online: " + online + " (tap to use)");
        // The advised value is copied into header and into the weather choice, as a tap on the
        // online line does.
        weather.advise(header.get("weather"), value -> {
            header.put("weather", value);
            ((TextView) content.findViewWithTag("weather")).setText(value);
        });
    }

    /**
     * The local records were replaced or cleared, so the draft that was open is gone; the latest
     * draft left, if any, is opened and remembered for the next start.
     */
    void backupRestored() {
        // latestDraft may give 0, which leaves no draft open and stores 0 for the next start.
        draftId = store.latestDraft();
        preferences().edit().putLong("inspection", draftId).apply();
        navigate("home");
    }

    void configurationInstalled() {
        weather.changed();
    }

    void refreshAuthentication() {
        // Rebuilds the settings page only while it is showing, so the signed-in name updates.
        if (current.equals("settings")) navigate("settings");
    }

    void refreshFileAfterSync() {
        // Rebuilds home only while it is showing, so the completed count updates.
        if (current.equals("home")) navigate("home");
    }

    boolean showingImages() {
        return current.equals("images");
    }

    String inspector() {
        return preferences().getString("inspector", "");
    }

    private void message(String title, String text) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(text).setPositiveButton("OK", null).show();
    }
}
