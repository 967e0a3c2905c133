/*
 * Drives the Timesheet page from MainActivity's home screen through Screens, and checks the
 * TimesheetStore, TimesheetPdf and TimesheetNative rules directly. Before each test the
 * inspector's name is written to preferences; open() then launches the activity and enters the
 * page, and stored() reads a week back from TimesheetStore so page text can be compared with saved
 * data. Hours are kept as whole quarter hours, so 8 hours is 32 and 7.25 is 29, and the page shows
 * them again as decimals. The PDF test renders candidate strings with TimesheetPdf's own private
 * text method and keeps whichever matches the page bitmap best.
 */
package com.welrenix.starhand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The Timesheet page from MainActivity's home screen, its archive tables, its PDF and its rules. */
@RunWith(RobolectricTestRunner.class)
public class TimesheetTest {
    /**
     * Shown as the first row of every sheet; the employee list must never repeat it.
     */
    private static final String INSPECTOR = "Dana Reyes";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The Saturday on or after today, such as the next Saturday for a Wednesday, or today itself
     * on a Saturday; it is the week the page opens on.
     */
    private final LocalDate ending = LocalDate.now().with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY));
    private MainActivity activity;

    @Before
    public void inspector() {
        // commit() writes synchronously, so the name is stored before the activity launches.
        StarConfiguration.preferences(app).edit().putString("inspector", INSPECTOR).commit();
    }

    /** Launches the app and opens Timesheet from home, continuing past the delivery chooser. */
    private void open() {
        activity = Screens.launch();
        Screens.click(activity, "Timesheet");
        Screens.press(AlertDialog.BUTTON_POSITIVE);
    }

    private TimesheetStore.Sheet stored(LocalDate week) throws Exception {
        // A null hours entry means nothing was entered for that day.
        return TimesheetStore.week(app, week.toString(), INSPECTOR, "", "");
    }

    private void keys(String keys) {
        // Each character taps the keypad button labelled with it, so "8.5" taps 8, then the point,
        // then 5.
        for (char key : keys.toCharArray()) Screens.click(activity, String.valueOf(key));
    }

    /** Taps a day button and types the hours on the keypad, then Accept. */
    private void hours(String day, String keys) {
        Screens.click(activity, day);
        // Clearing first means the typed value replaces any stored value instead of being appended
        // to it.
        Screens.click(activity, "Clear");
        keys(keys);
        Screens.click(activity, "Accept");
    }

    /** The text field of the newest dialog. */
    private EditText field() {
        // Index 0 of Screens.windows is taken to be the newest window.
        return field(Screens.windows(activity).get(0));
    }

    private static EditText field(View view) {
        // Depth-first search returning the first EditText found, or null when the tree holds none.
        if (view instanceof EditText) return (EditText) view;
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); index++) {
            EditText found = field(((ViewGroup) view).getChildAt(index));
            if (found != null) return found;
        }
        return null;
    }

    private String shown() {
        return Screens.text(activity);
    }

    private static String date(LocalDate day) {
        // Formats dates as the page does, with the full month name in US English, so 2024-03-09
        // becomes "March 9, 2024".
        return day.format(DateTimeFormatter.ofPattern("MMMM d, yyyy", Locale.US));
    }

    private List<String> employees() throws Exception {
        List<String> names = new ArrayList<>();
        for (TimesheetStore.Row row : TimesheetStore.employees(app)) names.add(row.name);
        return names;
    }

    @Test
    public void opensTheDefaultWeekAndAnotherEnding() throws Exception {
        TimesheetStore.add(app, "Ann Lee");
        // Day index 1 is Monday, counting Sunday as 0, and a null row sets the week's defaults, so
        // the inspector gets 32 quarters, 8 hours, on Monday.
        TimesheetStore.hours(app, ending.toString(), 1, 32, null);
        open();
        assertTrue(shown(), shown().contains("Job Number: \nCustomer: Example Customer"));
        assertTrue(shown().contains(date(ending)));
        assertTrue(shown().contains("8\n"));
        assertTrue(shown().contains("Total Hours: 8"));
        Screens.click(activity, "ADJUST");
        assertTrue(shown(), shown().contains(INSPECTOR + "\n"));
        assertTrue(shown().contains("Ann Lee\n"));
        assertTrue(Screens.find(activity, "Monday hours for Ann Lee") != null);
        // Splitting with limit -1 keeps trailing empty parts, so length minus one counts the
        // occurrences: one total each for the inspector and Ann Lee.
        assertEquals(2, shown().split("Total Hours: 8\n", -1).length - 1);
        Screens.click(activity, "RETURN");

        LocalDate next = ending.plusDays(7);
        Screens.click(activity, "Week Ending " + date(ending));
        ((DatePickerDialog) Screens.dialog()).updateDate(next.getYear(), next.getMonthValue() - 1, next.getDayOfMonth());
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(), shown().contains(date(next)));
        assertTrue(shown().contains("Total Hours: 0"));
        // A week never opened before starts with seven empty defaults, while the first week keeps
        // its own hours.
        assertArrayEquals(new Integer[7], stored(next).defaults);
        assertEquals(Integer.valueOf(32), stored(ending).rows.get(1).hours[1]);
    }

    @Test
    public void hoursEnteredOnTheKeypadAreKeptAndTotalled() throws Exception {
        TimesheetStore.add(app, "Ann Lee");
        TimesheetStore.add(app, "Bo Kim");
        open();
        // Monday for the inspector's row sets the default: 8.5 hours is 34 quarters.
        hours("Monday hours", "8.5");
        assertTrue(shown(), shown().contains("Total Hours: 8.5"));
        Screens.click(activity, "ADJUST");
        hours("Tuesday hours for Ann Lee", "7.25");
        hours("Wednesday hours for Bo Kim", "10");
        // Bo's own Monday of 27 quarters replaces the default of 34; his total is 6.75 + 10 =
        // 16.75, and Ann's is 8.5 + 7.25 = 15.75.
        hours("Monday hours for Bo Kim", "6.75");
        assertTrue(shown(), shown().contains(INSPECTOR + "\nS\n\nM\n8.5\n"));
        assertTrue(shown().contains("Total Hours: 15.75"));
        assertTrue(shown().contains("Total Hours: 16.75"));

        // Relaunching must show the same values, which proves they were stored and not just held
        // on screen.
        open();
        Screens.click(activity, "ADJUST");
        assertTrue(shown(), shown().contains("Ann Lee\nS\n\nM\n8.5\nT\n7.25\n"));
        assertTrue(shown().contains("Total Hours: 15.75"));
        assertTrue(shown().contains("Total Hours: 16.75"));
        TimesheetStore.Sheet sheet = stored(ending);
        assertArrayEquals(new Integer[] {null, 34, null, null, null, null, null}, sheet.defaults);
        assertArrayEquals(new Integer[] {null, 34, 29, null, null, null, null}, sheet.rows.get(1).hours);
        assertArrayEquals(new Integer[] {null, 27, null, 40, null, null, null}, sheet.rows.get(2).hours);
        // 27 + 40 = 67 quarters, which total() shows as 16.75.
        assertEquals("16.75", TimesheetStore.total(sheet.rows.get(2).hours));
    }

    @Test
    public void employeesAreAddedAndRemoved() throws Exception {
        open();
        Screens.click(activity, "Employees");
        Screens.click(activity, "+");
        // Spaces at the ends are trimmed, but the double space inside the name is kept as typed.
        field().setText(" Ann  Lee ");
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(), shown().contains(INSPECTOR + "\nAnn  Lee\n"));
        assertEquals(List.of("Ann  Lee"), employees());
        Screens.click(activity, "DONE");
        Screens.click(activity, "ADJUST");
        assertTrue(Screens.find(activity, "Friday hours for Ann  Lee") != null);
        Screens.click(activity, "RETURN");

        Screens.click(activity, "Employees");
        Screens.click(activity, "-");
        Screens.click(activity, "Delete Ann  Lee");
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        // After deleting the only employee, nothing containing "Ann" remains on the Employees
        // page.
        assertFalse(shown(), shown().contains("Ann"));
        assertEquals(List.of(), employees());
        Screens.click(activity, "DONE");
        Screens.click(activity, "ADJUST");
        assertNull(Screens.find(activity, "Friday hours for Ann  Lee"));
    }

    @Test
    public void notesAreKept() throws Exception {
        open();
        Screens.click(activity, "NOTES");
        // A two-line note must be kept as entered and shown as two lines.
        field().setText("Rain Tuesday\nCrew of 3");
        Screens.click(activity, "Accept");
        assertTrue(shown(), shown().contains("Rain Tuesday\nCrew of 3\n"));
        assertEquals("Rain Tuesday\nCrew of 3", stored(ending).notes);
    }

    /** Draws value the way TimesheetPdf does and returns the mean difference from that box of page. */
    private static double difference(Bitmap page, String value, float x, float y, float width, float height,
            float size, boolean center, boolean bold) throws Exception {
        // TimesheetPdf's constructor and its text method are private, so both are reached by
        // reflection.
        Constructor<TimesheetPdf> create = TimesheetPdf.class.getDeclaredConstructor(Context.class);
        create.setAccessible(true);
        Method text = TimesheetPdf.class.getDeclaredMethod("text", Canvas.class, String.class, float.class,
                float.class, int.class, float.class, float.class, boolean.class, boolean.class, boolean.class);
        text.setAccessible(true);
        // The page bitmap has 3 pixels per PDF point, so the box's point coordinates and size are
        // multiplied by 3.
        int left = (int) (x * 3), top = (int) (y * 3), w = (int) (width * 3), h = (int) (height * 3);
        Bitmap expected = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(expected);
        canvas.drawColor(Color.WHITE);
        // Shifting before scaling places the box's top-left corner at the bitmap's origin, so the
        // text lands where it does on the page.
        canvas.translate(-left, -top);
        canvas.scale(3f, 3f);
        text.invoke(create.newInstance(RuntimeEnvironment.getApplication()), canvas, value, x, y, (int) width,
                height, size, center, bold, false);
        int[] shown = new int[w * h], drawn = new int[w * h];
        page.getPixels(shown, 0, w, left, top, w, h);
        expected.getPixels(drawn, 0, w, 0, 0, w, h);
        long sum = 0;
        // Only the green channel is compared; the result is the mean absolute difference per
        // pixel, 0 for a perfect match.
        for (int i = 0; i < shown.length; i++) sum += Math.abs(Color.green(shown[i]) - Color.green(drawn[i]));
        return sum / (double) shown.length;
    }

    /** The candidate whose drawing matches the box on the page best. */
    private static String read(Bitmap page, float x, float y, float width, float height, float size,
            boolean center, boolean bold, String... candidates) throws Exception {
        String best = null;
        double least = Double.MAX_VALUE;
        for (String candidate : candidates) {
            double d = difference(page, candidate, x, y, width, height, size, center, bold);
            // The strict comparison keeps the earlier candidate on a tie, and with no candidates
            // the result stays null.
            if (d < least) { least = d; best = candidate; }
        }
        return best;
    }

    @Test
    public void exportsTheWeekAsPdf() throws Exception {
        TimesheetStore.add(app, "Ann Lee");
        TimesheetStore.hours(app, ending.toString(), 1, 32, null);
        open();
        Screens.click(activity, "ADJUST");
        hours("Tuesday hours for Ann Lee", "7.25");
        Screens.click(activity, "RETURN");
        Screens.click(activity, "GENERATE");
        ShadowActivity shadow = shadowOf(activity);
        // Waits until the save picker has been launched.
        Screens.until(() -> shadow.peekNextStartedActivityForResult() != null);
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("Timesheet.pdf", picker.getStringExtra(Intent.EXTRA_TITLE));
        // The export waits in its folder for the save picker's answer.
        File[] folders = new File(app.getFilesDir(), "temporary-exports").listFiles();
        byte[] pdf = Files.readAllBytes(new File(folders[0], "Timesheet.pdf").toPath());
        String text = new String(pdf, StandardCharsets.ISO_8859_1);
        // A PDF 1.4 header, a page count of one and an end-of-file marker.
        assertTrue(text.startsWith("%PDF-1.4") && text.contains("/Count 1 ") && text.endsWith("%%EOF\n"));
        // The page image is the stream of object 4; adding 7 skips the "stream\n" keyword itself.
        int start = text.indexOf("stream\n", text.indexOf("4 0 obj")) + 7;
        Bitmap page = BitmapFactory.decodeByteArray(pdf, start, text.indexOf("\nendstream", start) - start);
        // 1836 pixels is 612 points times the scale of 3 assumed in difference().
        assertEquals(1836, page.getWidth());
        assertEquals("Inspector: " + INSPECTOR, read(page, 250, 118, 322, 16, 11, false, false,
                "Inspector: " + INSPECTOR, "Inspector: Ann Lee"));
        assertEquals("Week Ending: " + date(ending), read(page, 250, 64, 322, 16, 11, false, false,
                "Week Ending: " + date(ending), "Week Ending: " + date(ending.plusDays(7))));
        // Rows of 24 pt from y 228: name at x 40, Sunday's cell at 196 (40 pt a day), the total at 476.
        assertEquals(INSPECTOR, read(page, 40, 228, 156, 24, 10, false, false, INSPECTOR, "Ann Lee", ""));
        assertEquals("Ann Lee", read(page, 40, 252, 156, 24, 10, false, false, INSPECTOR, "Ann Lee", ""));
        assertEquals("", read(page, 40, 276, 156, 24, 10, false, false, INSPECTOR, "Ann Lee", ""));
        // Ann's Monday cell is at x 236, one 40 pt day right of Sunday at 196, and holds the
        // inspector's default of 8.
        assertEquals("8", read(page, 236, 252, 40, 24, 10, true, false, "8", "7.25", "15.25", ""));
        assertEquals("7.25", read(page, 276, 252, 40, 24, 10, true, false, "8", "7.25", "15.25", ""));
        // The inspector's row has nothing on Tuesday.
        assertEquals("", read(page, 276, 228, 40, 24, 10, true, false, "8", "7.25", "15.25", ""));
        // The total column is bold: 8 for the inspector and 8 + 7.25 = 15.25 for Ann.
        assertEquals("8", read(page, 476, 228, 60, 24, 10, true, true, "8", "15.25", "23.25"));
        assertEquals("15.25", read(page, 476, 252, 60, 24, 10, true, true, "8", "15.25", "23.25"));
        // The page total adds both rows: 8 + 15.25 = 23.25.
        assertEquals("Total Hours: 23.25", read(page, 296, 616, 240, 18, 11, false, true,
                "Total Hours: 23.25", "Total Hours: 15.25"));
    }

    @Test
    public void resetClearsEveryWeek() throws Exception {
        TimesheetStore.add(app, "Ann Lee");
        // 16 quarters, 4 hours, on Wednesday as the week's default, and notes on the following
        // week, so the reset can be shown to reach past the current week.
        TimesheetStore.hours(app, ending.toString(), 3, 16, null);
        TimesheetStore.notes(app, ending.plusDays(7).toString(), "Next week");
        open();
        Screens.click(activity, "RESET");
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(), shown().contains("Total Hours: 0"));
        assertEquals(List.of(), employees());
        TimesheetStore.Sheet sheet = stored(ending);
        assertArrayEquals(new Integer[7], sheet.defaults);
        // Only the inspector's row is left after the reset.
        assertEquals(1, sheet.rows.size());
        assertEquals("", stored(ending.plusDays(7)).notes);
    }

    @Test
    public void mistakesOnThePageAreRefused() throws Exception {
        TimesheetStore.add(app, "Ann Lee");
        open();
        Screens.click(activity, "Monday hours");
        // 1.3 is not a quarter hour, so Accept is not offered.
        keys("1.3");
        assertNull(Screens.find(activity, "Accept"));
        Screens.click(activity, "Clear");
        // 25 is over the 24-hour limit and raises a dialog; Accept is still missing once it is
        // dismissed.
        keys("25");
        assertTrue(shown(), shown().contains("Value out of range"));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertNull(Screens.find(activity, "Accept"));
        Screens.click(activity, "Back");

        // Fifteen days ahead is just outside the 14-day window.
        LocalDate far = LocalDate.now().plusDays(15);
        Screens.click(activity, "Week Ending " + date(ending));
        ((DatePickerDialog) Screens.dialog()).updateDate(far.getYear(), far.getMonthValue() - 1, far.getDayOfMonth());
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(), shown().contains("Choose a date within 14 days of today."));
        Screens.press(AlertDialog.BUTTON_POSITIVE);

        Screens.click(activity, "Employees");
        Screens.click(activity, "+");
        EditText name = field();
        name.setText("Ann3");
        // A digit makes the name invalid, so OK is disabled while it is entered.
        assertFalse(Screens.alert().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        // Names are compared after key() folds case and spacing, so "ann LEE" matches Ann Lee.
        name.setText("ann LEE");
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(), shown().contains("This employee is already on the list."));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        Screens.click(activity, "+");
        // The same folding matches the inspector's name, which cannot be added as an employee.
        field().setText("dana  reyes");
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(), shown().contains("The inspector is already the first employee."));
        assertEquals(List.of("Ann Lee"), employees());
        // None of these refusals stored any hours.
        assertArrayEquals(new Integer[7], stored(ending).defaults);
    }

    @Test
    public void quartersAndTotals() {
        // A trailing point is allowed, and "8.50" reads as 8.5, which is 34 quarters.
        assertEquals(0, TimesheetStore.quarters("0."));
        assertEquals(32, TimesheetStore.quarters("8."));
        assertEquals(34, TimesheetStore.quarters("8.50"));
        assertEquals(96, TimesheetStore.quarters("24"));
        // Every value from 0 to 96 quarters, that is 0 to 24 hours, must read back to itself after
        // format().
        for (int quarters = 0; quarters <= 96; quarters++)
            assertEquals(quarters, TimesheetStore.quarters(TimesheetStore.format(quarters)));
        // Refused: empty input, anything over 24 hours, tenths that are not quarters, letters, and
        // a second point.
        for (String wrong : new String[] {"", "24.25", "25", "1.3", "1.05", "abc", "1.2.5"}) {
            IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> TimesheetStore.quarters(wrong));
            assertEquals("Enter 0-24 hours in quarter hours (.25, .5, .75).", e.getMessage());
        }
        assertEquals("0.75", TimesheetStore.format(3));
        assertEquals("0", TimesheetStore.total(new Integer[7]));
        // 7 × 96 = 672 quarters, which is 168 hours; null days count as zero.
        assertEquals("168", TimesheetStore.total(new Integer[] {96, 96, 96, 96, 96, 96, 96}));
        // 1 + 2 + 3 + 4 = 10 quarters, which is 2.5 hours.
        assertEquals("2.5", TimesheetStore.total(new Integer[] {1, null, 2, null, 3, null, 4}));
        // 16 gives one page and 17 gives two, so 16 is the largest count that fits on one page.
        assertEquals(1, TimesheetNative.pageCount(16));
        assertEquals(2, TimesheetNative.pageCount(17));
    }

    @Test
    public void endings() {
        // 2024-03-03 is a Sunday, so its week ends the next Saturday; a Saturday stays as it is,
        // and a week can end in the next year.
        assertEquals("2024-03-09", TimesheetNative.defaultEnding("2024-03-03"));
        assertEquals("2024-03-09", TimesheetNative.defaultEnding("2024-03-09"));
        assertEquals("2025-01-04", TimesheetNative.defaultEnding("2024-12-29"));
        // 2023 is not a leap year, so the date is refused.
        assertThrows(IllegalArgumentException.class, () -> TimesheetNative.defaultEnding("2023-02-29"));
        // Exactly 14 days either side is accepted (2024 has February 29), and 15 days is refused.
        assertTrue(TimesheetNative.validEnding("2024-03-23", "2024-03-09"));
        assertTrue(TimesheetNative.validEnding("2024-02-24", "2024-03-09"));
        assertFalse(TimesheetNative.validEnding("2024-03-24", "2024-03-09"));
        assertFalse(TimesheetNative.validEnding("2024-02-23", "2024-03-09"));
        // Input that is not an ISO date is refused, not thrown.
        assertFalse(TimesheetNative.validEnding("March 9", "2024-03-09"));
    }

    @Test
    public void names() {
        assertTrue(TimesheetStore.validName(" Ann  Lee "));
        // Exactly 26 letters is allowed; the 27-letter name below is refused.
        assertTrue(TimesheetStore.validName("abcdefghijklmnopqrstuvwxyz"));
        // Refused: empty or blank names, hyphens, digits, letters outside A to Z, and names that
        // are too long.
        for (String wrong : new String[] {"", "   ", "Ann-Lee", "Ann3", "José", "abcdefghijklmnopqrstuvwxyza"})
            assertFalse(wrong, TimesheetStore.validName(wrong));
        assertFalse(TimesheetNative.validName(null));
        // key() trims, collapses runs of whitespace including tabs into one space, and lowercases;
        // punctuation is kept, and a blank name gives an empty key.
        assertEquals("ann lee", TimesheetStore.key("\tAnn   LEE "));
        assertEquals("o'neil, j.", TimesheetStore.key("O'Neil, J."));
        assertEquals("", TimesheetStore.key("  "));
    }

    @Test
    public void storeRefusesWhatTheRulesRefuse() throws Exception {
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> TimesheetStore.add(app, "Ann-Lee"));
        assertEquals("Use letters and spaces only, up to 26 characters.", e.getMessage());
        TimesheetStore.add(app, "Ann Lee");
        TimesheetStore.Row ann = TimesheetStore.employees(app).get(0);
        // Day 2 is Tuesday; 12 quarters is 3 hours, stored on Ann's own row.
        TimesheetStore.hours(app, ending.toString(), 2, 12, ann);
        // Day 7 is outside 0 to 6, and 97 quarters is over 24 hours.
        assertThrows(IllegalArgumentException.class, () -> TimesheetStore.hours(app, ending.toString(), 7, 12, null));
        assertThrows(IllegalArgumentException.class, () -> TimesheetStore.hours(app, ending.toString(), 1, 97, null));
        // Id 0 is refused for removal.
        assertThrows(IllegalArgumentException.class, () -> TimesheetStore.remove(app, 0));
        TimesheetStore.remove(app, ann.id);
        // After removal, Ann's row no longer accepts hours.
        assertThrows(IllegalArgumentException.class, () -> TimesheetStore.hours(app, ending.toString(), 2, 12, ann));
        // A new employee may get the removed one's id; the removed one's hours went with it.
        TimesheetStore.add(app, "Bo Kim");
        assertArrayEquals(new Integer[7], stored(ending).rows.get(1).hours);
    }
}
