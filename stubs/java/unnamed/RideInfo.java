/*
 * Stand-in for the meter SDK's ride data that MeterListener.onRideChanged hands on; the app only
 * passes it along, so it has no members of its own here.
 */
package unnamed;

public class RideInfo {
}
