/*
 * Serves as the default uncaught exception handler. When a files path is configured it first
 * writes a "crash" report for the throwable. In both cases it then hands the same thread and
 * throwable to the handler it replaced.
 */
package unnamed;

import android.content.Context;

import java.lang.ref.WeakReference;

class CrashHandler implements Thread.UncaughtExceptionHandler {

    private Thread.UncaughtExceptionHandler previousHandler;
    private WeakReference<Context> contextRef;

    CrashHandler(WeakReference<Context> ctx, Thread.UncaughtExceptionHandler handler) {
        this.previousHandler = handler;
        this.contextRef = ctx;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (CrashConfig.FILES_PATH == null) {
            previousHandler.uncaughtException(thread, throwable);
        } else {
            CrashReporter.report("crash", throwable, null);
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}
