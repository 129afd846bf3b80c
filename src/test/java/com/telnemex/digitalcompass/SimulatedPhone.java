/*
 * Adds sensors to the application's SensorManager and delivers readings to its listeners through
 * Robolectric's shadow. Tests add sensors before building MainActivity, so the sensors exist when
 * it registers its listeners. send then calls each listener registered for that sensor.
 */
package com.telnemex.digitalcompass;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The sensors of the simulated phone that the tests and StartApp run MainActivity on. */
class SimulatedPhone {

    static Sensor addSensor(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        // From here on, getDefaultSensor for this type finds the sensor.
        shadowOf(sensorManager()).addSensor(sensor);
        return sensor;
    }

    /**
     * Values keep the sensor's own order, such as x, y, z for the accelerometer.
     */
    static void send(Sensor sensor, float... values) {
        shadowOf(sensorManager()).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build(), sensor);
    }

    private static SensorManager sensorManager() {
        return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * As on a phone, and unlike Robolectric's own shadow, a listener for a sensor that the phone
     * lacks (null) is refused. Named in robolectric.properties.
     */
    @Implements(SensorManager.class)
    public static class SensorManagerShadow extends ShadowSensorManager {
        @Implementation
        @Override
        protected boolean registerListener(SensorEventListener listener, Sensor sensor, int rate) {
            // Checks for null first, so super never stores a listener without a sensor.
            return sensor != null && super.registerListener(listener, sensor, rate);
        }
    }
}
