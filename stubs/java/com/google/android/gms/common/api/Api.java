/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api: an API that a
 * GoogleApiClient is built with (LocationServices.API).
 */
package com.google.android.gms.common.api;

public final class Api {
}
