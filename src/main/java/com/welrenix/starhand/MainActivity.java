/*
 * The launcher activity. It owns the draft store and the id of the open draft, builds every page
 * into one scrolling content column, and holds the helpers that build the other pages and dialogs.
 */
package com.welrenix.starhand;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.IntConsumer;

public class MainActivity extends Activity {
    DraftStore store;
    long draftId;
    LinearLayout content;
    ExportDelivery exportDelivery;
    SettingsAdministration settings;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        store = new DraftStore(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        setContentView(content);
        exportDelivery = new ExportDelivery(this, state);
        settings = new SettingsAdministration(this);
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        exportDelivery.result(request, result, data);
        settings.result(request, result, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        exportDelivery.saveState(state);
    }

    void page(String title) {
        page(title, false);
    }

    void page(String title, boolean fit) {
        setTitle(title);
        content.removeAllViews();
    }

    LinearLayout addRow() {
        LinearLayout row = new LinearLayout(this);
        content.addView(row, new LinearLayout.LayoutParams(-1, -2));
        return row;
    }

    LinearLayout column(LinearLayout row) {
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        row.addView(column, new LinearLayout.LayoutParams(0, -2, 1));
        return column;
    }

    TextView addText(String text) {
        TextView view = label(text);
        content.addView(view);
        return view;
    }

    TextView label(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        return view;
    }

    LinearLayout graphic(LinearLayout parent, String asset, String description, String text, int height, Runnable action) {
        LinearLayout button = new LinearLayout(this);
        button.setOrientation(LinearLayout.VERTICAL);
        ImageView art = image(asset);
        button.addView(art, new LinearLayout.LayoutParams(-1, dp(height)));
        if (!text.isEmpty()) button.addView(label(text));
        button.setContentDescription(description);
        if (action != null) button.setOnClickListener(view -> action.run());
        parent.addView(button, new LinearLayout.LayoutParams(0, -2, 1));
        return button;
    }

    ImageView image(String asset) {
        return new ImageView(this);
    }

    int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    void navigate(String target) {
    }

    boolean flush() {
        return true;
    }

    SharedPreferences preferences() {
        return StarConfiguration.preferences(this);
    }

    Map<String, String> entries(String asset, String element, String key, String value) {
        return new LinkedHashMap<>();
    }

    String assetText(String name) {
        return "";
    }

    String[] constructionCodes(String family) {
        return new String[0];
    }

    void fitPoleControls(IntConsumer fit) {
    }

    void fitNotesDiagram(LinearLayout row, LinearLayout column, DecayDrawing drawing) {
    }

    void refreshPole() {
        new PoleWorkflow(this).pole();
    }

    boolean saveFields(Map<String, String> update) {
        store.save(draftId, update);
        return true;
    }

    void showCalculator(Map<String, String> fields) {
    }

    void calculatorClosed(DecayEditor editor) {
    }

    boolean shouldWarnCadastral(long id, String fingerprint) {
        return true;
    }

    void rememberCadastral(long id, String fingerprint) {
    }

    void acquireGps() {
    }

    double[] weatherCoordinates() {
        return null;
    }

    void onlineWeatherUpdated() {
    }

    void backupRestored() {
    }

    void configurationInstalled() {
    }

    void refreshAuthentication() {
    }

    void refreshFileAfterSync() {
    }

    boolean showingImages() {
        return false;
    }

    String inspector() {
        return preferences().getString("inspector", "");
    }
}
