/*
 * Answers two device questions: whether an active network is connected, and which identifier to
 * use for the device. The identifier is the telephony id when READ_PHONE_STATE is granted, else
 * the build serial, else CrashConfig.DEVICE_IDENTIFIER.
 */
package unnamed;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.regex.Pattern;

public class NetworkUtils {

    private final static Pattern hexPattern = Pattern.compile("[0-9a-f]+", Pattern.CASE_INSENSITIVE);

    public static boolean isConnectedToNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean networkAvailable = false;
        // A missing connectivity service and the lack of an active network both give false.
        if (manager != null) {
            NetworkInfo networkInfo = manager.getActiveNetworkInfo();
            if (networkInfo != null && (networkInfo.isConnected())) {
                networkAvailable = true;
            }
        }
        return networkAvailable;
    }

    @SuppressLint("HardwareIds")
    public static String getDeviceId(Context context) {
        String deviceId = getPhoneDeviceId(context);
        // A null or empty telephony id falls through to the serial, and an empty serial to the
        // configured value.
        if (!TextUtils.isEmpty(deviceId)){
            return deviceId;
        }
        String serial = Build.SERIAL;
        if (!TextUtils.isEmpty(serial))
            return serial;
        return CrashConfig.DEVICE_IDENTIFIER;
    }

    @SuppressLint("HardwareIds")
    private static String getPhoneDeviceId(Context context) {
        int permission = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);
        // Without the permission the id is not requested and null is returned.
        if (permission == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager.getDeviceId();
        }
        return null;
    }

}
