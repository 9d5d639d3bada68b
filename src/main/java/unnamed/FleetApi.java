package unnamed;

import java.util.Map;

import io.reactivex.Observable;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

/**
 * The fleet's REST calls made before sign-in.
 */
public interface FleetApi {

    /**
     * Posts {"fleetId": code}; the answer says whether the fleet exists (returnCode 200), is
     * active and how its drivers sign in.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/fleet/check")
    Observable<FleetResponse> checkFleetCode(@Body Map<String, String> data);

    /**
     * Posts {"fleetId": code, "phone": full phone}; returnCode 200 when the driver's password was
     * reset.
     */
    @Headers("Content-Type: application/json")
    @POST("/api/driver/resetPassword")
    Observable<FleetResponse> resetPassword(@Body Map<String, String> data);

    /**
     * The server's answer, parsed with Gson (field names are the JSON keys).
     */
    class FleetResponse {
        private int returnCode;
        private boolean isActive;
        private int regBy;
        private boolean password;
        private boolean smsVerifyDriver;

        public int getReturnCode() {
            return returnCode;
        }

        public boolean isActive() {
            return isActive;
        }

        public int getRegBy() {
            return regBy;
        }

        public boolean isPassword() {
            return password;
        }

        public boolean isSmsVerifyDriver() {
            return smsVerifyDriver;
        }
    }
}
