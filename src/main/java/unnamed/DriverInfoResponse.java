package unnamed;

import com.google.gson.Gson;

import java.util.List;

/**
 * The getDriverInfo reply: the fleet's settings, the driver, the operation and the vehicle
 * types (Gson field names are the JSON keys).
 */
public class DriverInfoResponse {
    private FleetInfo fleetInfo;
    private UserInfo userInfo;
    private Operation operation;
    private List<VehicleType> vehicleTypes;

    public static DriverInfoResponse get(Object model) {
        return new Gson().fromJson(String.valueOf(model), DriverInfoResponse.class);
    }

    public FleetInfo getFleetInfo() {
        return fleetInfo;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    public Operation getOperation() {
        return operation;
    }

    public List<VehicleType> getVehicleTypes() {
        return vehicleTypes;
    }
}
