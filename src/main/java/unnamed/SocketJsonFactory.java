package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.google.firebase.iid.FirebaseInstanceId;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the payloads sent to dispatch.
 */
public class SocketJsonFactory {
    /**
     * The register payload: fleet, the phone (or the username when the fleet registers by
     * username), the password where there is one, this device's token and id.
     */
    public static JSONObject getJSONAuthorise(UserInfo userInfo, boolean isUsername, Context context) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("fleetId", userInfo.getFleetId());
            if (isUsername) {
                obj.put("username", userInfo.getUserName());
            } else {
                obj.put("phone", userInfo.getPhone());
            }
            if (!TextUtils.isEmpty(userInfo.getPassword())) {
                obj.put("password", userInfo.getPassword());
            }
            String token = FirebaseInstanceId.getInstance().getToken();
            obj.put("deviceToken", token != null ? token : "");
            obj.put("ime", NetworkUtils.getDeviceId(context));
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
        return obj;
    }

    /**
     * Asks for a page of the driver's trips.
     */
    public static JSONObject getJSONGetListTrip(int limit, int page) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("limit", limit);
            obj.put("page", page);
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
        return obj;
    }

    /**
     * A chat packet to the passenger of a booking, under the packet id "id". A null message (an
     * ack of a received chat) is left out.
     */
    public static JSONObject getJSONSendMessage(String psgUserId, String psgFleetId, String bookId, String psgPhone, String message, String id, String bookFrom) {
        JSONObject obj = new JSONObject();
        try {
            obj.put("psgUserId", psgUserId);
            obj.put("psgFleetId", psgFleetId);
            obj.put("bookId", bookId);
            obj.put("psgPhone", psgPhone);
            obj.put("body", message);
            obj.put("id", id);
            obj.put("bookFrom", bookFrom);
        } catch (JSONException e) {
            LogUtils.printStackTrace(e);
        }
        return obj;
    }
}
