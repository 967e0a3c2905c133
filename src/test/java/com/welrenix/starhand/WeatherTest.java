/*
 * Runs MainActivity under Robolectric against the local WeatherService, with each test's draft
 * placed at PORTLAND. One test turns on online weather, waits for a stored observation, then
 * checks the offer on a new inspection, the advice when the entered condition differs, and that a
 * fresh AdvancedWeather reuses the observation only at the same point. The other caps the service
 * at one request per 300 seconds and checks that no retry follows.
 */
package com.welrenix.starhand;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WeatherService;

/** Online weather for the open draft's position, from the weather service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {
    /**
     * KPDX is the service's nearest station here, about 10 km away, reporting 12.2 °C (54 °F) and
     * 14.8 km/h (9 mph) from 310° (NW).
     */
    private static final double[] PORTLAND = {45.5231, -122.6765};
    private static final String ONLINE = "Mostly Cloudy, 54°F, wind NW 9 mph";
    private WeatherService service;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        service = WeatherService.start();
        activity = Screens.launch();
        activity.draftId = activity.store.create("", "Example Customer");
        activity.store.saveCoordinates(activity.draftId, PORTLAND[0], PORTLAND[1], new String[7]);
    }

    @After
    public void stop() {
        // WeatherService always binds port 443, so an unclosed one would make the next test's
        // start wait and then fail.
        service.close();
    }

    private void enableOnlineWeather() {
        Screens.click(activity, "Settings");
        Screens.click(activity, "Advanced weather data");
    }

    @Test
    public void onlineWeatherIsOfferedAndAdvisedOnTheJobHeader() {
        enableOnlineWeather();
        // The observation arrives asynchronously after the setting is turned on, so the test polls
        // for the stored key.
        Screens.until(() -> activity.preferences().contains("weather_observation"));
        Screens.click(activity, "Back to Home");
        Screens.click(activity, "New inspection");
        Screens.until(() -> Screens.text(activity).contains("Online: " + ONLINE + " (tap to use)"));

        TextView field = activity.content.findViewWithTag("weather");
        field.performClick();
        ListAdapter choices = Screens.alert().getListView().getAdapter();
        // Pick "Rain" by its label rather than by its position in the list.
        for (int index = 0; index < choices.getCount(); index++)
            if (choices.getItem(index).equals("Rain")) shadowOf(Screens.alert()).clickOnItem(index);
        assertEquals("Rain", field.getText().toString());
        // The next poll finds the entered condition at odds with the online one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(shadowOf(Screens.alert()).getMessage().toString().contains("Online weather reports " + ONLINE));
        Screens.press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Mostly Cloudy", field.getText().toString());

        // The kept observation serves a new session near the same place only.
        AdvancedWeather restored = new AdvancedWeather(activity);
        assertEquals(ONLINE, restored.snapshot("rain", PORTLAND));
        // 46.0° lies about 53 km north of PORTLAND, so the entered value is returned instead.
        assertEquals("Rain", restored.snapshot("rain", new double[] {46.0, -122.6765}));
    }

    @Test
    public void rateLimitPostponesTheNextTry() throws Exception {
        service.limit(1, 300);
        enableOnlineWeather();
        // Station discovery passes; the station list is refused with Retry-After.
        Screens.until(() -> service.requests() == 2);
        // admit() reads System.currentTimeMillis, so real sleeps let background work finish, while
        // idleFor advances only the Looper's clock, by 30 seconds.
        Thread.sleep(300);
        Screens.idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        Thread.sleep(300);
        Screens.idle();
        assertEquals(2, service.requests());
        assertFalse(activity.preferences().contains("weather_observation"));
    }
}
