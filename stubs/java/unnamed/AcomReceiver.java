/*
 * Stand-in for the card reader layer's receiver: the device's input. There is no reader here; a
 * test or run feeds in the bytes the reader sends (feed) or unplugs it (close).
 */
package unnamed;

import android.os.SystemClock;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AcomReceiver {
    private final LinkedBlockingQueue<Byte> input = new LinkedBlockingQueue<>();
    private volatile boolean closed;

    public void feed(byte... bytes) {
        for (byte b : bytes) {
            input.add(b);
        }
    }

    /**
     * The reader is unplugged: waits in progress and later ones fail.
     */
    public void close() {
        closed = true;
    }

    /**
     * Waits, at most the given seconds of uptime, until the buffer is full. An interrupted wait is
     * cancelled.
     */
    Result receive(byte[] buffer, double timeoutSeconds) {
        long deadline = SystemClock.uptimeMillis() + (long) (timeoutSeconds * 1000);
        int count = 0;
        while (count < buffer.length) {
            if (closed) {
                return new Result(Result.CANCELED_OR_FAILED, null);
            }
            Byte b;
            try {
                b = input.poll(10, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return new Result(Result.CANCELED_OR_FAILED, null);
            }
            if (b != null) {
                buffer[count++] = b;
            } else if (SystemClock.uptimeMillis() >= deadline) {
                return new Result(Result.TIMED_OUT, null);
            }
        }
        return new Result(Result.PARSED, Collections.singletonList(buffer.clone()));
    }

    public static class Result {
        static final int PARSED = 0;
        static final int TIMED_OUT = 1;
        static final int CANCELED_OR_FAILED = 2;

        public final List<byte[]> data;
        private final int status;

        Result(int status, List<byte[]> data) {
            this.status = status;
            this.data = data;
        }

        public boolean isCanceledOrFailed() {
            return status == CANCELED_OR_FAILED;
        }

        public boolean isTimedOut() {
            return status == TIMED_OUT;
        }

        public boolean isParsed() {
            return status == PARSED;
        }
    }
}
