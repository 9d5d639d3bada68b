package unnamed;

/**
 * Receives the answer to a {@link SocketRequest}.
 */
public interface SocketListener {
    void onSocketAbstractResponse(String action, SocketResponse response);
}
