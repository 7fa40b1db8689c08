package oracle.dbtools.raptor.newscriptrunner;

/**
 * A command that has a HELP topic.
 */
public interface IHelp {
    /** @return the topic */
    String getCommand();

    String getHelp();

    boolean isSqlPlus();
}
