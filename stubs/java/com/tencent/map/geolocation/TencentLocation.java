/*
 * Stand-in for the Tencent location SDK's com.tencent.map.geolocation.TencentLocation: a fix,
 * here read from the framework Location that TencentLocationManager received.
 */
package com.tencent.map.geolocation;

import android.location.Location;

public class TencentLocation {
    private final Location location;

    TencentLocation(Location location) {
        this.location = location;
    }

    public String getProvider() {
        return location.getProvider();
    }

    public float getAccuracy() {
        return location.getAccuracy();
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public float getBearing() {
        return location.getBearing();
    }

    public double getAltitude() {
        return location.getAltitude();
    }

    /**
     * Elapsed realtime of the fix, in ms.
     */
    public long getElapsedRealtime() {
        return location.getElapsedRealtimeNanos() / 1000000L;
    }
}
