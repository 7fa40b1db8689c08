package oracle.dbtools.raptor.newscriptrunner.restricted;

/**
 * The restrict level the runner runs at (-R n).
 */
public class RunnerRestrictedLevel {
    public enum Level {
        NONE, R1, R2, R3, R4
    }

    private RunnerRestrictedLevel() {
    }

    /**
     * @return true when a command annotated with restricted is disabled at level
     */
    public static boolean isDisabled(Level level, Restricted restricted) {
        return restricted != null && restricted.level() != Restricted.Level.NONE
                && level.ordinal() >= restricted.level().ordinal();
    }
}
