/*
 * Tests the custom field definition file and the values it allows, both directly through
 * CustomFields.validate and through MainActivity's custom fields page. TSV gives one field per row
 * after a header: cell, type, key, required, caption, minimum, maximum, max_length, then any
 * options as further columns. The page test installs TSV inside a configuration, enters values,
 * and checks the saved ext_ columns and when a required field is asked for.
 */
package com.welrenix.starhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomFieldsTest {
    /**
     * Five fields in cells 0 to 4: Tagged (type 0), Access (type 1, required, options Easy and
     * Hard), Remarks (type 3, key 1, at most 5 characters), Depth (type 4, required, 0 to 90) and
     * Lean (type 6, -5 to 1E8). Rows may stop at the empty max_length column.
     */
    static final String TSV = "cell\ttype\tkey\trequired\tcaption\tminimum\tmaximum\tmax_length\toptions\n"
            + "0\t0\t0\t0\tTagged\t\t\t\n"
            + "1\t1\t0\t1\tAccess\t\t\t\tEasy\tHard\n"
            + "2\t3\t1\t0\tRemarks\t\t\t5\n"
            + "3\t4\t0\t1\tDepth\t0\t90\t\n"
            + "4\t6\t0\t0\tLean\t-5\t1E8\t\n";

    @Before
    public void loadRules() {
        // Loads the native starhand_rules library before every test, so each test runs with it
        // loaded.
        System.loadLibrary("starhand_rules");
    }

    /**
     * Turns validate's outcome into a string: empty when the value is accepted, otherwise the
     * IllegalArgumentException message, so that expected messages can be compared with
     * assertEquals.
     */
    private static String check(String source, int cell, String value, boolean required) {
        try {
            CustomFields.validate(source, cell, value, required);
            return "";
        } catch (IllegalArgumentException e) {
            return e.getMessage();
        }
    }

    @Test
    public void customFieldsPageSavesCheckedValuesAndNextAsksForRequiredOnes() throws Exception {
        MainActivity first = Screens.launch();
        // SyncTest builds a package that carries TSV as its custom field definition and installs
        // it.
        SyncTest.install(first, SyncTest.configuration("https://localhost/star-sync", TSV), false);
        long id = first.store.create("M-1", "North Grid");
        // Marking the new record as the current inspection lets the second launch open it from
        // "Current inspection".
        first.preferences().edit().putLong("inspection", id).commit();
        MainActivity activity = Screens.launch();
        Screens.click(activity, "Current inspection");
        Screens.click(activity, "CUSTOM FIELDS");
        Screens.click(activity, "Not set");
        // 91 is one above Depth's maximum of 90, so leaving the page must fail and save nothing.
        SyncTest.field(activity, "Depth (required)").setText("91");
        SyncTest.field(activity, "Lean").setText("2.5");
        Screens.click(activity, "Back to Pole Info");
        assertTrue(Screens.text(activity).contains("Depth must be at most 90."));
        assertEquals("", activity.store.loadFields(id).get("ext_int_1"));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        SyncTest.field(activity, "Depth (required)").setText("12");
        Screens.click(activity, "Back to Pole Info");
        Map<String, String> saved = activity.store.loadFields(id);
        // Each value lands in the column for its type. Tagged, set through "Not set", is stored as
        // "1", and the untouched text field is stored empty.
        assertEquals(List.of("1", "12", "2.5", ""), List.of(saved.get("ext_bool_1"), saved.get("ext_int_1"),
                saved.get("ext_float_1"), saved.get("ext_text_1")));
        Screens.click(activity, "Continue to Notes");
        // Access is required but never set. Going back to Pole Info let it pass; only moving on to
        // Notes reports it.
        assertTrue(Screens.text(activity).contains("Access is required."));
    }

    @Test
    public void definitionRejectsRowsTheFormCannotUse() {
        // Cell -1 validates the definition alone, and TSV itself must pass.
        assertEquals("", check(TSV, -1, "", false));
        // Keeps the header line with its newline, so each bad row follows a valid header.
        String header = TSV.substring(0, TSV.indexOf('\n') + 1);
        for (String row : new String[] {
                "0\t0\t0\t0\tTagged\t\t",             // fewer than 8 columns
                "0\t7\t0\t0\tTagged\t\t\t",           // no type 7
                "x\t0\t0\t0\tTagged\t\t\t",           // cell not a number
                "0\t0\t0\t0\t\t\t\t",                 // no caption
                "0\t2\t0\t0\tAccess\t\t\t",           // list without options
                "0\t3\t0\t0\tNote\t1\t\t",            // a minimum on text
                "0\t0\t0\t0\tA\t\t\t\n1\t5\t0\t0\tB\t\t\t", // two fields in ext_bool_1
                "0\t0\t0\t0\tA\t\t\t\n0\t0\t1\t0\tB\t\t\t", // one cell twice
                "0\t0\t0\t0\tA\t\t\t\n\n1\t0\t1\t0\tB\t\t\t", // blank line
                "0\t0\t0\t0\tTagged\t\t\t\r"}) {     // CRLF
            // The row text doubles as the assertion message, which shows which bad row was
            // accepted.
            assertThrows(row, IllegalArgumentException.class, () -> CustomFields.validate(header + row, -1, "", false));
        }
    }

    @Test
    public void valuesAreCheckedByTypeAndRequiredOnesMustBeSet() {
        assertEquals("", check(TSV, 0, "1", false));
        assertEquals("Tagged must be Yes or No.", check(TSV, 0, "2", false));
        assertEquals("", check(TSV, 1, "Hard", false));
        assertEquals("Access must be one of its options.", check(TSV, 1, "hard", false));
        assertEquals("Access is required.", check(TSV, 1, "", true));
        // The caller's required flag with an empty value fails Access, whose required column is 1,
        // but passes Remarks, whose required column is 0.
        assertEquals("", check(TSV, 2, "", true));
        // Six characters exceed Remarks' max_length of 5.
        assertEquals("Remarks allows at most 5 characters.", check(TSV, 2, "ééééé!", false));
        assertEquals("Depth must be a whole number.", check(TSV, 3, "4.5", false));
        assertEquals("Depth must be at most 90.", check(TSV, 3, "91", false));
        // Exponent notation is accepted: 1.0E7 lies below the maximum of 1E8, and 5.0E-4 lies
        // above the minimum of -5.
        assertEquals("", check(TSV, 4, "1.0E7", false));
        assertEquals("", check(TSV, 4, "5.0E-4", false));
        // A comma is not taken as a decimal point.
        assertEquals("Lean must be a number.", check(TSV, 4, "1,5", false));
        assertEquals("Lean must be at least -5.", check(TSV, 4, "-5.5", false));
    }
}
