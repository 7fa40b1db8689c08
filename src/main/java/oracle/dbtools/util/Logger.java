/*
 * Static helpers log a message or throwable at SEVERE, INFO or FINE to the java.util.logging
 * logger named after the given class.
 */
package oracle.dbtools.util;

import java.util.logging.Level;

/**
 * Logging through java.util.logging, one logger a class.
 */
public class Logger {
    private Logger() {
    }

    public static void severe(Class<?> c, Throwable t) {
        // The throwable's own message is used, which may be null; the throwable itself goes along
        // for handlers to print.
        log(c, Level.SEVERE, t.getMessage(), t);
    }

    public static void info(Class<?> c, String msg) {
        log(c, Level.INFO, msg, null);
    }

    public static void info(Class<?> c, Throwable t) {
        log(c, Level.INFO, t.getMessage(), t);
    }

    public static void fine(Class<?> c, String msg) {
        log(c, Level.FINE, msg, null);
    }

    private static void log(Class<?> c, Level level, String msg, Throwable t) {
        // A null t logs the message alone.
        java.util.logging.Logger.getLogger(c.getName()).log(level, msg, t);
    }
}
