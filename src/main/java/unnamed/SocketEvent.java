package unnamed;

/**
 * A change of the dispatch session posted on the bus ("reconnect", "reconnecting",
 * "duplicatedAccount", "doAnything", "serverMsg", ...), with the server's message or a code.
 */
public class SocketEvent {
    private final String event;
    private String message;
    private int code;

    public SocketEvent(String event) {
        this.event = event;
    }

    public SocketEvent(String event, String message) {
        this.event = event;
        this.message = message;
    }

    public SocketEvent(String event, int code) {
        this.event = event;
        this.code = code;
    }

    public String getEvent() {
        return event;
    }

    public String getMessage() {
        return message;
    }

    public int getCode() {
        return code;
    }
}
