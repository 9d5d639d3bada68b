// Stand-in for the fleet's REST server (JDK HttpServer on a free loopback port): the fleet-code
// check and the driver's password reset, answered from fleet-data.json, and the upload of
// diagnostic reports, which it keeps.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class RestStandIn {
    private final JSONObject data = DispatchStandIn.loadData();
    private final List<JSONObject> reports = new CopyOnWriteArrayList<>();
    private volatile int reportCode = 200;
    private HttpServer server;

    private interface Reply {
        JSONObject to(String body) throws Exception;
    }

    public int start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/api/fleet/check", exchange -> answer(exchange, this::checkFleet));
        server.createContext("/api/driver/resetPassword", exchange -> answer(exchange, this::resetPassword));
        server.createContext("/api/report/add", exchange -> answer(exchange, this::addReports));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The reports uploaded so far, one JSON object each. */
    public List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    /** The code the next report uploads are answered with (200 takes them). */
    public void setReportCode(int code) {
        reportCode = code;
    }

    /** {"fleetId": code}: 200 with how the fleet's drivers sign in, or 404 for an unknown code. */
    private JSONObject checkFleet(String body) throws Exception {
        String code = new JSONObject(body).optString("fleetId");
        JSONObject fleet = DispatchStandIn.find(data.getJSONArray("fleets"), "fleetId", code);
        if (fleet == null) {
            return new JSONObject().put("returnCode", 404);
        }
        return new JSONObject().put("returnCode", 200)
                .put("isActive", fleet.getBoolean("isActive"))
                .put("regBy", fleet.getInt("regBy"))
                .put("password", fleet.getBoolean("password"))
                .put("smsVerifyDriver", fleet.getBoolean("smsVerifyDriver"));
    }

    /** {"fleetId", "phone"}: 200 when the fleet has a driver with that phone, else 404. */
    private JSONObject resetPassword(String body) throws Exception {
        JSONObject request = new JSONObject(body);
        JSONObject driver = DispatchStandIn.findDriver(data, request.optString("fleetId"), "phone", request.optString("phone"));
        return new JSONObject().put("returnCode", driver != null ? 200 : 404);
    }

    /** A JSON array of reports: kept, and answered {"code": reportCode}. */
    private JSONObject addReports(String body) throws Exception {
        JSONArray array = new JSONArray(body);
        for (int i = 0; i < array.length(); i++) {
            reports.add(array.getJSONObject(i));
        }
        return new JSONObject().put("code", reportCode);
    }

    private void answer(HttpExchange exchange, Reply reply) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        int status = 200;
        byte[] answer;
        try {
            answer = reply.to(body).toString().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            status = 400;
            answer = "{\"returnCode\":400}".getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }
}
