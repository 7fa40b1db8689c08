/*
 * Stores the chosen output format in two context properties. sql.format holds the lowercased third
 * word, which ScriptRunner's print checks for ansiconsole, and sql.format.full holds the whole
 * word array, including any options.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * SET SQLFORMAT format [options]: how query results are printed. SET SQLFORMAT alone restores the default.
 */
public class SetSqlFormat extends CommandListener {
    private static final String DEFAULT = "set sqlformat ansiconsole";

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        String[] words = cmd.getSql().trim().split("\\s+");
        // With fewer than three words, the default command's words are used, so SET SQLFORMAT
        // alone sets ansiconsole.
        if (words.length < 3) {
            words = DEFAULT.split(" ");
        }
        // "SET SQLFORMAT CSV" stores "csv" here, while the array keeps the original case.
        ctx.putProperty("sql.format", words[2].toLowerCase());
        ctx.putProperty("sql.format.full", words);
        return true;
    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }
}
