/*
 * Handles the reader's one-byte reply after a swipe request. It waits for the reply and returns
 * null after cancellation, failure or timeout, reporting the timeout to the listener. Otherwise it
 * returns a Runnable for the caller to run, which either starts a WaitForSwipeTask or reports the
 * timeout message.
 */
package unnamed;

public class SwipeCardCommand extends AcomCommand {

    private ReaderCore.Device device;
    private final ReaderMessageListener listener;

    public SwipeCardCommand(ReaderCore.Device dev) {
        super(dev.getAcomManager());
        this.device = dev;
        this.listener = dev.getuniMagReaderMsg();
    }

    @Override
    public Type getType() {
        return Type.Command;
    }


    @Override
    protected Runnable waitForSwipeAck() {
        DebugLog.i(TAG, "To Receive ACK for swipe");
        AcomReceiver.Result result = receiveResponse(new byte[1], 3.0);
        if (result.isCanceledOrFailed()) {
            return null;
        }
        if (result.isTimedOut()) {
            listener.onReceiveMsgTimeout("Timeout error. Please try again after 10 seconds.");
            return null;
        }
        final byte[] response;
        // An unparsed reply leaves a zero byte, which is not 0x06, so the Runnable reports the
        // timeout message.
        if (result.isParsed()) {
            response = result.data.get(0);
        } else
            response = new byte[1];

        return new Runnable() {
            @Override
            public void run() {
                if (response[0] == 0x06) { // Receive ACK
                    listener.onReceiveMsgToSwipeCard();
                    device.getAcomManager().task_setAndStart(new WaitForSwipeTask(device, 10.0));
                } else {
                    listener.onReceiveMsgTimeout("Timeout error. Please try again after 10 seconds.");
                }
            }
        };
    }
}
