package unnamed;

import android.os.Handler;

/**
 * Carries the reports of a {@link HardwareConnection} to the service's Handler: the message's
 * what is the report code, its obj the payload (device name, reply text or bytes written).
 */
public class HardwareHandler {

    private final Handler target;

    public HardwareHandler(Handler target) {
        this.target = target;
    }

    public void send(int what, Object obj) {
        target.obtainMessage(what, obj).sendToTarget();
    }
}
