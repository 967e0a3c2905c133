/*
 * Runs the configuration import and sync sign-in dialogs for the main activity. pick launches the
 * system document picker, and result handles only its request code: it reads and validates the
 * chosen file off the UI thread, then confirm asks whether to install it and whether to apply
 * device settings. authenticate collects a username and PIN and signs in the same way. run is the
 * shared worker: it shows a blocking progress dialog, executes Work on a new thread and hands the
 * returned Runnable, or an error dialog, back to the UI thread.
 */
package com.welrenix.starhand;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

final class SettingsAdministration {
  /**
   * Request code shared by pick and result; results carrying any other code are ignored here.
   */
  private static final int OPEN_CONFIG = 56;

  private final MainActivity activity;

  SettingsAdministration(MainActivity activity) {
    this.activity = activity;
  }

  void pick() {
    try {
      activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
          .addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), OPEN_CONFIG);
    } catch (RuntimeException e) {
      // Launch failures, such as no app handling the intent, are shown in a dialog instead of
      // propagating.
      message("Configuration unavailable", e.getMessage());
    }
  }

  void result(int request, int result, Intent data) {
    if (request != OPEN_CONFIG || result != Activity.RESULT_OK
            || data == null || data.getData() == null) return;
    Uri source = data.getData();
    // Background work gets the application context, which stays valid even after the activity is
    // gone.
    Context context = activity.getApplicationContext();
    run("Validating configuration…", "Configuration not installed", () -> {
      StarConfiguration configuration = StarConfiguration.read(context, source);
      // The returned Runnable runs on the UI thread, so the confirmation dialog is built only
      // after reading succeeded.
      return () -> confirm(configuration, context);
    });
  }

  private void confirm(StarConfiguration configuration, Context context) {
    LinearLayout body = body();
    body.addView(activity.label("Replace customer lists, species, treatments, comment "
        + "abbreviations, weather, document branding and export definitions. Inspection "
        + "records will not be changed. A rollback copy is kept."));
    // Starts unchecked, so an install keeps this device's settings unless the user opts in.
    CheckBox devicePolicy = new CheckBox(activity);
    devicePolicy.setText("Apply included device settings");
    body.addView(devicePolicy);
    body.addView(activity.label("Leave unchecked to keep this device’s inspector, GPS "
        + "and other settings."));
    if (configuration.hasSync()) {
      body.addView(activity.label("This configuration also replaces the sync server "
          + "and API key."));
    }
    new AlertDialog.Builder(activity).setTitle("Install configuration").setView(body)
        .setNegativeButton("Cancel", null)
        .setPositiveButton("Install", (dialog, which) -> {
          // Read when Install is pressed, before the work leaves the UI thread.
          boolean applyPolicy = devicePolicy.isChecked();
          run("Installing configuration…", "Configuration not installed", () -> {
            configuration.install(context, applyPolicy);
            return () -> {
              // configurationInstalled runs before the notice appears, and dismissing the notice
              // navigates home.
              activity.configurationInstalled();
              new AlertDialog.Builder(activity).setTitle("Configuration installed")
                      .setMessage("Configuration is ready. Existing inspection records "
                              + "were retained.").setPositiveButton("Dismiss", null)
                      .setOnDismissListener(value -> activity.navigate("home")).show();
            };
          });
        }).show();
  }

  void authenticate() {
    // When sync is disabled the dialog is not shown and nothing is reported.
    if (StarConfiguration.syncDisabled(activity)) return;
    LinearLayout body = body();
    EditText username = field(body, "USERNAME", InputType.TYPE_CLASS_TEXT
        | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
    username.setText(SyncAuthentication.username(activity));
    EditText password = field(body, "PIN", InputType.TYPE_CLASS_NUMBER
        | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    LinearLayout buttons = new LinearLayout(activity);
    body.addView(buttons);
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("AUTHENTICATION")
            .setView(body).create();
    activity.graphic(buttons, "settings-Save Back alt.png", "Accept authentication", "",
        70, () -> {
          String user = username.getText().toString();
          String pin = password.getText().toString();
          // The PIN field is cleared before the dialog closes; only the local copy goes to the
          // worker.
          password.setText("");
          dialog.dismiss();
          Context context = activity.getApplicationContext();
          run("Authenticating…", "Authentication failed", () -> {
            SyncAuthentication.authenticate(context, user, pin);
            // On success the UI-thread step calls refreshAuthentication on the activity.
            return activity::refreshAuthentication;
          });
        });
    activity.graphic(buttons, "settings-dismiss.png", "Dismiss", "", 70, dialog::dismiss);
    dialog.show();
  }

  private EditText field(LinearLayout body, String label, int inputType) {
    body.addView(activity.label(label));
    EditText field = new DoneEditText(activity);
    field.setContentDescription(label);
    field.setSingleLine(true);
    field.setInputType(inputType);
    // Both the username and PIN fields accept at most 12 characters.
    field.setFilters(new InputFilter[] {new InputFilter.LengthFilter(12)});
    body.addView(field);
    return field;
  }

  private LinearLayout body() {
    LinearLayout body = new LinearLayout(activity);
    body.setOrientation(LinearLayout.VERTICAL);
    body.setPadding(activity.dp(24), activity.dp(8), activity.dp(24), activity.dp(12));
    return body;
  }

  private void run(String progress, String title, Work work) {
    AlertDialog progressDialog = new AlertDialog.Builder(activity).setMessage(progress)
            .setCancelable(false).show();
    new Thread(() -> {
      Runnable result;
      try {
        result = work.execute();
      } catch (Exception | OutOfMemoryError e) {
        String message = e.getMessage() == null ? e.getClass().getSimpleName() : e.getMessage();
        result = () -> message(title, message);
      }
      Runnable complete = result;
      activity.runOnUiThread(() -> {
        // If the activity is closing, the progress dialog is left as is and the result is not run.
        if (activity.isDestroyed() || activity.isFinishing()) return;
        progressDialog.dismiss();
        complete.run();
      });
    }, "STARhand settings").start();
  }

  private void message(String title, String message) {
    new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton("Dismiss", null).show();
  }

  private interface Work {
    /**
     * Runs on the worker thread and returns the step to perform on the UI thread afterwards.
     */
    Runnable execute() throws Exception;
  }
}
