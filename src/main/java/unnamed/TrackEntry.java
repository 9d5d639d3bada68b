package unnamed;

/**
 * A recorded point of a trip's track, listed in the drop-off GPS report.
 */
public class TrackEntry {
    private final double lat;
    private final double lng;
    private final String time;

    public TrackEntry(double lat, double lng, String time) {
        this.lat = lat;
        this.lng = lng;
        this.time = time;
    }

    @Override
    public String toString() {
        return lat + "," + lng + " | Time :" + time;
    }
}
