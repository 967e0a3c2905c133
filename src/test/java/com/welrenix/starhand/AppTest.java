/*
 * Drives MainActivity under Robolectric the way a user would: it finds input boxes by their
 * captions, clicks buttons by label, then checks both the screen and the draft store. One test
 * takes a complete job header into pole entry and then recreates the activity, expecting the same
 * draft and its typed values back. The other shows that a header rejected either by the form or by
 * the store creates no draft.
 */
package com.welrenix.starhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /** Types into the input box whose caption reads field. */
    private static void type(MainActivity activity, String field, String text) {
        // The caption's labelFor holds the id of the EditText it describes, so the box is reached
        // through its visible caption.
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
        // The township typed as "3N" is shown zero-padded as "03N".
        assertTrue(Screens.text(activity).contains("Township: 03N"));

        type(activity, "Pole #", "P-17");
        // After a recreate, the new activity must reopen the same draft, and the pole number typed
        // just before must already be in the store.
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
        // The space in the job number fails the form's check before any draft exists.
        type(activity, "Job #", "J 100");
        type(activity, "Inspector", "Pat Doe");
        Screens.click(activity, "START");
        assertTrue(Screens.text(activity).contains("Enter the job number"));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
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
}
