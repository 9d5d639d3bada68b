/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability: tells
 * which connection errors the user can fix.
 */
package com.google.android.gms.common;

public class GoogleApiAvailability {
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * Only a missing, outdated or disabled Play services app can be fixed by the user (installing,
     * updating or enabling it); an unavailable API cannot.
     */
    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }
}
