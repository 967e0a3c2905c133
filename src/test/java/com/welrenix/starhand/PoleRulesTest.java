package com.welrenix.starhand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Year;
import java.util.Arrays;

/** The rules behind the Pole Info and Notes pages: measurements, errors, comments, cadastral check, calculator. */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class PoleRulesTest {
    private static final String DECAY = "kind,dimension,min_original,max_original,values_tenths\n"
            + "0,0,14,120,5 10 15 20 25 30 40 50\n3,0,14,120,10 15 20 25 30 40 50 60\n";

    @Test
    public void measurementsAndRequiredFields() {
        assertTrue(InspectionRules.validMeasurement("original", "14", ""));
        assertTrue(InspectionRules.validMeasurement("original", "120", ""));
        for (String bad : new String[] {"13", "121", "40.5", "", "4O"})
            assertFalse(bad, InspectionRules.validMeasurement("original", bad, ""));
        assertTrue(InspectionRules.validMeasurement("vintage", "1985", ""));
        assertFalse(InspectionRules.validMeasurement("vintage", "19", ""));
        assertFalse(InspectionRules.validMeasurement("vintage", String.valueOf(Year.now().getValue() + 1), ""));
        // Optional measurements may be cleared; Eff Circ may not exceed the circumference, and 0 is
        // whole inches when no sound wood is left.
        assertTrue(InspectionRules.validMeasurement("effective", "", "40"));
        assertTrue(InspectionRules.validMeasurement("effective", "40", "40"));
        assertFalse(InspectionRules.validMeasurement("effective", "41", "40"));
        assertFalse(InspectionRules.validMeasurement("decay_this", "1234", "40"));

        String[] good = {"pole_number", "A-12", "vintage", "1985", "species", "DF", "preservative", "P", "class", "4",
            "height", "40", "original", "40", "inspection_method", "Visual", "ext_x", "junk", "effective", "0"};
        assertEquals(0, InspectionRules.errors(good).length);
        String[] bad = good.clone();
        bad[1] = "A 12";
        bad[15] = "";
        bad[13] = "40";
        String[] errors = InspectionRules.errors(Arrays.copyOf(bad, bad.length + 2));
        assertEquals(Arrays.toString(errors), 2, errors.length);
        assertTrue(errors[0].startsWith("Pole #"));
        assertEquals("Inspection method is required.", errors[1]);
    }

    @Test
    public void commentsAreCleanedAndCapped() {
        assertEquals("a\nb\nc", InspectionRules.notes("a\r\nb\rc\u0007"));
        assertEquals(255, InspectionRules.notes("x".repeat(255)).length());
        var error = assertThrows(IllegalArgumentException.class, () -> InspectionRules.notes("x".repeat(256)));
        assertEquals("Comments are limited to 255 characters.", error.getMessage());
    }

    @Test
    public void cadastralCheck() {
        String[] record = {"header_township", "3N", "header_range", "12E", "header_section", "12", "side", ""};
        double[] here = {45.0005, -122.0005};
        String[] square = {"03", "N", "12", "E", "12", "", "Polygon", "county", "2024",
            "45.0", "-122.0", "45.0", "-122.001", "45.001", "-122.001", "45.001", "-122.0"};
        assertEquals(0, InspectionRules.cadastral(record, here, new String[][] {square}, false, 804.67).length);
        assertEquals(0, InspectionRules.cadastral(record, here, new String[][] {square}, true, 804.67).length);
        double[] away = {45.0105, -122.0005};
        String[] outside = InspectionRules.cadastral(record, away, new String[][] {square}, true, 804.67);
        assertTrue(outside[1], outside[1].startsWith("GPS position is 1058 m (0.66 mi) outside T03N R12E Section 12"));
        assertEquals(0, InspectionRules.cadastral(record, away, new String[][] {square}, true, 2000).length);
        String[] other = InspectionRules.cadastral(record, here, new String[][] {}, true, 804.67);
        assertEquals("No verified cadastral data for T03N R12E S12.", other[1]);
        String[] none = InspectionRules.cadastral(record, null, new String[0][], true, 804.67);
        assertEquals("No GPS position is stored; the cadastral check was skipped.", none[1]);
        // The fingerprint follows the position, so a moved pole warns again.
        assertNotEquals(outside[0], InspectionRules.cadastral(record, new double[] {45.02, -122.0005},
            new String[][] {square}, true, 804.67)[0]);
        assertThrows(IllegalArgumentException.class, () -> InspectionRules.cadastral(record, here,
            new String[][] {{"03", "N", "12", "E", "12", "", "Polygon", "county", "2024", "45.0"}}, true, 804.67));
        assertThrows(IllegalArgumentException.class, () -> InspectionRules.cadastral(record, here, new String[0][], true, 0));
    }

    @Test
    public void calculatorMatchesClosedForms() {
        long handle = InspectionRules.openDecay(40, DECAY);
        try {
            // Full shell rot 1 in deep: 40 - 2 pi = 33.7 in.
            area(handle, 0, 10);
            assertEquals("33", InspectionRules.decayState(handle)[3]);
            String[] committed = InspectionRules.commitDecay(handle, new String[] {"original", "40"});
            assertArrayEquals(new String[] {"effective", "33", "effective_basis", "calculator", "calculator_input",
                "v1|40|0,4,-,10,0", "calculator_layer", "1"}, committed);
            assertEquals(InspectionRules.decayState(handle)[14], InspectionRules.diagram(committed[5]));
            assertThrows(IllegalStateException.class, () -> InspectionRules.commitDecay(handle, new String[] {"original", "41"}));
        } finally {
            InspectionRules.closeDecay(handle);
        }
        long heart = InspectionRules.openDecay(40, DECAY);
        try {
            assertThrows(IllegalStateException.class, () -> InspectionRules.commitDecay(heart, new String[] {"original", "40"}));
            // Heart rot inside a 2 in shell: 40 (1 - (4.37 / 6.37)^4)^(1/3) = 36.8 in.
            area(heart, 3, 20);
            assertEquals("36", InspectionRules.decayState(heart)[3]);
            // A shell thicker than the radius does not fit: the notice shows and the area stays open.
            InspectionRules.updateDecay(heart, "add", 0);
            InspectionRules.updateDecay(heart, "type", 3);
            InspectionRules.updateDecay(heart, "dimension", 0);
            InspectionRules.updateDecay(heart, "key", '7');
            InspectionRules.updateDecay(heart, "acceptDigits", 0);
            InspectionRules.updateDecay(heart, "acceptArea", 0);
            String[] state = InspectionRules.decayState(heart);
            assertEquals("2", state[0]);
            assertEquals("The area does not fit inside a pole of 40 in.", state[1]);
        } finally {
            InspectionRules.closeDecay(heart);
        }
        var error = assertThrows(IllegalArgumentException.class, () -> InspectionRules.openDecay(40, "header\nbad row\n"));
        assertEquals("The decay table could not be read.", error.getMessage());
        assertEquals("", InspectionRules.diagram("junk"));
    }

    private static void area(long handle, int kind, int tenths) {
        InspectionRules.updateDecay(handle, "add", 0);
        InspectionRules.updateDecay(handle, "type", kind);
        InspectionRules.updateDecay(handle, "dimension", 0);
        assertEquals("3", InspectionRules.decayState(handle)[0]);
        InspectionRules.updateDecay(handle, "value", tenths);
        InspectionRules.updateDecay(handle, "acceptArea", 0);
        assertEquals("0", InspectionRules.decayState(handle)[0]);
    }
}
