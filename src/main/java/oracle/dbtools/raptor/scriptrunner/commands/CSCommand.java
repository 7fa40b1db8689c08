/*
 * Registers the short CS command word for the cloud storage command.
 */
package oracle.dbtools.raptor.scriptrunner.commands;

import oracle.dbtools.raptor.newscriptrunner.IHelp;

public class CSCommand extends CloudStorageCommand implements IHelp {
    @Override
    public String getCommand() {
        return "CS";
    }
}
