package com.welrenix.starhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** Types into the input box whose caption reads field. */
    private static void type(MainActivity activity, String field, String text) {
        TextView caption = (TextView) Screens.find(activity, field);
        ((EditText) activity.findViewById(caption.getLabelFor())).setText(text);
        Screens.idle();
    }

    @Test
    public void newInspectionStartsPoleEntryAndKeepsTypedValues() {
        ActivityController<MainActivity> controller = Screens.start();
        MainActivity activity = controller.get();
        Screens.click(activity, "NEW INSPECTION");
        type(activity, "Job #", "J-100");
        type(activity, "Inspector", "Pat Doe");
        type(activity, "Township", "3N");
        Screens.click(activity, "START");
        assertEquals("POLE INFO", activity.getTitle().toString());
        long draft = activity.draftId;
        assertNotEquals(0, draft);
        assertEquals("J-100", activity.store.loadFields(draft).get("job_number"));
        assertTrue(Screens.text(activity).contains("Township: 03N"));

        type(activity, "Pole #", "P-17");
        activity = controller.recreate().get();
        Screens.idle();
        assertEquals("POLE INFO", activity.getTitle().toString());
        assertEquals(draft, activity.draftId);
        assertEquals("P-17", activity.store.loadFields(draft).get("pole_number"));
        assertEquals("Pat Doe", activity.store.loadFields(draft).get("inspector"));
    }

    @Test
    public void incompleteHeaderDoesNotStartPoleEntry() {
        MainActivity activity = Screens.launch();
        Screens.click(activity, "NEW INSPECTION");
        type(activity, "Job #", "J 100");
        type(activity, "Inspector", "Pat Doe");
        Screens.click(activity, "START");
        assertTrue(Screens.text(activity).contains("Enter the job number"));
        Screens.press(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals("JOB HEADER", activity.getTitle().toString());
        assertEquals(0, activity.draftId);
        assertTrue(activity.store.ids().isEmpty());
        // A header value the store refuses starts nothing either.
        type(activity, "Job #", "J-100");
        type(activity, "Section", "40");
        Screens.click(activity, "START");
        assertTrue(Screens.text(activity).contains("Enter a section from 1 to 36."));
        assertTrue(activity.store.ids().isEmpty());
    }

    /** Imports a configuration package from the settings page, answering the document picker with it. */
    private static void importPackage(MainActivity activity, String... files) throws Exception {
        File zip = new File(activity.getCacheDir(), "configuration.zip");
        try (ZipOutputStream output = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int index = 0; index < files.length; index += 2) {
                output.putNextEntry(new ZipEntry(files[index]));
                output.write(files[index + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
        Screens.click(activity, "IMPORT");
        Intent picker = org.robolectric.Shadows.shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        org.robolectric.Shadows.shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(zip)));
    }

    @Test
    public void configurationImportInstallsListsSyncServerAndDeviceSettings() throws Exception {
        MainActivity activity = Screens.launch();
        Screens.click(activity, "SETTINGS");
        importPackage(activity, "client.ini", "[sync]\nendpoint=https://localhost:1/star\n", "notes.txt", "x");
        Screens.until(() -> Screens.text(activity).contains("Configuration not installed"));
        assertTrue(Screens.text(activity).contains("Unknown file in configuration: notes.txt"));
        Screens.press(AlertDialog.BUTTON_POSITIVE);

        importPackage(activity, "client.ini", "[sync]\nendpoint=https://localhost:1/star\napiKey=K\n"
                + "[device]\nedm_enabled=true\ncircumference_warning_percent=40\n",
                "customers.xml", "<Customers><Customer name=\"North Utility\"/></Customers>");
        Screens.until(() -> Screens.text(activity).contains("also replaces the sync server"));
        Screens.click(activity, "Apply included device settings");
        assertTrue(((CheckBox) Screens.find(activity, "Apply included device settings")).isChecked());
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Screens.until(() -> Screens.text(activity).contains("Configuration is ready."));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("STARhand", activity.getTitle().toString());
        assertTrue(activity.preferences().getBoolean("edm_enabled", false));
        assertEquals(40, activity.preferences().getInt("circumference_warning_percent", 50));
        assertEquals("https://localhost:1/star", SyncAuthentication.current(activity).endpoint);
        Screens.click(activity, "NEW INSPECTION");
        // The customer list now comes from the installed package.
        Screens.click(activity, "Example Customer");
        assertTrue(Screens.text(activity).contains("North Utility"));
    }
}
