/*
 * Answers whether the device's lock screen is up by asking the system keyguard service.
 */
package unnamed;

import android.app.KeyguardManager;
import android.content.Context;

public class DeviceUtils {

    /**
     * Whether the lock screen is showing.
     */
    public static boolean isDeviceLocked(Context context) {
        KeyguardManager keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        // A missing keyguard service counts as unlocked.
        return keyguardManager != null && keyguardManager.isKeyguardLocked();
    }
}
