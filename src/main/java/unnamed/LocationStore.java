/*
 * Saves the last location fix and the in-China flag to the app's shared preferences, through a
 * single instance bound to the application context.
 */
package unnamed;

import android.content.Context;
import android.location.Location;

/**
 * Keeps the last known location and whether the car is in China, in the app's shared preferences.
 */
public class LocationStore {
    public static final String KEY_LAST_LATITUDE = "lastKnowLatitude";
    public static final String KEY_LAST_LONGITUDE = "lastKnowLongitude";
    public static final String KEY_IN_CHINA = "isInChina";

    private static LocationStore instance;
    private final Context context;

    private LocationStore(Context context) {
        this.context = context;
    }

    public static synchronized LocationStore getInstance(Context context) {
        Context appContext = context.getApplicationContext();
        // A different application context causes a rebuild, so the cached instance always holds
        // the current application context and never an activity.
        if (instance == null || instance.context != appContext) {
            instance = new LocationStore(appContext);
        }
        return instance;
    }

    public void addLastKnowLocation(Location location) {
        // The coordinates are stored as strings, so readers must parse them back; apply() writes
        // to disk asynchronously.
        SharedPreferencesHelper.getSharedPreferences(context).edit()
                .putString(KEY_LAST_LATITUDE, String.valueOf(location.getLatitude()))
                .putString(KEY_LAST_LONGITUDE, String.valueOf(location.getLongitude()))
                .apply();
    }

    public void setIsInChina(boolean isInChina) {
        SharedPreferencesHelper.getSharedPreferences(context).edit()
                .putBoolean(KEY_IN_CHINA, isInChina)
                .apply();
    }
}
