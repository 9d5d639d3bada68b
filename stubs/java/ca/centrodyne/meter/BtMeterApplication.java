/*
 * Stand-in for the Centrodyne meter SDK's ca.centrodyne.meter.BtMeterApplication: keeps the
 * chosen meter and the link to it. There is no meter device here: a test or run plays one with
 * simulateMeter / simulateReading / removeSimulatedMeter, and the link answers through the local
 * broadcasts the SDK sends:
 * - "centrodyne.connect" (extra "android.bluetooth.device.extra.DEVICE"), once the meter service is
 *   started: "centrodyne.connectionChanged" with "CONNECTION_STATE" 1 (connecting), then 2
 *   (connected) when a meter is there at that address, else 0 (not connected);
 * - enableMeter and getMeterStatus: "centrodyne.receivedMeterState" with the current "ACTIVE_STATE",
 *   "TOTAL_FARE", "RATE", "FARE", "EXTRAS" (fares in hundredths); an enabled meter also sends it on
 *   each change. Any command without a connected meter answers "CONNECTION_STATE" 0.
 * The meter and the stored address live as long as the process; the link, as long as the
 * application given to BtMessageFactory.init.
 */
package ca.centrodyne.meter;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import ca.centrodyne.meter.enums.MeterState;

public class BtMeterApplication {
    private static final BtMeterApplication instance = new BtMeterApplication();

    private final BroadcastReceiver connectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            BluetoothDevice device = intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
            if (serviceStarted && device != null) {
                connect(device.getAddress());
            }
        }
    };

    private Context context;
    private String storedMeterAddress;
    private String storedDeviceName;
    private boolean serviceStarted;

    private String simulatedAddress;
    private MeterState state = MeterState.VACANT;
    private int totalFare;
    private int rate;
    private int fare;
    private int extras;

    private String connectedAddress;
    private boolean enabled;

    public static BtMeterApplication getAppInstance() {
        return instance;
    }

    public synchronized boolean isMeterConnected() {
        return connectedAddress != null;
    }

    public synchronized String getStoredMeterAddress() {
        return storedMeterAddress;
    }

    public synchronized void setStoredMeterAddress(String address) {
        storedMeterAddress = address;
    }

    public synchronized void setStoredDeviceName(String name) {
        storedDeviceName = name;
    }

    /**
     * From now on "centrodyne.connect" requests are served.
     */
    public synchronized void startMeterService() {
        serviceStarted = true;
    }

    /**
     * A meter is switched on at the address, vacant with no fare.
     */
    public synchronized void simulateMeter(String address) {
        simulatedAddress = address;
        simulateReading(MeterState.VACANT, 0, 0, 0, 0);
    }

    /**
     * The meter's state and fares change; an enabled, connected meter reports them.
     */
    public synchronized void simulateReading(MeterState state, int totalFare, int rate, int fare, int extras) {
        this.state = state;
        this.totalFare = totalFare;
        this.rate = rate;
        this.fare = fare;
        this.extras = extras;
        if (enabled && connectedAddress != null) {
            sendMeterState();
        }
    }

    /**
     * The meter is switched off: a link to it drops.
     */
    public synchronized void removeSimulatedMeter() {
        simulatedAddress = null;
        if (connectedAddress != null) {
            connectedAddress = null;
            enabled = false;
            sendConnectionState(0);
        }
    }

    /**
     * A new application starts without a link.
     */
    synchronized void init(Context context) {
        Context appContext = context.getApplicationContext();
        if (this.context != appContext) {
            this.context = appContext;
            connectedAddress = null;
            enabled = false;
            LocalBroadcastManager.getInstance(appContext).registerReceiver(connectReceiver, new IntentFilter("centrodyne.connect"));
        }
    }

    synchronized void enableMeter(boolean enable) {
        if (connectedAddress == null) {
            sendConnectionState(0);
            return;
        }
        enabled = enable;
        if (enable) {
            sendMeterState();
        }
    }

    synchronized void sendMeterState() {
        if (connectedAddress == null) {
            sendConnectionState(0);
            return;
        }
        Intent intent = new Intent("centrodyne.receivedMeterState");
        intent.putExtra("ACTIVE_STATE", state.getValue());
        intent.putExtra("TOTAL_FARE", totalFare);
        intent.putExtra("RATE", rate);
        intent.putExtra("FARE", fare);
        intent.putExtra("EXTRAS", extras);
        send(intent);
    }

    private synchronized void connect(String address) {
        if (address.equals(connectedAddress)) {
            return;
        }
        connectedAddress = null;
        enabled = false;
        sendConnectionState(1);
        if (address.equals(simulatedAddress)) {
            connectedAddress = address;
            sendConnectionState(2);
        } else {
            sendConnectionState(0);
        }
    }

    private void sendConnectionState(int connectionState) {
        send(new Intent("centrodyne.connectionChanged").putExtra("CONNECTION_STATE", connectionState));
    }

    private void send(Intent intent) {
        if (context != null) {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }
}
