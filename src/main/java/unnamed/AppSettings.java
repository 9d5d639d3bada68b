/*
 * Reads and writes the app's stored settings in one SharedPreferences store, obtained from
 * SharedPreferencesHelper. Each getter reads the store on every call and falls back to a default.
 * Each add method writes with apply(), which updates the in-memory values at once and saves to
 * disk in the background. getInstance builds a new wrapper on every call, so instances hold no
 * state of their own.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings: the servers it talks to, the fleet chosen at sign-in and the meter it
 * pairs with.
 */
public class AppSettings {

    /**
     * These strings are the storage keys; renaming one makes the value stored under the old name
     * unreachable.
     */
    public static final String KEY_SERVER = "server";
    public static final String KEY_REST_URL = "restUrl";
    public static final String KEY_FLEET_CODE = "fleetCode";
    public static final String KEY_REG_BY = "regBy";
    public static final String KEY_PASSWORD = "isPassword";
    public static final String KEY_SMS_VERIFY_DRIVER = "isSmsVerifyDriver";
    public static final String KEY_IMAGES_URL = "imagesUrl";
    public static final String KEY_IS_DRIVER = "isDriver";
    public static final String KEY_MAP_TOKEN = "tokenMapProvider";
    public static final String KEY_HW_ADDRESS = "hwAddress";
    public static final String KEY_HW_PULSAR = "isHWPulsar";

    /**
     * These defaults apply while nothing is stored. The REST URL ends with a slash and the server
     * address does not.
     */
    public static final String DEFAULT_SERVER = "https://dispatch.server.example:443";
    public static final String DEFAULT_REST_URL = "https://dispatch.server.example:443/";

    private final SharedPreferences preferences;

    private AppSettings(Context context) {
        preferences = SharedPreferencesHelper.getSharedPreferences(context);
    }

    public static AppSettings getInstance(Context context) {
        return new AppSettings(context);
    }

    public String getServer() {
        return preferences.getString(KEY_SERVER, DEFAULT_SERVER);
    }

    /**
     * The REST base URL, also the server the diagnostic reports go to.
     */
    public String getRestUrl() {
        return preferences.getString(KEY_REST_URL, DEFAULT_REST_URL);
    }

    /**
     * {server, last fleet code}.
     */
    public String[] getTestingInfo() {
        // getFleetId reads the value stored under KEY_FLEET_CODE, so this pair is the server and
        // that stored code.
        return new String[]{getServer(), getFleetId()};
    }

    public void addRegBy(int regBy) {
        preferences.edit().putInt(KEY_REG_BY, regBy).apply();
    }

    public int getRegBy() {
        // This is 0 unless a value has been stored; SignInActivity treats 1 as username sign-in.
        return preferences.getInt(KEY_REG_BY, 0);
    }

    /**
     * All three values go into one edit, so they are applied together.
     */
    public void addFleetCodeAndPasswordSetting(String fleetCode, boolean isPassword, boolean isSmsVerifyDriver) {
        preferences.edit()
                .putString(KEY_FLEET_CODE, fleetCode)
                .putBoolean(KEY_PASSWORD, isPassword)
                .putBoolean(KEY_SMS_VERIFY_DRIVER, isSmsVerifyDriver)
                .apply();
    }

    public void addFleetCode(String fleetCode) {
        preferences.edit().putString(KEY_FLEET_CODE, fleetCode).apply();
    }

    public String getFleetId() {
        // This returns an empty string when no fleet has been chosen.
        return preferences.getString(KEY_FLEET_CODE, "");
    }

    public boolean isPassword() {
        return preferences.getBoolean(KEY_PASSWORD, false);
    }

    public boolean isSmsVerifyDriver() {
        return preferences.getBoolean(KEY_SMS_VERIFY_DRIVER, false);
    }

    /**
     * Writes the images URL, the driver flag and the map token; the value under KEY_PASSWORD is
     * not touched.
     */
    public void addPasswordSettingAndImageUrl(String imagesUrl, boolean isDriver, String tokenMapProvider) {
        preferences.edit()
                .putString(KEY_IMAGES_URL, imagesUrl)
                .putBoolean(KEY_IS_DRIVER, isDriver)
                .putString(KEY_MAP_TOKEN, tokenMapProvider)
                .apply();
    }

    public void addMapToken(String tokenMapProvider) {
        preferences.edit().putString(KEY_MAP_TOKEN, tokenMapProvider).apply();
    }

    /**
     * The next sign-in asks for the password.
     */
    public void addPasswordToggleSetting() {
        // This only ever sets true. In this class, only addFleetCodeAndPasswordSetting can store
        // false again.
        preferences.edit().putBoolean(KEY_PASSWORD, true).apply();
    }

    public void addHWAddress(String address, boolean isPulsar) {
        preferences.edit()
                .putString(KEY_HW_ADDRESS, address)
                .putBoolean(KEY_HW_PULSAR, isPulsar)
                .apply();
    }

    public String getHWAddress() {
        // This is null until addHWAddress stores an address, so callers must handle null.
        return preferences.getString(KEY_HW_ADDRESS, null);
    }

    public boolean isHWPulsar() {
        // This is false unless addHWAddress stored true.
        return preferences.getBoolean(KEY_HW_PULSAR, false);
    }
}
