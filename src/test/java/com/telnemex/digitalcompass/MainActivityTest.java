/*
 * Checks MainActivity's compass screen on a Robolectric phone whose sensors SimulatedPhone adds
 * before each activity is built. The tests cover the first screen, the turning of accelerometer
 * and magnetometer readings into a heading at most once a second, and the error shown when only a
 * magnetometer exists. They also cover the share and more-apps menu items, which are read back as
 * the intents the activity started rather than by opening anything.
 */
package com.telnemex.digitalcompass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Sensor;
import android.net.Uri;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static MainActivity start() {
        // setup() carries the activity up to resumed and visible.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startShowsTitleDialAndButtons() {
        SimulatedPhone.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        SimulatedPhone.addSensor(Sensor.TYPE_ACCELEROMETER);
        MainActivity activity = start();

        assertEquals("Digital Compass", activity.getSupportActionBar().getTitle());
        ImageView dial = activity.findViewById(R.id.imageview);
        assertEquals(View.VISIBLE, dial.getVisibility());
        assertNotNull(dial.getDrawable());
        assertNotNull(((ImageView) activity.findViewById(R.id.arrowview)).getDrawable());
        assertEquals(View.GONE, activity.findViewById(R.id.webview).getVisibility());
        assertEquals("Save", ((Button) activity.findViewById(R.id.btnsave)).getText().toString());
        assertEquals("GPS", ((Button) activity.findViewById(R.id.gpsButton)).getText().toString());
        // The FirebaseAnalytics class here only logs events under that tag, so the app_open event
        // is read back from ShadowLog.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("app_open")));
    }

    @Test
    public void readingsTurnIntoHeadingAtMostOnceASecond() throws Exception {
        Sensor magnetometer = SimulatedPhone.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometer = SimulatedPhone.addSensor(Sensor.TYPE_ACCELEROMETER);
        MainActivity activity = start();
        TextView heading = activity.findViewById(R.id.textview);

        // lying flat; the first event opens the second with no field known yet
        SimulatedPhone.send(accelerometer, 0, 0, 9.81f);
        // Waits out that second, so the next event may update the heading.
        Thread.sleep(1100);
        // the field points to the left and down: the top of the phone faces east
        SimulatedPhone.send(magnetometer, -20, 0, -40);
        // The phone lies flat and the field has a leftward part and no forward part, so north lies
        // to the left of the top and the heading is 90°.
        assertEquals("90° East", heading.getText().toString());
        RotateAnimation turn = (RotateAnimation) activity.findViewById(R.id.imageview).getAnimation();
        // 270 is 360 − 90: the dial turns opposite the 90° heading.
        assertEquals(270f, (float) ReflectionHelpers.getField(turn, "mToDegrees"), 0f);

        // facing south within the same second: not shown yet
        SimulatedPhone.send(magnetometer, 0, -20, -40);
        assertEquals("90° East", heading.getText().toString());
    }

    @Test
    public void magnetometerWithoutPartnerShowsErrorAndHidesDial() {
        SimulatedPhone.addSensor(Sensor.TYPE_MAGNETIC_FIELD);
        MainActivity activity = start();

        assertEquals(activity.getString(R.string.errormsg),
                ((TextView) activity.findViewById(R.id.textview)).getText().toString());
        // INVISIBLE, not GONE: the hidden dial keeps its place in the layout.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.imageview).getVisibility());
    }

    @Test
    public void shareAppOpensChooserWithNameAndStoreLink() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.menu_item_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent under EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("Digital Compass", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)
                .contains("https://play.google.com/store/apps/details?id=com.telnemex.digitalcompass"));
    }

    @Test
    public void moreAppsOpensTheStorePage() {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.moreapp);

        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // A VIEW intent on the developer's store page, which whichever app handles the link opens.
        assertEquals(Uri.parse("https://play.google.com/store/apps/dev?id=YOUR_DEVELOPER_ID"), view.getData());
    }
}
