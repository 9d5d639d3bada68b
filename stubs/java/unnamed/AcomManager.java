/*
 * Stand-in for the card reader layer's command manager: holds the device's input (its
 * AcomReceiver) and runs one task at a time, each on its own thread.
 */
package unnamed;

public class AcomManager {
    final AcomReceiver receiver = new AcomReceiver();
    Runnable task;
    private Thread taskThread;

    /**
     * Makes the task the current one, cancelling the one still running, and starts it.
     */
    public synchronized void task_setAndStart(Runnable task) {
        if (taskThread != null) {
            taskThread.interrupt();
        }
        this.task = task;
        taskThread = new Thread(task, "AcomTask");
        taskThread.setDaemon(true);
        taskThread.start();
    }
}
