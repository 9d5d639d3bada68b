/*
 * Exercises the service's dispatch session under Robolectric: the buzz heartbeat, reconnects after
 * dropped or stale connections, queued and timed-out requests, sign-out paths, forced updates and
 * settings pushed by the server. Each test signs in through AppHost and records bus events as
 * short strings. It checks those alongside what the test dispatch received and what the service
 * stored in driver.db through BookingStore. One test swaps RxJava's schedulers for a TestScheduler
 * so its request timeouts advance only when the test moves the clock.
 */
package com.mivitra.taxidriver.client.core.service;

import static org.junit.Assert.*;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.gson.Gson;
import com.mivitra.taxidriver.AppHost;
import com.squareup.otto.Subscribe;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import unnamed.*;

@RunWith(RobolectricTestRunner.class)
public class QUPServiceSessionTest {
    private static final String PHONE = "+17805550100";
    /**
     * Each entry is either "event:message:code" for a SocketEvent, the status plus whether its
     * JSON holds Job true for an Operation, or "config".
     */
    private final List<String> events = new ArrayList<>();
    private AppHost host;
    private QUPService qup;
    private BookingStore store;

    @Before
    public void setUp() throws Exception {
        host = new AppHost().start();
        signIn();
        store = BookingStore.getInstance(host.app);
        qup.eventBus.register(new Object() {
            @Subscribe public void on(SocketEvent e) { events.add(e.getEvent() + ":" + e.getMessage() + ":" + e.getCode()); }
            // Gson serializes the Operation, so "2false" means status 2 with no Job field set to
            // true.
            @Subscribe public void on(Operation o) { events.add(o.getStatus() + new Gson().toJson(o).contains("Job\":true")); }
            @Subscribe public void on(ConfigChangedEvent e) { events.add("config"); }
        });
    }

    @After
    public void tearDown() {
        host.stop();
    }

    private void signIn() throws Exception {
        qup = host.signIn("tappcar", PHONE, "driver123");
    }

    private boolean seen(String event) throws Exception {
        return host.waitFor(() -> events.contains(event), 15000);
    }

    private void signedOut() throws Exception {
        assertTrue(host.waitFor(() -> !qup.isConnectToServer(), 15000));
        assertNull(store.getUserInfo());
    }

    private String query(String sql) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(host.app.getDatabasePath("driver.db").getPath(), null, 1);
        // A string containing a space runs as SQL, while a bare name reads that row's value from
        // Driver, so query("joinQueue") runs SELECT value FROM Driver WHERE name = 'joinQueue'.
        // The result is the first column of the first row, or null.
        try (Cursor c = db.rawQuery(sql.contains(" ") ? sql : "SELECT value FROM Driver WHERE name = '" + sql + "'", null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            db.close();
        }
    }

