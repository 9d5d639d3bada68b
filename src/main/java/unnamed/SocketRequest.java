package unnamed;

import io.socket.client.Ack;

/**
 * A payload to emit under an action, with the listener that gets the answer. The mode picks how
 * QUPService.callSocketAbstract sends it. A request that times out is sent again a few times,
 * each after the retry delay, before its listener gets "Socket timeout".
 */
public class SocketRequest implements Ack {
    private static final int MAX_RETRY = 3;
    private static final long TIME_RETRY = 5000;

    private final Object object;
    private final String action;
    private final SocketListener listener;
    private int mode;
    private int retry;

    public SocketRequest(Object object, String action, SocketListener listener) {
        this.object = object;
        this.action = action;
        this.listener = listener;
    }

    public Object getObject() {
        return object;
    }

    public String getAction() {
        return action;
    }

    public SocketListener getListener() {
        return listener;
    }

    public int getMode() {
        return mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * True once the request has been sent again after a timeout.
     */
    public boolean hasRetry() {
        return retry > 0;
    }

    public long getTimeRetry() {
        return TIME_RETRY;
    }

    public boolean isOverRetry() {
        return retry >= MAX_RETRY;
    }

    public void setRetry() {
        retry++;
    }

    /**
     * The server's acknowledgement of the emit. Requests sent with a reply handler get their
     * answer there; a mode 1 request has none, so an ack that carries data answers its listener.
     */
    @Override
    public void call(Object... args) {
        if (mode == 1 && listener != null && args != null && args.length > 0) {
            listener.onSocketAbstractResponse(action, SocketResponse.success(args[0]));
        }
    }

    /**
     * Requests with the same action and payload are equal, so a request sent again replaces its
     * queued twin.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SocketRequest)) return false;
        SocketRequest other = (SocketRequest) o;
        return String.valueOf(action).equals(String.valueOf(other.action))
                && String.valueOf(object).equals(String.valueOf(other.object));
    }

    @Override
    public int hashCode() {
        return 31 * String.valueOf(action).hashCode() + String.valueOf(object).hashCode();
    }
}
