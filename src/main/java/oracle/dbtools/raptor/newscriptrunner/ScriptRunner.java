/*
 * Runs script text by splitting it with ParseUtil and routing each command in turn. A lone "/"
 * reruns the SQL buffer, SQL and PL/SQL statements execute on the context's current connection,
 * and SHOW and HELP look through the registry's IShowCommand and IHelp listeners. EXIT and QUIT
 * set a flag that stops the remaining statements, and anything else is offered to the registry's
 * listeners. Every SQL statement replaces the SQL buffer, so "/" reruns the last statement run,
 * and each SQL statement run on a connection records its elapsed time in the TIMINGELAPSED
 * property. Failures are written to the context and reported as false, never thrown.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import oracle.dbtools.raptor.console.impl.ParseUtil;
import oracle.dbtools.raptor.newscriptrunner.commands.Messages;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;
import oracle.dbtools.raptor.utils.AnsiColorListPrinter;
import oracle.dbtools.raptor.utils.ListPrinter;

/**
 * Runs scripts: SQL and PL/SQL on the current connection, SHOW, HELP, / and the registered commands.
 */
public class ScriptRunner {
    private final ScriptRunnerContext ctx;
    private final CommandRegistry registry = CommandRegistry.getInstance();
    /**
     * Set by EXIT or QUIT and never cleared: run(String) stops before the next statement, and
     * callers check isExited.
     */
    private boolean exited;

    public ScriptRunner(ScriptRunnerContext ctx) {
        this.ctx = ctx;
    }

    /**
     * @return true when EXIT or QUIT ended the run
     */
    public boolean isExited() {
        return exited;
    }

    /**
     * Runs each statement of the script, until one exits.
     * @return false when a statement failed
     */
    public boolean run(String script) {
        boolean success = true;
        for (ISQLCommand cmd : ParseUtil.split(script)) {
            if (exited) {
                break;
            }
            // Uses &= rather than && so that every statement still runs after a failure;
            // statements that succeed, fail and succeed give false.
            success &= run(cmd);
        }
        return success;
    }

    /**
     * @return false when the statement failed
     */
    public boolean run(ISQLCommand cmd) {
        String[] words = cmd.getSql().split("\\s+");
        // The lowercased first word picks the built-in command, so "SHOW" and "show" act the same.
        String first = words[0].toLowerCase();
        try {
            // Only the exact text "/" counts, and it is checked before the statement type.
            if (cmd.getSql().equals("/")) {
                return runBuffer();
            }
            // Statements parsed as SQL or PL/SQL go to the database even when their first word
            // matches a built-in keyword.
            if (isSql(cmd)) {
                return runSql(cmd);
            }
            switch (first) {
            case "show":
                return show(cmd, words);
            case "help":
                return help(words);
            case "exit":
            case "quit":
                exited = true;
                return true;
            default:
                return dispatch(cmd);
            }
        } catch (RuntimeException e) {
            // Any RuntimeException from a handler becomes a written message (its toString when it
            // has no message) and a false result, so the rest of the script still runs.
            ctx.write((e.getMessage() != null ? e.getMessage() : e.toString()) + "\n");
            return false;
        }
    }

    private boolean isDisabled(Object listener) {
        return ctx.isDisabled(listener);
    }

    private static boolean isSql(ISQLCommand cmd) {
        return cmd.getStmtType() == SQLCommand.StmtType.G_C_SQL || cmd.getStmtType() == SQLCommand.StmtType.G_C_PLSQL;
    }

