/*
 * Handles the console status bar: SET STATUSBAR commands enable or disable it, add or remove
 * components, and replace either the used list or the default list. SHOW STATUSBAR prints the
 * used, unused and default components. getStoreCommand writes the current used and default lists
 * and the off state back as SET STATUSBAR lines. All state lives in the StatusBarService taken
 * from the ConsoleService in the runner context.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.console.ConsoleService;
import oracle.dbtools.raptor.console.StatusBarComponent;
import oracle.dbtools.raptor.console.StatusBarService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.IStoreCommand;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;

/**
 * Set the statusbar related commands
 */
public class SetStatusBar extends CommandListener implements IShowCommand, IStoreCommand {

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // The services are resolved before the prefix test, so the context must hold the console
        // service for any command passed here.
        ConsoleService consoleService = (ConsoleService)ctx.getProperty("script.runner.jline");
        StatusBarService statusBarService = consoleService.getStatusBarService();

        // Spaces are removed and case is ignored, so any text starting with "setstatus" matches,
        // "set statusbar" included.
        if(cmd.getSql().trim().toLowerCase().replaceAll(" ", "").startsWith("setstatusbar") ||
              cmd.getSql().trim().toLowerCase().replaceAll(" ", "").startsWith("setstatus")) {
            String[] parts = cmd.getSQLOrig().split("\\s+");
            // Set by any branch whose token count does not fit its keyword; the message is written
            // once after the switch.
            boolean unrecognized = false;
            // "set statusbar" alone has two tokens and is reported as unrecognized.
            if(parts.length >= 3) {
                try {
                    // The keyword in parts[2] decides the action: on and off need exactly three
                    // tokens, and add and remove need exactly four.
                    switch( parts[2].toLowerCase() )
                    {
                    case "on":
                        if(parts.length == 3) {                        
                            statusBarService.setEnabled(true); 
                        } else {
                            unrecognized = true;
                        }
                        break;
                    case "off":
                        if(parts.length == 3) {
                            statusBarService.setEnabled(false);
                        } else {
                            unrecognized = true;
                        }
                        break;
                    case "add":
                        if(parts.length == 4) {
                            // Names given to add and remove are lower-cased here, while the list
                            // forms below pass names through unchanged.
                            String componentName = parts[3].toLowerCase();
                            statusBarService.addComponent(componentName);
                        } else {
                            unrecognized = true;
                        }
                        break;                    
                    case "remove":
                        if(parts.length == 4) {
                            String componentName = parts[3].toLowerCase();
                            statusBarService.removeComponent(componentName);
                        } else {
                            unrecognized = true;
                        }
                        break;
                    // "set statusbar default" with no names restores the service defaults, while
                    // "set statusbar default a b" makes a and b the default list.
                    case "default":
                        if(parts.length == 3) {
                            // SET STATUSBAR DEFAULT
                            statusBarService.setToDefault();
                        } else {
                            // SET STATUSBAR DEFAULT component1 component2 ... componentn
                            List<String> componentNames = new ArrayList<>();
                            for(int p = 3; p < parts.length; p++) {
                                componentNames.add(parts[p]);
                            }
                            statusBarService.setDefaultComponents(componentNames);
                        }
                        break;
                    default:
                        // set statusbar component1 component2 ... componentn
                        List<String> componentNames = new ArrayList<>();
                        // Any other third word starts a component list: "set statusbar a b" passes
                        // [a, b] to setComponents.
                        for(int p = 2; p < parts.length; p++) {
                            componentNames.add(parts[p]);
                        }
                        statusBarService.setComponents(componentNames);
                    }
                    
                } catch(IllegalArgumentException ex) {
                    // An IllegalArgumentException from any of the service calls above is shown
                    // with its message, and the command ends there.
                    ctx.write("Statusbar: " + ex.getMessage() + "\n");
                    return true;
                }
            } else {
                unrecognized = true;
            }
            
            // The unrecognized message is written only when no exception was thrown.
            if(unrecognized) {
                ctx.write("Statusbar: unrecognized command\n");
            }
        }

        // True is returned on every path, including text that does not match the prefix.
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
        // SHOW accepts both spellings, matching the prefixes accepted by handleEvent.
        return new String[] {"status", "statusbar"};
    }

    @Override
    public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        ConsoleService consoleService = (ConsoleService)ctx.getProperty("script.runner.jline");
        StatusBarService statusBarService = consoleService.getStatusBarService();
        // The enabled state is printed first, then three lists: used, unused (the available
        // components) and default.
        ctx.write("STATUS BAR: " + (statusBarService.isEnabled()?"on":"off") + "\n");
        
        ctx.write("Used components:\n");
        for(StatusBarComponent component:statusBarService.getUsedComponents()) {
            // %1$-22s pads the upper-cased name on the right to 22 characters, so the descriptions
            // line up in one column.
            ctx.write(String.format("\t%1$-22s %2$s\n", component.getName().toUpperCase(), component.getDescription()));                      
        }
        
        ctx.write("Unused components:\n");
        for(StatusBarComponent component:statusBarService.getAvailableComponents()) {
            ctx.write(String.format("\t%1$-22s %2$s\n", component.getName().toUpperCase(), component.getDescription()));
        }

        ctx.write("Default components:\n");
        for(StatusBarComponent component:statusBarService.getDefaultComponents()) {
            ctx.write(String.format("\t%1$-22s\n", component.getName().toUpperCase()));
        }
        
        return true;
    }

    @Override
    public boolean needsDatabase() { return false; }

    @Override
    public boolean inShowAll() { return true; }

    @Override
    public String getStoreCommand(ScriptRunnerContext ctx) {
        ConsoleService consoleService = (ConsoleService)ctx.getProperty("script.runner.jline");
        StatusBarService statusBarService = consoleService.getStatusBarService();

        StringBuilder sb = new StringBuilder();
        // An empty used list writes no set statusbar line.
        if(!statusBarService.getUsedComponents().isEmpty()) {
            sb.append("set statusbar");
            for(StatusBarComponent component:statusBarService.getUsedComponents()) {
                sb.append(' ').append(component.getName());
            }
            sb.append('\n');
        }
        
        // The default list is written after the used list as "set statusbar default" followed by
        // the names.
        if(!statusBarService.getDefaultComponents().isEmpty()) {
            sb.append("set statusbar default");
            for(StatusBarComponent component:statusBarService.getDefaultComponents()) {
                sb.append(' ').append(component.getName());
            }
            sb.append('\n');
        }        

        // "off" is written last so that it is applied after the component lines; it is omitted
        // when no components are in use.
        if(!statusBarService.isEnabled() && !statusBarService.getUsedComponents().isEmpty()) {
            sb.append("set statusbar off\n");
        }
        
        return sb.toString();
    }
}
