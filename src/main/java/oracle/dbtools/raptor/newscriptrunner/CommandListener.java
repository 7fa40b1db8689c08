package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.text.MessageFormat;

import oracle.dbtools.raptor.newscriptrunner.commands.Messages;

/**
 * A command of the script runner. The runner calls beginEvent, handleEvent (handleEventDisabled when the restrict
 * level disables the command) and endEvent for each statement that starts with a word the command is registered with.
 */
public abstract class CommandListener {
    /**
     * @return true when the command was handled
     */
    public abstract boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public abstract void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    public abstract void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd);

    /**
     * Called instead of handleEvent when the restrict level disables the command.
     */
    public boolean handleEventDisabled(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        ctx.write(MessageFormat.format(Messages.getString("COMMAND_DISABLED"), cmd.getSql().split("\\s+")[0]));
        return true;
    }

    /**
     * @return true when the first word of sql is name
     */
    protected boolean matches(String name, String sql) {
        String[] words = sql.trim().split("\\s+");
        return words.length > 0 && words[0].equalsIgnoreCase(name);
    }
}
