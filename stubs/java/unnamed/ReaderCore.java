/*
 * Stand-in for the card reader layer's core: its Device ties the command manager to the listener
 * that hears from the reader.
 */
package unnamed;

public class ReaderCore {

    public static class Device {
        private final AcomManager acomManager;
        private final ReaderMessageListener uniMagReaderMsg;

        public Device(AcomManager acomManager, ReaderMessageListener uniMagReaderMsg) {
            this.acomManager = acomManager;
            this.uniMagReaderMsg = uniMagReaderMsg;
        }

        public AcomManager getAcomManager() {
            return acomManager;
        }

        public ReaderMessageListener getuniMagReaderMsg() {
            return uniMagReaderMsg;
        }
    }
}
