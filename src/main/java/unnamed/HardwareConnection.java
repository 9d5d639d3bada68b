package unnamed;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Bluetooth serial (RFCOMM) link to the Pulsar meter. Reports through the handler: 11 connecting
 * and 12 connected (device name), 13 connect failed, 14 connection lost, 21 a reply (text),
 * 22 a command written (bytes).
 */
public class HardwareConnection {

    public static final int STATE_NONE = 0;
    public static final int STATE_CONNECTING = 2;
    public static final int STATE_CONNECTED = 3;

    private static final UUID SERIAL_PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private final HardwareHandler handler;
    private final String address;
    private String name;
    private volatile int state = STATE_NONE;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    public HardwareConnection(HardwareHandler handler, String address) {
        this.handler = handler;
        this.address = address;
    }

    /**
     * Connects on a background thread, which then reads the meter's replies until the link ends.
     */
    public void connect() {
        state = STATE_CONNECTING;
        new Thread(() -> {
            BluetoothSocket s;
            InputStream in;
            try {
                BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
                handler.send(11, device.getName());
                s = device.createRfcommSocketToServiceRecord(SERIAL_PORT_UUID);
                synchronized (this) {
                    socket = s;
                }
                s.connect();
                in = s.getInputStream();
                synchronized (this) {
                    // A disconnect() while connecting ends the attempt.
                    if (socket != s) {
                        throw new IOException("Disconnected while connecting");
                    }
                    outputStream = s.getOutputStream();
                    state = STATE_CONNECTED;
                }
                handler.send(12, device.getName());
            } catch (Exception e) {
                LogUtils.printStackTrace(e);
                synchronized (this) {
                    state = STATE_NONE;
                    close();
                }
                handler.send(13, null);
                return;
            }
            byte[] buffer = new byte[1024];
            try {
                int bytes;
                while ((bytes = in.read(buffer)) >= 0) {
                    handler.send(21, new String(buffer, 0, bytes, StandardCharsets.US_ASCII));
                }
            } catch (IOException e) {
                LogUtils.printStackTrace(e);
            }
            synchronized (this) {
                // Only a link that is still this connection's counts as lost.
                if (socket == s) {
                    disconnect();
                }
            }
        }).start();
    }

    /**
     * Closes the link; a link that was up reports 14.
     */
    public synchronized void disconnect() {
        boolean wasConnected = state == STATE_CONNECTED;
        state = STATE_NONE;
        close();
        if (wasConnected) {
            handler.send(14, null);
        }
    }

    private void close() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                LogUtils.printStackTrace(e);
            }
        }
        socket = null;
        outputStream = null;
    }

    public int getState() {
        return state;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Writes the message's ASCII bytes to the meter; nothing is written while not connected.
     */
    public void sendAsciiMessage(String message) {
        OutputStream out;
        synchronized (this) {
            out = outputStream;
        }
        if (out == null) {
            return;
        }
        byte[] bytes = message.getBytes(StandardCharsets.US_ASCII);
        try {
            out.write(bytes);
            handler.send(22, bytes);
        } catch (IOException e) {
            LogUtils.printStackTrace(e);
        }
    }
}
