package oracle.dbtools.raptor.utils;

import oracle.dbtools.util.Logger;

import org.fusesource.jansi.internal.CLibrary;

/**
 * Wraps the native isatty call on standard input so that any failure is logged rather than propagated.
 */
public class IsATTYWrap {
    public static int isSTDINATTY() {
        // Defaults to 1 (a terminal) when the native call fails, so input is then treated as
        // interactive.
        int retVal = 1;
        try {
            retVal = CLibrary.isatty(0);
        } catch (Throwable t) {
            // catch all throwables as this calls into a native library
            Logger.info(IsATTYWrap.class, t);
        }
        return retVal;
    }
}
