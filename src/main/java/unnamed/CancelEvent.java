package unnamed;

/**
 * The cancelResult return code, posted on the bus.
 */
public class CancelEvent {
    private final int code;

    public CancelEvent(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
