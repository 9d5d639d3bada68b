/*
 * Tests CrashReporter, which writes each event as a JSON ".report" file in the app's files
 * directory and uploads pending files when register runs, along with the device-id and TLS
 * helpers. reports and report read those files back; sendOnNextStart calls register with scheduler
 * hooks that make its upload finish before it returns, so the next assertion sees the result. The
 * tests check what a report holds, that a file survives no network and a server error but is
 * removed after an accepted upload, that register passes crashes on to the previous handler, and
 * how NetworkUtils picks a device id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.mivitra.taxidriver.AppHost;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

@RunWith(RobolectricTestRunner.class)
public class CrashReporterTest {

    private AppHost host;
    /**
     * The handler as it was before the test, restored in tearDown because register installs its
     * own process-wide handler.
     */
    private Thread.UncaughtExceptionHandler defaultHandler;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start();
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
        host.stop();
    }

    private List<JSONObject> reports() throws Exception {
        List<JSONObject> list = new ArrayList<>();
        // Reads every file ending in .report; a file that does not parse is skipped, as a report
        // may still be partly written.
        for (File file : host.app.getFilesDir().listFiles((dir, name) -> name.endsWith(".report"))) {
            try {
                list.add(new JSONObject(new String(Files.readAllBytes(file.toPath()))));
            } catch (JSONException halfWritten) {
            }
        }
        return list;
    }

    private JSONObject report(String event) throws Exception {
        for (JSONObject report : reports()) {
            // Returns the first report with this event, or null, so null means its file is gone.
            if (event.equals(report.optString("event"))) {
                return report;
            }
        }
        return null;
    }

    private void sendOnNextStart() {
        // The upload runs on the calling thread, so it has been answered when register returns.
        RxJavaPlugins.setNewThreadSchedulerHandler(s -> Schedulers.trampoline());
        CrashReporter.register(host.app, AppSettings.getInstance(host.app).getRestUrl());
        // Resets the hooks at once so later Rx work runs on normal threads again.
        RxJavaPlugins.reset();
    }

    @Test
    public void connectionIsReportedAndSentOnNextStart() throws Exception {
        // Signing in writes a connected report with version, package name, device id, fleet id, a
        // UTC time ending in Z and an info block.
        host.signIn("tappcar", "+17805550100", "driver123");
        JSONObject connected = report("connected");
        assertEquals("4.6.2100", connected.getString("version"));
        assertEquals(host.app.getPackageName(), connected.getString("from"));
        assertEquals(NetworkUtils.getDeviceId(host.app), connected.getString("ime"));
        assertEquals("tappcar", connected.getString("fleetId"));
        assertTrue(connected.getString("time").endsWith("Z"));
        JSONObject info = connected.getJSONObject("info");
        assertTrue(info.getBoolean("status"));
        assertTrue(info.has("osBuild") && info.has("osVersion") && info.has("uuid"));

        // After an accepted upload the server holds the event and its file is removed.
        sendOnNextStart();
        assertTrue(host.rest.reports().stream().anyMatch(r -> "connected".equals(r.optString("event"))));
        assertNull(report("connected"));
    }

    @Test
    public void reportsStayWithoutNetworkOrWhenServerRefuses() throws Exception {
        // A report with neither exception nor payload.
        CrashReporter.report("manualConnect", null, null);
        ConnectivityManager cm = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(NetworkUtils.isConnectedToNetwork(host.app));
        // Offline, register uploads nothing and the file stays.
        sendOnNextStart();
        assertEquals(0, host.rest.reports().size());
        assertNotNull(report("manualConnect"));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isConnectedToNetwork(host.app));
        // A 500 reply still leaves the attempt recorded on the server, but the file is kept for
        // the next start.
        host.rest.setReportCode(500);
        sendOnNextStart();
        assertTrue(host.rest.reports().stream().anyMatch(r -> "manualConnect".equals(r.optString("event"))));
        assertNotNull(report("manualConnect"));
    }

    @Test
    public void reportLeavesThePayloadItIsHandedAsItWas() throws Exception {
        JSONObject payload = new JSONObject().put("bookId", "VC7731");
        // The payload's keys are copied into info beside osBuild, osVersion and the exception's
        // stack trace, while the object handed in keeps only its own key.
        CrashReporter.report("sendChat", new IllegalStateException("late"), payload);
        assertEquals("{\"bookId\":\"VC7731\"}", payload.toString());
        JSONObject info = report("sendChat").getJSONObject("info");
        assertEquals("VC7731", info.getString("bookId"));
        assertTrue(info.has("osBuild") && info.has("osVersion") && info.has("stacktrace"));
    }

    @Test
    public void crashIsReportedAndHandedOn() throws Exception {
        AtomicReference<Throwable> handedOn = new AtomicReference<>();
        // The test handler is set before register so it is the handler register passes crashes on
        // to.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.set(e));
        sendOnNextStart();
        IllegalStateException crash = new IllegalStateException("boom");
        // Calls the installed handler directly instead of crashing a thread; it must write a crash
        // report with the trace and hand on the very same exception.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
        assertSame(crash, handedOn.get());
        String trace = report("crash").getJSONObject("info").getString("stacktrace");
        assertTrue(trace.contains("IllegalStateException: boom"));
    }

    @Test
    public void deviceIdFallsBackFromPhoneToSerialToStoredUuid() {
        // The stored UUID is 32 lowercase hex digits and stays the same across calls.
        String uuid = UuidHelper.getPersistentUUID(host.app);
        assertTrue(uuid.matches("[0-9a-f]{32}"));
        assertEquals(uuid, UuidHelper.getPersistentUUID(host.app));

        TelephonyManager tm = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setDeviceId("358240051111110");
        // Build.SERIAL is a static final field, so it is set by reflection.
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "SER123");
        shadowOf(host.app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With READ_PHONE_STATE granted the telephony device id wins; when denied, the serial is
        // used; with an empty serial the stored UUID is the fallback.
        assertEquals("358240051111110", NetworkUtils.getDeviceId(host.app));
        shadowOf(host.app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertEquals("SER123", NetworkUtils.getDeviceId(host.app));
        ReflectionHelpers.setStaticField(Build.class, "SERIAL", "");
        assertEquals(uuid, NetworkUtils.getDeviceId(host.app));
    }

    @Test
    public void tlsSocketsEnableOnlyTls12() throws Exception {
        // Connects to the local REST server's port, and TLS 1.2 must be the only protocol enabled
        // on the socket.
        try (Socket socket = new TlsSocketFactory().createSocket("127.0.0.1", URI.create(host.rest.url()).getPort())) {
            assertEquals(Arrays.asList("TLSv1.2"), Arrays.asList(((javax.net.ssl.SSLSocket) socket).getEnabledProtocols()));
        }
    }
}
