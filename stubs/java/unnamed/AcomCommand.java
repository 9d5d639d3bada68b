/*
 * Stand-in for the card reader layer's command base class (the reader device layer behind
 * SwipeCardCommand): a command reads the reader's answer through its manager's AcomReceiver.
 */
package unnamed;

public abstract class AcomCommand {
    protected final String TAG = getClass().getSimpleName();

    private final AcomManager acomManager;

    protected AcomCommand(AcomManager acomManager) {
        this.acomManager = acomManager;
    }

    public abstract Type getType();

    /**
     * Reads the reader's answer to the swipe command; returns what to run next, or null.
     */
    protected abstract Runnable waitForSwipeAck();

    /**
     * Fills the buffer from the device's input within the given seconds.
     */
    protected AcomReceiver.Result receiveResponse(byte[] buffer, double timeoutSeconds) {
        return acomManager.receiver.receive(buffer, timeoutSeconds);
    }

    public enum Type {
        Command
    }
}
