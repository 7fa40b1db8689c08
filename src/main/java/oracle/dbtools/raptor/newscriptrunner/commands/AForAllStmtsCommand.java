/*
 * Base listener for commands that carry a statement subtype but never claim a statement.
 * handleEvent always returns false, so the dispatching loop moves on to the next listener, and
 * beginEvent and endEvent do nothing. A subclass supplies the subtype at construction and reads it
 * through getStmtSubType.
 */
package oracle.dbtools.raptor.newscriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A command that handles no statement of its own.
 */
public abstract class AForAllStmtsCommand extends CommandListener {
    private final SQLCommand.StmtSubType subType;

    protected AForAllStmtsCommand(SQLCommand.StmtSubType subType) {
        this.subType = subType;
    }

    public SQLCommand.StmtSubType getStmtSubType() {
        return subType;
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        return false;
    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }
}
