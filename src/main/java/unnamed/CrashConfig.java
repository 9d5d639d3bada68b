package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * What every diagnostic report says about the app and the device, and where reports are kept.
 */
public class CrashConfig {

    public static String FILES_PATH;
    public static String APP_VERSION;
    public static String APP_VERSION_NAME;
    public static String APP_PACKAGE;
    public static String ANDROID_VERSION;
    public static String ANDROID_BUILD;
    public static String DEVICE_IDENTIFIER;
    public static String IME;

    public static void loadFromContext(Context context) {
        ANDROID_VERSION = Build.VERSION.RELEASE;
        ANDROID_BUILD = Build.DISPLAY;
        // Reports are read and deleted through the context's files directory.
        FILES_PATH = context.getFilesDir().getAbsolutePath();
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            APP_PACKAGE = packageInfo.packageName;
            APP_VERSION = String.valueOf(packageInfo.versionCode);
            APP_VERSION_NAME = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtils.printStackTrace(e);
        }
        // The stored identifier first: the device id falls back to it.
        DEVICE_IDENTIFIER = UuidHelper.getPersistentUUID(context);
        IME = NetworkUtils.getDeviceId(context);
    }
}
