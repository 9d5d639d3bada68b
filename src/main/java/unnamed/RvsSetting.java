package unnamed;

/**
 * Revision numbers of the driver's data on the server (fleet settings, driver, vehicle types).
 * A login reply carries the current ones; when they differ from the stored ones the driver's
 * data are fetched again.
 */
public class RvsSetting {
    private int fleetRev;
    private int driverRev;
    private int vehicleTypeRev;

    public boolean isChanged(RvsSetting stored) {
        return stored == null || fleetRev != stored.fleetRev || driverRev != stored.driverRev
                || vehicleTypeRev != stored.vehicleTypeRev;
    }
}