    @Test
    public void buzzThenReconnectSendsQueued() throws Exception {
        JSONObject buzz = (JSONObject) host.dispatch.awaitReceived("buzz", 15000);
        // The heartbeat carries the app revision, the phone and device fields.
        assertEquals("4.6.2100 " + PHONE, buzz.getString("rv") + " " + buzz.getString("phone"));
        assertTrue(buzz.has("ime") && buzz.has("appName") && buzz.has("deviceToken"));
        // Dropping connections makes the service lose authentication, and requests made meanwhile
        // wait for the reconnect.
        host.dispatch.dropConnections();
        assertTrue(host.waitFor(() -> !qup.isAuthenticate, 20000));
        List<SocketResponse> answers = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            qup.callSocketAbstract(new SocketRequest(new JSONObject().put("limit", 1), "getMyTrips", (a, r) -> answers.add(r)));
        }
        qup.callSocketAbstract(new SocketRequest(new Object(), "agreement", null));
        assertTrue(host.dispatch.received("getMyTrips").isEmpty());
        assertTrue(seen("reconnect:null:0"));
        // The reconnect register carries verifyCode "1" and an x-request-id.
        JSONObject register = (JSONObject) host.dispatch.awaitReceived("register", 1);
        assertEquals("1", register.getString("verifyCode"));
        assertTrue(register.has("x-request-id"));
        // Of the two identical getMyTrips queued offline only one is sent and answered, and its
        // model holds one trip as its limit asked.
        assertTrue(host.waitFor(() -> answers.size() == 1, 15000));
        assertEquals(1, ((JSONArray) answers.get(0).getModel()).length());
        assertEquals(1, host.dispatch.received("getMyTrips").size());
        assertNotNull(host.dispatch.awaitReceived("agreement", 15000));
        // Once sent, a queued request is not sent again by the next reconnect.
        host.dispatch.dropConnections();
        assertTrue(host.waitFor(() -> !qup.isAuthenticate, 20000));
        qup.callSocketAbstract(new SocketRequest(new JSONObject().put("limit", 2), "getMyTrips", (a, r) -> answers.add(r)));
        assertTrue(host.waitFor(() -> answers.size() == 2, 15000));
        // This is expected to time out, with one second passing and no second agreement arriving.
        assertFalse(host.waitFor(() -> host.dispatch.received("agreement").size() > 1, 1000));
    }

    @Test
    public void backgroundRestartOutlivesUnansweredDriverInfo() throws Exception {
        List<Throwable> errors = new CopyOnWriteArrayList<>();
        TestScheduler clock = new TestScheduler();
        // Errors RxJava cannot deliver are collected here instead of being thrown, so the test can
        // check there were none.
        RxJavaPlugins.setErrorHandler(errors::add);
        // Timeouts on the computation scheduler fire only when the test advances clock, and io
        // work runs inline on the calling thread.
        RxJavaPlugins.setComputationSchedulerHandler(s -> clock);
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        try {
            store.addRVSSetting(new RvsSetting());
            host.dispatch.leaveUnanswered("getDriverInfo");
            int infos = host.dispatch.received("getDriverInfo").size();
            host.app.startService(new Intent(host.app, QUPService.class));
            host.startService();
            // The first try waits 20 s, each of the three retries 5 s; then the request fails.
            for (int sent = 1; sent <= 4; sent++) {
                // Expects infos + 1 through infos + 4 requests; advancing 20 s each round covers
                // both the first wait and each retry.
                int n = infos + sent;
                assertTrue(host.waitFor(() -> host.dispatch.received("getDriverInfo").size() == n, 15000));
                clock.advanceTimeBy(20, TimeUnit.SECONDS);
            }
            host.idle();
            // The request's final failure leaves no undeliverable RxJava error.
            assertEquals(new ArrayList<Throwable>(), errors);
        } finally {
            // Restores the default schedulers and error handler for later tests.
            RxJavaPlugins.reset();
        }
    }

    @Test
    public void refusedRestartThenReconnectRefreshesDriver() throws Exception {
        UserInfo user = store.getUserInfo();
        // The restart registers with the changed password, and the test waits for that second
        // register.
        user.setPassword("changed");
        store.addDriverInfo(user);
        host.app.startService(new Intent(host.app, QUPService.class));
        qup = (QUPService) host.startService();
        assertTrue(host.waitFor(() -> host.dispatch.received("register").size() == 2, 15000));
        user.setPassword("driver123");
        // With the password restored, the next reconnect fetches driver info once more.
        store.addDriverInfo(user);
        store.addRVSSetting(new RvsSetting());
        int infos = host.dispatch.received("getDriverInfo").size();
        host.dispatch.dropConnections();
        assertTrue(seen("reconnect:null:0"));
        assertTrue(host.waitFor(() -> host.dispatch.received("getDriverInfo").size() == infos + 1, 15000));
    }

    @Test
    public void stalePingReconnectsAndBuzzResumes() throws Exception {
        assertNotNull(host.dispatch.awaitReceived("buzz", 15000));
        Thread.sleep(1000);
        java.lang.reflect.Field lastPing = QUPService.class.getDeclaredField("lastPingTime");
        lastPing.setAccessible(true);
        // Backdating the private last-ping time by 50 s makes the service register again, after
        // which buzzes resume.
        lastPing.setLong(qup, System.currentTimeMillis() - 50000);
        int buzzes = host.dispatch.received("buzz").size();
        assertTrue(host.waitFor(() -> host.dispatch.received("register").size() == 2, 30000));
        assertEquals("1", ((JSONObject) host.dispatch.awaitReceived("register", 1)).getString("verifyCode"));
        assertTrue(host.waitFor(() -> host.dispatch.received("buzz").size() > buzzes + 1, 30000));
    }

    @Test
    public void reconnectRefusedWithCodeOrMessage() throws Exception {
        UserInfo user = store.getUserInfo();
        user.setPassword("changed");
        store.addDriverInfo(user);
        host.dispatch.dropConnections();
        // A wrong password on reconnect yields a reconnect event with code 6.
        assertTrue(seen("reconnect:null:6"));
        // After suspension, the server's message is posted as serverMsg and the driver is signed
        // out.
        host.dispatch.suspend(PHONE, "Call us");
        host.dispatch.dropConnections();
        assertTrue(seen("serverMsg:Call us:0"));
        signedOut();
    }

    @Test
    public void unansweredTimeOutAfterRetriesMode2NeedsSocket() throws Exception {
        Map<String, SocketResponse> answers = new ConcurrentHashMap<>();
        // Answers are keyed by action, as the assertions below rely on.
        SocketRequest sent = new SocketRequest(new JSONObject(), "busy", answers::put);
        SocketRequest queued = new SocketRequest(new JSONObject(), "getMyTrips", answers::put);
        SocketRequest direct = new SocketRequest(new JSONObject(), "getDriverInfo", answers::put);
        // setRetry is called three times on queued and twice on sent before either goes out.
        for (int i = 0; i < 3; i++) {
            queued.setRetry();
        }
        sent.setRetry();
        sent.setRetry();
        qup.callSocketAbstract(sent);
        // This service is only created, never signed in, so it has no socket.
        QUPService offline = Robolectric.buildService(QUPService.class).create().get();
        offline.callSocketAbstract(queued);
        direct.setMode(2);
        offline.callSocketAbstract(direct);
        // This is checked before any wait: mode 2 without a socket answers at once.
        assertEquals("Socket not connected", answers.get("getDriverInfo").getMessage());
        assertTrue(host.waitFor(() -> answers.size() == 3, 15000));
        assertEquals("Socket timeout", answers.get("getMyTrips").getMessage());
        assertEquals(answers.get("getMyTrips").getMessage(), answers.get("busy").getMessage());
        // The busy request reaches the dispatch twice and then gets the same timeout answer as the
        // queued one.
        assertEquals(2, host.dispatch.received("busy").size());
    }

    @Test
    public void logoutClearsDriverAndClosesSilently() throws Exception {
        store.addListBooking(Booking.getList(new JSONArray("[{\"bookId\":\"B9\",\"status\":1}]")));
        List<SocketResponse> answers = new ArrayList<>();
        SocketRequest logout = new SocketRequest(null, "logout", (a, r) -> answers.add(r));
        // With mode 7 the logout is sent; afterwards the driver is signed out, the callback
        // succeeds once and the stored booking is gone.
        logout.setMode(7);
        qup.callSocketAbstract(logout);
        assertNotNull(host.dispatch.awaitReceived("logout", 15000));
        signedOut();
        assertTrue(answers.size() == 1 && answers.get(0).isSuccess());
        assertFalse(store.isNotEmpty());
    }

    @Test
    public void kickOutsSignOutCodelessAsksPassword() throws Exception {
        // duplicatedAccount signs the driver out with no kick-out code.
        host.dispatch.push("duplicatedAccount", null);
        assertTrue(seen("duplicatedAccount:null:0"));
        signedOut();
        AppSettings settings = AppSettings.getInstance(host.app);
        for (String code : new String[]{"ban", null}) {
            signIn();
            // Resets the password flag so the assertion below sees only this kick-out's effect.
            settings.addFleetCodeAndPasswordSetting("tappcar", false, false);
            // putOpt skips a null code, so the second round sends a kick-out with no code field,
            // and only that round leaves the password flag set.
            host.dispatch.push("doAnything", new JSONObject().put("action", "kickOut").putOpt("code", code));
            assertTrue(seen("doAnything:" + code + ":0"));
            signedOut();
            assertEquals(code == null, settings.isPassword());
        }
    }

    @Test
    public void forceUpdateOnlyWhenOlderThanSupported() throws Exception {
        // The first revision equals the app's own 4.6.2100 from the buzz test, and across all
        // three pushes exactly one event arrives, a reconnect with code 7.
        for (String rev : new String[]{"4.6.2100", "4.6.999", "4.10"}) {
            host.dispatch.push("forceUpdate", new JSONObject().put("minRevSupport", rev));
        }
        assertTrue(seen("reconnect:null:7"));
        assertEquals(1, events.size());
    }

    @Test
    public void changeConfigDrvStoredQueueLeft() throws Exception {
        store.setJoinQueue(true);
        host.dispatch.push("changeConfigDrv", new JSONObject("{carHailing:false,licensePlate:false,standInQueue:"
                + "false,hardwareMeter:true,format24Hour:false,multipleOptions:2,googleAddress:0,showEnterCard:false,"
                + "arrive:{value:9,isLimited:false}}"));
        assertTrue(seen("config"));
        // The columns are in select order: carHailing false, licensePlate false, standInQueue
        // false, hardwareMeter true, format24Hour false, multipleOptions 2, googleAddress 0 and
        // showEnterCard false. Then come arrive's value 9 and isLimited false in A_value and
        // A_isLimited.
        assertEquals("falsefalsefalsetruefalse20false9false", query("SELECT carHailing||licensePlate||standInQueue"
                + "||hardwareMeter||format24Hour||multipleOptions||googleAddress||showEnterCard||A_value||A_isLimited FROM FleetInfo"));
        // The config push also clears the queue flag that was set to true above.
        assertEquals("false", query("joinQueue"));
    }

    @Test
    public void pushedSettingsAndStatusStored() throws Exception {
        store.setJoinQueue(true);
        host.dispatch.push("kickOutQueue", new JSONObject());
        host.dispatch.push("changeSettingVT", new JSONArray("[{vehicleType:Limo}]"));
        host.dispatch.push("changeSettingPayment", new JSONObject("{paymentClearanceHouses:[{type:voucher,isActive:true},"
                + "{type:cash,isActive:false}]}"));
        host.dispatch.push("getTokenMapProvider", new JSONObject().put("code", 1).put("tokenMapProvider", "fresh"));
        host.dispatch.push("getTokenMapProvider", new JSONObject().put("code", 0).put("tokenMapProvider", "no"));
        host.dispatch.push("unavailable", null);
        assertTrue(seen("bookOfftrue"));
        // The first two recorded events are config events.
        assertEquals(Arrays.asList("config", "config"), events.subList(0, 2));
        assertEquals("false", query("joinQueue"));
        assertEquals("[{\"vehicleType\":\"Limo\"}]", query("vehicleTypes"));
        // Only the active voucher method is kept: its type is "voucher" and the list holds one
        // entry.
        assertEquals("voucher1", store.getListPaymentMethod().get(0).getType() + store.getListPaymentMethod().size());
        // Only the token pushed with code 1 is saved, and the code 0 push leaves it unchanged.
        assertEquals("fresh", SharedPreferencesHelper.getSharedPreferences(host.app).getString(AppSettings.KEY_MAP_TOKEN, null));
        assertTrue(query("operation").contains("\"bookOff\""));
        host.dispatch.push("endShift", null);
        // endShift stores an operation with status "2" and no Job true.
        assertTrue(seen("2false"));
        assertTrue(query("operation").contains("\"status\":\"2\""));
    }
}
