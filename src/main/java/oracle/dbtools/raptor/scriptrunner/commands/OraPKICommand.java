/*
 * Runs the PKI command-line tool inside this process for an ORAPKI command line, passing it every
 * word after the command name. When fewer than two words follow, it runs the tool with the
 * argument help instead. Each run is wrapped in a temporary SecurityManager that turns an exit
 * call from the tool into a caught SecurityException. That manager is removed in a finally block,
 * so an exit ends only the tool run and not the runner.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.security.Permission;
import java.sql.Connection;
import java.util.Arrays;

import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.security.pki.textui.OraclePKITextUI;

public class OraPKICommand extends CommandListener implements IHelp {

    private final String cmdName = "ORAPKI";

    @Override
    public boolean handleEvent(Connection conn, final ScriptRunnerContext ctx, final ISQLCommand cmd) {

        if (matches(cmdName, cmd.getSQLOrig())) {

            // Newlines are folded into spaces first; "orapki wallet display -wallet wdir" splits
            // into five tokens, and the tool gets the last four.
            String[] args = cmd.getSQLOrig().replace("\n", " ").split("\\s+");
            // Needs the command word and at least two more tokens, otherwise the help branch runs.
            if (args.length > 2) {

                // turn System.exit calls of the tool into a SecurityException
                System.setSecurityManager(new SecurityManager() {
                    @Override
                    public void checkExit(int status) {
                        throw new SecurityException();
                    }

                    // Kept empty so that every permission check passes while installed, which lets
                    // the finally block reset the manager to null.
                    @Override
                    public void checkPermission(Permission perm) {
                        
                    }

                });

                try {
                    String[] mainArgs = Arrays.copyOfRange(args, 1, args.length);
                    oracle.security.pki.textui.OraclePKITextUI.main(mainArgs);
                } catch (java.lang.SecurityException exitException) {
                } finally {
                    // Restores the no-manager state on every exit path; any non-security exception
                    // from the tool still propagates after this.
                    System.setSecurityManager(null);
                }
            } else {
                ctx.write(getHelp());
            }
            
            // A matched command counts as handled on both the run and the help path.
            return true;
        }

        return false;
    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {        
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {        
    }

    @Override
    public String getCommand() {
        return cmdName;
    }

    @Override
    public String getHelp() {
        
        // turn System.exit calls of the tool into a SecurityException
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException();
            }

            @Override
            public void checkPermission(Permission perm) {
                
            }

        });

        try {
            String[] mainArgs = new String[]{ "help" };
            oracle.security.pki.textui.OraclePKITextUI.main(mainArgs);
        } catch (java.lang.SecurityException exitException) {
        } finally {
            System.setSecurityManager(null);
        }
        // Help is produced only by running the tool; the returned string is empty, so the caller's
        // ctx.write adds nothing.
        return "";
    }

    @Override
    public boolean isSqlPlus() { return false; }
    
}
