/*
 * Prints the stack traces of caught exceptions to standard error, or to a given writer.
 */
package unnamed;

import java.io.PrintWriter;

/**
 * Where caught exceptions go.
 */
public class LogUtils {

    public static void printStackTrace(Throwable throwable) {
        throwable.printStackTrace();
    }

    public static void printStackTrace(Throwable throwable, PrintWriter writer) {
        throwable.printStackTrace(writer);
    }
}
