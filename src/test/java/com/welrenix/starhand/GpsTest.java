/*
 * Drives the GPS diagnostics dialog and the notes page's Acquire GPS button under Robolectric. It
 * feeds NMEA sentences and GNSS status into the LocationManager shadow and reads back the screen
 * text. The @Before setup launches the activity, grants fine location and enables the GPS
 * provider, so a test that wants location off has to disable it again. nmea and gga build
 * checksummed sentences and send hands them to the shadow. waitFor blocks on Screens.until until a
 * phrase is on screen, which is how each test knows a sentence has been handled before it asserts.
 */
package com.welrenix.starhand;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.GnssStatus;
import android.location.LocationManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The built-in receiver fed NMEA through Robolectric's LocationManager shadow. */
@RunWith(RobolectricTestRunner.class)
public class GpsTest {
    private MainActivity activity;
    private LocationManager location;

    @Before
    public void start() {
        activity = Screens.launch();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location = activity.getSystemService(LocationManager.class);
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** A sentence with its checksum. */
    static String nmea(String body) {
        int sum = 0;
        // The checksum is the XOR of every character between the $ and the *, written as two
        // uppercase hex digits; for the body "A" it is 0x41, giving "$A*41".
        for (char c : body.toCharArray()) sum ^= c;
        return String.format("$%s*%02X", body, sum);
    }

    static String gga(String time) {
        // The position is in degrees and minutes: 4807.038 N is 48 + 7.038/60 = 48.1173 and
        // 01131.000 E is 11 + 31/60 = 11.5166667, the values the tests expect; only the time field
        // varies.
        return nmea("GPGGA," + time + ",4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,");
    }

    private void send(String... sentences) {
        // Each sentence gets the CRLF line ending of NMEA and a timestamp of 0.
        for (String sentence : sentences) shadowOf(location).simulateNmeaMessage(sentence + "\r\n", 0);
    }

    private void openGpsTest() {
        Screens.click(activity, "Settings");
        Screens.click(activity, "GPS test");
        Screens.click(activity, "Start GPS diagnostics");
    }

    private void waitFor(String text) {
        Screens.until(() -> Screens.text(activity).contains(text));
    }

    @Test
    public void gpsTestShowsFixQualityAndSatellites() {
        openGpsTest();
        waitFor("Connected to built-in GNSS.");
        // The two GSV sentences are parts 1 and 2 of one report of 8 satellites, four in each; the
        // GSA marks a 3D fix with PDOP 2.5, HDOP 1.3 and VDOP 2.1.
        send(gga("123519.00"),
                nmea("GPRMC,123519.00,A,4807.038,N,01131.000,E,022.4,084.4,230394,003.1,W"),
                nmea("GPGSA,A,3,04,05,,09,12,,,24,,,,,2.5,1.3,2.1"),
                nmea("GPGSV,2,1,08,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45"),
                nmea("GPGSV,2,2,08,04,70,100,30,05,10,200,,09,,,22,24,50,010,40"),
                // A corrupted copy elsewhere: counted as a bad checksum, its position unused.
                "$GPGGA,123520.00,4000.000,N,01000.000,E,1,08,0.9,545.4,M,46.9,M,,*00");
        // The bad-checksum count comes from the last sentence in the batch, so the screen is read
        // only after that sentence has been counted.
        waitFor("Bad checksum: 1");
        String shown = Screens.text(activity);
        // Speed is 022.4 knots × 1.852 = 41.48 km/h, shown as 41.5; the HDOP shown is the GGA's
        // 0.9 rather than the GSA's 1.3, and the five valid sentences are all of those sent except
        // the corrupted one.
        for (String expected : new String[] {"Status: GPS fix (3D)", "UTC: 12:35:19.00", "Latitude: 48.1173000",
                "Longitude: 11.5166667", "Speed: 41.5 km/h", "Heading: 84.4°", "Altitude: 545.4 m",
                "Satellites used: 8", "In view: 8", "HDOP: 0.9   PDOP: 2.5", "VDOP: 2.1", "Valid sentences: 5",
                "~4.50 m estimated"})
            assertTrue(expected + "\n" + shown, shown.contains(expected));
        assertNotNull(Screens.find(activity, "Satellite sky plot, 8 in view"));
        assertNotNull(Screens.find(activity, "Satellite signal strength bars, 8 satellites"));

        Screens.click(activity, "Stop GPS diagnostics");
        waitFor("Stopped. Tap Start to connect to the receiver.");
        assertNotNull(Screens.find(activity, "Start GPS diagnostics"));
        Screens.click(activity, "Close");
        assertFalse(Screens.dialog().isShowing());
    }

    @Test
    public void satelliteStatusReplacesTheSentencesSatellites() {
        openGpsTest();
        waitFor("Connected to built-in GNSS.");
        send(nmea("GPGSV,1,1,01,01,40,083,46"));
        waitFor("In view: 1");
        // The first satellite has usedInFix true and the second false, so this status gives 2 in
        // view but 1 used, replacing the single satellite the GSV reported.
        GnssStatus status = new GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 7, 38, 45, 90, true, true, true, false, 0, false, 0)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 65, 0, 10, 200, false, false, false, false, 0, false, 0)
                .build();
        shadowOf(location).simulateGnssStatus(status);
        waitFor("In view: 2");
        assertTrue(Screens.text(activity).contains("Satellites used: 1"));
    }

    @Test
    public void locationOffAsksToEnableIt() {
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        openGpsTest();
        assertTrue(Screens.text(activity).contains("Enable Location in Android Settings to use built-in GNSS."));
        assertNotNull(Screens.find(activity, "Start GPS diagnostics"));
    }

    @Test
    public void acquireStoresAFreshFixOnTheDraft() {
        long id = activity.store.create("", "Example Customer");
        activity.draftId = id;
        activity.navigate("notes");
        assertTrue(Screens.text(activity).contains("Latitude: ?"));
        Screens.click(activity, "Acquire GPS");
        waitFor("Connected to built-in GNSS.");
        // A fix from before the tap does not count.
        send(gga("123518.00"));
        waitFor("UTC: 12:35:18.00");
        // The second tap starts the acquisition; two fixes after it still leave the store without
        // coordinates, and the third, at 12:35:21, is the one saved.
        Screens.click(activity, "Acquire GPS");
        send(gga("123519.00"), gga("123520.00"));
        waitFor("UTC: 12:35:20.00");
        assertEquals(null, activity.store.coordinates(id));
        send(gga("123521.00"));
        waitFor("Position saved: 48.117300, 11.516667");
        // The 1e-6 tolerance covers 11 + 31/60 = 11.5166666…, which differs from 11.516667 by
        // about 3e-7.
        assertArrayEquals(new double[] {48.1173, 11.516667}, activity.store.coordinates(id), 1e-6);
        Screens.click(activity, "Save and go back");
        String notes = Screens.text(activity);
        assertTrue(notes, notes.contains("Latitude: 48.117300") && notes.contains("Longitude: 11.516667"));
    }
}
