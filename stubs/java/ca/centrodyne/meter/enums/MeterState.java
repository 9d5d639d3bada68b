/*
 * Stand-in for the Centrodyne meter SDK's ca.centrodyne.meter.enums.MeterState: the meter's
 * state as sent under "ACTIVE_STATE" on "centrodyne.receivedMeterState".
 */
package ca.centrodyne.meter.enums;

public enum MeterState {
    VACANT(1),
    HIRED(2),
    TIME_OFF(3);

    private final int value;

    MeterState(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
