package com.welrenix.starhand;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.welrenix.starhand.stubs.StarServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import stubs.WeatherService;

/**
 * The start: MainActivity from its launcher intent, with the stand-ins running, its first screen
 * written to target/starhand-start.png.
 */
@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    private WeatherService weather;
    private StarServer star;

    /** The stand-ins of stubs/ for the outside servers run while the app starts. */
    @Before
    public void startStandIns() throws Exception {
        weather = WeatherService.start();
        star = StarServer.start();
        // As an installed configuration's client.ini does, the sync settings name the STAR Server stand-in.
        StarConfiguration.preferences(RuntimeEnvironment.getApplication()).edit()
                .putString("sync_endpoint", star.endpoint).putString("sync_api_key", StarServer.API_KEY).commit();
    }

    @After
    public void stopStandIns() {
        star.stop();
        weather.close();
    }

    @Test
    public void startShowsHome() throws Exception {
        MainActivity activity = Screens.launch();
        View screen = activity.getWindow().getDecorView();
        screen.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        screen.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File("target/starhand-start.png");
        try (OutputStream output = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        }
        assertTrue(Screens.text(activity).contains("NEW INSPECTION"));
        assertTrue(png.length() > 0);
    }
}
