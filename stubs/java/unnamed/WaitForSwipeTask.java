/*
 * Stand-in for the card reader layer's wait for a card swipe: waits up to its time for the swipe
 * to begin on the device's input, and reports a timeout to the reader's listener when none comes.
 * What the reader does with the card data lies outside this app.
 */
package unnamed;

public class WaitForSwipeTask implements Runnable {
    private final ReaderCore.Device device;
    final double timeoutSeconds;

    public WaitForSwipeTask(ReaderCore.Device device, double timeoutSeconds) {
        this.device = device;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public void run() {
        AcomReceiver.Result result = device.getAcomManager().receiver.receive(new byte[1], timeoutSeconds);
        if (result.isTimedOut()) {
            device.getuniMagReaderMsg().onReceiveMsgTimeout("Timeout error. Please swipe the card again.");
        }
    }
}
