/*
 * Configures optional host services from system properties, registers the two content providers
 * under their authorities, binds the timer service and then launches whichever activity the
 * package's launch intent names. It lets the main looper run for about a second of wall time so
 * that results from background threads land, draws the window's decor view into a bitmap saved as
 * a PNG, and walks the view tree to print every visible, non-empty text.
 */
package com.sonyericsson.organizer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sonyericsson.extras.liveware.aef.registration.RegistrationProvider;
import com.sonyericsson.provider.customization.CustomizationProvider;
import com.velnenor.accuweather.AccuWeatherBroker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import weatherserver.WeatherServer;

/**
 * Starts the app under Robolectric as a launcher would, lets it run, and shows what is on screen:
 * a picture of the window in target/screen.png and the texts on the console. Not one of the tests:
 * the README's start command runs it. Optional settings: weather.data (a data file for the
 * stand-in weather server), customization.settings (a settings XML for the customization
 * provider), liveware.capabilities (paired accessories).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String weatherData = System.getProperty("weather.data");
        // With weather.data set, a local server is started from that file and its address is put
        // in the system property that the weather broker reads.
        if (weatherData != null) {
            System.setProperty(AccuWeatherBroker.SERVER_PROPERTY,
                    new WeatherServer(weatherData).getAddress());
        }
        String settings = System.getProperty("customization.settings");
        if (settings != null) {
            // The settings file is read whole and decoded as UTF-8 before the provider is
            // registered.
            CustomizationProvider.setSettings(new String(Files.readAllBytes(Paths.get(settings)),
                    StandardCharsets.UTF_8));
        }
        // Registering each provider under its authority lets content resolver queries for these
        // authorities reach it.
        Robolectric.setupContentProvider(CustomizationProvider.class,
                "com.sonyericsson.provider.customization");
        Robolectric.setupContentProvider(RegistrationProvider.class,
                "com.sonyericsson.extras.liveware.aef.registration");
        TestHost.bindTimerService();
        // the host's clock, which the framework's views read, shows the machine's time
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());

        // The launch intent comes from the package's manifest, so the activity started is
        // whichever one the launcher entry names; its class is loaded by the component's class
        // name.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class),
                launch).setup().get();
        // Twenty rounds of idling and 50 ms of sleep give about one second in which background
        // work can post its results to the main looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }

        View window = activity.getWindow().getDecorView();
        // The bitmap takes the size of the laid-out window; ARGB_8888 keeps full colour, and PNG
        // is lossless, so the quality argument of 100 has no effect.
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(),
                Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target directory must already exist, or opening the stream throws and the run fails.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launch.getComponent().getClassName()
                + "; picture in target/screen.png; texts on screen:");
        printTexts(window);
    }

    /**
     * Walks depth-first and returns at any view that is not shown, so a hidden group's texts are
     * never printed even when their own visibility is VISIBLE.
     */
    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
