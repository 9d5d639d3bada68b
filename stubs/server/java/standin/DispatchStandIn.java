// Stand-in for the fleet's dispatch server: a socket.io server (netty-socketio, the 1.x client's
// protocol) on a free loopback port. It answers the driver app's requests from fleet-data.json,
// records every payload it receives, and can push any server event to the connected drivers.
package standin;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class DispatchStandIn {
    /** The events the app emits. Each is recorded (and acked where the app asks for an ack). */
    private static final String[] EVENTS = {"register", "registerUsername", "getDriverInfo", "getMyTrips",
            "logout", "agreement", "chat", "ack", "hwMeterStatus", "f1", "buzz", "disableMeter", "rqJob", "busy",
            "cancel", "complete", "payForHardWare"};
    /** Register refusals; 1 signs in. Each refusal carries a "msg". */
    static final int SEND_VERIFY_CODE = 3, WRONG_VERIFY_CODE = 4, NO_DRIVER = 5, WRONG_PASSWORD = 6, NO_FLEET = 7,
            SUSPENDED = 10;

    private final JSONObject data = loadData();
    private final ObjectMapper mapper = new ObjectMapper();
    private final Map<String, List<Object>> received = new HashMap<>();
    /** The driver signed in on each connection. */
    private final Map<UUID, JSONObject> sessions = new ConcurrentHashMap<>();
    /** The fleet's message to each suspended driver, by the phone's digits. */
    private final Map<String, String> suspended = new ConcurrentHashMap<>();
    /** The last verification code sent by SMS, by the phone's digits. */
    private final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private volatile boolean holdAcks;
    /** Events recorded but not answered, as a server that is slow to reply. */
    private final Set<String> unanswered = ConcurrentHashMap.newKeySet();
    private SocketIOServer server;
    private int port;

    public int start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        listen();
        return port;
    }

    private void listen() {
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        // A cold client under Robolectric can be slow to send its first packets.
        config.setFirstDataTimeout(30000);
        config.setUpgradeTimeout(30000);
        server = new SocketIOServer(config);
        for (String event : EVENTS) {
            server.addEventListener(event, Object.class, (client, payload, ack) -> onEvent(client, event, payload));
        }
        server.addDisconnectListener(client -> sessions.remove(client.getSessionId()));
        server.start();
    }

    public void stop() {
        close();
    }

    public String url() {
        return "http://127.0.0.1:" + port;
    }

    /** The payloads received under the event so far (JSONObject, JSONArray, String or number). */
    public List<Object> received(String event) {
        synchronized (received) {
            return new ArrayList<>(received.getOrDefault(event, new ArrayList<>()));
        }
    }

    /** Waits until the event has been received at least once; its last payload, or null after ms. */
    public Object awaitReceived(String event, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        synchronized (received) {
            while (!received.containsKey(event)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                received.wait(left);
            }
            List<Object> list = received.get(event);
            return list.get(list.size() - 1);
        }
    }

    /** Sends a server event to every connected driver; a null payload sends the event alone. */
    public void push(String event, Object payload) throws Exception {
        if (payload == null) {
            server.getBroadcastOperations().sendEvent(event);
        } else {
            server.getBroadcastOperations().sendEvent(event, toPlain(payload));
        }
    }

    /**
     * Closes every connection as a network loss would (the server goes down and comes back on the
     * same port), so the app's socket reconnects by itself.
     */
    public void dropConnections() {
        close();
        sessions.clear();
        listen();
    }

    /**
     * Netty's graceful shutdown takes seconds, so it runs in the background; this waits only until
     * the port is free. The connections close about two seconds later.
     */
    private void close() {
        Thread shutdown = new Thread(server::stop);
        shutdown.setDaemon(true);
        shutdown.start();
        for (int i = 0; i < 200 && !portFree(); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean portFree() {
        try (ServerSocket socket = new ServerSocket()) {
            socket.setReuseAddress(true);
            socket.bind(new InetSocketAddress("127.0.0.1", port));
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    /** While true, a driver's chat gets no "ack" back. */
    public void holdAcks(boolean hold) {
        holdAcks = hold;
    }

    /** From now on the event is recorded but gets no reply. */
    public void leaveUnanswered(String event) {
        unanswered.add(event);
    }

    /** The fleet suspends the driver: its next sign-ins are refused with the message. */
    public void suspend(String phone, String msg) {
        suspended.put(digits(phone), msg);
    }

    /** The last verification code texted to the phone (a driver of an SMS-verify fleet), or null. */
    public String smsSent(String phone) {
        return smsCodes.get(digits(phone));
    }

    private void onEvent(SocketIOClient client, String event, Object payload) throws Exception {
        Object json = payload == null ? null : new JSONTokener(mapper.writeValueAsString(payload)).nextValue();
        synchronized (received) {
            received.computeIfAbsent(event, key -> new ArrayList<>()).add(json);
            received.notifyAll();
        }
        if (unanswered.contains(event)) {
            return;
        }
        JSONObject reply = null;
        switch (event) {
            case "register":
            case "registerUsername":
                reply = register(client, (JSONObject) json, "registerUsername".equals(event));
                break;
            case "getDriverInfo":
                reply = driverInfo((JSONObject) json);
                break;
            case "getMyTrips":
                // Booking.getList reads a JSON array, so this reply is one.
                client.sendEvent(event, toPlain(trips(sessions.get(client.getSessionId()), (JSONObject) json)));
                break;
            case "logout":
                sessions.remove(client.getSessionId());
                reply = new JSONObject().put("returnCode", 1);
                break;
            case "agreement":
            case "buzz":
                reply = new JSONObject().put("returnCode", 1);
                break;
            case "hwMeterStatus":
                reply = new JSONObject().put("code", 1).put("status", ((JSONObject) json).getBoolean("status"));
                break;
            case "chat":
                // Delivered to the passenger: the "ack" event carries the chat's packet id.
                if (!holdAcks) {
                    client.sendEvent("ack", toPlain(new JSONObject().put("id", ((JSONObject) json).getString("id"))));
                }
                break;
        }
        if (reply != null) {
            client.sendEvent(event, toPlain(reply));
        }
    }

    /**
     * Signs the driver in by phone (or by username for registerUsername) within the fleet. A
     * password fleet checks the password. An SMS-verify fleet texts a code to a request without
     * "verifyCode" and then takes that code, or "1" from a device that verified before.
     */
    private JSONObject register(SocketIOClient client, JSONObject rq, boolean byUsername) throws JSONException {
        JSONObject fleet = find(data.getJSONArray("fleets"), "fleetId", rq.optString("fleetId"));
        if (fleet == null || !fleet.getBoolean("isActive")) {
            return refusal(NO_FLEET, "This fleet is unknown or not active");
        }
        JSONObject driver = byUsername ? findDriver(data, fleet.getString("fleetId"), "userName", rq.optString("username"))
                : findDriver(data, fleet.getString("fleetId"), "phone", rq.optString("phone"));
        if (driver == null) {
            return refusal(NO_DRIVER, "No driver with this " + (byUsername ? "username" : "phone number") + " in the fleet");
        }
        if (suspended.containsKey(digits(driver.getString("phone")))) {
            return refusal(SUSPENDED, suspended.get(digits(driver.getString("phone"))));
        }
        if (fleet.getBoolean("password") && !driver.getString("password").equals(rq.optString("password"))) {
            return refusal(WRONG_PASSWORD, "Wrong password");
        }
        if (fleet.getBoolean("smsVerifyDriver")) {
            String phone = digits(driver.getString("phone"));
            String code = rq.optString("verifyCode");
            if (code.isEmpty()) {
                smsCodes.put(phone, String.format("%04d", random.nextInt(10000)));
                return refusal(SEND_VERIFY_CODE, "A verification code was sent to " + driver.getString("phone"));
            }
            if (!code.equals("1") && !code.equals(smsCodes.get(phone))) {
                return refusal(WRONG_VERIFY_CODE, "Wrong verification code");
            }
        }
        sessions.put(client.getSessionId(), driver);
        return new JSONObject().put("returnCode", 1)
                .put("userInfo", userInfo(driver))
                .put("rvsSetting", fleet.getJSONObject("rvsSetting"))
                .put("currentRev", "4.6.2100")
                .put("imagesUrl", url() + "/images/")
                .put("tokenMapProvider", fleet.getString("tokenMapProvider"))
                .put("isDriver", true)
                .put("operation", operation(driver));
    }

    /** The fleet's settings (shared settings under the fleet's own), the driver, operation and vehicle types. */
    private JSONObject driverInfo(JSONObject rq) throws JSONException {
        JSONObject driver = find(data.getJSONArray("drivers"), "userId", rq.optString("userId"));
        if (driver == null) {
            return refusal(NO_DRIVER, "Unknown driver");
        }
        JSONObject fleet = find(data.getJSONArray("fleets"), "fleetId", driver.getString("fleetId"));
        JSONObject settings = new JSONObject(data.getJSONObject("settings").toString());
        JSONObject own = fleet.getJSONObject("settings");
        for (Iterator<String> keys = own.keys(); keys.hasNext(); ) {
            String key = keys.next();
            settings.put(key, own.get(key));
        }
        settings.put("fleetId", fleet.getString("fleetId")).put("name", fleet.getString("name"));
        return new JSONObject().put("returnCode", 1)
                .put("fleetInfo", settings)
                .put("userInfo", userInfo(driver))
                .put("operation", operation(driver))
                .put("vehicleTypes", fleet.getJSONArray("vehicleTypes"));
    }

    /** A page ("limit", "page") of the signed-in driver's bookings; empty when nobody signed in. */
    private JSONArray trips(JSONObject driver, JSONObject rq) throws JSONException {
        JSONArray page = new JSONArray();
        if (driver != null) {
            JSONArray bookings = driver.getJSONArray("bookings");
            int limit = rq.optInt("limit", 20);
            int from = rq.optInt("page", 0) * limit;
            for (int i = from; i < bookings.length() && i < from + limit; i++) {
                page.put(bookings.get(i));
            }
        }
        return page;
    }

    /** The driver as the app stores it: no password, no bookings. */
    private static JSONObject userInfo(JSONObject driver) throws JSONException {
        JSONObject user = new JSONObject();
        for (String key : new String[]{"userId", "fleetId", "phone", "phoneFormat", "userName", "name"}) {
            user.put(key, driver.get(key));
        }
        return user.put("agreement", true);
    }

    /** Booked in; the current bookings are those in progress (status 2 or 3). */
    private static JSONObject operation(JSONObject driver) throws JSONException {
        JSONArray current = new JSONArray();
        JSONArray bookings = driver.getJSONArray("bookings");
        for (int i = 0; i < bookings.length(); i++) {
            int status = bookings.getJSONObject(i).getInt("status");
            if (status == 2 || status == 3) {
                current.put(bookings.getJSONObject(i).getString("bookId"));
            }
        }
        return new JSONObject().put("status", "bookIn").put("isIgnoreJob", false).put("currentBook", current);
    }

    private static JSONObject refusal(int code, String msg) throws JSONException {
        return new JSONObject().put("returnCode", code).put("msg", msg);
    }

    /** The Maps and Lists netty-socketio sends as JSON, from org.json values. */
    private Object toPlain(Object json) throws Exception {
        if (json instanceof JSONObject || json instanceof JSONArray) {
            return mapper.readValue(json.toString(), Object.class);
        }
        return json;
    }

    static JSONObject loadData() {
        try (InputStream in = DispatchStandIn.class.getResourceAsStream("/standin/fleet-data.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("standin/fleet-data.json", e);
        }
    }

    static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).getString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** A driver of the fleet by userName, or by phone compared digit by digit. */
    static JSONObject findDriver(JSONObject data, String fleetId, String key, String value) throws JSONException {
        JSONArray drivers = data.getJSONArray("drivers");
        for (int i = 0; i < drivers.length(); i++) {
            JSONObject driver = drivers.getJSONObject(i);
            String own = driver.getString(key);
            boolean same = key.equals("phone") ? !digits(value).isEmpty() && digits(own).equals(digits(value)) : own.equals(value);
            if (same && driver.getString("fleetId").equals(fleetId)) {
                return driver;
            }
        }
        return null;
    }

    private static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("[^0-9]", "");
    }
}
