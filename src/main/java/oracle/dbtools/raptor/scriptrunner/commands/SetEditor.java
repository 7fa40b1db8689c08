/*
 * Sets, shows and saves the console's inline line-editing mode, which is kept on the
 * ConsoleService stored in the runner context under "script.runner.jline". handleEvent parses SET
 * EDITOR vi|emacs, and handleShow prints the current mode. getStoreCommand writes the matching SET
 * command back so that a stored settings script can restore the mode.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.IStoreCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;

/**
 * Set the inline editor preference
 * as emacs or vi
 */
public class SetEditor extends CommandListener implements IShowCommand, IStoreCommand {

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd){
        // The console service is fetched before the text is checked, so the context must hold it
        // for any command routed here.
        ConsoleService consoleService = (ConsoleService)ctx.getProperty("script.runner.jline");
        // Only spaces are removed before the case-insensitive prefix test, so "SET   EDITOR vi"
        // also matches.
        if(cmd.getSql().trim().toLowerCase().replaceAll(" ", "").startsWith("seteditor")) {
            String[] parts = cmd.getSQLOrig().split("\\s+");
            // Requires exactly three tokens; for "set editor vi", parts[2] is "vi", and any other
            // count only prints the unrecognized message.
            if(parts.length == 3){ 
                switch(parts[2].toLowerCase()){
                case "vi":
                    consoleService.setDefaultEditor(ConsoleService.Editor.VI);
                    break;
                case "emacs":
                    consoleService.setDefaultEditor(ConsoleService.Editor.EMACS);
                    break;
                default:
                    // An unknown editor name leaves the current setting unchanged.
                    ctx.write("Editor: invalid option '" + parts[2] + "'\n");
                    return true;                
                }
            } else {
                ctx.write("Editor: unrecognized command\n");
            }
        }

        // True is returned on every path, including text that does not begin with seteditor.
        return true;
    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public String[] getShowAliases() {
        return new String[] {"editor"};
    }

    @Override
    public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        ConsoleService consoleService = (ConsoleService)ctx.getProperty("script.runner.jline");
        // The enum name is lower-cased for display, so VI prints as "vi".
        ctx.write("Inline editor: " + consoleService.getDefaultEditor().toString().toLowerCase() + "\n");
        return true;
    }

    @Override
    public boolean needsDatabase() { return false; }

    @Override
    public boolean inShowAll() { return true; }

    @Override
    public String getStoreCommand(ScriptRunnerContext ctx) {
        ConsoleService consoleService = (ConsoleService)ctx.getProperty("script.runner.jline");
        // SET EDITOR vi
        StringBuilder sb = new StringBuilder();
        sb.append("set editor ");
        // Only VI and EMACS append a name; the output uses the syntax handleEvent accepts, so
        // replaying it selects the same editor.
        switch(consoleService.getDefaultEditor()) {
        case VI:
            sb.append("vi");
            break;
        case EMACS:
            sb.append("emacs");
            break;
        }
        
        return sb.toString();
    }
}
