/*
 * Tests SwipeCardCommand's wait for the card reader's reply, using an AcomManager whose receiver
 * the test feeds bytes into and a listener that records what the reader reports. waitForSwipeAck
 * blocks until a reply or a timeout and returns the next step as a Runnable, or null; the tests
 * then check the listener calls and the task left in manager.task.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SwipeCardCommandTest {
    /**
     * Text the listener must receive when no reply comes in time.
     */
    private static final String TIMEOUT = "Timeout error. Please try again after 10 seconds.";

    private final AcomManager manager = new AcomManager();
    /**
     * A thread-safe list and a volatile flag, since the listener may be called on a thread other
     * than the test's.
     */
    private final List<String> timeouts = new CopyOnWriteArrayList<>();
    private volatile boolean swipeAsked;
    private SwipeCardCommand command;

    @Before
    public void setUp() {
        command = new SwipeCardCommand(new ReaderCore.Device(manager, new ReaderMessageListener() {
            @Override
            public void onReceiveMsgToSwipeCard() {
                swipeAsked = true;
            }

            @Override
            public void onReceiveMsgTimeout(String message) {
                timeouts.add(message);
            }
        }));
    }

    @After
    public void tearDown() {
        // Closes the receiver so nothing fed in one test can be read in the next.
        manager.receiver.close();
    }

    @Test
    public void ackAsksForSwipeAndWaitsTenSeconds() {
        // The byte is fed before the wait starts, so it is already waiting when waitForSwipeAck
        // reads.
        manager.receiver.feed((byte) 0x06);

        // Running the returned step asks for the swipe and installs a WaitForSwipeTask with a 10 s
        // limit; no timeout is reported.
        command.waitForSwipeAck().run();

        assertTrue(swipeAsked);
        assertTrue(timeouts.isEmpty());
        assertTrue(manager.task instanceof WaitForSwipeTask);
        assertEquals(10.0, ((WaitForSwipeTask) manager.task).timeoutSeconds, 0);
    }

    @Test
    public void noAnswerWithinThreeSecondsReportsTimeout() throws Exception {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        try {
            // Runs on a worker thread because waitForSwipeAck blocks while this thread advances
            // the clock.
            Future<Runnable> wait = executor.submit(command::waitForSwipeAck);
            // The device clock moves on in steps of 100 ms, without a real wait.
            long waitedMs = 0;
            // The 10 s cap ends the loop if the wait never returns; the 20 ms sleep gives the
            // worker time to see each clock step.
            while (!wait.isDone() && waitedMs < 10000) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                waitedMs += 100;
                Thread.sleep(20);
            }
            Runnable next = wait.get(5, TimeUnit.SECONDS);

            // The timeout must fire after 3 s of device time, within a 1 s window of steps, and
            // then return null, report the message, never ask for a swipe and leave no task.
            assertTrue("waited " + waitedMs + " ms", waitedMs >= 3000 && waitedMs < 4000);
            assertTrue(timeouts.contains(TIMEOUT));
            assertNull(next);
            assertFalse(swipeAsked);
            assertNull(manager.task);
        } finally {
            executor.shutdownNow();
        }
    }
}
