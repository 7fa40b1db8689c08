package oracle.dbtools.raptor.newscriptrunner.commands.show;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A command that answers SHOW for its aliases.
 */
public interface IShowCommand {
    String[] getShowAliases();

    /**
     * @return true when it showed something for cmd
     */
    boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    boolean needsDatabase();

    boolean inShowAll();
}
