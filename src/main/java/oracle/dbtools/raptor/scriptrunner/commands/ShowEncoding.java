/*
 * Answers SHOW ENCODING with the encoding held by the script runner context, and also serves as
 * the status bar component named "encoding" that shows the same value. The show path is handled
 * only when there is no current connection or the connection is an OracleConnection. A null
 * encoding is shown as an empty value in both places.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.console.StatusBarComponent;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.AForAllStmtsCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;
import oracle.dbtools.raptor.newscriptrunner.restricted.Restricted;
import oracle.jdbc.OracleConnection;

import org.jline.utils.AttributedString;

/**
 * Show the local encoding, also as a status bar component
 */

@Restricted(level = Restricted.Level.R4)
public class ShowEncoding extends AForAllStmtsCommand implements IShowCommand, StatusBarComponent {

    public ShowEncoding() {
        // Registers the command with the for-all-statements subtype passed to the superclass.
        super(SQLCommand.StmtSubType.G_S_FORALLSTMTS_STMTSUBTYPE);
    }
    
    /**
     * The single alias is also the status bar component name returned by getName.
     */
    private static final String[] SHOWENCODING = {"encoding"};

    @Override
    public String[] getShowAliases() {
        return SHOWENCODING;
    }

    @Override
    public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Returning false leaves the SHOW unhandled here when a non-Oracle connection is current.
        if(ctx.getCurrentConnection() != null && !(ctx.getCurrentConnection() instanceof OracleConnection)) {
            return false;
        }
        return doShowEncoding(conn, ctx, cmd);
    }

    @Override
    public boolean needsDatabase() { return false; }

    /**
     * The encoding line is left out of a full SHOW listing.
     */
    @Override
    public boolean inShowAll() { return false; }

    private boolean doShowEncoding(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        try {
            // The value is printed in double quotes, for example encoding "UTF-8"; a null value
            // prints an empty pair of quotes.
            if(ctx.getEncoding() != null){
                ctx.write("encoding \"" + ctx.getEncoding() + "\"\n");
            }
            else{
                ctx.write("encoding \"\" \n");
            }
        } catch (java.lang.Exception e) {
            // Any exception from the context is written as its localized message, and the show
            // still counts as handled.
            ctx.write(e.getLocalizedMessage());
        }
        return true;
    }

    @Override
    public String getName() {
        // Returns "encoding", the same word used as the SHOW alias.
        return SHOWENCODING[0];
    }

    @Override
    public String getDescription() {
        return "Displays the local encoding set.";
    }

    @Override
    public void update(StatusBarComponent.Context context) {
       String encoding = context.getScriptRunnerContext().getEncoding();
       // Appends an empty string rather than null when no encoding is set.
       context.append( new AttributedString(encoding != null ? encoding : "") );
    }

}
