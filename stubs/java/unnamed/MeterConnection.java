/*
 * Stand-in for the meter SDK's MeterConnection (a meter link for other builds of the app). No such
 * meter is there: once resumed, the link tells its listener, on the main thread, that no meter is
 * connected.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class MeterConnection {
    private final MeterListener listener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable reportNotConnected;
    private boolean started;

    public MeterConnection(Context context, MeterListener listener) {
        this.listener = listener;
        reportNotConnected = () -> this.listener.onCarChanged(null, "txghw_not_c");
    }

    public void startConnection() {
        started = true;
    }

    public void resumeConnection() {
        if (started) {
            mainHandler.post(reportNotConnected);
        }
    }

    public void destroyConnection() {
        started = false;
        mainHandler.removeCallbacks(reportNotConnected);
    }
}
