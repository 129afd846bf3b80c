/*
 * Builds MainActivity through visible() so its window is attached and laid out. It then gives the
 * activity one accelerometer reading and one magnetometer reading a second apart, draws the decor
 * view into a bitmap the size of the window, and writes that bitmap out.
 */
package com.telnemex.digitalcompass;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Sensor;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app as a launcher would, on a simulated phone with a magnetometer and an
 * accelerometer, and writes a PNG of its window: `mvn test -Dtest=StartApp`. Not part of the
 * tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Sensor magnetometer = SimulatedPhone.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometer = SimulatedPhone.addSensor(Sensor.TYPE_ACCELEROMETER);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class)
                .create().start().resume().visible().get();

        // the phone lies flat, its top facing north-east; its sensors report about once a second
        SimulatedPhone.send(accelerometer, 0, 0, 9.81f);
        // Waits just over a second, so the once-a-second limit does not hold back the heading.
        Thread.sleep(1100);
        // Equal leftward and forward parts put north 45° to the left of the top, which gives a 45°
        // heading.
        SimulatedPhone.send(magnetometer, -14, 14, -40);

        // lays the heading text out; Robolectric draws no view animation: the dial stays upright
        shadowOf(Looper.getMainLooper()).idle();
        View window = activity.getWindow().getDecorView();
        // These sizes are non-zero only once visible() has attached the window and it has been
        // laid out.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        File png = new File("target/digitalcompass.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality of 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }
}
