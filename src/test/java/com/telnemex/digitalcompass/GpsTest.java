/*
 * Drives MainActivity's GPS mode under Robolectric: switching it on, waiting out the wait message,
 * feeding fixes, saving the shown position as a note and switching back. The GPS text and the note
 * list load into the same WebView, so page() reads whichever HTML was loaded last. LocationService
 * keeps its state in statics, so the @Before step clears them. fix() pushes a position through the
 * shadow LocationManager, then runs the main looper 10 s ahead so that the activity's refresh
 * redraws the page.
 */
package com.telnemex.digitalcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.hardware.Sensor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class GpsTest {

    private MainActivity activity;

    /** LocationService lives as long as the app's process: each test starts a new one. */
    @Before
    public void newProcess() {
        // Without this, a position left by an earlier test would show before any fix here.
        ReflectionHelpers.setStaticField(LocationService.class, "locationManager", null);
        ReflectionHelpers.setStaticField(LocationService.class, "location", null);
    }

    private String page() {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadData().data;
    }

    private void fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        // Covers one full 10 s refresh, so the page shows the new fix.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void gpsModeShowsEachFixAndSavesThePosition() throws Exception {
        // Both sensors are present, so the compass screen starts without its error.
        SimulatedPhone.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        SimulatedPhone.addSensor(Sensor.TYPE_ACCELEROMETER);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Button gps = activity.findViewById(R.id.gpsButton);

        gps.performClick();
        assertEquals("Compass", gps.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.imageview).getVisibility());
        assertTrue(page().contains("Waiting for the GPS position"));
        // Tries up to 100 rounds of 100 ms, about 10 s of real time, for the wait text to go.
        for (int i = 0; i < 100 && page().contains("Waiting"); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(page().contains("The position is not known yet."));
        activity.findViewById(R.id.btnsave).performClick();
        // With no position known, saving opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        fix(48.5, 2.25);
        assertTrue(page().contains("Latitude: 48.5\nLongitude: 2.25"));
        // The page follows the latest fix.
        fix(-33.75, 151.5);
        assertTrue(page().contains("Latitude: -33.75\nLongitude: 151.5"));

        activity.findViewById(R.id.btnsave).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_save).performClick();
        shadowOf(activity).clickMenuItem(R.id.viewsave);
        // The saved note holds the latest fix, not the first.
        assertTrue(page().contains("Latitude: -33.75\nLongitude: 151.5"));

        gps.performClick();
        assertEquals("GPS", gps.getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.imageview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.webview).getVisibility());

        // Leaving the app ends the 10 s refresh with the activity.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // ZERO means nothing is left queued on the main looper.
        assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
    }
}
