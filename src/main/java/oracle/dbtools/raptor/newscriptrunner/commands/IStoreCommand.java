package oracle.dbtools.raptor.newscriptrunner.commands;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A setting that can be written back as the command that sets it.
 */
public interface IStoreCommand {
    String getStoreCommand(ScriptRunnerContext ctx);
}
