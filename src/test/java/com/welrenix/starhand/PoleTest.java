/*
 * Drives the Pole Info and Notes pages end to end. Each test starts from a freshly launched
 * MainActivity with a new inspection open, and works the screen only through visible labels,
 * dialogs and touches. Results are checked by reading the draft's stored fields through the
 * activity's store and draftId, so the assertions cover what was persisted and not only what is
 * shown. The private helpers wrap the recurring pattern: a button opens an AlertDialog, a text box
 * or list item is filled or tapped, and the main looper is idled so queued UI work has run before
 * the next step.
 */
package com.welrenix.starhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

/** Pole Info and Notes pages, run from MainActivity on a new inspection of the test's own. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PoleTest {
    private MainActivity activity;

    @Before
    public void newInspection() {
        // Screens.launch runs through onResume and idles the looper, so the home page is on screen
        // before "New inspection" is clicked.
        activity = Screens.launch();
        start("J-7");
    }

    /**
     * Fills the job header and moves on to pole entry. copyPreviousRecordAfterConfirming calls it
     * again with the same job number so that the previous pole is offered.
     */
    private void start(String job) {
        Screens.click(activity, "New inspection");
        edit("Job #").setText(job);
        edit("Inspector").setText("Pat Lee");
        Screens.click(activity, "Start pole entry");
    }

    @Test
    public void poleInfoFieldsAreSavedAndShown() {
        TextView pole = (TextView) Screens.find(activity, "Pole #");
        // The caption colour marks an empty required field: dark red (180, 0, 0) before a pole
        // number is typed and black after. Calling setText alone must therefore update it.
        assertEquals(Color.rgb(180, 0, 0), pole.getCurrentTextColor());
        edit("Pole #").setText("P-100");
        assertEquals(Color.BLACK, pole.getCurrentTextColor());
        edit("Location").setText("Yard 4");
        // A year before 1900 is refused in the dialog and not saved.
        Screens.click(activity, "Date Set Date");
        // edit(null) returns the first box of the top window, which here is the date dialog's own
        // field.
        edit(null).setText("1850");
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        // A refused positive press leaves the dialog open with an error set, so the same box is
        // reused for the second attempt below.
        assertEquals("Enter a valid date", edit(null).getError().toString());
        assertEquals("", record().get("vintage"));
        edit(null).setText("1985");
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Screens.click(activity, "Estimated?");
        Screens.click(activity, "Species additional information");
        // This takes item 1 of the list that the additional-information button opened. The saved
        // species asserted below is DF.
        pick(1);
        pick("Orig Treat Select", 1);
        pick("Class Select", 4);
        pick("Height Select", 4);
        number("Circumference Enter", "40");
        number("Eff Circ Enter", "38");
        number("Decay This Cycle Enter", "2");
        number("Decay Last Cycle Enter", "1");
        edit("Prior Insp").setText("2015 visual");
        Screens.click(activity, "IT");
        pick("Boron Rods Select", 2);
        pick("SuperFume\u2122 Select", 1);
        pick("Select inspection methods", 1);
        // The disposition button saves its own caption, as the expected "REJECT" value shows.
        Screens.click(activity, "REJECT");
        Map<String, String> saved = record();
        // Keys and values alternate, and the loop steps by two, using the key as the failure
        // message. effective_basis is "manual-override" because Eff Circ was typed in; the
        // calculator test expects "calculator". List positions are not the stored values: index 2
        // of Boron Rods saves 4, and index 1 of SuperFume saves 3.
        String[] expected = {"pole_number", "P-100", "location", "Yard 4", "vintage", "1985", "estimated", "1",
            "species", "DF", "preservative", "P", "class", "4", "height", "40", "original", "40", "effective", "38",
            "effective_basis", "manual-override", "decay_this", "2", "decay_last", "1", "previous_treatment",
            "2015 visual", "internal_treat", "1", "boron_count", "4", "superfume_count", "3",
            "inspection_method", "Sound & Bore", "disposition", "REJECT"};
        for (int i = 0; i < expected.length; i += 2) assertEquals(expected[i], expected[i + 1], saved.get(expected[i]));
        // Each label must equal the whole text or content description of one visible view, because
        // Screens.find compares entire strings.
        for (String shown : new String[] {"Date 1985", "Species DF", "Orig Treat P", "Class 4", "Height 40",
            "Circumference 40", "Eff Circ 38", "Boron Rods 4", "SuperFume\u2122 3"})
            assertTrue(shown, Screens.find(activity, shown) != null);
        assertTrue(Screens.text(activity).contains("Sound & Bore"));
    }

    @Test
    public void copyPreviousRecordAfterConfirming() {
        edit("Pole #").setText("P-1");
        edit("Location").setText("Main St");
        pick("Class Select", 4);
        number("Circumference Enter", "40");
        Screens.click(activity, "Back to Home");
        start("J-7");
        // After returning home, the header page of the same job shows the pole number saved last.
        assertTrue(Screens.text(activity).contains("Last Pole #: P-1"));
        edit("Pole #").setText("P-2");
        Screens.click(activity, "Copy Previous Record");
        assertEquals("Copy Last?", title());
        // Confirming the copy overwrites the P-2 just typed. The stored record and the on-screen
        // box both end up holding P-1's values.
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Map<String, String> saved = record();
        assertEquals("P-1", saved.get("pole_number"));
        assertEquals("Main St", saved.get("location"));
        assertEquals("40", saved.get("original"));
        assertEquals("4", saved.get("class"));
        assertEquals("P-1", edit("Pole #").getText().toString());
    }

    @Test
    public void constructionCodesFromKeypadDrawingsAndManualEntry() {
        // The keypad pairs a letter with a digit into one code. Accept saves the codes joined by
        // ", " and sets construction_mode to "codes".
        construction();
        Screens.click(activity, "A");
        Screens.click(activity, "1");
        Screens.click(activity, "B");
        Screens.click(activity, "2");
        Screens.click(activity, "Accept");
        assertEquals("A1, B2", record().get("construction_order"));
        assertEquals("codes", record().get("construction_mode"));
        assertTrue(Screens.find(activity, "A1, B2") != null);
        construction();
        Screens.click(activity, "Construction additional information");
        Screens.click(activity, "C");
        // Choosing a code from the drawings appends C2 to the existing list and keeps A1 and B2.
        Screens.click(activity, "Next drawing");
        Screens.click(activity, "Select construction C2");
        assertEquals("A1, B2, C2", record().get("construction_order"));
        construction();
        // Manual entry stores the free text as typed in a separate field and switches
        // construction_mode to "manual".
        Screens.click(activity, "Manual Entry");
        edit("Construction codes").setText("X-9 TAP");
        Screens.click(activity, "Commit");
        assertEquals("manual", record().get("construction_mode"));
        assertEquals("X-9 TAP", record().get("construction_manual"));
        assertTrue(Screens.find(activity, "X-9 TAP") != null);
    }

    @Test
    public void calculatorResultIsSavedAndDrawnOnNotes() {
        // A circumference of 40 gives the calculator a 40 in pole to work on.
        required("40");
        Screens.click(activity, "Eff Circ calculator");
        Screens.click(activity, "Add Area");
        Screens.click(activity, "SHELL ROT");
        Screens.click(activity, "DEPTH");
        Screens.click(activity, "1");
        Screens.click(activity, "ACCEPT");
        // A full shell rot 1 in deep leaves 40 - 2π ≈ 33.7 in, which is shown as the whole number
        // 33.
        assertTrue(Screens.text(activity).contains("Eff Circ 33"));
        Screens.click(activity, "Commit");
        Map<String, String> saved = record();
        assertEquals("33", saved.get("effective"));
        assertEquals("calculator", saved.get("effective_basis"));
        assertEquals("1", saved.get("calculator_layer"));
        // This is the same input string that InspectionRules.commitDecay returns for that single
        // area in PoleRulesTest.
        assertEquals("v1|40|0,4,-,10,0", saved.get("calculator_input"));
        assertTrue(Screens.find(activity, "Eff Circ 33") != null);
        Screens.click(activity, "Continue to Notes");
        // The decay ring of the full shell rot is black near the rim, the sound centre is not.
        Bitmap diagram = draw();
        // draw() renders on a 300 px square, so (150, 150) is the centre and 135 px above it lies
        // near the rim.
        assertEquals(Color.BLACK, diagram.getPixel(150, 150 - 135));
        assertNotEquals(Color.BLACK, diagram.getPixel(150, 150));
    }

    @Test
    public void nextShowsErrorsThenWarningsThenNotes() {
        Screens.click(activity, "Continue to Notes");
        // With nothing filled in, Continue opens the errors dialog. Pressing positive only closes
        // it and stays on Pole Info.
        assertEquals("Required fields and validation", title());
        assertTrue(message().contains("Species is required."));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        required("60");
        Screens.click(activity, "Continue to Notes");
        assertEquals("Inspection warning", title());
        // A circumference of 60 lies within the accepted 14 to 120 range, so it passes validation.
        // It is outside the 32 to 39 in expected for this class, height and species, which gives a
        // warning that can be dismissed.
        assertTrue(message(), message().startsWith("Circumference 60 in differs from the 32-39 in expected for class 4, 40 ft SP"));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("NOTES", activity.getTitle().toString());
    }

    @Test
    public void notesKeepStrokesCommentsAndTransformers() {
        required("40");
        Screens.click(activity, "Continue to Notes");
        // No coordinates are stored for the draft, so the latitude shows as "?".
        assertTrue(Screens.text(activity).contains("Latitude: ?"));
        View drawing = Screens.find(activity, "Decay diagram");
        // Laying the view out at 300 px fixes the scale that touch positions map through, 1024
        // units per 300 px.
        layout(drawing);
        touch(drawing, MotionEvent.ACTION_DOWN, 150, 150);
        touch(drawing, MotionEvent.ACTION_MOVE, 170, 150);
        touch(drawing, MotionEvent.ACTION_UP, 190, 160);
        String strokes = record().get("drawing_strokes");
        // Points scale by 1024/300 and round to the nearest unit: 150 → 512, 170 → 580.3 → 580,
        // 190 → 648.5 → 649, 160 → 546.1 → 546. The three points form a single stroke.
        assertTrue(strokes, strokes.matches("35\\|512,512 580,512 649,546"));
        Screens.click(activity, "Back to Pole Info");
        Screens.click(activity, "Continue to Notes");
        // After leaving the page and coming back, the stroke is drawn from the stored field. (170,
        // 150) lies on its first segment.
        assertEquals(Color.BLACK, draw().getPixel(170, 150));
        Screens.click(activity, "Clear drawing");
        assertEquals("", record().get("drawing_strokes"));
        assertNotEquals(Color.BLACK, draw().getPixel(170, 150));
        edit("Comments").setText("Leaning");
        Screens.click(activity, "Comment abbreviations");
        // Item 0 of the abbreviations is appended after a space. It goes both to the stored notes
        // and to the box on screen.
        pick(0);
        assertEquals("Leaning WP", record().get("notes"));
        assertEquals("Leaning WP", edit("Comments").getText().toString());
        Screens.click(activity, "Transformer(s)");
        assertEquals("1", record().get("transformers"));
    }

    @Test
    public void finishWarnsOnceAboutCadastralThenCompletes() {
        // commit() writes the preference synchronously, so the check is enabled before Finish
        // reads it.
        activity.preferences().edit().putBoolean("check_cadastral", true).commit();
        required("40");
        Screens.click(activity, "Continue to Notes");
        // The id is kept now, because finishing closes the inspection and the draft would no
        // longer be open.
        long id = activity.draftId;
        Screens.click(activity, "Finished - save inspection");
        assertEquals("GPS/Cadastral warning - may continue", title());
        assertEquals("No GPS position is stored; the cadastral check was skipped.", message());
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Completed", activity.store.loadFields(id).get("status"));
        // Once the warning is accepted, the fingerprint stored under "cadastral_" + id stops the
        // same warning from showing again.
        assertFalse(activity.shouldWarnCadastral(id, activity.preferences().getString("cadastral_" + id, "")));
        assertTrue(Screens.text(activity).contains("No inspection open"));
    }

    /** Fills the required Pole Info fields through the page, with the given circumference. */
    private void required(String circumference) {
        edit("Pole #").setText("P-9");
        number("Date Set Date", "1985");
        pick("Species Select", 0);
        pick("Orig Treat Select", 0);
        pick("Class Select", 4);
        pick("Height Select", 4);
        number("Circumference Enter", circumference);
        pick("Select inspection methods", 0);
    }

    /** The button under the Construction caption. */
    private void construction() {
        // The construction button has no label of its own. The view that follows the caption in
        // the same parent is taken and clicked, then the looper is idled so the page it opens is
        // shown.
        View caption = Screens.find(activity, "Construction");
        ViewGroup cell = (ViewGroup) caption.getParent();
        cell.getChildAt(cell.indexOfChild(caption) + 1).performClick();
        Screens.idle();
    }

    private Map<String, String> record() {
        return activity.store.loadFields(activity.draftId);
    }

    private String title() {
        // String.valueOf turns a null title into "null" instead of throwing, so a wrong dialog
        // fails the assertion with a readable message.
        return String.valueOf(shadowOf(Screens.alert()).getTitle());
    }

    private String message() {
        return String.valueOf(shadowOf(Screens.alert()).getMessage());
    }

    private void number(String button, String value) {
        Screens.click(activity, button);
        edit(null).setText(value);
        Screens.press(AlertDialog.BUTTON_POSITIVE);
    }

    private void pick(String button, int index) {
        Screens.click(activity, button);
        pick(index);
    }

    private void pick(int index) {
        ListView list = Screens.alert().getListView();
        // Clicking the item view built by the adapter fires the dialog's item listener as a tap
        // would.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, list.getItemIdAtPosition(index));
        Screens.idle();
    }

    /** The text box named by its caption, description or hint; null names the first box of the top window. */
    private EditText edit(String name) {
        // Windows come newest dialog first. With a null name the result of the first window is
        // returned even when it is null; a named box is searched in every window before the error
        // is thrown.
        for (View root : Screens.windows(activity)) {
            EditText found = edit(root, name);
            if (found != null || name == null) return found;
        }
        throw new AssertionError("No text box " + name);
    }

    private static EditText edit(View view, String name) {
        // Hidden views and their subtrees are skipped, so boxes on pages that are not shown never
        // match.
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof EditText && (name == null || name.contentEquals(String.valueOf(view.getContentDescription()))
                || name.contentEquals(String.valueOf(((EditText) view).getHint())))) return (EditText) view;
        // A caption tied to its box through labelFor is resolved by looking the id up from the
        // root view. This lets a test name a box by its visible caption.
        if (view instanceof TextView && ((TextView) view).getLabelFor() != View.NO_ID && name != null
                && name.contentEquals(((TextView) view).getText()))
            return view.getRootView().findViewById(((TextView) view).getLabelFor());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = edit(((ViewGroup) view).getChildAt(i), name);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Lays the view out as a 300 px square, so 1024 logical units span 300 px. */
    private static void layout(View view) {
        // Both measure specs are EXACTLY 300, so the decay diagram's scale stays the same across
        // calls.
        view.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 300, 300);
    }

    private Bitmap draw() {
        View drawing = Screens.find(activity, "Decay diagram");
        layout(drawing);
        Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        // The view's current state is drawn into an offscreen bitmap, so single pixels can be read
        // back.
        drawing.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are both set to now, with meta state 0. The event is
        // recycled after dispatch because obtain draws from a pool.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }
}
