/*
 * Drives the service's Bluetooth meter handling under Robolectric against two simulated meters.
 * The first is a Pulsar reached through a shadow RFCOMM socket: the test reads the bytes the
 * service writes to it and feeds replies back. The second is a Centrodyne simulated through the
 * shared BtMeterApplication instance. Each test signs in through AppHost and records every event
 * the service posts on its bus. It then checks those events, the saved settings, the static
 * DriverActivity.currentHWStatus and the messages the test dispatch received. Meter requests go
 * through callSocketAbstract with a mode number, and the kick-out tests push a dispatch message
 * and check how sign-out waits on the meter.
 */
package com.mivitra.taxidriver.client.core.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Looper;

import com.mivitra.avedriver.R;
import com.mivitra.taxidriver.AppHost;
import com.mivitra.taxidriver.client.core.app.DriverActivity;
import com.squareup.otto.Subscribe;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.stream.Collectors;

import ca.centrodyne.meter.BtMeterApplication;
import ca.centrodyne.meter.enums.MeterState;
import unnamed.AppSettings;
import unnamed.HardwareEvent;
import unnamed.HardwareMessage;
import unnamed.HardwareStatusEvent;
import unnamed.MeterInfo;
import unnamed.SocketEvent;
import unnamed.SocketRequest;

@RunWith(RobolectricTestRunner.class)
public class MeterTest {
    /**
     * These are the Bluetooth addresses of the two test meters; PULSAR is backed by the shadow
     * device built in setUp, CENTRODYNE by simulateMeter.
     */
    private static final String PULSAR = "00:11:22:33:44:55", CENTRODYNE = "00:11:22:33:44:66";
    /**
     * Holds every event posted on the service bus, in posting order; it is cleared mid-test where
     * a later phase must see only its own events.
     */
    private final List<Object> events = new ArrayList<>();
    /**
     * Holds everything read so far from the meter socket's output; see written().
     */
    private final StringBuilder written = new StringBuilder();
    private AppHost host;
    private QUPService qup;
    private ShadowBluetoothSocket meter;
    /**
     * This is the shared instance from getAppInstance, so a simulated meter left on it would carry
     * into later tests; tearDown removes it.
     */
    private final BtMeterApplication centrodyne = BtMeterApplication.getAppInstance();

