/*
 * Keeps one GPS position in static fields for the whole process. getLocationManager must run
 * first: it stores the context, registers a listener that overwrites the position on every fix,
 * and seeds it with the last known fix when there is one. getGPSInfo then formats that position as
 * a latitude line and a longitude line, or gives the not-known text before any fix. Until
 * getLocationManager has run, it has no context to read its strings from.
 */
package com.telnemex.digitalcompass;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

/**
 * The GPS position, shared by the whole app. Its text is read through the context last given,
 * so that it follows a language change.
 */
public class LocationService {

    private static Context context;
    private static LocationManager locationManager;
    private static Location location;

    private static final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location newLocation) {
            location = newLocation;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    /**
     * Starts GPS updates, each replacing the position kept, and begins with the last known one.
     */
    public static LocationManager getLocationManager(Context c) {
        context = c;
        locationManager = (LocationManager) c.getSystemService(Context.LOCATION_SERVICE);
        // Asks for at most one update a second, on any distance moved.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, listener);
        Location last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (last != null) {
            location = last;
        }
        return locationManager;
    }

    public static boolean isAvailable() {
        // True once getLocationManager has run, even before any fix.
        return locationManager != null;
    }

    public static String getGPSInfo() {
        if (location == null) {
            return context.getString(R.string.gps_unknown);
        }
        return context.getString(R.string.latitude) + ": " + location.getLatitude() + "\n"
                + context.getString(R.string.longitude) + ": " + location.getLongitude();
    }
}
