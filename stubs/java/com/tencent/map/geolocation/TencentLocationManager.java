/*
 * Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocationManager:
 * hands on to the framework LocationManager, network provider where the device has one, else
 * GPS, and passes each fix to the listener on the main thread.
 */
package com.tencent.map.geolocation;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class TencentLocationManager {
    private static TencentLocationManager instance;

    private final Context appContext;
    private final LocationManager locationManager;
    private final Map<TencentLocationListener, android.location.LocationListener> registered = new HashMap<>();

    private TencentLocationManager(Context appContext) {
        this.appContext = appContext;
        locationManager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * One manager per application.
     */
    public static synchronized TencentLocationManager getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        if (instance == null || instance.appContext != appContext) {
            instance = new TencentLocationManager(appContext);
        }
        return instance;
    }

    /**
     * Asking again for the same listener replaces its earlier request.
     */
    public synchronized void requestLocationUpdates(TencentLocationRequest request, final TencentLocationListener listener) {
        android.location.LocationListener previous = registered.remove(listener);
        if (previous != null) {
            locationManager.removeUpdates(previous);
        }
        String provider = locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)
                ? LocationManager.NETWORK_PROVIDER : LocationManager.GPS_PROVIDER;
        android.location.LocationListener forward = location -> listener.onLocationChanged(new TencentLocation(location), 0, "");
        registered.put(listener, forward);
        locationManager.requestLocationUpdates(provider, request.interval, 0f, forward, Looper.getMainLooper());
    }
}
