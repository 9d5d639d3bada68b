/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices (API and
 * FusedLocationApi). The fused provider is replaced by the framework LocationManager's GPS
 * provider, so a fix set on the device reaches the listener.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {
    public static final Api API = new Api();
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static class FusedLocationProviderApi {
        private final Map<LocationListener, android.location.LocationListener> registered = new HashMap<>();

        /**
         * The GPS provider's last known fix, or null.
         */
        public Location getLastLocation(GoogleApiClient client) {
            return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        /**
         * Fixes go to the listener on the main thread. Asking again for the same listener
         * replaces its earlier request.
         */
        public synchronized void requestLocationUpdates(GoogleApiClient client, LocationRequest request, final LocationListener listener) {
            LocationManager locationManager = locationManager(client);
            android.location.LocationListener previous = registered.remove(listener);
            if (previous != null) {
                locationManager.removeUpdates(previous);
            }
            android.location.LocationListener forward = listener::onLocationChanged;
            registered.put(listener, forward);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval,
                    request.smallestDisplacement, forward, Looper.getMainLooper());
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
