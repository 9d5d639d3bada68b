package com.mivitra.taxidriver.client.feature.notification;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Describes the device's network for the connection diagnostics.
 */
public class NetworkChangeReceiver
{
    /**
     * Gives the type name of the connected network ("WIFI", "MOBILE", ...), or "NONE" without one.
     */
    public static String getConnectivityStatus(Context context)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = manager != null ? manager.getActiveNetworkInfo() : null;
        if (networkInfo == null || !networkInfo.isConnected())
            return "NONE";
        return networkInfo.getTypeName();
    }
}
