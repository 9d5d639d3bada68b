/*
 * Stand-in for the Centrodyne meter SDK's ca.centrodyne.meter.BtMessageFactory: the commands the
 * app sends to the meter, handed to the meter link kept by BtMeterApplication. Answers come back
 * as local broadcasts.
 */
package ca.centrodyne.meter;

import android.content.Context;

public class BtMessageFactory {

    /**
     * Gives the meter link the app's context for its broadcasts.
     */
    public static void init(Context context) {
        BtMeterApplication.getAppInstance().init(context);
    }

    public static void enableMeter() {
        BtMeterApplication.getAppInstance().enableMeter(true);
    }

    public static void disableMeter() {
        BtMeterApplication.getAppInstance().enableMeter(false);
    }

    public static void getMeterStatus() {
        BtMeterApplication.getAppInstance().sendMeterState();
    }
}
