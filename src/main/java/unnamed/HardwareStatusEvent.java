package unnamed;

/**
 * The meter's link was lost: true for the Pulsar meter, false for the Centrodyne meter.
 */
public class HardwareStatusEvent {
    private final boolean pulsar;

    public HardwareStatusEvent(boolean pulsar) {
        this.pulsar = pulsar;
    }

    public boolean isPulsar() {
        return pulsar;
    }
}
