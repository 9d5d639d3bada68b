package unnamed;

/**
 * A vehicle type of the fleet, e.g. {"vehicleType": "Sedan"}.
 */
public class VehicleType {
    private String vehicleType;

    public String getVehicleType() {
        return vehicleType;
    }
}
