/*
 * Prints the tool's version and build version as one formatted message. It is reachable through
 * SHOW under the alias "version", which is included in SHOW ALL and needs no database connection,
 * and also as a standalone command. Both paths format the same message key with the same two
 * values, so their output is identical.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.text.MessageFormat;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;
import oracle.dbtools.versions.SQLclVersion;

public class ShowVersion extends CommandListener implements IShowCommand {
    private static final String VERSION = "version";
    
    @Override
    public String[] getShowAliases() {
        // SHOW VERSION dispatches here through this alias, which is matched separately from the
        // standalone command text checked in handleEvent.
        return new String[]{"version"};
    }
    
    @Override
    public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd)
    {
        ctx.write(MessageFormat.format(Messages.getString("ShowVersion.1"), 
                SQLclVersion.getSQLclVersion(), SQLclVersion.getSQLclBuildVersion()));
        // Returning true marks the SHOW request as handled.
        return true;
    }

    @Override
    public boolean needsDatabase() {
        return false;
    }
    
    @Override
    public boolean inShowAll() {
        return true;
    }
    
    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx,
            ISQLCommand cmd) {
        // The match ignores case and surrounding whitespace but not extra words, so "version x"
        // returns false and this listener declines the command, leaving it to other listeners.
        if(cmd.getSql().trim().equalsIgnoreCase("version")) {
            ctx.write(MessageFormat.format(Messages.getString("ShowVersion.1"),
                    SQLclVersion.getSQLclVersion(), SQLclVersion.getSQLclBuildVersion()));
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx,
            ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx,
            ISQLCommand cmd) {
    }

}
