/*
 * Stand-in for the card reader layer's log helper: hands on to android.util.Log.
 */
package unnamed;

import android.util.Log;

public class DebugLog {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