    public class Events {
        @Subscribe
        public void on(Object event) {
            events.add(event);
        }
    }

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start();
        qup = host.signIn("avisjordan", "+962791234567", "jordan1");
        qup.eventBus.register(new Events());
        // The sign-in's status (awaited by signIn) must be confirmed before the next goes out.
        Thread.sleep(500);
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(PULSAR);
        // The connect test expects this name back in the HardwareEvent.
        shadowOf(device).setName("Pulsar");
        // This is the shadow socket the test uses to read what the service writes to the meter and
        // to feed replies back.
        meter = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID()));
    }

    @After
    public void tearDown() {
        if (qup != null) {
            qup.disconnectHardware();
        }
        centrodyne.removeSimulatedMeter();
        // The flag is static, so without this reset the next test would start with the meter
        // reported as linked.
        DriverActivity.currentHWStatus = false;
        host.stop();
    }

    private void request(Object payload, String action, int mode) {
        // There is no callback, so results are observed only through bus events, socket traffic
        // and dispatch messages.
        SocketRequest request = new SocketRequest(payload, action, null);
        request.setMode(mode);
        qup.callSocketAbstract(request);
    }

    private String written() {
        try {
            // Reading drains the sink, so new bytes are appended to written and the whole history
            // is returned; repeated calls inside waitFor lose nothing. For example, if "|CE"
            // arrives in each of two reads, the second call returns "|CE|CE".
            byte[] bytes = new byte[meter.getOutputStreamSink().available()];
            meter.getOutputStreamSink().read(bytes, 0, bytes.length);
            return written.append(new String(bytes, StandardCharsets.US_ASCII)).toString();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private <T> T last(Class<T> type) {
        // The reduce keeps the later element of each pair, so the result is the last matching
        // event, or null when none matched.
        return type.cast(events.stream().filter(type::isInstance).reduce(null, (a, b) -> b));
    }

    private boolean sawReply(String reply, String command) {
        return events.stream().anyMatch(e -> e instanceof HardwareMessage && ((HardwareMessage) e).getReply().equals(reply)
                && ((HardwareMessage) e).getCommand().equals(command));
    }

    private List<Object> hwStatuses() {
        // Returns the status field of each hwMeterStatus message the dispatch received, in arrival
        // order.
        return host.dispatch.received("hwMeterStatus").stream().map(o -> ((JSONObject) o).opt("status")).collect(Collectors.toList());
    }

    private void connect(boolean pulsar, String address, int code) throws Exception {
        // Sends the Pulsar flag as payload and the address as action in mode 13, then waits up to
        // 5 s for a HardwareEvent with the given code. Events from earlier connects also match,
        // hence the clear calls in linkLostVersusConnectFailed.
        request(pulsar, address, 13);
        assertTrue(host.waitFor(() -> events.stream().anyMatch(e -> e instanceof HardwareEvent
                && ((HardwareEvent) e).getCode() == code), 5000));
    }

    private void kickOutInactive() throws Exception {
        host.dispatch.push("doAnything", new JSONObject().put("action", "kickOut").put("code", "inActive"));
    }

    private void assertSignedOut(Object meterDisabled) throws Exception {
        assertTrue(host.waitFor(() -> last(SocketEvent.class) != null, 20000));
        assertEquals("doAnything inActive", last(SocketEvent.class).getEvent() + " " + last(SocketEvent.class).getMessage());
        // A missing disableMeter is checked with only a 300 ms wait and an expected one with 2 s.
        // Its status must equal meterDisabled, where null means no message arrived.
        Object disabled = host.dispatch.awaitReceived("disableMeter", meterDisabled == null ? 300 : 2000);
        assertEquals(meterDisabled, disabled == null ? null : ((JSONObject) disabled).get("status"));
        // Sign-out ends with the server connection closed.
        assertTrue(host.waitFor(() -> !qup.isConnectToServer(), 15000));
    }

    @Test
    public void pulsarMeterLinksPollsAndAnswers() throws Exception {
        connect(true, PULSAR, 12);
        assertEquals("Pulsar", last(HardwareEvent.class).getName());
        assertEquals(PULSAR, AppSettings.getInstance(qup).getHWAddress());
        assertTrue(AppSettings.getInstance(qup).isHWPulsar());
        assertTrue(DriverActivity.currentHWStatus);
        // The wait result is not asserted; the list check below reports a timeout as a mismatch.
        host.waitFor(() -> hwStatuses().size() > 1, 15000);
        assertEquals(Arrays.asList(false, true), hwStatuses());
        long start = System.currentTimeMillis();
        assertTrue(host.waitFor(() -> written().equals("|CE|CE|CE"), 15000));
        // Three polls spanning more than 1.8 s show they are spaced in time, not sent back to
        // back.
        assertTrue(System.currentTimeMillis() - start > 1800);
        assertTrue(sawReply("|WR", "|CE"));
        // A reply fed in is recorded against the latest command written, here |CE.
        meter.getInputStreamFeeder().write("|XY".getBytes());
        assertTrue(host.waitFor(() -> sawReply("|XY", "|CE"), 15000));
        request("|AB12", null, 15);
        assertTrue(host.waitFor(() -> written().endsWith("|AB12"), 15000));
        // The exact match shows no further |CE went out between the third poll and the command
        // sent in mode 15.
        assertEquals("|CE|CE|CE|AB12", written());
        // After mode 14 with no payload, a Pulsar status event follows and both the flag and the
        // dispatch status turn false.
        request(null, null, 14);
        assertTrue(host.waitFor(() -> last(HardwareStatusEvent.class) != null, 15000));
        assertTrue(last(HardwareStatusEvent.class).isPulsar());
        assertFalse(DriverActivity.currentHWStatus);
        host.waitFor(() -> hwStatuses().size() > 2, 15000);
        assertEquals(Arrays.asList(false, true, false), hwStatuses());
    }

    @Test
    public void centrodyneMeterConnectsAndReportsStates() throws Exception {
        centrodyne.simulateMeter(CENTRODYNE);
        connect(false, CENTRODYNE, 12);
        assertEquals(host.app.getString(R.string.hw_centrodyne), last(HardwareEvent.class).getName());
        assertEquals(CENTRODYNE, AppSettings.getInstance(qup).getHWAddress());
        assertFalse(AppSettings.getInstance(qup).isHWPulsar());
        assertTrue(DriverActivity.currentHWStatus);
        // Runs queued main-looper work for 600 ms so the simulated meter's first report is
        // delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(5, last(MeterInfo.class).getCarStatus());
        // Money and extra come in hundredths: 1234 reads as 12.34 and 250 as 2.50.
        centrodyne.simulateReading(MeterState.HIRED, 1234, 0, 0, 250);
        host.idle();
        MeterInfo info = last(MeterInfo.class);
        assertEquals(12.34, info.getMoney(), 1e-9);
        assertEquals(2.50, info.getExtra(), 1e-9);
        assertEquals(3, info.getCarStatus());
        centrodyne.simulateReading(MeterState.TIME_OFF, 0, 0, 0, 0);
        host.idle();
        assertEquals(4, last(MeterInfo.class).getCarStatus());
    }

    @Test
    public void linkLostVersusConnectFailed() throws Exception {
        // With no simulated meter the connect posts no status event; the later phases show such
        // events only after an established link is lost.
        connect(false, CENTRODYNE, 13);
        assertNull(last(HardwareStatusEvent.class));
        centrodyne.simulateMeter(CENTRODYNE);
        connect(false, CENTRODYNE, 12);
        centrodyne.removeSimulatedMeter();
        assertTrue(host.waitFor(() -> last(HardwareStatusEvent.class) != null, 15000));
        assertFalse(last(HardwareStatusEvent.class).isPulsar());
        // The events are cleared so that last() below cannot return the Centrodyne status event.
        events.clear();
        connect(true, PULSAR, 12);
        // Closing the feeder ends the socket's input, and a Pulsar status event follows.
        meter.getInputStreamFeeder().close();
        assertTrue(host.waitFor(() -> last(HardwareStatusEvent.class) != null, 15000));
        assertTrue(last(HardwareStatusEvent.class).isPulsar());
        assertFalse(DriverActivity.currentHWStatus);
        events.clear();
        // Makes the next socket connect throw, so this Pulsar connect posts no status event.
        meter.setConnectException(new IOException("no meter"));
        connect(true, PULSAR, 13);
        assertNull(last(HardwareStatusEvent.class));
        assertFalse(DriverActivity.currentHWStatus);
    }

    @Test
    public void inactiveKickOutDisablesMeterOnReply() throws Exception {
        connect(true, PULSAR, 12);
        kickOutInactive();
        // The kick-out first writes |CD to the meter; a |AK reply then leads to disableMeter with
        // status true.
        assertTrue(host.waitFor(() -> written().contains("|CD"), 15000));
        meter.getInputStreamFeeder().write("|AK".getBytes());
        assertSignedOut(true);
    }

    @Test
    public void inactiveKickOutWithoutReply() throws Exception {
        connect(true, PULSAR, 12);
        kickOutInactive();
        long start = System.currentTimeMillis();
        assertSignedOut(false);
        // Without a reply the service waits more than 6 s before signing out, with disableMeter
        // status false.
        assertTrue(System.currentTimeMillis() - start > 6000);
        // Counts occurrences of |CD. A limit of -1 keeps trailing empty strings, so "|CD|CD|CD"
        // splits into four parts and gives 3, where a plain split would give zero parts and -1.
        assertEquals(3, written().split("\\|CD", -1).length - 1);
        // A reply after the wait ran out signs out no second time.
        meter.getInputStreamFeeder().write("|AK".getBytes());
        assertTrue(host.waitFor(() -> sawReply("|AK", "|CD"), 5000));
        assertEquals(1, events.stream().filter(e -> e instanceof SocketEvent).count());
    }

    @Test
    public void inactiveKickOutWithoutMeterSignsOutAtOnce() throws Exception {
        // No meter is linked, so no disableMeter arrives.
        kickOutInactive();
        assertSignedOut(null);
    }
}
