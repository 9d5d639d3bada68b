/*
 * Stand-in for the meter SDK's callback interface behind MeterConnection: what the meter reports
 * to the app.
 */
package unnamed;

public interface MeterListener {
    void onRideChanged(RideInfo rideInfo);

    /**
     * str "txghw_not_c" means no meter is connected; carInfo is then not given.
     */
    void onCarChanged(MeterInfo carInfo, String str);
}