    /**
     * Offers cmd to the registry's listeners for it, in order: each gets beginEvent, then
     * handleEvent or handleEventDisabled when the context disables it, then endEvent even if it
     * declined. The first listener that returns true ends the search.
     */
    private boolean dispatch(ISQLCommand cmd) {
        Connection conn = ctx.getCurrentConnection();
        for (CommandListener listener : registry.getListeners(cmd)) {
            listener.beginEvent(conn, ctx, cmd);
            boolean handled = isDisabled(listener) ? listener.handleEventDisabled(conn, ctx, cmd)
                    : listener.handleEvent(conn, ctx, cmd);
            listener.endEvent(conn, ctx, cmd);
            if (handled) {
                return true;
            }
        }
        // The unknown-command message quotes at most the first 10 characters, so "describe
        // employees" is shown as "describe e".
        String start = cmd.getSql().length() > 10 ? cmd.getSql().substring(0, 10) : cmd.getSql();
        ctx.write(MessageFormat.format(Messages.getString("UNKNOWN_COMMAND"), start));
        return false;
    }

    /**
     * Collects the registry's listeners that implement IShowCommand and are not disabled, in
     * registry order, which decides which command answers a shared alias.
     */
    private List<IShowCommand> showCommands() {
        List<IShowCommand> shows = new ArrayList<IShowCommand>();
        for (CommandListener listener : registry.getListeners()) {
            if (listener instanceof IShowCommand && !isDisabled(listener)) {
                shows.add((IShowCommand) listener);
            }
        }
        return shows;
    }

    /**
     * Without an argument this writes the usage text. SHOW ALL runs every eligible command, and
     * any other argument goes to the first command with that alias, case-insensitively.
     */
    private boolean show(ISQLCommand cmd, String[] words) {
        if (words.length < 2) {
            ctx.write(Messages.getString("SHOW_USAGE"));
            return false;
        }
        Connection conn = ctx.getCurrentConnection();
        if (words[1].equalsIgnoreCase("all")) {
            // as SHOW <alias>, each alias is answered by the first command that has it
            Set<String> shown = new HashSet<String>();
            for (IShowCommand show : showCommands()) {
                // The first alias is the command's canonical name, and all of its aliases are
                // recorded. A later command whose first alias was already recorded is skipped: if
                // one command has aliases ERRORS and ERR, a later command named ERR is not run.
                String alias = show.getShowAliases()[0].toLowerCase();
                // Commands that need a database are skipped without a message when there is no
                // connection.
                if (show.inShowAll() && (conn != null || !show.needsDatabase()) && !shown.contains(alias)) {
                    Arrays.stream(show.getShowAliases()).map(String::toLowerCase).forEach(shown::add);
                    String text = "show " + alias;
                    // Each command gets a fresh "show <alias>" command, as if the user had typed
                    // it. Its result is ignored, and SHOW ALL always returns true.
                    show.handleShow(conn, ctx, new SQLCommand(SQLCommand.StmtType.G_C_SQLPLUS,
                            SQLCommand.StmtSubType.G_S_UNKNOWN, text, text, ""));
                }
            }
            return true;
        }
        for (IShowCommand show : showCommands()) {
            for (String alias : show.getShowAliases()) {
                if (alias.equalsIgnoreCase(words[1])) {
                    if (show.needsDatabase() && conn == null) {
                        ctx.write(Messages.getString("NOT_CONNECTED"));
                        return false;
                    }
                    if (show.handleShow(conn, ctx, cmd)) {
                        return true;
                    }
                    // A command that declines ends the alias loop for that command only, so a
                    // later command with the same alias still gets a chance.
                    break;
                }
            }
        }
        ctx.write(MessageFormat.format(Messages.getString("UNKNOWN_SHOW"), words[1]));
        return false;
    }

    /**
     * Walks the IHelp listeners. With a topic, the first whose command matches it
     * case-insensitively prints its help. Without one, the command names are collected into a
     * TreeSet, which sorts them and merges duplicates, then listed.
     */
    private boolean help(String[] words) {
        TreeSet<String> topics = new TreeSet<String>();
        for (CommandListener listener : registry.getListeners()) {
            if (listener instanceof IHelp) {
                IHelp help = (IHelp) listener;
                if (words.length > 1 && help.getCommand().equalsIgnoreCase(words[1])) {
                    ctx.write(help.getHelp());
                    return true;
                }
                topics.add(help.getCommand());
            }
        }
        if (words.length > 1) {
            ctx.write(MessageFormat.format(Messages.getString("NO_HELP"), words[1]));
            return false;
        }
        ctx.write(Messages.getString("HELP_TOPICS"));
        for (String topic : topics) {
            ctx.write("  " + topic + "\n");
        }
        return true;
    }

