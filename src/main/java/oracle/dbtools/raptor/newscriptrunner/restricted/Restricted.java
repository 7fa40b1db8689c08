package oracle.dbtools.raptor.newscriptrunner.restricted;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The restrict level from which a command is disabled.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Restricted {
    enum Level {
        NONE, R1, R2, R3, R4
    }

    /**
     * RUNTIME retention lets isDisabled read this from a listener's class.
     */
    Level level();
}
