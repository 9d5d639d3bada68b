package unnamed;

/**
 * A meter connection step: 11 connecting, 12 connected, 13 connect failed, with the meter's
 * name where known.
 */
public class HardwareEvent {
    private final int code;
    private String name;

    public HardwareEvent(int code) {
        this.code = code;
    }

    public HardwareEvent(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