    /**
     * Re-splits the buffer and runs only its SQL and PL/SQL statements, skipping any other
     * commands. An empty buffer writes NOTHING_TO_RUN and fails.
     */
    private boolean runBuffer() {
        List<ISQLCommand> buffered = ParseUtil.split(ctx.getSQLPlusBuffer().getBuffer());
        if (buffered.isEmpty()) {
            ctx.write(Messages.getString("NOTHING_TO_RUN"));
            return false;
        }
        boolean success = true;
        for (ISQLCommand cmd : buffered) {
            if (isSql(cmd)) {
                success &= runSql(cmd);
            }
        }
        return success;
    }

    private boolean runSql(ISQLCommand cmd) {
        // The buffer is replaced before the connection check, so even a statement that fails or
        // finds no connection is what "/" will rerun.
        ctx.getSQLPlusBuffer().resetBuffer(cmd.getSql());
        Connection conn = ctx.getCurrentConnection();
        if (conn == null) {
            ctx.write(Messages.getString("NOT_CONNECTED"));
            return false;
        }
        // Timing starts only once a connection exists, so an unconnected statement leaves
        // TIMINGELAPSED unchanged.
        long start = System.currentTimeMillis();
        try (Statement stmt = conn.createStatement()) {
            // execute returns true when the first result is a ResultSet. PL/SQL always prints its
            // completion message, and other statements without rows print the update count.
            boolean hasRows = stmt.execute(cmd.getSql());
            if (cmd.getStmtType() == SQLCommand.StmtType.G_C_PLSQL) {
                ctx.write(Messages.getString("PLSQL_COMPLETED"));
            } else if (hasRows) {
                print(stmt.getResultSet());
            } else {
                ctx.write(MessageFormat.format(Messages.getString("ROWS_AFFECTED"), stmt.getUpdateCount()));
            }
            return true;
        } catch (SQLException e) {
            ctx.write(e.getMessage() + "\n");
            return false;
        } finally {
            // Done in finally, so the time is recorded after a SQLException as well as after
            // success.
            ctx.putProperty("TIMINGELAPSED", elapsed(System.currentTimeMillis() - start));
        }
    }

    /**
     * Buffers the whole result in memory before printing, because the printer needs every value to
     * size the columns. The first row holds the column labels, and JDBC columns are numbered from
     * 1.
     */
    private void print(ResultSet rs) throws SQLException {
        List<List<?>> rows = new ArrayList<List<?>>();
        ResultSetMetaData md = rs.getMetaData();
        Object[] row = new Object[md.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = md.getColumnLabel(i + 1);
        }
        rows.add(Arrays.asList(row));
        while (rs.next()) {
            row = new Object[md.getColumnCount()];
            for (int i = 0; i < row.length; i++) {
                row[i] = rs.getObject(i + 1);
            }
            rows.add(Arrays.asList(row));
        }
        // The colouring printer is used only when sql.format is exactly "ansiconsole", the value
        // SetSqlFormat stores by default.
        ListPrinter printer = "ansiconsole".equals(ctx.getProperty("sql.format")) ? new AnsiColorListPrinter()
                : new ListPrinter();
        printer.setScriptContext(ctx);
        printer.printListofList(ctx, rows);
    }

    /**
     * @return the time as HH:MM:SS.mmm
     */
    static String elapsed(long millis) {
        return String.format("%02d:%02d:%02d.%03d", millis / 3600000, millis / 60000 % 60, millis / 1000 % 60,
                millis % 1000);
    }
}
