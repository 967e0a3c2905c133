/*
 * Runs the PDF report export. Once the activity has flushed pending edits, the export-delivery
 * helper chooses a destination, and a dialog then picks the Legacy or PARTIAL layout and a
 * reject-only filter before the PDF is generated and summarized. The layout choice persists in the
 * "report_partial" preference, while the reject box always starts unchecked.
 */
package com.welrenix.starhand;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

final class ReportExport {
  private final MainActivity activity;

  ReportExport(MainActivity activity) {
    this.activity = activity;
  }

  void show() {
    // If flush returns false, the export stops before any destination is chosen.
    if (!activity.flush()) return;
    activity.exportDelivery.choose(ExportDelivery.Format.REPORT, this::options);
  }

  private void options(ExportDelivery.Selection selection) {
    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(activity.dp(20), activity.dp(6), activity.dp(20), 0);
    RadioGroup layout = new RadioGroup(activity);
    RadioButton legacy = option(layout, "Legacy");
    RadioButton partial = option(layout, "w/ PARTIAL");
    layout.check(activity.preferences().getBoolean("report_partial", false)
        ? partial.getId() : legacy.getId());
    body.addView(layout);
    CheckBox reject = new CheckBox(activity);
    reject.setText("Reject");
    body.addView(reject);
    new AlertDialog.Builder(activity).setTitle("Export PDF Records").setView(body)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Continue", (dialog, which) -> {
          // The choice is read and stored when Continue is pressed, so the preference keeps the
          // latest pick even if generation later fails.
          boolean partialLayout = layout.getCheckedRadioButtonId() == partial.getId();
          activity.preferences().edit().putBoolean("report_partial", partialLayout).apply();
          boolean rejectedOnly = reject.isChecked();
          activity.exportDelivery.generate(ExportDelivery.Format.REPORT, selection,
              "Pole Inspection Report.pdf", (context, file) -> {
                InspectionPdf.Result result = InspectionPdf.write(
                    context, file, partialLayout, rejectedOnly);
                // The summary reads like "40 records exported to 12 PDF pages.", with a truncation
                // line only when fields were cut and then one line per warning.
                return result.records + " records exported to " + result.pages
                    + " PDF pages."
                    + (result.truncated == 0 ? "" : "\n" + result.truncated
                    + " fields truncated to fit.")
                    + (result.warnings == null || result.warnings.length == 0 ? ""
                    : "\n" + String.join("\n", result.warnings));
              });
        }).show();
  }

  private RadioButton option(RadioGroup group, String label) {
    RadioButton button = new RadioButton(activity);
    // Unique ids let RadioGroup.check and getCheckedRadioButtonId tell the two buttons apart.
    button.setId(View.generateViewId());
    button.setText(label);
    button.setMinHeight(activity.dp(48));
    group.addView(button);
    return button;
  }
}
