/*
 * Logs whatever throwable it is given at severe level under this class; it neither rethrows nor
 * shows it.
 */
package oracle.dbtools.raptor.utils;

import oracle.dbtools.util.Logger;

/**
 * Where unexpected exceptions go.
 */
public class ExceptionHandler {
    private ExceptionHandler() {
    }

    public static void handleException(Throwable t) {
        Logger.severe(ExceptionHandler.class, t);
    }
}
